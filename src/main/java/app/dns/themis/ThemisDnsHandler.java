/*
 * Turns pending Wi-Fi access-point groups and cellular cell records into one or more encrypted DNS
 * query requests and hands them to the shared ApQueryRunner. processNewNetworks checks the config
 * and the stored key, builds an optional location, then calls buildQueries. buildQueries slices
 * the access points into chunks, converts each chunk and the cellular list into JNI structs, and
 * asks JniHelper to encode them. When an encode fails, the chunk is made smaller or the cellular
 * data is dropped, and the same slice is tried again. Each query gets a fresh header with the
 * stored key and a new random IV, and an empty result is reported straight to the listener with a
 * count of 0.
 */
package app.dns.themis;

import android.content.Context;
import android.location.Location;

import app.dns.themis.ApQueryRunner.ApQueryRequest;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.themis.AddressGroup;
import app.themis.EcdhKeyHelper;
import app.themis.QueryState;
import app.themis.ThemisHandler;
import app.themis.ThemisKey;
import app.themis.ThemisKeyExchanger;
import app.themis.cellular.CellularNetworkInfo;
import app.themis.cellular.CellularNetworkRequest;
import app.util.Logger;
import app.util.TextUtil;

import com.cytaren.themis.dns.JniHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ThemisDnsHandler
{

    private static String LOG_TAG = "OM.ThemisDns.Handler";
    /**
     * Static, so each constructor call replaces the context that every instance uses for its key,
     * client ID and config lookups.
     */
    private static Context context;

    Random random = new SecureRandom();
    /**
     * Shared scratch buffer that is refilled with 8 random bytes for each header; buildQueries is
     * synchronized, so headers built through it do not interleave on this buffer.
     */
    byte[] ivBytes = new byte[8];

    private final ApQueryRunner sender;
    /**
     * Built per handler around the root handler and listener; processNewNetworks takes its own
     * processor argument, and that argument is the one passed to the sender and the listener call.
     */
    public final ApQueryResponseProcessor responseHandler;
    private static int MAX_QUERY_LENGTH = 253;

    JniHelper jniHelper;

    public ThemisDnsHandler(final Context context,
                               final ThemisHandler rootHandler,
                               final ApQueryResponseProcessor.ResponseProcessingListener listener)
    {
        ThemisDnsHandler.context = context;
        jniHelper = new JniHelper(context);
        responseHandler = new ApQueryResponseProcessor(context, rootHandler, listener);
        // The runner comes from getInstance, so every handler sends through the same instance.
        sender = ApQueryRunner.getInstance();
    }

    /**
     * Returns null when no key is stored; otherwise it returns a header carrying the key's UUID
     * and key plus a newly generated hex IV, so each query is encrypted with its own IV.
     */
    private JniHelper.ThemisMessageHeader createMessageHeader()
    {
        JniHelper.ThemisMessageHeader themisHeader = new JniHelper.ThemisMessageHeader();

        ThemisKey themisKey = this.getThemisKey();
        if (themisKey != null)
        {
            themisHeader.UUID = themisKey.get_uuid();
            themisHeader.encryptionKey = themisKey.get_key();
            random.nextBytes(ivBytes);
            themisHeader.iv = EcdhKeyHelper.toHex(ivBytes);
        }
        else
        {
            themisHeader = null;
        }
        return themisHeader;
    }

    /**
     * Converts one slice of groups into JNI access points in the same order: the label becomes the
     * SSID, enabled becomes isOpen, and addresses past the per-point limit are dropped. An empty
     * slice yields an empty array.
     */
    private JniHelper.AccessPoint[] buildAccessPoints(List<AddressGroup> aplist)
    {
        JniHelper.AccessPoint[] accessPoints = new JniHelper.AccessPoint[aplist.size()];
        int apIndex = 0;
        for (AddressGroup ap : aplist)
        {
            JniHelper.AccessPoint accessPoint = new JniHelper.AccessPoint();
            accessPoint.setSSID(ap.label);
            accessPoint.isOpen = ap.enabled;
            int bssidcount = 0;
            ArrayList<JniHelper.BSSID> bssidList = new ArrayList<JniHelper.BSSID>(accessPoint.bssidCount);
            for (String bssid : ap.addresses)
            {
                bssidList.add(new JniHelper.BSSID(bssid));
                bssidcount++;
                // at most 18 BSSIDs per access point
                if (bssidcount >= 18)
                {
                    break;
                }
            }
            accessPoint.setBssidList(bssidList);
            accessPoints[apIndex++] = accessPoint;
        }
        return accessPoints;
    }

    /**
     * Copies each request's cell identity fields (country, network, area, cell, system, network
     * and base-station IDs) into a JNI struct at the same index; an empty list yields an empty
     * array.
     */
    private JniHelper.CellularNetwork[] buildCellularNetworks(ArrayList<CellularNetworkRequest> cellularNetworks)
    {
        int count = cellularNetworks.size();
        JniHelper.CellularNetwork[] cellularNetworkDnsrecode = new JniHelper.CellularNetwork[count];

        for (int i = 0; i < count; i++)
        {
            CellularNetworkInfo info = cellularNetworks.get(i).getCellularNetwork();
            cellularNetworkDnsrecode[i] = new JniHelper.CellularNetwork(info.getMobileCountryCode(), info.getMobileNetworkCode(),
                    info.getLocationAreaCode(), info.getCellId(), info.getSystemId(), info.getNetworkId(),
                    info.getBaseStationId());

        }
        return cellularNetworkDnsrecode;
    }

    private String getClientId()
    {
        return ApplicationPrefs.getInstance(context).getClientID();
    }


    private ThemisKey getThemisKey()
    {
        return ApplicationPrefs.getInstance(context).getThemisKey();
    }

    /**
     * Encodes access points in chunks of at most 15 and retries a chunk after status 2, either
     * with a smaller chunk or without cellular data. The cellular list rides only on the first
     * successful query, and with no access points the loop runs for cellular data alone. On status
     * 1 or an unknown status it returns the queries built so far; when the chunk size falls to 0
     * it returns an empty list.
     */
    private synchronized List<ApQueryRequest> buildQueries(ArrayList<AddressGroup> accessPoints,
                                                            ArrayList<CellularNetworkRequest> cellularNetworks,
                                                            String suffix,
                                                            String profileIdVersion,
                                                            String clientId,
                                                            JniHelper.LocationInfo locationInfo)
    {
        List<ApQueryRequest> queries = new ArrayList<ApQueryRequest>();

        int inputListLen = accessPoints.size();
        int query_idx = 0;
        JniHelper.PreparedQuery availableAPQuery = new JniHelper.PreparedQuery();
        Logger.info(LOG_TAG, new Object[]{"Input list size = ", inputListLen});

        Logger.info(LOG_TAG, new Object[]{"Cellular networks size = ", cellularNetworks.size()});
        // Working copy, so clearing it after the first success or on overflow leaves the caller's
        // pending list untouched.
        ArrayList<CellularNetworkRequest> cellularRequests = new ArrayList<CellularNetworkRequest>();
        cellularRequests.addAll(cellularNetworks);
        // Starts at the full list size and is only ever lowered by the cap and the divisor, so the
        // size it reaches carries over to later chunks.
        int apPerQuery = inputListLen;
        int apPerQueryDivisor = 1;
        while (query_idx < inputListLen || (inputListLen == 0 && !cellularRequests.isEmpty()))
        {
            availableAPQuery.query = "";
            // Built on every pass, including retries, so a resent chunk gets a new IV; when no key
            // is stored the null header is passed on as it is.
            JniHelper.ThemisMessageHeader header = createMessageHeader();
            // at most 15 access points per query
            apPerQuery = apPerQuery >= 15 ? 15 : apPerQuery;

            int subEnd = query_idx + apPerQuery;
            // Clamping the end to the list lets the last chunk be shorter: for example, 40 points
            // at 15 per query give the slices 0-15, 15-30 and 30-40.
            subEnd = subEnd < inputListLen ? subEnd : inputListLen;
            List<AddressGroup> subList = accessPoints.subList(query_idx, subEnd);
            JniHelper.AccessPoint[] ap = buildAccessPoints(subList);
            JniHelper.CellularNetwork[] cn = buildCellularNetworks(cellularRequests);
            int status = jniHelper.JniCreateThemisMsgAPQuery(header,
                                                  1,
                                                  profileIdVersion,
                                                  clientId,
                                                  ap.length, ap, cn.length,
                                                  cn,
                                                  locationInfo,
                                                  suffix, availableAPQuery);

            if (status == 0)
            {
                Logger.info(LOG_TAG, new Object[] { String.format(
                        "Prepared APQuery length = %d, query = %s", availableAPQuery.query.length(),
                        availableAPQuery.query) });
                // The index advances only on success, so a retry re-encodes the same slice.
                query_idx = subEnd;
                // The slice and cellular list are copied because subList is a view on the caller's
                // list and cellularRequests is cleared on the next line.
                queries.add(new ApQueryRequest(header, availableAPQuery, ap, new ArrayList<AddressGroup>(
                        subList), cn,new ArrayList<CellularNetworkRequest>(cellularRequests)));
                cellularRequests.clear();
                // A new holder is needed because the one just stored now belongs to the request.
                availableAPQuery = new JniHelper.PreparedQuery();
            }
            else if (status == 1)
            {
                Logger.error(LOG_TAG, "Invalid input.... ", status);
                break;
            }
            else if (status == 2)
            {
                // Once a chunk is down to one access point, the only thing left to shed is the
                // cellular data, and the same point is then retried without it.
                if (apPerQuery == 1 && cn.length > 0)
                {
                    cellularRequests.clear();
                    Logger.verbose(LOG_TAG, String.format(
                            "Query length not within %d, removing cellular network", MAX_QUERY_LENGTH));
                }
                else
                {
                    apPerQueryDivisor = apPerQueryDivisor + 1;
                    Logger.verbose(LOG_TAG, String.format(
                            "Query length not within %d, dividing the ssidlist into %d", MAX_QUERY_LENGTH,
                            apPerQueryDivisor));
                    // The size is recomputed from the full list, not the current chunk, and capped
                    // again on the next pass. For 40 points, divisor 2 gives 20, which is capped
                    // back to 15, so a second overflow moves to divisor 3 and 13 per query.
                    apPerQuery = inputListLen / (apPerQueryDivisor);
                    // Reached when the divisor exceeds the list size, or straight away when there
                    // are no access points and the cellular data still overflows; any queries
                    // already built are discarded.
                    if (apPerQuery == 0)
                    {
                        Logger.error(LOG_TAG, "Cannot form query, ssid's length reached zero.... ", status);
                        queries = new ArrayList<ApQueryRequest>();
                        break;
                    }
                }
                continue;
            }
            else
            {
                Logger.error(LOG_TAG, "Unknown error occurred.... ", status);
                break;
            }
        }
        return queries;

    }

    /**
     * Returns false without sending when the suffix is empty, when no key is stored, or when no
     * query could be built. With no key it starts a key exchange instead, so a later call can
     * succeed. Otherwise it returns the sender's result.
     */
    public boolean processNewNetworks(QueryState queryState, ApQueryResponseProcessor responseHandler)
    {
        String suffix = ConfigManager.getInstance(context).getKronosDnsHostNameSuffix();
        // Built as the profile ID, then ".V", then the profile version.
        String profileIdVersion = ConfigManager.getInstance(context).getProfileID() + ".V"
                + ConfigManager.getInstance(context).getProfileVersion();
        String clientId = getClientId();
        Logger.debug(LOG_TAG, new Object[]{"Dialer ID for DNS = ", clientId});
        if (TextUtil.isNullOrEmpty(suffix) || TextUtil.isNullOrEmpty(profileIdVersion))
        {
            Logger.error(LOG_TAG, "Suffix or profileIdVersion is null or empty, cant process...");
            return false;
        }

        if (ApplicationPrefs.getInstance(context).getThemisKey() == null)
        {
            Logger.info(LOG_TAG, new Object[]{"Themis key not present.... initiating key exchange."});
            ThemisKeyExchanger.getInstance(context).initiateKeyExchange();
            return false; // cannot process if themis key not present
        }
        // Stays null when the query state has no location, and the encoder is then given null.
        JniHelper.LocationInfo locationInfo = null;
        Location locationInput = queryState.getLocation();
        if (locationInput != null)
        {
            locationInfo = new JniHelper.LocationInfo();
            locationInfo.Latitude = locationInput.getLatitude();
            locationInfo.Longitude = locationInput.getLongitude();
        }
        else
        {
            Logger.info(LOG_TAG, new Object[]{"Location not known..."});
        }

        List<ApQueryRequest> apQueryRequests = buildQueries(queryState.getPendingAPRequestList(),
                queryState.getPendingCNRequestList(), suffix,
                profileIdVersion,
                clientId,
                locationInfo);

        if (apQueryRequests.size() > 0)
        {
            // The responseHandler used here is the parameter, not the field of the same name.
            return sender.sendDnsQuery(apQueryRequests, responseHandler);
        }
        else
        {
            // An empty build still completes the cycle by telling the listener, with a count of 0.
            responseHandler.listener.onResponseProcessingCompleted(queryState, 0);
            return false;
        }
    }
}
