/*
 * Wraps a dnsjava TXT Lookup with a new SimpleResolver on each call, a timeout chosen by the
 * caller and no cache. Results are appended to the caller's StringBuilder, and the boolean says
 * whether it holds any text. All errors are logged and reported as false.
 */
package app.themis;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.time.Duration;

import app.util.Logger;

/**
 * Sends a Themis query, encoded as a DNS name, as a TXT lookup through the system's resolver and
 * returns the TXT strings of the answer.
 */
public class DnsLookupHelper {
    private static final String TAG = "OM.DnsLookupHelper";

    /**
     * Looks the name up; on an answer, appends its TXT strings to response and returns true.
     */
    public boolean sendDNSRequest(String query, int timeoutMs, StringBuilder response) {
        try {
            Lookup lookup = new Lookup(query, Type.TXT);
            SimpleResolver resolver = new SimpleResolver();
            resolver.setTimeout(Duration.ofMillis(timeoutMs));
            lookup.setResolver(resolver);
            // With no cache, every call reaches the server, so a repeated query is never answered
            // from an earlier result.
            lookup.setCache(null);
            Record[] records = lookup.run();
            // Any result other than SUCCESSFUL, such as host not found or try again, counts as
            // failure, and so does a null record array.
            if (lookup.getResult() != Lookup.SUCCESSFUL || records == null) {
                Logger.info(TAG, "DNS lookup failed: ", lookup.getErrorString());
                return false;
            }
            for (Record record : records) {
                if (record instanceof TXTRecord) {
                    // The TXT strings of all records are joined without separators in the order
                    // the resolver returned them, so ["ab", "cd"] gives "abcd".
                    for (Object text : ((TXTRecord) record).getStrings()) {
                        response.append(text);
                    }
                }
            }
            // False when the answer held no TXT text even though the lookup succeeded; true
            // whenever the builder already held text before the call.
            return response.length() > 0;
        } catch (TextParseException e) {
            Logger.error(TAG, "invalid query name: ", e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG, "DNS lookup error: ", e.getMessage());
        }
        return false;
    }
}
