/*
 * Decides whether an in-flight connection has working internet by chaining asynchronous HTTP
 * checks, and reports the outcome through the inherited callback. checkInflightStatus starts a
 * portal health request. An available portal leads to a service status request, while a failed,
 * empty or unparsable health reply leads to the optional false-positive request. Each request goes
 * through a new ResponseHandler that tags it with a request id and routes the reply back by that
 * id to the matching handle method, and the last handler in the chain calls notifyStatus with a
 * result, a numeric code and a retry delay. getFlightInformation is a separate path that
 * broadcasts parsed flight details as an event and never reports to the callback.
 */
package com.sollevel.conn.util.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import app.events2.EventCenter;
import app.http2.HeaderMap;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.IpassHttpClient;
import app.http2.ResponseCallback;
import app.network.NetworkTransportHelper;
import app.passpoint.policy.ProviderConfig;
import app.passpoint.policy.ServiceCategory;
import app.util.TextUtil;
import app.util.Logger;
import app.util.NumberParser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.events.FlightInfoAvailableEvent;

import java.lang.ref.WeakReference;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * United airline inflight service implementation.
 * Inflight service will consider three api
 * portal status - used for health check
 * service status - used for connection availability check
 * false positive - used for false positive check
 */
class UnitedInflightService extends InflightService2 {
    private static final String TAG = "OM.UnitedInflightService";

    /**
     * Copied from the provider config's authMethod value and passed to AirlineFlightInfo.Builder
     * when flight details are built.
     */
    private final String flightId;
    private final ProviderConfig.ApiInfo serviceStatusApi;
    private final ProviderConfig.ApiInfo portalStatusApi;
    private final ProviderConfig.ApiInfo falsePositiveApi;
    private final ProviderConfig.ApiInfo flightInformationApi;
    private final Context appContext;
    /**
     * Last RetryAfterSeconds value parsed from a service status reply, with 0 meaning none. It
     * changes only when a service status reply parses, so later notifications reuse the last
     * value, including ones from the health or false-positive paths.
     */
    private int retryAfterSeconds;

    static class FlightInfoResponse implements NonObfuscateable {
        @SerializedName("FlightGUID") private String flightGUID;
        @SerializedName("FlightNumber") private String flightNumber;
        @SerializedName("NoseNumber") private String noseNumber;
        @SerializedName("OriginIATA") private String originIATA;
        @SerializedName("ArrivalIATA") private String arrivalIATA;
        @SerializedName("ScheduledDepartureTimeLocal") private String scheduledDepartureTimeLocal;
        @SerializedName("IsSynthetic") private boolean isSynthetic;
    }

    /**
     * checkFalsePositive treats a null false-positive API as FAILURE 128, but the portal, service
     * and flight APIs are read without a null check, so the config must supply them.
     */
    UnitedInflightService(ProviderConfig providerConfig, Context appContext) {
        this.flightId = providerConfig.authMethod;
        // portal status endpoint is used for determining internal health
        portalStatusApi = providerConfig.getApi(ServiceCategory.PortalStatus);
        // service status endpoint is used for determining internet availability
        serviceStatusApi = providerConfig.getApi(ServiceCategory.ServiceStatus);
        // portal info endpoint is used for flight information
        flightInformationApi = providerConfig.getApi(ServiceCategory.FlightInformation);
        // false positive api
        falsePositiveApi = providerConfig.getApi(ServiceCategory.FalsePositiveStatus);

        this.appContext = appContext;
    }

    @Override
    public void checkInflightStatus() {
        // First, Check portal status which indicates health of the system
        checkPortalStatus();
    }

    /**
     * Fire and forget: the reply goes to handleFlightInfo, which only broadcasts an event.
     * Failures are only logged, and the inflight callback is never called on this path.
     */
    @Override
    public void getFlightInformation() {
        String url = flightInformationApi.url;
        HeaderMap headers = new HeaderMap();
        headers.addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID");
        new ResponseHandler(this).send(url, headers, ResponseHandler.FLIGHT_INFO_CALL);
    }

