/*
 * Checks whether an in-flight provider's service is up and which portal architecture it runs, and
 * separately fetches flight details. checkInflightStatus sends a service-status request. A reply
 * with serviceStatus true resets retryCount and sends an arch-check request, whose reply becomes
 * NEW, OLD, or a 4-second wait and a resend when the body mentions Error 503. getFlightInformation
 * runs on its own, and its parsed reply is broadcast as a FlightInfoAvailableEvent. Each request
 * goes through a RequestCallback that routes the reply by request id, and outcomes go to the
 * inherited callback field, so they are dropped while it is null.
 */
package com.sollevel.conn.util.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import app.events2.EventCenter;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.IpassHttpClient;
import app.http2.ResponseCallback;
import app.network.NetworkTransportHelper;
import app.passpoint.policy.ProviderConfig;
import app.passpoint.policy.ServiceCategory;
import app.util.ConnectConfig;
import app.util.TextUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import javax.net.SocketFactory;

import okhttp3.HttpUrl;

class ArchInflightService extends InflightService2 {

    /**
     * These request ids are passed to getAsync and read back through getRequestId, so one callback
     * type can route all three kinds of reply; they must stay distinct.
     */
    private final static int ARCH_CHECK = 11;
    private final static int FLIGHT_INFO= 12;
    private final static int SERVICE_STATUS = 10;

    private final static String TAG = "SMC.GogoInflightService";

    // Holds the provider's auth method, passed on with the flight info
    private final String deviceId;

    // APIs taken from the provider config.
    private final ProviderConfig.ApiInfo serviceStatusApi;
    private final ProviderConfig.ApiInfo flightInfoApi;
    /**
     * When this is null, checkArchitecture skips the architecture test and reports service SUCCESS
     * instead.
     */
    private final ProviderConfig.ApiInfo archCheckApi;

    // Hold the Context for API 21>= socket factory calls.
    private final Context context;

    /**
     * Counts arch-check sends for the current service check. It is reset when a successful
     * service check starts a new arch check, so the retry limit covers that check's sends.
     */
    private int retryCount = 0;

    // Architecture test related objects (Gson)
    private static class StatusResponse implements NonObfuscateable {

        /**
         * A reply counts as NEW only when statusMsg equals success, ignoring case, and statusCode
         * is 200.
         */
        @SerializedName("statusMsg")
        private String statusMessage;

        @SerializedName("statusCode")
        private int statusCode;
    }

    // Service Status related objects (Gson)
    private static class ServiceStatusInfo implements NonObfuscateable {

        /**
         * When true, the service is available and the arch check follows.
         */
        @SerializedName("serviceStatus")
        private boolean serviceStatus;
    }

    /**
     * This is the bare shape of the service-status reply and also the payload nested under
     * Response in ServiceStatusWrapper, so both reply shapes are parsed into this type.
     */
    private static class ServiceStatusResponse implements NonObfuscateable {

        @SerializedName("serviceStatus")
        private ServiceStatusInfo serviceStatus;

        @SerializedName("statusCode")
        private int statusCode;
    }

    private static class ServiceStatusWrapper implements NonObfuscateable {

        /**
         * Gson leaves this null when the body has no Response key, and handleServiceStatusResponse
         * uses that to detect the bare shape.
         */
        @SerializedName("Response")
        private ServiceStatusResponse response;
    }

    // Flight Info related objects (Gson)
    private static class AirlineInfo implements NonObfuscateable {

        @SerializedName("abpVersion")
        private String abpVersion;

        @SerializedName("airlineName")
        private String airlineName;

        @SerializedName("airlineCode")
        private String airlineCode;

        @SerializedName("airlineCodeIata")
        private String airlineCodeIata;

        @SerializedName("tailNumber")
        private String tailNumber;

        @SerializedName("flightNumberInfo")
        private String flightNumberInfo;
    }

    private static class ServiceInfo implements NonObfuscateable {
        @SerializedName("service")
        private String serviceName;
    }

    private static class FlightResponse implements NonObfuscateable {

        @SerializedName("flightInfo")
        private AirlineInfo flightInfo;

        /**
         * Optional: when it is missing, the FlightInfo is built with a null service.
         */
        @SerializedName("serviceInfo")
        private ServiceInfo serviceInfo;
    }

    private static class FlightInfoResponse implements NonObfuscateable {

            @SerializedName("Response")
            private FlightResponse response;
    }

    private class RequestCallback implements ResponseCallback {

        /**
         * Each forward method reads this reference and drops the reply without notice when it has
         * been cleared.
         */
        private final WeakReference<ArchInflightService> owner;

