/*
 * Turns the encrypted DNS answers of a batch of access-point queries into per-network results and
 * hands them, with timing, to a listener. processResponses walks the finished tasks in order. A
 * task with a non-empty answer is decoded by the native helper in decodeResponse, routed by
 * dispatchResponse on the decoded action and, on success, parsed from JSON by
 * handleSuccessResponse, which builds one ThemisApResponse per access-point group plus the
 * cellular results. A task that fails at any of these steps is added to the pending list of the
 * same QueryState instead. The ttl from the last answer that carried one is kept in a field and
 * passed to the listener along with the QueryState.
 */
package app.dns.themis;

import android.content.Context;

import app.themis.AddressGroup;
import app.themis.NetworkResponseEntry;
import app.themis.QoeMetrics;
import app.themis.QueryState;
import app.themis.ThemisApResponse;
import app.themis.ThemisHandler;
import app.themis.ThemisKeyExchanger;
import app.themis.cellular.CellularNetwork;
import app.themis.cellular.CellularNetworkRequest;
import app.cache.policy.CachePolicy;
import app.util.Logger;
import app.util.TextUtil;

import com.cytaren.themis.dns.JniHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApQueryResponseProcessor {

    /**
     * Native bridge built once in the constructor from the context and reused to decode every
     * response.
     */
    JniHelper themisHelper;
    private static String LOG_TAG = "OM.ThemisDns.APQueryResponseProcessor";
    private Context context;
    private final ThemisHandler dnsCache;
    /**
     * Refresh interval in seconds, taken from the server's ttml minutes. It keeps its value
     * between batches, so a batch whose answers carry no ttml reports the previous value, or 0 if
     * none has been read yet.
     */
    private int ttlSeconds;
    /**
     * Receives the finished QueryState once per processResponses call.
     */
    final ResponseProcessingListener listener;

    ApQueryResponseProcessor(Context context, ThemisHandler dnsCache,
                             ResponseProcessingListener callback) { 
        this.context = context;
        listener = callback;
	this.dnsCache = dnsCache;
        themisHelper = new JniHelper(this.context);
    }

    /*
    * Called when the server asks to ignore the requested access points.
    */
    private void evictFromCache(ArrayList<AddressGroup> domains) {
        // With a null handler eviction is skipped, but the group's responses are still built with
        // the doNotUse policy.
        if (dnsCache != null) dnsCache.clearFromCache(domains);
    }

    /**
     * Returns null for a null or empty answer, so the caller treats the task as failed. Otherwise
     * the native call fills a fresh action object using the header and the AP and cellular request
     * counts of the original query, and that object is returned whatever action it holds.
     */
    private JniHelper.ThemisResponseMsgAction decodeResponse(
            JniHelper.ThemisMessageHeader header, int apRequestCount,
            int cnRequestCount, String responseStr)
    {
        JniHelper.ThemisResponseMsgAction responseMsgAction = null;
        if (TextUtil.isNullOrEmpty(responseStr)) return null;
        responseMsgAction = new JniHelper.ThemisResponseMsgAction();
        themisHelper.JniProcessThemisMsgAPQueryResponse(
                header, apRequestCount, cnRequestCount, responseStr, responseMsgAction);
        return responseMsgAction;
    }

    /**
     * Parses the decrypted JSON for one request and appends its results to queryState. Returns
     * false when the network count does not match or when any JSON access throws; the catch below
     * logs the exception. It is synchronized like processResponses, so it does not run alongside
     * another call on the same processor.
     */
    private synchronized boolean handleSuccessResponse(
        ArrayList<AddressGroup> apRequests,
        ArrayList<CellularNetworkRequest> cnRequests,
        String responseData, QueryState queryState)
    {
            try {
                ArrayList<ThemisApResponse> apResponses =
                        new ArrayList<ThemisApResponse>();
                JSONObject queryData = new JSONObject(responseData);
                JSONArray networks = queryData.getJSONArray("networks");
                // Responses are matched to requests by position, so the counts must agree. For
                // example, 3 groups asked and 2 networks returned fails the whole request. The
                // apRequests.get(i) call below stays in range only because of this check.
                if (apRequests.size() != networks.length()) {
                    Logger.info(LOG_TAG, "Request and response size are not equal, failing this request...");
                    return false;
                } else {
                    Logger.info(LOG_TAG, "Request and response size are equal, processing responses...");
                }

                // Default when act is missing or holds any value other than accept or ignore.
                CachePolicy kronosPolicy = CachePolicy.use;
                
                /** The server may tell us to accept or ignore these access points **/
                if (!queryData.isNull("act")) {
                    String act = queryData.getString("act");
                    Logger.info(LOG_TAG,
                            String.format("handleSuccessResponse : act value = %s", act));
                    // ignore marks every response of this request as not to be used and evicts the
                    // requested groups from the DNS cache before the rest is parsed, so the
                    // eviction stays even if parsing later throws.
                    if (act.equalsIgnoreCase("accept")) {
                	kronosPolicy = CachePolicy.use;
                    } else if (act.equalsIgnoreCase("ignore")) {
                	kronosPolicy = CachePolicy.doNotUse;
                	evictFromCache(apRequests);
                    }
                } else {
                    Logger.error(LOG_TAG,
                            "handleSuccessResponse : act value is null!");
                }

                if(!queryData.isNull("ttml")) {
                    ttlSeconds = queryData.getInt("ttml");
                    Logger.info(LOG_TAG,
                            String.format("handleSuccessResponse : ttml value = %d", ttlSeconds));
                    // The server sends minutes; the sign is dropped and the value scaled, e.g. a
                    // ttml of -5 gives 300 seconds.
                    ttlSeconds = 60*Math.abs(ttlSeconds);
                } else {
                    Logger.info(LOG_TAG,"handleSuccessResponse: ttml value is null");
                }

                // Impacts all responses
                queryState.setKronosState(kronosPolicy);
                    
                for (int i = 0 ; i < networks.length(); ++i) {
                    JSONObject jsonResponse = networks.getJSONObject(i);
                    // Each network entry becomes one response, paired with the access-point group
                    // at the same index, named after that group's label and carrying all its
                    // addresses.
                    ThemisApResponse response = new ThemisApResponse(ThemisApResponse.ResponseSource.DNS);
                    response.setKronosState(kronosPolicy);
                    AddressGroup addressGroup = apRequests.get(i);
                    
                    response.name = addressGroup.label;
                    
                    if (!jsonResponse.isNull("pr") ) {
                        int pr = jsonResponse.getInt("pr");
                        response.setProfileRestricted(pr);
                    }else{
                        Logger.info(LOG_TAG,"handleSuccessResponse: pr value is null");
                    }

                    if (!jsonResponse.isNull("mss") ) {
                        int mss = jsonResponse.getInt("mss");
                        response.maxSegmentSize = mss;
                    }else{
                        Logger.info(LOG_TAG,"handleSuccessResponse: min Signal Strength value is null");
                    }

                    if (!jsonResponse.isNull("mob")) {
                        boolean isMobile = jsonResponse.getBoolean("mob");
                        response.setIsMobile(isMobile);
                    } else {
                        Logger.info(LOG_TAG, "handleSuccessResponse: mobile/moving network flag is null");
                    }

                    int domainCount = addressGroup.addresses.size();
                    response.domains.addAll(addressGroup.addresses);

                    // A missing or null as list leaves the response with no network entries and a
                    // networkCount of 0.
                    JSONArray as = null;
                    if (!jsonResponse.isNull("as") ) {
                        as = jsonResponse.getJSONArray("as");
                    }

                    int networkCount = as != null ? as.length() : 0;
                    for (int j = 0; j < networkCount; ++j) {
                        NetworkResponseEntry networksdata = new NetworkResponseEntry();
                        JSONObject asResponse = as.getJSONObject(j);

                        // These defaults only feed the log line below; a field missing from the
                        // JSON leaves the matching NetworkResponseEntry field at its own default
                        // instead.
                        String type = null;
                        int predictedSuccess = -1;
                        int reasonCode = 0;
                        int probe = -1;
                        long blob = -1;
                        String network = "";

                        if (!asResponse.isNull("t") ) {
                            type = asResponse.getString("t");
                            networksdata.type = type;
                        }else{
                            Logger.info(LOG_TAG,"handleSuccessResponse: type value is null");
                        }

                        if (!asResponse.isNull("ps") ) {
                            predictedSuccess = asResponse.getInt("ps");
                            networksdata.setPredictedSuccess(predictedSuccess);
                        } else {
                            Logger.info(LOG_TAG,"handleSuccessResponse: predictedSuccess value is null");
                        }

                        if (!asResponse.isNull("pb") ) {
                            probe = asResponse.getInt("pb");
                            networksdata.predictedBlock = probe;
                        } else {
                            Logger.info(LOG_TAG,"handleSuccessResponse: probe value is null");
                        }

                        if (!asResponse.isNull("rc") ) {
                            reasonCode = asResponse.getInt("rc");
                            networksdata.responseCode = reasonCode;
                            Logger.info(LOG_TAG,"handleSuccessResponse: rc value is ",reasonCode);
                        }

                        if (!asResponse.isNull("net") ) {
                            network = asResponse.getString("net");
                            networksdata.network = network;
                      Logger.info(LOG_TAG,"handleSuccessResponse: net value is",network);
                        }

                        if (!asResponse.isNull("b1") ) {
                            blob = asResponse.getLong("b1");
                            networksdata.blobId1 = blob;
                            Logger.info(LOG_TAG,"handleSuccessResponse: b1 value is",blob);
                        }

                        response.getThemisNetworksResponse().add(networksdata);
                        // j + 1 logs the entry's one-based position, and reasonCode fills the last
                        // placeholder.
                        Logger.info(LOG_TAG, String.format(
                                "SSID=%s(%s), BSSID count=%s, network=%s, type=%s, " +
                                "predictedSuccess=%s, probe=%s, isRecovery=%s", 
                                response.name, TextUtil.asciiToHex(response.name),
                                domainCount, j + 1, type, predictedSuccess, 
                                probe, reasonCode));
                    }

                    // QoE errors are caught inside parseQoe, so a malformed qoe object leaves
                    // qoeMetrics as it was without failing the request.
                    parseQoe(jsonResponse, response);

                    Logger.info(LOG_TAG, "SSID=", response.name, ",BSSID Count=", domainCount,
                            " networks count=", networkCount);
                    Logger.info(LOG_TAG, String.format("SSID=%s(%s), BSSID Count=%s, networks" +
                            " count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s",
                                response.name, TextUtil.asciiToHex(response.name), domainCount,
                                networkCount, response.maxSegmentSize, response.canUse(),
                                response.getProfileRestricted(), response.isMobile()));
                    if (response.qoeMetrics != null)
                        Logger.info(LOG_TAG, String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                                (long)response.qoeMetrics.getUploadSpeed(), (long)response.qoeMetrics.getDownloadSpeed(),
                                response.qoeMetrics.getLatency(), response.qoeMetrics.getPacketLoss()));
                    else
                        Logger.info(LOG_TAG, "QoE is null");
                    apResponses.add(response);
                }


                ArrayList<CellularNetwork> cellularNetworksResponses = new ArrayList<CellularNetwork>();
                // Cellular results are parsed only after all access-point responses. A failure
                // there still discards the whole request, because the exception reaches the catch
                // below.
                parseCellularResponses(queryData, cnRequests, cellularNetworksResponses);

               
                // Reached only when every step above succeeded; the request lists are recorded
                // with their responses in the shared queryState.
                queryState.appendToSucceededList(apRequests, apResponses, cnRequests,
                                                 cellularNetworksResponses);
                return true;
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage());
            }

        return false;
    }

    /**
     * The original AP and cellular request lists are queued as pending on the same QueryState that
     * collects successes, so one batch can report both.
     */
    private void handleFailedRequest(ApQueryRunner.ApQueryTask request, QueryState queryState) {
        queryState.appendToPendingList(request.getAPRequestList(), request.getCNRequestList());
    }

    /**
     * Maps the decoded action to a result. THEMIS_SUCCESS returns whatever handleSuccessResponse
     * returns, and every other action returns false, so processResponses queues the request as
     * pending.
     */
    private boolean dispatchResponse(ArrayList<AddressGroup> apRequests,
                                    ArrayList<CellularNetworkRequest> cnRequests,
                                    JniHelper.ThemisResponseMsgAction responseMsgAction,
                                    QueryState queryState) {
        boolean handled = true;
        Logger.info(LOG_TAG, String.format("Response: %s",responseMsgAction.toString()));
        switch (responseMsgAction.getAction()) {
            case THEMIS_SUCCESS:
                handled = handleSuccessResponse(apRequests, cnRequests,
                                      responseMsgAction.mResponseData, queryState);
                break;
            // With no break, this case runs on into default, so after the key renewal the request
            // is still reported as not handled.
            case THEMIS_BAD_CRYPTO:
		      Logger.info(LOG_TAG, "Received bad crypto error, renewing themis key.");
                ThemisKeyExchanger.getInstance(context).renewThemisKey();
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Builds one CellularNetwork per entry of the cns array, pairing entry i with cnRequests at
     * index i; a missing, null or empty array adds nothing. JSON errors are thrown to
     * handleSuccessResponse rather than caught here.
     */
    private void parseCellularResponses(JSONObject apQueryResponseResults,
                                        ArrayList<CellularNetworkRequest> cnRequests, 
                                        ArrayList<CellularNetwork> cellularNetworksResponses)
            throws JSONException {
        // A null output list leaves nowhere to put results, so nothing is parsed.
        if (cellularNetworksResponses == null) return;
        if (apQueryResponseResults.isNull("cns"))  return;

        JSONArray responses = apQueryResponseResults.getJSONArray("cns");

        Logger.info(LOG_TAG, "Cellular networks DNS responses = ", responses.toString());

        if (responses.length() == 0) return;

        int size = responses.length();

        for (int responseIndex = 0; responseIndex < size; ++responseIndex) {
            // Pairing is by position. With more entries than requests, get throws and
            // handleSuccessResponse treats the whole request as failed.
            CellularNetworkRequest request = cnRequests.get(responseIndex);
            JSONObject responseJson = responses.getJSONObject(responseIndex);
            if (responseJson != null) {
                CellularNetwork cellularNetwork =
                        new CellularNetwork(request.getCellularNetwork(), responseJson);
                cellularNetworksResponses.add(cellularNetwork);
                Logger.info(LOG_TAG, "Received response for cellular network with id = ",
                            cellularNetwork.info.getUniqueId());
            }
        }
    }

    /**
     * Optional qoe block: if it is absent or null the response is left untouched, and a parse
     * error is logged here instead of failing the request.
     */
    private void parseQoe(JSONObject packetData, ThemisApResponse response) {
        if (!packetData.isNull("qoe") ) {
            try {
                JSONObject qoe = packetData.getJSONObject("qoe");
                response.qoeMetrics = QoeMetrics.loadJsonObject(qoe);
            } catch (JSONException e) {
                Logger.error(LOG_TAG, e.getMessage());
            }
        } else {
            Logger.info(LOG_TAG, "handleSuccessResponse: qoe value is null");
        }
    }

    /**
     * Entry point for one finished batch. A task counts as completed only if it has a response,
     * decodes, and its action is handled; every other path reaches handleFailedRequest. Timing
     * uses the caller's startTime and the clock at the end, e.g. start 1000 and end 9000 ms record
     * a query time of 8000 ms. The listener is called once at the end with the ttl field.
     */
    public synchronized void processResponses(List<ApQueryRunner.ApQueryTask> requests, long startTime)
    {
        QueryState queryState = new QueryState();
        int completedCount = 0;
        int failCount = 0;
        for (ApQueryRunner.ApQueryTask request : requests) {
            boolean isSuccess = request.isSuccessful();
            if (isSuccess) {
                Logger.info(LOG_TAG, String.format("Dns request succeeded, raw response = %s",
                                request.getResponse()));
                JniHelper.ThemisResponseMsgAction responseMsgAction =
                        decodeResponse(request.getHeader(), request.getAPRequestList().size(),
                                       request.getCNRequestList().size(), request.getResponse());
                // An undecodable answer is not retried here; it drops out of the if and is handled
                // as failed below.
                if (responseMsgAction == null) {
                    Logger.info(LOG_TAG, String.format("Could not decode the response... sending to rest..."));
                } else {
                    if (dispatchResponse(request.getAPRequestList(), request.getCNRequestList(),
                                          responseMsgAction, queryState))
                    {
                        ++completedCount;
                        // continue skips the failure handling, which every other path through the
                        // loop reaches.
                        continue;
                    }
                }
            }
            handleFailedRequest(request, queryState);
            ++failCount;
        }
        Logger.info(LOG_TAG, String.format("Dns query results: Success = %d, Failed = %d", completedCount, failCount));
        long endTime = System.currentTimeMillis();
        queryState.setDnsQueryTime(endTime - startTime);
        queryState.setQueryStartTime(startTime);
        queryState.setQueryEndTime(endTime);
        listener.onResponseProcessingCompleted(queryState, ttlSeconds);
    }

    /**
     * Implemented by the owner of this processor to receive one QueryState per batch, with the ttl
     * in seconds.
     */
    public interface ResponseProcessingListener {
        void onResponseProcessingCompleted(QueryState queryState, int ttlSeconds);
    }
}
