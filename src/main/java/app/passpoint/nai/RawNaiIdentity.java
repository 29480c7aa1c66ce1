/*
 * An identity built from a format string alone, normalized as in the parent, with no credential
 * source.
 */
package app.passpoint.nai;

public class RawNaiIdentity extends NaiIdentity{
	public RawNaiIdentity(String format) {
		naiFormat = normalizeToNaiFormat (format);
    }
}