        RequestCallback(ArchInflightService handler) {
            this.owner = new WeakReference<>(handler);
        }

        @Override
        public void onResponse(HttpResponse2 response) {

            // isSuccess and the HTTP code are checked separately, so a completed exchange with a
            // non-200 code still reaches handleSuccess, where each case sends it down a failure
            // path.
            if (response.isSuccess()) {
                handleSuccess(response);
            } else {
                handleFailure(response);
            }
        }

        private void handleSuccess(HttpResponse2 response) {

            switch (response.getRequestId()) {

                case SERVICE_STATUS:

                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        forwardServiceResponse(response.getResponseBody());
                    } else {
                        // A non-200 status reply is reported as service FAILURE, the same as a
                        // transport failure.
                        forwardServiceFailure();
                    }
                    break;

                case ARCH_CHECK:

                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        forwardArchResponse(response.getResponseBody());
                    } else {
                        // null makes handleArchResponse report OLD, because a null body skips both
                        // parsing and the 503 retry.
                        forwardArchResponse(null);
                    }
                    break;

                case FLIGHT_INFO:

                    ConnectionLog.info(TAG, "Flight info received!");

                    // Parse the received response into {@link #FlightInfoResponse}
                    FlightInfoResponse flightInfoResponse;
                    try {
                        flightInfoResponse = new Gson().fromJson(response.getResponseBody(), FlightInfoResponse.class);

                        // Nothing is broadcast unless the body parsed and both Response and
                        // flightInfo are present; an empty body makes Gson return null, so the
                        // request ends here.
                        if (flightInfoResponse != null && flightInfoResponse.response != null
                                && flightInfoResponse.response.flightInfo != null) {

                            String abpVersion = flightInfoResponse.response.flightInfo.abpVersion;
                            String airlineName = flightInfoResponse.response.flightInfo.airlineName;
                            String airlineCode = flightInfoResponse.response.flightInfo.airlineCode;
                            String airlineCodeIata = flightInfoResponse.response.flightInfo.airlineCodeIata;
                            String tailNumber = flightInfoResponse.response.flightInfo.tailNumber;
                            String flightNumberInfo = flightInfoResponse.response.flightInfo.flightNumberInfo;
                            String service = null;

                            ConnectionLog.infoFiltered(
                                    1,
                                    TAG,
                                    "abpVersion:", abpVersion,
                                    "airlineName:", airlineName,
                                    "airlineCode:", airlineCode,
                                    "airlineCodeIata:", airlineCodeIata,
                                    "tailNumber:", tailNumber,
                                    "flightNumberInfo:", flightNumberInfo
                            );
                            if (flightInfoResponse.response.serviceInfo != null) {
                                service = flightInfoResponse.response.serviceInfo.serviceName;
                                ConnectionLog.info(TAG, "service:", service);
                            }
                            FlightInfo flightInfo = new FlightInfo(
                                    deviceId,
                                    airlineName,
                                    airlineCode,
                                    airlineCodeIata,
                                    tailNumber,
                                    abpVersion,
                                    flightNumberInfo,
                                    service
                            );
                            // Publish to the event bus
                            EventCenter.getInstance().broadcast(new FlightInfoAvailableEvent(flightInfo));
                        }
                    } catch (JsonSyntaxException e) {
                        // A malformed body is only logged: no event is broadcast and no callback
                        // fires.
                        ConnectionLog.error(TAG, e.getMessage());
                    }
                    break;
            }
        }

        private void handleFailure(HttpResponse2 response) {

            // Log exception, if any
            if (response.getThrowable() != null) {
                ConnectionLog.error(TAG, response.getThrowable().getMessage());
            }

            switch (response.getRequestId()) {

                case SERVICE_STATUS:
                    ConnectionLog.error(TAG, "InflightTest test failed");
                    forwardServiceFailure();
                    break;

                case ARCH_CHECK:
                    ConnectionLog.error(TAG, "InflightTest test failed");
                    forwardArchResponse(null);
                    break;

                case FLIGHT_INFO:
                    // Flight info failures only go to the log, because no callback method covers
                    // them.
                    ConnectionLog.error(TAG, "Flight info request failed");
                    break;
            }
        }

        private void forwardServiceFailure() {
            if (owner.get() != null) {
                owner.get().notifyServiceStatus(ServiceResult.FAILURE);
            }
        }

        private void forwardServiceResponse(String response) {
            if (owner.get() != null) {
                owner.get().handleServiceStatusResponse(response);
            }
        }

        private void forwardArchResponse(String response) {
            if (owner.get() != null) {
                owner.get().handleArchResponse(response);
            }
        }

        /**
         * Each request builds its own client with connection and read timeouts of 60 and redirects
         * followed. The client uses the transport network's socket factory when one is found, and
         * the reply comes back to this callback's onResponse.
         */
        private void sendRequest(String url, String userAgent, int requestId) {

            IpassHttpClient.IpassHttpClientBuilder builder = HttpClientFactory.getIpassHttpClientBuilder();
            builder.setConnectionTimeout(60);
            builder.setReadTimeout(60);
            builder.setFollowRedirects(true);
            builder.setSocketFactory(getTransportSocketFactory());
            IpassHttpClient client = builder.createIpassHttpClient();
            client.getAsync(requestId, url, userAgent, null, this);
        }
    }

    /**
     * Constructor, prepares the ArchInflightService
     * @param providerConfig is the {@link ProviderConfig} object
     */
    ArchInflightService(ProviderConfig providerConfig, Context mContext) {

        this.deviceId = providerConfig.authMethod;
        this.serviceStatusApi = providerConfig.getApi(ServiceCategory.ServiceStatus);
        this.flightInfoApi = providerConfig.getApi(ServiceCategory.FlightInformation);
        this.archCheckApi = providerConfig.getApi(ServiceCategory.ArchCheckURL);
        this.context = mContext;
    }

    private void notifyArchitecture(ArchitectureVersion version) {
        if (callback != null) {
            callback.onArchitectureStatus(version);
        }
    }

    private void notifyParseError() {
        if (callback != null) {
            callback.onParseException();
        }
    }

    private void notifyServiceStatus(ServiceResult result) {
        if (callback != null) {
            callback.onServiceStatus(result, -1, getPollingInterval());
        }
    }

    /**
     * Returns false without sending when the URL is null, empty or rejected by okhttp's
     * HttpUrl.parse (for example, one without an http or https scheme), so checkInflightStatus can
     * turn that into FAILURE.
     */
    private boolean requestUrl(String url, String userAgent, int requestId) {

        if (!TextUtil.isNullOrEmpty(url)) {
            if (HttpUrl.parse(url) != null) {
                new RequestCallback(this).sendRequest(url, userAgent, requestId);
                return true;
            } else {
                ConnectionLog.error(TAG, String.format("Malformed URL! URL = %s", url));
            }
        }
        return false;
    }

    /**
     * Blocks the thread that calls it. An interrupt ends the sleep early and is only logged, and
     * zero or negative values do nothing.
     */
    private void sleepSeconds(int seconds) {

        if (seconds > 0) {
            try {
                ConnectionLog.info(TAG, "Sleeping for ", seconds, "s");
                Thread.sleep(seconds * 1000);
            } catch (InterruptedException ex) {
                ConnectionLog.error(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Example: the body {statusMsg:"Success", statusCode:200} gives NEW. A body with another
     * message falls through to the 503 text check, and so does one that fails to parse, after a
     * parse-error notice. If that text contains error 503 in any letter case, the method sleeps 4
     * seconds and calls checkArchitecture again; otherwise it reports OLD. A null or empty body
     * goes straight to OLD.
     */
    private void handleArchResponse(String response) {

        boolean needsRetry = false;

        if (!TextUtil.isNullOrEmpty(response)) {
            StatusResponse statusResponse = null;
            try {
                statusResponse = new Gson().fromJson(response, StatusResponse.class);
            } catch (JsonSyntaxException ex) {
                ConnectionLog.error(TAG, ex.getMessage());
            }
            if (statusResponse == null || statusResponse.statusMessage == null) {
                notifyParseError();
            } else if (statusResponse.statusMessage.equalsIgnoreCase("success")
                    && statusResponse.statusCode == HttpURLConnection.HTTP_OK) {
                notifyArchitecture(ArchitectureVersion.NEW);
                return;
            }
            // Check for the 503 err.
            if (response.toLowerCase().contains("Error 503".toLowerCase())) {
                ConnectionLog.error(TAG, "Error 503 found");
                needsRetry = true;
            }
        }

        // The retry goes through checkArchitecture, which caps the sends. After a reset, three 503
        // replies in a row mean three sends, and the fourth call reports OLD instead of sending.
        if (needsRetry) {
            // Sleep for 4 seconds
            sleepSeconds(4);
            // Now, retry the request
            checkArchitecture();
        } else {
            // Output the whatever value for old arch.
            notifyArchitecture(ArchitectureVersion.OLD);
        }
    }

    /**
     * Only statusCode 200 with serviceStatus true moves on to the arch check, and statusCode 200
     * with serviceStatus false reports FAILURE. Any other statusCode, or a missing serviceStatus,
     * reports SUCCESS, with a parse-error notice first when the code was 200.
     */
    private void handleServiceStatus(ServiceStatusResponse serviceStatusResponse) {

        ServiceResult result;

        if ((serviceStatusResponse.statusCode == HttpURLConnection.HTTP_OK)
                && (serviceStatusResponse.serviceStatus != null)) {

            if (serviceStatusResponse.serviceStatus.serviceStatus) {
                ConnectionLog.info(TAG, "Service check successful! Checking Arch");
                retryCount = 0;
                checkArchitecture();
                return;
            }
            ConnectionLog.info(TAG, String.format("Service check failed because statusCode = %d and serviceStatus = %s", serviceStatusResponse.statusCode, false));
            result = ServiceResult.FAILURE;
        } else {
            result = ServiceResult.SUCCESS;
            if (serviceStatusResponse.statusCode == HttpURLConnection.HTTP_OK) {
                notifyParseError();
            }
        }
        notifyServiceStatus(result);
    }

    /**
     * Returns null when NetworkTransportHelper has no transport network. Network.getSocketFactory
     * needs API 21, which the TargetApi annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory getTransportSocketFactory() {
        SocketFactory socketFactory = null;
        NetworkTransportHelper networkHelper = NetworkTransportHelper.getInstance(context);
        Network network = networkHelper.getTransportNetwork();
        if (network != null) {
            socketFactory = network.getSocketFactory();
        }
        return socketFactory;
    }

    @Override
    public void checkInflightStatus() {

        // A missing API or an unusable URL reports FAILURE at once; otherwise the result arrives
        // later through RequestCallback.
        if (serviceStatusApi == null || !requestUrl(serviceStatusApi.url, serviceStatusApi.userAgent, SERVICE_STATUS)) {
            notifyServiceStatus(ServiceResult.FAILURE);
        }
    }

    /**
     * Uses the service-status API's retryInterval when it is positive and 300 otherwise: 120 gives
     * 120, while 0, a negative value or no API gives 300. This value is sent with every
     * onServiceStatus call.
     */
    int getPollingInterval() {

        int interval = (serviceStatusApi != null) ? serviceStatusApi.retryInterval : 0;
        return (interval > 0) ? interval : 300;
    }

    @Override
    public void getFlightInformation() {
        if (flightInfoApi != null) {
            // Uses the app name as the user agent instead of the API's userAgent, and sends
            // without the URL check that requestUrl makes; the result arrives only as a broadcast
            // event.
            new RequestCallback(this).sendRequest(flightInfoApi.url, ConnectConfig.appName, FLIGHT_INFO);
        }
    }

    /**
     * Tries the Response-wrapped shape first, then the bare shape; Gson fills a wrapper even from
     * a bare body, so a null wrapper.response is what triggers the second parse. A body that fails
     * both parses raises a parse-error notice and then, like an empty body, ends as service
     * SUCCESS.
     */
    void handleServiceStatusResponse(String response) {

        if (!TextUtil.isNullOrEmpty(response)) {
            ServiceStatusWrapper wrapper = null;
            try {
                wrapper = new Gson().fromJson(response, ServiceStatusWrapper.class);
            } catch (JsonSyntaxException ex) {
                ConnectionLog.error(TAG, ex.getMessage());
            }
            if (wrapper != null) {
                if (wrapper.response != null) {
                    handleServiceStatus(wrapper.response);
                    return;
                }

                // Try and parse, now with the old object, if the above failed.
                ServiceStatusResponse serviceStatusResponse = null;
                try {
                    serviceStatusResponse = new Gson().fromJson(response, ServiceStatusResponse.class);
                } catch (JsonSyntaxException ex) {
                    ConnectionLog.error(TAG, ex.getMessage());
                }
                if (serviceStatusResponse != null) {
                    handleServiceStatus(serviceStatusResponse);
                    return;
                }
            }
            notifyParseError();
        }
        notifyServiceStatus(ServiceResult.SUCCESS);
    }

    /**
     * With no arch API configured, the service check ends as SUCCESS with no architecture result.
     * Otherwise each call sends one request until retryCount passes 2, and then reports OLD.
     */
    private void checkArchitecture() {

        if (archCheckApi != null) {
            // Allows counts 0, 1 and 2, so at most three arch requests are sent per service check.
            if (retryCount <= 2) {
                retryCount++;
                new RequestCallback(this).sendRequest(archCheckApi.url, archCheckApi.userAgent, ARCH_CHECK);
            } else {
                ConnectionLog.error(TAG, "Max 503 retry attempts exceeded");
                notifyArchitecture(ArchitectureVersion.OLD);
            }
        } else {
            notifyServiceStatus(ServiceResult.SUCCESS);
        }
    }
}
