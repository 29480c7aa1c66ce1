/*
 * Records the outcome of a login: whether it was rejected, whether the credentials were
 * auto-assigned, and a list of failover error codes, all fixed at construction. Only finalState
 * can change later; it starts false and is set by the caller.
 */
package app.net.state;

import java.util.List;

public class LoginState
{
	private final boolean loginRejected;
	private final boolean autoAssignedCredentials; 
	private final List<Integer> failoverErrorList;
	private boolean finalState = false;

	public LoginState(boolean loginRejected, boolean autoAssignedCredentials, List<Integer> failoverErrorList)
	{
		this.loginRejected = loginRejected;
		this.autoAssignedCredentials = autoAssignedCredentials;
		this.failoverErrorList = failoverErrorList;
	}

	public List<Integer> getFailoverErrorList()
	{
		return failoverErrorList;
	}

	public boolean isAutoAssignedCredentials()
	{
		return autoAssignedCredentials;
	}

	public boolean isFinalState()
	{
		return finalState;
	}

	public boolean isLoginRejected()
	{
		return loginRejected;
	}

	public void setFinalState(boolean finalState)
	{
		this.finalState = finalState;		
	}
}
