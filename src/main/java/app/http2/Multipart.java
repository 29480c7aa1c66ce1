/*
 * Accumulates form-data parts in a StringBuilder under a boundary fixed at construction and serves
 * them as a UTF-8 byte stream with the closing boundary appended. Callers add parts and then read
 * getContentType and getContent, both of which can be called more than once.
 */
package app.http2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A multipart/form-data body built from named text parts.
 */
public class Multipart {
    /**
     * Derived from the creation time in hex; part values are appended as they are, without being
     * checked against it.
     */
    private final String boundary = "----OMBoundary" + Long.toHexString(System.currentTimeMillis());
    private final StringBuilder body = new StringBuilder();

    void addPart(String name, String value) {
        body.append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
            .append(value).append("\r\n");
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public InputStream getContent() {
        // The closing "--boundary--" is added to a copy on every call, so parts can still be added
        // afterwards.
        String content = body.toString() + "--" + boundary + "--\r\n";
        return new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8")));
    }
}
