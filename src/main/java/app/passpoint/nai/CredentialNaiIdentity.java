/*
 * Pairs a normalized identity format with the source its credential comes from; the format is
 * rewritten exactly as in NaiIdentity.
 */
package app.passpoint.nai;

public class CredentialNaiIdentity extends NaiIdentity {

	private CredentialSource credentialType;

	public CredentialNaiIdentity(CredentialSource type, String format) {
		naiFormat = normalizeToNaiFormat(format);
		credentialType = type;
	}

	public CredentialSource getCredentialType() {
		return credentialType;
	}
}
