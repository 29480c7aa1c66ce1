/*
 * Fetches a dialer id over HTTP and hands it to a listener if the listener's state shows it is
 * still waiting for one. The constructor sets up one reusable request with the key header and
 * content type. getDialerId records the listener and posts the data, and the HTTP layer answers
 * through httpInterfaceCallback. A non-200 status sends the listener back to INIT, and a body that
 * fails isValidDialerId is logged rather than passed on.
 */
package app.profile;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ApplicationPrefs.DialerIdState;
import app.util.Logger;
import app.util.TextUtil;

public class DialerIdRetriever implements HttpCallback
{
    public static interface DialerIdListener
    {
        DialerIdState getState();
        void handleReceivedDialerId(String dialerId);
        void setState(DialerIdState state);
    };

    /**
     * Accepts only non-empty strings made entirely of ASCII letters, digits, '_' and '^'. For
     * example, "ab_12" passes, while "ab-12" fails at '-'.
     */
    static boolean isValidDialerId(String dialerId)
    
    { 
        if (TextUtil.isNullOrEmpty(dialerId))
            return false;
        
        for (int i = 0; i < dialerId.length(); i++)
        {
            if ("_^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(dialerId.charAt(i)) < 0)
                return false;
        }
        
        return true;
    }
    
    HttpInterface request = null;
    DialerIdListener listener;
    private final String headerName = "X-OM-ACA-Key";
    private final String acaKey;

    public DialerIdRetriever(String acaServerUrl, String contentType, String acaKey)
    {
        this.acaKey = acaKey;
        request = new HttpInterface(this, acaServerUrl, true);
        request.setHeader(headerName, this.acaKey);
        request.setContentType(contentType);
    }

    public void getDialerId(String data, int timeoutMs, DialerIdListener listener)
    {
        // The listener is stored before sending so that the callback can find it. A second call
        // replaces the listener for any reply that is still pending.
        this.listener = listener;
        request.sendHttpRequest(data, timeoutMs, null);
    }

    @Override
    public void httpInterfaceCallback(HttpRequest response)
    {
        synchronized (this)
        {
            int code = request.getStatusCode();
            Logger.info("DialerIdRetriever", "received response code: " + code);
            if (code != 200)
            {
                listener.setState(DialerIdState.INIT);
                return;
            }
            
            // A 200 reply is ignored unless the listener is still in RETRIEVING_CLIENT_ID.
            DialerIdState state = listener.getState();
            if (state == DialerIdState.RETRIEVING_CLIENT_ID)
            {
                String responseData = request.getResponseData();
                if (isValidDialerId(responseData))
                {
                    listener.handleReceivedDialerId(responseData);
                }
                else
                {
                    Logger.error("DialerIdRetriever", "invalid dialerid: ", responseData);
                }
            }
        }
    }
}