    /**
     * Sends no headers. The reply is judged only by whether it succeeded with HTTP 200, which
     * reports UNKNOWN, or not, which reports FAILURE; both use code 128.
     */
    private void checkFalsePositive() {
        if (falsePositiveApi != null) {
            Logger.info(TAG, "Checking false positive API");
            new ResponseHandler(this).send(falsePositiveApi.url, null, ResponseHandler.FALSE_POSITIVE_CALL);
        } else {
            notifyStatus(ServiceResult.FAILURE, 128);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory createSocketFactory() {
        // The Network's socket factory binds sockets to that network, so requests use the
        // transport network the helper picks. With no network, the client builder gets null.
        Network network = NetworkTransportHelper.getInstance(appContext).getTransportNetwork();

        return network != null ? network.getSocketFactory() : null;
    }

    /**
     * First step of checkInflightStatus. Its reply goes to handleHealthResponse.
     */
    private void checkPortalStatus() {
        String correlationId = "YOUR_APPLICATION_ID";
        String url = portalStatusApi.url;
        HeaderMap headers = new HeaderMap();
        headers.addHeader("X-IPASS-APPLICATION-ID", correlationId);
        new ResponseHandler(this).send(url, headers, ResponseHandler.HEALTH_CHECK_CALL);
    }

    /**
     * Called only from handleHealthResponse after PortalStatus reads available. Its reply goes to
     * handleConnectionState.
     */
    private void checkInternet() {
        String correlationId = "YOUR_APPLICATION_ID";
        String url = serviceStatusApi.url;
        HeaderMap headers = new HeaderMap();
        headers.addHeader("X-IPASS-APPLICATION-ID", correlationId);
        new ResponseHandler(this).send(url, headers, ResponseHandler.INTERNET_CHECK_CALL);
    }

    /**
     * A null response or body is logged and dropped, and a body Gson cannot parse is logged with
     * nothing broadcast. Otherwise every parsed field is copied into an AirlineFlightInfo and
     * broadcast as a FlightInfoAvailableEvent.
     */
    private void handleFlightInfo(HttpResponse2 response) {
        if(response != null && response.getResponseBody() != null) {
            FlightInfoResponse flightInfoResponse = null;
            try {
                Gson gson = new Gson();
                flightInfoResponse = gson.fromJson(response.getResponseBody(), FlightInfoResponse.class);
            } catch (JsonSyntaxException e) {
                Logger.error(TAG, e.getMessage());
            }

            if(flightInfoResponse != null) {
                AirlineFlightInfo.Builder builder = new AirlineFlightInfo.Builder(flightId);
                builder.setArrivalIATA(flightInfoResponse.arrivalIATA);
                builder.setDepartureTime(flightInfoResponse.scheduledDepartureTimeLocal);
                builder.setFlightGUID(flightInfoResponse.flightGUID);
                builder.setNoseNumber(flightInfoResponse.noseNumber);
                builder.setFlightNumber(flightInfoResponse.flightNumber);
                builder.setOriginIATA(flightInfoResponse.originIATA);
                builder.setSynthetic(flightInfoResponse.isSynthetic);

                AirlineFlightInfo flightInfo = builder.build();
                Logger.infoFiltered(1, TAG, "FlightInfo = ", flightInfo.toString());
                EventCenter.getInstance().broadcast(new FlightInfoAvailableEvent(flightInfo));
            }
        } else {
            Logger.info(TAG, "Cannot process inflight info");
        }
    }

    /**
     * There are three outcomes. PortalStatus equal to available starts checkInternet, any other
     * value reports FAILURE 128, and a null response, empty body or JSON error falls through to
     * checkFalsePositive.
     */
    private void handleHealthResponse(HttpResponse2 response) {
        if (response != null) {
            String resp = response.getResponseBody();

            if (!TextUtil.isNullOrEmpty(resp)) {
                try {
                    JSONObject json = new JSONObject(resp);

                    String portalStatus = json.getString("PortalStatus");

                    if (portalStatus != null && portalStatus.equals("available")) {
                        Logger.info(TAG, "Health check success! Performing internet check..");
                        checkInternet();
                    } else {
                        Logger.error(TAG, "Not available");
                        notifyStatus(ServiceResult.FAILURE, 128);
                    }
                    // Stops both parsed outcomes from also reaching checkFalsePositive below.
                    return;
                } catch (JSONException jsonException) {
                    // A missing PortalStatus key makes getString throw, so it is handled like bad
                    // JSON: the parse error is reported and then the false-positive check runs.
                    Logger.error(TAG, "JSONException : ", jsonException.getMessage());
                    notifyParseError();
                }
            }
        }

        checkFalsePositive();
    }

    /**
     * For example, a body of {"ConnectionState":"available","RetryAfterSeconds":"30"} sets
     * retryAfterSeconds from "30" and reports SUCCESS with code -1. Any other state reports
     * FAILURE 129.
     */
    private void handleConnectionState(HttpResponse2 response) {
        if (response != null) {
            String resp = response.getResponseBody();
            if (resp != null) {
                try {
                    JSONObject json = new JSONObject(resp);
                    String connectionState = json.getString("ConnectionState");
                    // Parsed before the state check so the retry delay reported with this result
                    // already reflects it; a missing key leaves no retry hint.
                    retryAfterSeconds = json.has("RetryAfterSeconds")
                            ? NumberParser.getInteger(json.getString("RetryAfterSeconds")) : 0;

                    if (connectionState != null && connectionState.equals("available")) {
                        notifyStatus(ServiceResult.SUCCESS, -1);
                        return;
                    } else {
                        notifyStatus(ServiceResult.FAILURE, 129);
                        return;
                    }
                } catch (JSONException jsonException) {
                    Logger.error(TAG, "JSONException : ", jsonException.getMessage());
                    // After a parse error, control still falls through to FAILURE 129, so the
                    // callback gets both onParseException and onServiceStatus. A null response or
                    // null body gets only the FAILURE 129.
                    notifyParseError();
                }
            }
        }
        notifyStatus(ServiceResult.FAILURE, 129);
    }

    /**
     * true means the false-positive request returned HTTP 200.
     */
    private void handleFalsePositive(boolean isFalsePositive) {
        Logger.info(TAG, "isFalsePositive = ", isFalsePositive);

        if (isFalsePositive) {
            notifyStatus(ServiceResult.UNKNOWN, 128);
        } else {
            notifyStatus(ServiceResult.FAILURE, 128);
        }
    }

    private void notifyParseError() {
        if (callback != null) {
            this.callback.onParseException();
        }
    }

    /**
     * The retry delay is computed at call time, so it uses whatever retryAfterSeconds holds then.
     * Nothing is sent while callback is null.
     */
    private void notifyStatus(ServiceResult result, int resultCode) {
        if (callback != null) {
            this.callback.onServiceStatus(result, resultCode, getRetryDelay());
        }
    }

    /**
     * Takes the larger of the portal interval and the service interval, where a positive
     * retryAfterSeconds replaces the service API's configured interval. Portal 30,
     * retryAfterSeconds 0 and service 60 give 60. Portal 30 and retryAfterSeconds 45 give 45.
     * Portal 0 and service 0 give 5 * 1000 = 5000. Unequal non-positive values skip the fallback,
     * so portal -1 and service -2 return -1.
     */
    int getRetryDelay() {
        int portalRetry = portalStatusApi.retryInterval;
        int serviceRetry = retryAfterSeconds > 0 ? retryAfterSeconds : serviceStatusApi.retryInterval;

        // Use the larger interval; fall back to 5 seconds when both are equal and not positive
        if (portalRetry > serviceRetry) {
            return portalRetry;
        }

        if (portalRetry < serviceRetry) {
            return serviceRetry;
        }

        return (portalRetry <= 0) ? 5 * 1000 : portalRetry;
    }


    /**
     * One instance serves one request. send builds a new client and passes this handler as the
     * callback, and onResponse routes the reply by the request id chosen in send. The four ids are
     * distinct, so each reply maps to exactly one path.
     */
    private class ResponseHandler implements ResponseCallback {
        static final int HEALTH_CHECK_CALL = 20;
        static final int INTERNET_CHECK_CALL = 10;
        static final int FALSE_POSITIVE_CALL = 40;
        static final int FLIGHT_INFO_CALL = 30;

        void send(String url, HeaderMap headers, int requestId) {
            IpassHttpClient.IpassHttpClientBuilder builder = HttpClientFactory.getIpassHttpClientBuilder();
            builder.setConnectionTimeout(60);
            builder.setReadTimeout(60);
            builder.setFollowRedirects(true);
            // Binds the request to the transport network when one exists; see createSocketFactory.
            builder.setSocketFactory(createSocketFactory());
            // getAsync call is asynchronous.
            IpassHttpClient client = builder.createIpassHttpClient();
            // The requestId comes back through getRequestId on the response, which is how
            // handleSuccess and handleFailure pick a path.
            client.getAsync(requestId, url, null, headers, this);
        }

        private void handleSuccess(HttpResponse2 response) {
            switch (response.getRequestId()) {
                case HEALTH_CHECK_CALL:
                    notifyHealthCheck(response);
                    break;

                case INTERNET_CHECK_CALL:
                    notifyConnectionState(response);
                    break;

                case FALSE_POSITIVE_CALL:
                    // Only HTTP 200 counts as a false positive, even when a success response
                    // carries another code.
                    notifyFalsePositive(response.getResponseCode() == 200);
                    break;

                case FLIGHT_INFO_CALL:
                    notifyFlightInfo(response);

                default:
                    break;
            }
        }

        @Override
        public void onResponse(HttpResponse2 response) {
            // Failures are routed by the same request id, but the health and internet handlers
            // then receive null instead of the response.
            if (response.isSuccess()) {
                handleSuccess(response);
            } else {
                handleFailure(response);
            }
        }

        private void handleFailure(HttpResponse2 response) {
            switch (response.getRequestId()) {
                case HEALTH_CHECK_CALL:
                    Logger.info(TAG, String.format("Health check failed! - %s",
                            response.getThrowable()));
                    // A null response sends the health handler straight to the false-positive
                    // check.
                    notifyHealthCheck(null);
                    break;

                case INTERNET_CHECK_CALL:
                    Logger.info(TAG, String.format("Internet check failed! - %s",
                            response.getThrowable()));
                    // A null response makes handleConnectionState report FAILURE 129.
                    notifyConnectionState(null);
                    break;

                case FALSE_POSITIVE_CALL:
                    Logger.info(TAG, String.format("False positive check failed! - %s",
                            response.getThrowable()));
                    notifyFalsePositive(false);
                    break;

                case FLIGHT_INFO_CALL:
                    // Flight info failures only log: no event is broadcast and no callback is
                    // made.
                    Logger.info(TAG, String.format("Flight info failed! - %s", response.getThrowable()));
                    break;
                default:
                    break;
            }
        }

        private void notifyFalsePositive(boolean isFalsePositive) {
            // When the weak reference returns null, the reply is dropped. The other notify methods
            // apply the same rule.
            if (serviceRef.get() != null) {
                serviceRef.get().handleFalsePositive(isFalsePositive);
            }
        }

        private void notifyFlightInfo(HttpResponse2 response)
        {
            if(serviceRef.get() != null)
            {
                serviceRef.get().handleFlightInfo(response);
            }
        }

        private void notifyConnectionState(HttpResponse2 response) {
            if (serviceRef.get() != null) {
                serviceRef.get().handleConnectionState(response);
            }
        }

        private void notifyHealthCheck(HttpResponse2 response) {
            if (serviceRef.get() != null) {
                serviceRef.get().handleHealthResponse(response);
            }
        }

        private ResponseHandler(UnitedInflightService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        private final WeakReference<UnitedInflightService> serviceRef;
    }
}
