/*
 * Turns ACA state-change events into one tracker event that carries two packed parameter strings.
 * handleEvent passes only OMAcaStateChangeEvent on to sendAcaStateAnalytics. That method maps the
 * state to a label and an activation flag. It packs lower-cased request and response fields into
 * one string and activation details into another, then sends both through the ClientTracker. One
 * instance is created lazily and keeps the tracker from the first getInstance call. Any exception
 * while building or sending is logged, and nothing is sent.
 */
package app.analytics2;

import app.analytics.ClientTracker;
import app.analytics.CustomDimension;
import app.analytics.TrackerCategory;
import app.connect.model.AssignmentType;
import app.util.Logger;

import com.sollevel.aca.AcaExchange;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMEvent;

import java.util.HashMap;
import java.util.Map;

public class AcaAnalyticsHelper {

    /**
     * Created by the first getInstance call and returned unchanged by every later call.
     */
    private static AcaAnalyticsHelper instance = null;
    private ClientTracker sender;

    private final static String category = TrackerCategory.ACA.toString().toLowerCase();

    private AcaAnalyticsHelper(ClientTracker sender){
        this.sender = sender;
    }

    private void sendAcaStateAnalytics(OMAcaStateChangeEvent event) {
        try {
            AcaExchange.AcaRequest acaRequest = event.getPayload().request;
            AcaExchange.AcaResponse acaResponse = event.getPayload().response;

            // Set to 1 for reissue success, success and reverted-to-manual, and left at 0
            // otherwise, which picks the deactivation branch below.
            int act = 0;
            OMAcaStateChangeEvent.AcaState acaState = event.getAcaState();

            // States that reach the default case keep this empty label, but the event is still
            // sent.
            String label = "";
            switch (acaState) {
                case aca_reissue_success:
                    label = "aca_reissue_success";
                    act = 1;
                    break;
                case aca_success:
                    label = "success";
                    act = 1;
                    break;
                case aca_deactivated:
                    label = "deactivated";
                    break;
                case aca_user_suspended_deactivated:
                    label = "aca_user_suspended_deativated";
                    break;
                case reverted_to_manual_assigned:
                    act = 1;
                    label = "nonaca";
                    break;
                default:
                    break;
            }

            Logger.info("OM.AcaAnalyticsHelper", "sendACAMigrationAnalytics action:", label);
            // Each getter result is lower-cased directly, so a null field throws
            // NullPointerException; the catch below then drops the whole event.
            Map<String, String> acaMap = new HashMap();
            acaMap.put("acareq", acaRequest.getRequestType().toString().toLowerCase());
            acaMap.put("acaresp", acaResponse.getAcaMigarationResponseCode().toLowerCase());
            acaMap.put("guid", acaRequest.getGuid().toLowerCase());
            acaMap.put("emailid", acaRequest.getEmailaddress().toLowerCase());
            acaMap.put("compid", acaRequest.getCustomerid().toLowerCase());
            acaMap.put("dialerid", acaRequest.getDialerId().toLowerCase());
            acaMap.put("profileId", acaRequest.getProfileid().toLowerCase());
            acaMap.put("httperror", acaResponse.getError().toLowerCase());
            acaMap.put("httprespcode", acaResponse.getHttpResponseCode().toLowerCase());
            String cd = AnalyticsParams.getCustomParam(acaMap);

            Map<String, String> credCdMap = new HashMap();
            // For example, aca_success with AUTO_ASSIGNED gives act=1 and credtype=auto_assigned;
            // any other assignment type leaves credtype empty.
            if (act != 0) {//aca - activation
                credCdMap.put("act", "1");
                String credType = "";
                AssignmentType at =event.getCredType();
                if (at == AssignmentType.AUTO_ASSIGNED)
                    credType = "auto_assigned";
                else if (at == AssignmentType.ACA_MIGRATED)
                    credType = "aca_migrated";
                else if (at == AssignmentType.MANUAL_ASSIGNED)
                    credType = "manual_assigned";
                credCdMap.put("credtype", credType);
            }
            else {//aca deactivation
                // Deactivation and unrecognised states are both reported as act=0 with src=aca.
                credCdMap.put("act", "0");
                credCdMap.put("src", "aca");
            }
            String cr = AnalyticsParams.getCustomParam(credCdMap);

            // The state label goes after the category and the packed request/response string after
            // it, with a fixed value of 1.
            sender.sendCustomDimensionWithEvent(CustomDimension.Activation_Params.index(), cr, category.toLowerCase(), label, cd, 1L);
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            Logger.error("OM.AcaAnalyticsHelper", e.getMessage());
        }
    }

    /**
     * The sender is used only when the instance is first built; on later calls it is ignored.
     */
    public static AcaAnalyticsHelper getInstance(ClientTracker sender){
        if(instance ==null){
            instance = new AcaAnalyticsHelper(sender);
        }
        return instance;
    }

    public void handleEvent(OMEvent event){
        if(event instanceof OMAcaStateChangeEvent) {
            sendAcaStateAnalytics((OMAcaStateChangeEvent) event);
        }

    }

}
