/*
 * Network event for a failed Wi-Fi attempt that turns a WifiFailureReason into an integer failure
 * code. It also records whether the credentials came from an API and whether EAP is supported,
 * because those two flags change the code for EAP authentication failures.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.connect.model.WifiFailureReason;
import app.network.NetworkConnection;

public class FailureResult extends BaseNetworkEvent
{
    private boolean credFromApi = false;
    private boolean eapSupported = false;
    protected final WifiFailureReason failureReason;

    public FailureResult(WifiFailureReason reason, ConnectTrigger connectionMode, NetworkConnection network)
    {
        super(connectionMode, network);
        failureReason = reason;
    }

    /**
     * The three-argument constructor leaves credFromApi and eapSupported false, which affects the
     * EAP authentication case in getFailureCode.
     */
    public FailureResult(WifiFailureReason reason, ConnectTrigger connectionMode, NetworkConnection network, boolean isCredFromApi, boolean eapSupported)
    {
        super(connectionMode, network);
        failureReason = reason;
        credFromApi = isCredFromApi;
        this.eapSupported = eapSupported;
    }

    public boolean IsCredFromApi()
    {
        return credFromApi;
    }

    public WifiFailureReason getAssociationFailureReason()
    {
        return failureReason;
    }

    public int getFailureCode()
    {
        int failureCode;

        // Switching on a null failureReason throws NullPointerException. Worked example for
        // EAP_AUTHENTICATION_FAILURE: with credFromApi false and eapSupported true the result is
        // 21505, and with the three-argument constructor eapSupported is false, so the result is
        // 21001.
        switch (failureReason)
        {
            case FAILED_TO_OBTAIN_IP:
                failureCode = 19002;
                break;
            case EAP_AUTHENTICATION_FAILURE:
                // If Credential is from API or EAP is not supported, return auto auth failed error;
                // else return local auth force fail error.
                failureCode = (credFromApi || !eapSupported) ? 21001 : 21505;
                break;
            case EAP_CERTIFICATE_FAILURE:
                failureCode = 21002;
                break;
            // Any reason not listed above falls through to 19001.
            default:
                failureCode = 19001;
                break;
        }
        return failureCode;
    }
}
