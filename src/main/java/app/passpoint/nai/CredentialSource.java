/*
 * Lists the credential origins that a CredentialNaiIdentity can record.
 */
package app.passpoint.nai;

public enum CredentialSource {
	USER_SPECIFIED, DEFINED_SOURCE

}
