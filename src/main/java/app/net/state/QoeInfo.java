/*
 * Plain mutable holder for an inherit source code and a QoE action code, both of which are 0 until
 * set.
 */
package app.net.state;

public class  QoeInfo
{
	private int inheritSource;
	private int qoeActionCode;
	
	public int getInheritSource()
	{
		return inheritSource;
	}
	public int getQoeActionCode()
	{
		return qoeActionCode;
	}
	
	public void setInheritSource(int inheritSource)
	{
		this.inheritSource = inheritSource;
	}
	public void setQoeActionCode(int qoeActionCode)
	{
		this.qoeActionCode = qoeActionCode;
	}
}
