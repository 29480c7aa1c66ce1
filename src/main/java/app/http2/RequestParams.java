/*
 * Collects request parameters in two concurrent maps and renders them either as a URL-encoded
 * string or as a Multipart body. getParamString uses only urlParams, while getMultipart puts
 * urlParams and then multipartParams into one body. Iterating a ConcurrentHashMap does not follow
 * insertion order, so the order of pairs and parts is not fixed.
 */
package app.http2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameters of one AsyncHttpClient request: urlParams go into the query string of a GET or the
 * form body of a POST; multipartParams, when any, make the POST a multipart/form-data body.
 */
public class RequestParams {
    /**
     * ConcurrentHashMap rejects null keys and values, so putting a null parameter throws
     * NullPointerException.
     */
    protected final ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<String, String>();
    protected final ConcurrentHashMap<String, String> multipartParams = new ConcurrentHashMap<String, String>();

    /**
     * The url parameters as "name=value" pairs joined by '&', both parts URL-encoded in UTF-8.
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            // Key and value are encoded separately, so {q: "a b&c"} gives "q=a+b%26c", with
            // URLEncoder writing a space as '+'. An empty map gives "".
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    public boolean hasMultipartParams() {
        return !multipartParams.isEmpty();
    }

    /**
     * Url parameters come first in the body, and a name present in both maps appears twice.
     */
    public Multipart getMultipart() {
        Multipart multipart = new Multipart();
        for (Map.Entry<String, String> entry : urlParams.entrySet())
            multipart.addPart(entry.getKey(), entry.getValue());
        for (Map.Entry<String, String> entry : multipartParams.entrySet())
            multipart.addPart(entry.getKey(), entry.getValue());
        return multipart;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this raw-text fallback is not reached in
            // practice.
            return s;
        }
    }
}
