/*
 * Holds a single integer service failure status, which is 0 until set and is returned as an int by
 * its getter.
 */
package app.net.state;

public class ServiceFailureState
{	
	private int serviceFailureStatus;

	public int isUnitedServiceCheckFailure() {
		return serviceFailureStatus;
	}

	public void setServiceFailureStatus(int serviceCheckFailure) {
		this.serviceFailureStatus = serviceCheckFailure;
	}
}
