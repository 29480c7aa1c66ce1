/*
 * Runs an in-flight network check as a chain of asynchronous HTTP requests whose URLs come from a
 * ProviderConfig, and reports the outcome through the callback field. checkInflightStatus starts
 * the chain: without a PortalStatus API it first sends a hello request whose reply registers the
 * portal, connection state and flight info URLs, then the portal health check runs, and an
 * available portal leads to the connection state check that reports success or failure. When the
 * health check gives no usable answer, a false positive check runs if that API is configured. Each
 * request carries a numeric id (5 hello, 20 health, 10 connection state, 30 flight info, 40 false
 * positive) that ResponseHandler uses to route the reply. Retry timing comes from the hello
 * reply's RetryInterval and the connection state reply's RetryAfterSeconds, both kept in fields
 * between calls.
 */
package com.sollevel.conn.util.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;

import app.events2.EventCenter;
import app.http2.HeaderMap;
import app.http2.IpassHttpClient;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.ResponseCallback;
import app.network.NetworkTransportHelper;
import app.profile.ApplicationPrefs;
import app.passpoint.policy.ProviderConfig;
import app.passpoint.policy.ServiceCategory;
import app.util.Logger;
import app.util.NumberParser;
import app.util.TextUtil;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.events.FlightInfoAvailableEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class InflightService extends InflightService2 {
    /**
     * Header name sent with applicationId on the hello, health, connection state and flight info
     * requests, and stored with each API registered from the hello reply.
     */
    private static String applicationIdHeader = "X-SMARTCLIENT-APPLICATION-ID";
    private static String applicationId = "YOUR_APPLICATION_ID";

    private final Context context;
    /**
     * Set while parsing the hello reply and used there to register APIs; later requests look their
     * URLs up in serviceApi rather than reading these fields.
     */
    private String healthCheckUrl;
    private String connStateUrl;
    private String flightInfoUrl;
    /**
     * RetryInterval from the last parsed hello reply; stays 0 until one is parsed, and
     * computeRetryDelay weighs it against retryAfterSeconds.
     */
    private int retryInterval;
    /**
     * Set on each parsed connection state reply, 0 when RetryAfterSeconds is absent; a parse
     * failure before that assignment leaves the previous value in place.
     */
    private int retryAfterSeconds;
    /**
     * Source of every request URL; the hello reply adds entries to it, which changes what later
     * getApi calls return.
     */
    private ProviderConfig serviceApi;

    /**
     * Only stores its arguments; no request is sent until checkInflightStatus or
     * getFlightInformation is called.
     */
    public InflightService(ProviderConfig serviceApi, Context context) {
        this.context = context;
        this.serviceApi = serviceApi;
}

    /**
     * Fallback when the health check yields nothing usable; without a FalsePositiveStatus API it
     * reports failure code 128 at once. The request is sent with id 40 and no headers.
     */
    private void checkFalsePositive() {
        ProviderConfig.ApiInfo apiInfo = serviceApi.getApi(ServiceCategory.FalsePositiveStatus);
        if (apiInfo != null) {
            Logger.i("SMC.GenericFLT1Service", "Checking false positive API");
            new ResponseHandler(this).sendRequest(apiInfo.url, null, 40);
        } else {
            notifyServiceStatus(ServiceResult.FAILURE, 128);
        }
    }

    /**
     * Runs only after the portal reports available; if no ServiceStatus API is registered the
     * chain stops here and no status reaches the callback.
     */
    private void checkInternetStatus() {
        ProviderConfig.ApiInfo apiInfo = serviceApi.getApi(ServiceCategory.ServiceStatus);
        if (apiInfo == null)
            return;

        String url = apiInfo.url;
        if (url != null) {
            HeaderMap headers = new HeaderMap();
            headers.addHeader(applicationIdHeader, applicationId);
            new ResponseHandler(this).sendRequest(url, headers, 10);
        } else {
            Logger.i("SMC.GenericFLT1Service", "cannot request inflight internet status");
        }
    }

    /**
     * Handles the id 30 reply: Gson fills FlightInfoResponse by its SerializedName keys, the
     * values go into an AirlineFlightInfo tagged with the provider's auth method, and the result
     * is broadcast as a FlightInfoAvailableEvent. Any exception is logged and no event is sent.
     */
    private void processFlightInfo(HttpResponse2 response) {
        if (response == null || response.getResponseBody() == null) {
            Logger.i("SMC.GenericFLT1Service", "Cannot process inflight info");
            return;
        }
        try {
            FlightInfoResponse flightInfoResponse = new Gson().fromJson(response.getResponseBody(),
                    FlightInfoResponse.class);
            Logger.i("SMC.GenericFLT1Service", "response:", response.getResponseBody());
            // Gson returns null for an empty body, in which case nothing is broadcast.
            if (flightInfoResponse != null) {
                AirlineFlightInfo.Builder builder = new AirlineFlightInfo.Builder(serviceApi.authMethod);
                builder.setFlightGUID(flightInfoResponse.flightGuid);
                builder.setFlightNumber(flightInfoResponse.flightNumber);
                builder.setNoseNumber(flightInfoResponse.noseNumber);
                builder.setArrivalIATA(flightInfoResponse.arrivalIata);
                builder.setOriginIATA(flightInfoResponse.originIata);
                builder.setDepartureTime(flightInfoResponse.scheduledDepartureTimeLocal);
                AirlineFlightInfo flightInfo = builder.build();
                Logger.i(1, "SMC.GenericFLT1Service", "FlightInfo = ", flightInfo.toString());
                EventCenter.getInstance().broadcast(new FlightInfoAvailableEvent(flightInfo));
            }
        } catch (Exception e) {
            Logger.e("SMC.GenericFLT1Service", e.getMessage());
        }
    }

    /**
     * Handles the id 20 reply. Only a PortalStatus of exactly "available" moves on to the
     * connection state check; any other value reports failure 128. A null or empty body, or the
     * null passed after a failed request, falls through to the false positive check.
     */
    private void handleHealthCheck(HttpResponse2 response) {
        if (response != null) {
            String responseBody = response.getResponseBody();
            if (!TextUtil.isNullOrEmpty(responseBody)) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String portalStatus = jsonObject.getString("PortalStatus");
                    if (portalStatus != null && portalStatus.equals("available")) {
                        Logger.i("SMC.GenericFLT1Service", "Health check success! Performing internet check..");
                        checkInternetStatus();
                        return;
                    }
                    Logger.e("SMC.GenericFLT1Service", "Inflight portal is not yet available");
                    notifyServiceStatus(ServiceResult.FAILURE, 128);
                    return;
                } catch (JSONException e) {
                    Logger.e("SMC.GenericFLT1Service", "JSONException : ", e.getMessage());
                    notifyParseException();
                }
            }
        }

        // no usable health check answer: fall back to the false positive check
        checkFalsePositive();
    }

    /**
     * Handles the id 10 reply; every path ends in one onServiceStatus call: "available" gives
     * SUCCESS with code -1, anything else, including no response, gives FAILURE 129. A JSON error
     * calls onParseException before that failure.
     */
    private void handleConnectionState(final HttpResponse2 response) {
        if (response != null) {
            String responseBody = response.getResponseBody();
            if (responseBody != null) {

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String connState = jsonObject.getString("ConnectionState");
                    // Read before the state is judged so the delay sent with this report already
                    // reflects it; for example RetryAfterSeconds "60" with a RetryInterval of 30
                    // yields a delay of 60.
                    retryAfterSeconds = jsonObject.has("RetryAfterSeconds")
                            ? NumberParser.getInteger(jsonObject.getString("RetryAfterSeconds")) : 0;
                    if (connState != null && connState.equals("available")) {
                        notifyServiceStatus(ServiceResult.SUCCESS, -1);
                        return;
                    }
                    notifyServiceStatus(ServiceResult.FAILURE, 129);
                    return;
                } catch (JSONException e) {
                    Logger.e("SMC.GenericFLT1Service", "JSONException : ", e.getMessage());
                    this.notifyParseException();
                }
            }
        }

        notifyServiceStatus(ServiceResult.FAILURE, 129);
    }

    private void notifyParseException() {
        if (callback != null) {
            callback.onParseException();
        }
    }

    /**
     * Both notifiers do nothing while no callback is set; the retry delay is computed at report
     * time from the current field values.
     */
    private void notifyServiceStatus(ServiceResult result, int errorCode) {
        if (callback != null) {
            callback.onServiceStatus(result, errorCode, computeRetryDelay());
        }
    }

    /* package */ int computeRetryDelay() {
        int delay;
        int intervalSec = retryInterval;
        int afterSec = retryAfterSeconds <= 0 ? 0 : retryAfterSeconds;

        if (intervalSec > afterSec) {
            delay = intervalSec;
        } else if (intervalSec < afterSec) {
            delay = afterSec;
        } else {
            delay = intervalSec <= 0 ? 5000 : intervalSec;
        }
        return delay;
    }

    /**
     * Entry point of the chain. With no PortalStatus API yet it sends the hello instead, and the
     * hello success path calls back here once the reply has registered the health check URL. A
     * registered API with a null url ends the chain with only a log entry.
     */
    @Override
    public void checkInflightStatus() {
        ProviderConfig.ApiInfo apiInfo = serviceApi.getApi(ServiceCategory.PortalStatus);
        if (apiInfo == null) {
           sendHelloRequest();
            return;
        }
        String url = apiInfo.url;

        if (url == null) {
            Logger.e("SMC.GenericFLT1Service", "cannot request in flight portal health");
            return;
        }

        HeaderMap headers = new HeaderMap();
        headers.addHeader(applicationIdHeader, applicationId);
        new ResponseHandler(this).sendRequest(url, headers, 20);
    }

    /**
     * Separate from the status chain; sends id 30 only when a FlightInformation API exists, which
     * may first appear after a hello reply. A failed request is only logged.
     */
    @Override
    public void getFlightInformation() {
        ProviderConfig.ApiInfo apiInfo = serviceApi.getApi(ServiceCategory.FlightInformation);
        if (apiInfo == null)
            return;

        String url = apiInfo.url;
        if (url != null) {
            HeaderMap headers = new HeaderMap();
            headers.addHeader(applicationIdHeader, applicationId);
            new ResponseHandler(this).sendRequest(url, headers, 30);
        } else {
            Logger.i("SMC.GenericFLT1Service", "cannot request inflight information");
        }
    }


    /**
     * One instance per request. It is the HTTP callback and routes each reply by request id; the
     * forwarding methods reach the service through a weak reference and skip the work once the
     * service has been collected.
     */
    private class ResponseHandler implements ResponseCallback {

        private final WeakReference<InflightService> serviceRef;

        private ResponseHandler(InflightService service) {
            serviceRef = new WeakReference<InflightService>(service);
        }

        @TargetApi(21)
        private SocketFactory createSocketFactory() {
            NetworkTransportHelper transportHelper = NetworkTransportHelper.getInstance(context);
            Network network = transportHelper.getTransportNetwork();
            return (network != null) ? network.getSocketFactory() : null;
        }

        /**
         * A failed hello or health check both go to the false positive check; a failed connection
         * state check reports FAILURE 129; a failed flight info request is only logged. Any other
         * id is ignored.
         */
        private void handleFailure(HttpResponse2 response) {
            switch (response.getRequestId()) {
                case 5:
                    Logger.i("SMC.GenericFLT1Service", String.format("Hello check failed! - %s", response.getThrowable()));
                    handleHealthCheck(null);
                    break;
                case 20:
                    Logger.i("SMC.GenericFLT1Service", String.format("Health check failed! - %s",
                            response.getThrowable()));
                    handleHealthCheck(null);
                    break;
                case 30:
                    Logger.i("SMC.GenericFLT1Service",
                            String.format("Flight info failed! - %s",
                                    response.getThrowable()));
                    break;
                case 10:
                    Logger.i("SMC.GenericFLT1Service",
                            String.format("Internet check failed! - %s",
                                    response.getThrowable()));
                    handleConnectionState(null);
                    break;
                case 40:
                    Logger.i("SMC.GenericFLT1Service",
                            String.format("False positive check failed! - %s",
                                    response.getThrowable()));
                    handleFalsePositive(false);
                    break;
            }
        }

        private void handleSuccess(HttpResponse2 response) {
            switch (response.getRequestId()) {
                case 5:
                    // Parsing runs first so that a valid reply has registered PortalStatus before
                    // the check below.
                    parseHelloResponse(response);
                    // If PortalStatus was not registered, this goes to the false positive path
                    // like a hello failure does, instead of sending the hello again.
                    if (serviceApi.getApi(ServiceCategory.PortalStatus) != null) {
                        checkInflightStatus();
                    } else {
                        handleHealthCheck(null);
                    }
                    break;
                case 20:
                    handleHealthCheck(response);
                    break;
                case 30:
                    handleFlightInfo(response);
                    break;
                case 10:
                    handleConnectionState(response);
                    break;
                case 40:
                    // Status 200 on the false positive URL sets the flag; any other successful
                    // status clears it.
                    boolean isFalsePositive = response.getResponseCode() == 200;
                    handleFalsePositive(isFalsePositive);
                    break;
            }
        }

        /**
         * All seven URL keys are read with getString before any API is registered, so one missing
         * key leaves serviceApi unchanged; a missing RetryInterval keeps the registrations but
         * leaves retryInterval as it was. Either failure is only logged.
         */
        private void parseHelloResponse(final HttpResponse2 response) {
            if (response == null)
                return;
            String responseBody = response.getResponseBody();
            if (TextUtil.isNullOrEmpty(responseBody))
                return;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(responseBody);
                // Saved before the keys are read, so a body that is valid JSON is kept even when
                // later keys are missing.
                ApplicationPrefs.getInstance(context).saveAirlineHelloResponse(responseBody);
                healthCheckUrl = jsonObject.getString("HealthcheckURL");
                connStateUrl = jsonObject.getString("ConnstateURL");
                flightInfoUrl = jsonObject.getString("FlightInformationURL");
                String activateDeviceUrl = jsonObject.getString("ActivateDeviceURL");
                String activationStateUrl = jsonObject.getString("ActivationStateURL");
                String logOffUrl = jsonObject.getString("LogoffURL");
                String airlinePortalUrl = jsonObject.getString("AirlinePortalURL");
                final HashMap<String, String> header = new HashMap<>();
                header.put(applicationIdHeader, applicationId);
                serviceApi.addApiService(ServiceCategory.PortalStatus, createInstance(healthCheckUrl, header));
                serviceApi.addApiService(ServiceCategory.ServiceStatus, createInstance(connStateUrl, header));
                serviceApi.addApiService(ServiceCategory.FlightInformation, createInstance(flightInfoUrl, header));
                serviceApi.addApiService(ServiceCategory.ActivateDevice, createInstance(activateDeviceUrl, header));
                serviceApi.addApiService(ServiceCategory.ActivationState, createInstance(activationStateUrl, header));
                serviceApi.addApiService(ServiceCategory.LogOff, createInstance(logOffUrl, header));
                serviceApi.addApiService(ServiceCategory.AirlinePortal, createInstance(airlinePortalUrl, header));
                String retryIntervalStr = jsonObject.getString("RetryInterval");
                retryInterval = NumberParser.getInteger(retryIntervalStr);
            } catch (JSONException e) {
                Logger.i("SMC.GenericFLT1Service", "JSONException:" + e.getMessage());
            }


        }

        private void handleFalsePositive(boolean isFalsePositive) {
            serviceRef.get();
        }

        private void handleFlightInfo(HttpResponse2 response) {
            InflightService service = serviceRef.get();
            if (service != null) {
                service.processFlightInfo(response);
            }
        }

        private void handleConnectionState(HttpResponse2 response) {
            InflightService service = serviceRef.get();
            if (service != null) {
                service.handleConnectionState(response);
            }
        }

        private void handleHealthCheck(HttpResponse2 response) {
            InflightService service = serviceRef.get();
            if (service != null) {
                service.handleHealthCheck(response);
            }
        }

        /**
         * Builds a new client for every request with 60 as both connection and read timeout,
         * redirects followed and the transport network's socket factory; the reply arrives
         * asynchronously in onResponse carrying requestId.
         */
        void sendRequest(String url, HeaderMap headers, int requestId) {
            IpassHttpClient.IpassHttpClientBuilder builder = HttpClientFactory.getIpassHttpClientBuilder();
            builder.setConnectionTimeout(60);
            builder.setReadTimeout(60);
            builder.setFollowRedirects(true);
            builder.setSocketFactory(createSocketFactory());
            builder.createIpassHttpClient().getAsync(requestId, url, null, headers, this);
        }

        @Override
        public void onResponse(HttpResponse2 httpResponse) {
            // isSuccess picks the router, and the request id inside the response then picks the
            // handler.
            if (httpResponse.isSuccess()) {
                handleSuccess(httpResponse);
            } else {
                handleFailure(httpResponse);
            }
        }

    }

    /**
     * Gson target for the flight info body; the SerializedName keys must match the JSON names
     * exactly, and absent keys leave fields null.
     */
    static class FlightInfoResponse implements NonObfuscateable {

        @SerializedName("FlightGUID")
        private String flightGuid;
        @SerializedName("FlightNumber")
        private String flightNumber;
        @SerializedName("NoseNumber")
        private String noseNumber;
        @SerializedName("OriginIATA")
        private String originIata;
        @SerializedName("ArrivalIATA")
        private String arrivalIata;
        @SerializedName("ScheduledDepartureTimeLocal")
        private String scheduledDepartureTimeLocal;
    }


    /**
     * Sends the hello request with id 5; its reply supplies the URLs the rest of the chain looks
     * up. It reads the Hello API's url directly, so a Hello entry must be registered in serviceApi
     * before this is called.
     */
    public void sendHelloRequest() {
        ProviderConfig.ApiInfo apiInfo = serviceApi.getApi(ServiceCategory.Hello);
        String url = apiInfo.url;
        HeaderMap headers = new HeaderMap();
        headers.addHeader(applicationIdHeader, applicationId);
        new ResponseHandler(this).sendRequest(url, headers, 5);
    }
}
