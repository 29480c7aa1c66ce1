/*
 * Scans the string once, copying allowed characters and turning every other code point into
 * uppercase %XX escapes of its UTF-8 bytes; null in gives null out.
 */
package app.http;

import java.io.UnsupportedEncodingException;

/**
 * Makes a URL that fails URI parsing usable: every character outside the URI character set
 * (spaces, quotes, non-ASCII and the like) is percent-encoded as UTF-8; the URL's structure and
 * existing escapes stay as they are.
 */
public class UrlEncoder {
    /**
     * Includes '%' so existing escapes pass through unchanged; a lone '%' is also kept as it is
     * rather than written as %25.
     */
    private static final String ALLOWED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    public String encodeUrl(String url) {
        if (url == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (ALLOWED.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                String s = String.valueOf(c);
                // A surrogate pair is encoded as one code point, so U+1F600 becomes %F0%9F%98%80;
                // a surrogate without its partner is encoded on its own.
                if (Character.isHighSurrogate(c) && i + 1 < url.length()
                        && Character.isLowSurrogate(url.charAt(i + 1))) {
                    s = url.substring(i, i + 2);
                    i++;
                }
                try {
                    for (byte b : s.getBytes("UTF-8"))
                        sb.append(String.format("%%%02X", b & 0xff));
                } catch (UnsupportedEncodingException e) {
                    sb.append(s);
                }
            }
        }
        return sb.toString();
    }
}
