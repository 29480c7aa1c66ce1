/*
 * Reports profile lifecycle events to the ClientTracker: activation, client ID receipt, profile
 * replacement and network updates. handleEvent dispatches by event type. Activation reads IDs from
 * ConfigManager, UserPref, ApplicationPrefs and DeviceIdentifier. It sends one activation event,
 * then a batch of custom dimensions. The other handlers send a single event or dimension.
 * getInstance keeps one lazily built instance, but the constructor is public, so other instances
 * can also be created.
 */
package app.analytics2;

import android.content.Context;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.connect.model.ActivationMethod;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.DeviceIdentifier;
import app.util.Logger;

import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMUpdateNetworkEvent;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileChangeAnalyticsHelper {

    private ClientTracker sender;
    private Context context;
    private static ProfileChangeAnalyticsHelper instance = null;
    public ProfileChangeAnalyticsHelper(Context context, ClientTracker sender){
        this.context = context;
        this.sender = sender;
    }

    /**
     * Used for replace-profile and network-update events; activation events use the activation
     * category instead.
     */
    private static final String category = TrackerCategory.PROFILE.toString().toLowerCase();

    private void handleActivation(OMActivationEvent event){

            boolean result = event.getResult();
            ActivationMethod type = event.getType();
            sendActivationAnalytics(event.isBundle(), type, result);
    }

    /**
     * Collects the configured profile ID, the user's profile ID, the client ID and the secured
     * device ID, then sends the event first and the dimension map second.
     */
    private void sendActivationAnalytics(boolean isBundle, ActivationMethod type, boolean isSuccess){
        ConfigManager configManager = ConfigManager.getInstance(context);
        String profileID = configManager.getProfileID();
        UserPref userPref = UserPref.getInstance(context);
        String userProfileID = userPref.getProfileID();
        String clientID = ApplicationPrefs.getInstance(context).getClientID();
        String secureDeviceId = DeviceIdentifier.getSecuredDeviceId(context);
        String label = "", cdLabel = "";

        Logger.debug("OM.ProfileChangeAnalyticHelper", "Category = ", TrackerCategory.ACTIVATION.toString(), " mode = ", type.toString());

        // Keyed by custom dimension index; the client ID is added only on success, the install ID
        // always, and the profile ID only when not null.
        Map<Integer, String> activationParams = new LinkedHashMap<>();
        if(isSuccess){
            label = "activated";
            activationParams.put(CustomDimension.Client_ID.index(), clientID);
        }else{
            label = "failed";
        }
        Map<String, String> customParams = new LinkedHashMap<>();
        customParams.put("act", isSuccess?"1":"0");

        String source = "";
        // There is no default case, so any method not listed leaves source empty and sends src
        // with an empty value.
        switch (type){
            case EMAIL:
                source = "email";
                break;
            case URL_DRIVEN:
                source = "url";
                break;
            case PIN_PROFILEID:
                source = "pin";
                break;
            case DEFAULT_ACTIVATE:
                source = "default";
                break;
            case WEB_WIZARD:
                source = "web";
                break;
            case NONE:
                if(isBundle){
                    source = "bundle";
                }else{
                    // Equal ids mean the configured profile matches the user's, reported as
                    // regular; otherwise, or with no config profile ID yet, finder.
                    if(profileID != null && profileID.equals(userProfileID)){
                        // For example, a config profile "P1" and a user profile "P1" on a
                        // non-bundle NONE activation give src=regular.
                        source = "regular";
                    }else{
                        source = "finder";
                    }
                }
                break;
        }
        customParams.put("src", source);
        cdLabel = AnalyticsParams.getCustomParam(customParams);
        Logger.debug("OM.ProfileChangeAnalyticHelper", "sending activation analytics : label:", label, " CD:", cdLabel);
        // The label is either activated or failed; the packed string holds act and src, for
        // example act=1 and src=email.
        sender.sendCustomDimensionWithEvent(CustomDimension.Activation_Params.index(), cdLabel, TrackerCategory.ACTIVATION.toString().toLowerCase(), "activation_result", label, 1L);
        // These dimensions are sent after the event, so the activation event itself does not carry
        // them in this map.
        activationParams.put(CustomDimension.Install_ID.index(), secureDeviceId);
        if(profileID != null) {
            activationParams.put(CustomDimension.Profile_ID.index(), profileID);
        }
        sender.sendCustomDimension(activationParams);

    }

    private void sendClientIdAnalytics(OMClientIDReceivedEvent event) {
        // Null events are skipped; handleEvent never passes null, because instanceof is false for
        // null.
        if (event != null) {
            String clientId = event.getClientID();
            Logger.debug("OM.ProfileChangeAnalyticHelper", "OMClientIDReceivedEvent Sending ClientID:", clientId);
            sender.sendCustomDimension(CustomDimension.Client_ID.index(), clientId);
        }
    }

    private void sendReplaceProfileAnalytics(OMReplaceProfileEvent event) {
        OMReplaceProfileEvent.ReplaceProfileState state = event.getReplaceProfileState();
        String label = "";
        // States other than COMPLETE and ABORTED send the event with an empty label.
        switch (state) {
            case COMPLETE:
                label = "success";
                break;
            case ABORTED:
                label = "abort";
                break;
            default:
                break;
        }
        Logger.debug("OM.ProfileChangeAnalyticHelper", "sending Analytics Replace profile attempted  Result = ", label);
		sender.sendEvent(category, "replace_profile", label, 1L);

    }

    private void sendUpdateNetworkAnalytics(OMUpdateNetworkEvent event) {
        OMUpdateNetworkEvent.UpdateState state = event.getUpdateState();
        String label = "";
        switch (state) {
            case AVAILABLE:
                label = "available";
                break;
            case NOT_AVAILABLE:
                label = "not_available";
                break;
            case SUCCESS:
                label = "success";
                break;
            // FAILED falls through into default, which only breaks, so the label stays "failed".
            case FAILED:
                label = "failed";
            default:
                break;
        }
        Logger.debug("OM.ProfileChangeAnalyticHelper", "sending analytics  UpdateNetworks result = ", label);
        sender.sendEvent(category, "network_update", label, 1L);
    }

    /**
     * The context and sender from the first call are kept; later arguments are ignored.
     */
    public static ProfileChangeAnalyticsHelper getInstance(Context context, ClientTracker sender){
        if(instance == null){
            instance = new ProfileChangeAnalyticsHelper(context, sender);
        }
        return instance;
    }

    /**
     * Each event matches at most one branch, checked in this order; other event types are ignored.
     */
    public void handleEvent(OMEvent event){
        if(event instanceof OMUpdateNetworkEvent) {
            sendUpdateNetworkAnalytics((OMUpdateNetworkEvent) event);
        }else if(event instanceof OMReplaceProfileEvent){
            sendReplaceProfileAnalytics((OMReplaceProfileEvent) event);
        }else if(event instanceof OMActivationEvent){
            handleActivation((OMActivationEvent) event);
        }else if(event instanceof OMClientIDReceivedEvent){
            sendClientIdAnalytics((OMClientIDReceivedEvent) event);
        }

    }

}
