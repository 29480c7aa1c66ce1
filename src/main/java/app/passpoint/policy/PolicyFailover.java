/*
 * Holds one failover entry for a network: an auth method and a reference id.
 */
package app.passpoint.policy;

public class PolicyFailover
{
	public String authMethod;
	public String refId;

	PolicyFailover(String authMethod, String refID)
	{
		this.authMethod = authMethod;
		this.refId = refID;
	}

	/**
	 * Puts both fields into a new object; strings are immutable, so the copy is independent.
	 */
	@Override
	public PolicyFailover clone()
	{
		return new PolicyFailover(authMethod, refId);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("PolicyFailover{");
		sb.append("authMethod=\"").append(authMethod).append("\", ");
		sb.append("refID=\"").append(refId).append("\"");
		sb.append("}");

		return sb.toString();
	}
}
