/*
 * Performs one ECDH public-key exchange with the server over DNS and keeps the server's answer for
 * later reads. performKeyExchange encodes the client's public point as hex and has the native
 * helper build the request. It sends the request with a single 30-second lookup, decodes the reply
 * natively and parses the JSON fields into this object's state. The getters hold a complete answer
 * only after isSuccessful returns true, since a failure part-way can leave some fields set while
 * the flag stays false.
 */
package app.dns.themis;

import android.content.Context;

import app.profile.ConfigManager;
import app.themis.DnsLookupHelper;
import app.themis.EcdhKeyHelper;
import app.util.Logger;

import com.cytaren.themis.dns.JniHelper;

import org.json.JSONObject;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

public class KeyExchanger {
    private static String LOG_TAG = "OM.ThemisDns.KeyExchanger";
    private boolean successful = false;
    private String responseData = "";
    private String callerId;
    private String publicKeyX;
    private String publicKeyY;
    private long ttml;

    /**
     * Stores the decoded payload only for THEMIS_SUCCESS; any other action returns false and
     * leaves responseData unchanged.
     */
    private boolean handleResponse(JniHelper.ThemisResponseMsgAction responseMsgAction)
    {
        String responseData;
        boolean handled = false;
        switch (responseMsgAction.getAction())
        {
            case THEMIS_SUCCESS:
                responseData = responseMsgAction.mResponseData;
                this.responseData = responseData;
                handled = true;
                break;
        }
        return handled;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getPublicKeyX() {
        return publicKeyX;
    }

    public String getPublicKeyY() {
        return publicKeyY;
    }

    public long getTtml() {
        return ttml;
    }

    /**
     * Returns whether the key exchange was successful
     * @return Boolean indicating success status
     */
    public boolean isSuccessful() {
        return this.successful;
    }

    public void performKeyExchange(Context context, ECPublicKeyParameters clientKey) {
        try {
            Logger.debug(LOG_TAG, "clientX len:", String.valueOf(clientKey.getQ().getX().toBigInteger().toByteArray().length), " clientY len:",
                    String.valueOf(clientKey.getQ().getY().toBigInteger().toByteArray().length));
            // BigInteger.toByteArray gives a minimal two's-complement array whose length varies,
            // as the debug line above logs. Each coordinate therefore goes through
            // EcdhKeyHelper.padTo66Bytes before hex encoding.
            String clientX = EcdhKeyHelper.toHex(
                    EcdhKeyHelper.padTo66Bytes(
                            clientKey.getQ().getX().toBigInteger().toByteArray()
                    )
            );
            String clientY = EcdhKeyHelper.toHex(
                    EcdhKeyHelper.padTo66Bytes(
                            clientKey.getQ().getY()
                                    .toBigInteger().toByteArray()
                        )
                );
            JniHelper themisHelper = new JniHelper(context);
            int status = 0;
            JniHelper.ThemisMessageHeader header = new JniHelper.ThemisMessageHeader();
            String dnsSuffix = ConfigManager.getInstance(context).getKronosDnsHostNameSuffix();
            JniHelper.PreparedQuery query = new JniHelper.PreparedQuery();
            status = themisHelper.JniCreateThemisMsgKeyExchange(header, "0000000000000", clientX, clientY, dnsSuffix, query);
            // A nonzero status means no query was built; returning here leaves successful false.
            if (status != 0) {
                Logger.error("Could not create key exchange packet... error = ", status);
                return;
            }

            String responseStr = "";
            DnsLookupHelper dnsLookupHelper = new DnsLookupHelper();
            StringBuilder dnsResponse = new StringBuilder();
            // One attempt with a 30000 ms timeout and no retry, unlike the query runner.
            boolean successful = dnsLookupHelper.sendDNSRequest(query.query, 30000, dnsResponse);
            if (successful && dnsResponse.length() > 0) {
                responseStr = dnsResponse.toString();
                JniHelper.ThemisResponseMsgAction responseMsgAction = new JniHelper.ThemisResponseMsgAction();
                themisHelper.JniProcessThemisMsgKeyExchangeResponse(header, responseStr, responseMsgAction);
                if (handleResponse(responseMsgAction)) {
                    // Each getString and getInt throws if its key is missing. A reply without id,
                    // cid, kx, ky or ttml therefore ends in the catch with successful still false,
                    // possibly after some fields were already set.
                    JSONObject responseJson = new JSONObject(responseData);
                    callerId = responseJson.getString("id");
                    // key id: required in the response but not stored
                    responseJson.getString("cid");
                    publicKeyX = responseJson.getString("kx");
                    publicKeyY = responseJson.getString("ky");
                    // ttml arrives in minutes, e.g. 5 becomes 300 seconds.
                    ttml = 60 * responseJson.getInt("ttml");
                    this.successful = true;
                }
            } else {
                Logger.error(LOG_TAG, "No response from server, no Themis key available");
            }
        } catch (Exception exception) {
            Logger.error(LOG_TAG, exception.getMessage());
        }
    }
}
