/*
 * Translates the connection layer's enum values to and from plain integer codes, and also turns a
 * status and error pair into an error code and Android wifi states into their constant names.
 * Every method is static and reads no shared state, so calls need no order. The state mapping is
 * many to one, so a status code does not always identify one state. The error mapping checks the
 * status code first, then the error code, and reads the untyped extras only in a few branches.
 */
package app.autoconnect.selector;

import android.net.wifi.WifiManager;

import app.activation.AuthorizationManager;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.net.state.ConnectivityFlags;
import app.net.state.ServiceFailureState;
import com.sollevel.events.OMAvailableNetworksEvent;

public class WifiStateMapper {

    /**
     * OS_CONN, USER_CONN and AUTO_CONN map to 1, 2 and 3, so USER_CONN gives 2; a null trigger or
     * any other constant, UNINITIALIZED included, gives 0.
     */
    static int connectionTypeToCode(final ConnectTrigger type) {
        if (type != null) {
            switch (type) {
                case OS_CONN:
                    return 1;

                case USER_CONN:
                    return 2;

                case AUTO_CONN:
                    return 3;

                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * This reverses connectionTypeToCode for 1 to 3, so 2 maps back to USER_CONN; 0 or any other
     * int, negatives included, gives UNINITIALIZED, so a null trigger encoded as 0 comes back as
     * UNINITIALIZED rather than null.
     */
    static ConnectTrigger connectionTypeFromCode(final int type) {
        switch (type) {
            case 1:
                return ConnectTrigger.OS_CONN;

            case 2:
                return ConnectTrigger.USER_CONN;

            case 3:
                return ConnectTrigger.AUTO_CONN;

            default:
                break;
        }
        return ConnectTrigger.UNINITIALIZED;
    }

    // Maps a connection state to its numeric status code; -1 when unknown.
    static int connectionStateToCode(final ConnectionState state) {
        // Because result is final and each branch must assign it exactly once, a case that lost
        // its break and fell into another assignment would not compile.
        final int result;
        if (state != null) {
            switch (state) {
                // CONNECTING and LINK_CONNECTING share 101, so the code cannot be mapped back to
                // one of them.
                case CONNECTING: // Fall thru to LINK_CONNECTING
                    //$FALL-THROUGH$

                case LINK_CONNECTING:
                    result = 101;
                    break;

                case LINK_CONNECTED:
                    result = 102;
                    break;

                case OBTAINING_IP:
                    result = 103;
                    break;

                case RECEIVED_IP:
                    result = 104;
                    break;

                case CHECKING_CONNECTVITY:
                    result = 105;
                    break;

                case CHECKING_QOE:
                    result = 128;
                    break;

                case AMION_FAILED:
                    result = 106;
                    break;

                // LOGGING_IN, PRE_AUTH, PRE_AUTH_RESULT_ACTION and AUTHENTICATING all collapse to
                // 108.
                case LOGGING_IN: // Fall thru to PRE_AUTH
                    //$FALL-THROUGH$

                case PRE_AUTH: // Fall thru to PRE_AUTH_RESULT_ACTION
                    //$FALL-THROUGH$

                case PRE_AUTH_RESULT_ACTION: // Fall thru to AUTHENTICATING
                    //$FALL-THROUGH$ 

                case AUTHENTICATING:
                    result = 108;
                    break;

                case LOGOUT_COMPLETED:
                    result = 110;
                    break;

                case CONNECTED_WALLED:
                    result = 107;
                    break;

                case PRE_AMION:
                    result = 124;
                    break;

                // 111 here and 112 for DISCONNECTED are the only values isConnectedCode and
                // isDisconnectedCode accept.
                case CONNECTED:
                    result = 111;
                    break;

                // mapErrorCode special-cases 127 and decides the error from extras instead of the
                // error code.
                case AUTO_DISCONNECT:
                    result = 127;
                    break;
                    
                case DISCONNECTING:
                    result = 123;
                    break;

                case DISCONNECTED:
                    result = 112;
                    break;

                case LOGIN_SUCCESS:
                    result = 122;
                    break;

                case LOGIN_FAILED:
                    result = 129;
                    break;

                case WIFI_KEY_REQUIRED:
                    result = 113;
                    break;

                case WIFI_KEY_INVALID:
                    result = 114;
                    break;

                case CAPTCHA_PENDING:
                    result = 115;
                    break;

                case CAPTCHA_TIMEOUT:
                    result = 116;
                    break;

                case CAPTCHA_FAILED:
                    result = 117;
                    break;

                case CAPTCHA_SUCCESS:
                    result = 118;
                    break;

                case CAPTCHA_CLOSE_LOGIN_FAILED:
                    result = 119;
                    break;

                case CAPTCHA_GATEWAY_REJECTED:
                    result = 120;
                    break;

                // Both failure states share 121.
                case ASSOCIATION_FAILED: // Fall thru to IP_CONFIG_FAILED
                    //$FALL-THROUGH$
                    
                case IP_CONFIG_FAILED:
                    result = 121;
                    break;

                // mapErrorCode also special-cases 125 and decides the error from a
                // ServiceFailureState in extras.
                case PERIODIC_SERVICE_CHECK:
                    result = 125;
                    break;
                        
                case NEED_NETWORK_TC_ACCEPT:
                    result = 126;
                    break;

                case LOGGING_OUT:
                    result = 130;
                    break;
                    
                case NETWORK_REQUEST_BLOCKED:
                    result = 131;
                    break;

                // Any constant without a case gets -1, the same as a null state.
                default:
                    result = -1;
                    break;
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * A null network returns false instead of throwing.
     */
    public static boolean isMarkedForFHIS2Probe(WifiNetwork wifiNetwork) {
        return wifiNetwork != null && wifiNetwork.isFhis2Probe();
    }

    // Maps a status code and error code (with optional extras) to a connection error code; 0 means no error.
    static int mapErrorCode(int statusCode, int errorCode, Object extras) {
        // For status 127, which connectionStateToCode gives for AUTO_DISCONNECT, errorCode is
        // ignored: only the Rejected authorization state in extras yields 109, and any other
        // extras, null included, yields 0.
        if (statusCode == 127) {
            if (extras != null && extras instanceof AuthorizationManager.AuthorizationState) {
                if (extras == AuthorizationManager.AuthorizationState.Rejected) {
                    return 109;
                }
            }
            
            return 0;
        }

        // For status 125, from PERIODIC_SERVICE_CHECK, errorCode is also ignored: a
        // ServiceFailureState whose check returns 0 gives 128, one returning 1 gives 129, and any
        // other return value, other extras type or null gives 0.
        if (statusCode == 125) {
            int unifiedServiceStatus = 0;

           if (extras != null) {
               if (extras instanceof ServiceFailureState) {
                   ServiceFailureState state = (ServiceFailureState) extras;
                   if (state.isUnitedServiceCheckFailure() == 0) {
                       unifiedServiceStatus = 128;
                   } else if (state.isUnitedServiceCheckFailure() == 1) {
                       unifiedServiceStatus = 129;
                   }
               }
           }
           return unifiedServiceStatus;
        }
        
        // For every other status only errorCode matters, and several error codes share one result;
        // for example 17001, 17402, 17510 and 26010 all give 108.
        switch (errorCode) {
            case 20:
            case 50:
            case 51:
            case 52:
            case 53:
                return 117;

            case 14407:
            case 26000:
                return 113;

            case 17001:
            case 17402:
            case 17510:
            case 26010:
                return 108;

            case 17050:
            case 26050:
                return 112;

            case 17100:
            case 17505:
            case 26005:
                return 111;

            case 17102:
            case 17504:
            case 26102:
                return 115;

            case 17103:
            case 17300:
            case 18100:
                return 116;

            case 17105:
                return 103;

            case 17255:
                return 101;

            case 17303:
                return 120;

            case 17304:
            case 22500:
                return 104;

            case 17503:
                return 114;

            case 18101:
            case 23005:
                return 102;

            case 19001:
                return 106;

            case 19002:
                return 107;

            case 19109:
                return 125;

            case 19110:
                // This is the only error case that reads extras: with power save mode off it gives
                // 126, with it on 127, and without ConnectivityFlags it reports no error.
                if (extras != null && extras instanceof ConnectivityFlags) {
                    return !((ConnectivityFlags) extras).isPowerSaveMode() ? 126 : 127;
                }
                return 0;

            case 20001:
                return 121;

            case 20002:
                return 122;

            case 20003:
                return 123;

            case 20004:
                return 124;

            case 21001:
                return 119;

            case 21002:
            case 99999:
                return 100;

            case 22002:
            case 22005:
            case 22101:
            case 22201:
            case 22301:
                return 118;

            case 23007:
                return 132;

            case 26001:
                return 105;

            // An errorCode without a case, 0 included, maps to 0, meaning no error.
            default:
                return 0;
        }
    }
     
    /**
     * This returns the constant's name for the five WifiManager wifi states; any other int returns
     * the empty string, never null.
     */
    static String wifiStateName(int state) {
        String name = "";
        
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
                name = "WIFI_STATE_DISABLING";
                break;
                
            case WifiManager.WIFI_STATE_DISABLED:
                name = "WIFI_STATE_DISABLED";
                break;
                
            case WifiManager.WIFI_STATE_ENABLING:
                name = "WIFI_STATE_ENABLING";
                break;
                
            case WifiManager.WIFI_STATE_ENABLED:
                name = "WIFI_STATE_ENABLED";
                break;
                
            case WifiManager.WIFI_STATE_UNKNOWN:
                name = "WIFI_STATE_UNKNOWN";
                break;
        }
        
        return name;
    }
    
    /**
     * The codes follow ScanCompleted 1, ProvisionCompleted 2, AssessmentUpdate 3 and
     * ConnectionStatusUpdate 4, not the order of the cases; null or any other update type gives 0.
     */
    static int scanEventToCode(final OMAvailableNetworksEvent.NetworkUpdateType event) {
        if (event != null) {
            switch (event) {
                case ScanCompleted:
                    return 1;
                case ConnectionStatusUpdate:
                    return 4;
                case AssessmentUpdate:
                    return 3;
                case ProvisionCompleted:
                    return 2;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * This is true only for 112, the code for DISCONNECTED; DISCONNECTING (123) and
     * AUTO_DISCONNECT (127) return false.
     */
    static boolean isDisconnectedCode(final int statusCode) {
        return (statusCode == 112);
    }

    /**
     * This is true only for 111, the code for CONNECTED; CONNECTED_WALLED (107) and LOGIN_SUCCESS
     * (122) return false.
     */
    static boolean isConnectedCode(final int statusCode) {
        return (statusCode == 111);
    }

}
