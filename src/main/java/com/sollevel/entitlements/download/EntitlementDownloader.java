/*
 * Fetches the user's entitlements with one synchronous HTTP GET and turns the JSON body into a
 * UserEntitlement. Each call builds a fresh client that uses the transport network's socket
 * factory when one exists, sends a single header supplied by the caller, and maps a missing
 * response, a non-200 status or malformed JSON to null. EntitlementEngine calls it from its own
 * download thread.
 */
package com.sollevel.entitlements.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import app.util.Logger;
import app.network.NetworkTransportHelper;
import app.http2.HeaderMap;
import app.http2.HttpClientFactory;
import app.http2.HttpResponse2;
import app.http2.IpassHttpClient;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sollevel.entitlements.data.UserEntitlement;

import javax.net.SocketFactory;

/**
 * Download entitlement through a backend server.
 */
public class EntitlementDownloader {

    private Context context;

    public EntitlementDownloader(Context context) {
        this.context = context;
    }

    /**
     * Network.getSocketFactory needs API level 21, which the annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory getTransportSocketFactory() {
        // Returns null when the helper has no transport network, so the builder receives a null
        // socket factory.
        Network network = NetworkTransportHelper.getInstance(context).getTransportNetwork();
        return (network != null) ? network.getSocketFactory() : null;
    }

    /**
     * Wraps a client set up for one request; each download builds a new session, so no client
     * state carries over between calls.
     */
    private class HttpSession {
        private IpassHttpClient client = null;

        private HttpSession() {
            IpassHttpClient.IpassHttpClientBuilder clientBuilder = HttpClientFactory.getIpassHttpClientBuilder();
            // Both timeouts are 60 in the builder's units, and redirects are followed, so the
            // reply that gets parsed comes from the final target.
            clientBuilder.setConnectionTimeout(60);
            clientBuilder.setReadTimeout(60);
            clientBuilder.setFollowRedirects(true);
            clientBuilder.setSocketFactory(getTransportSocketFactory());

            client = clientBuilder.createIpassHttpClient();
        }

        private HttpResponse2 execute(int requestId, String url, HeaderMap requestHeaders) {
            // Passes null as the third argument of getSync and returns the client's result as is;
            // parseResponse then checks it for null.
            return client.getSync(requestId, url, null, requestHeaders);
        }
    }

    private UserEntitlement parseResponse(HttpResponse2 response) {
        // Only status 200 is accepted; any other code, including other 2xx codes, yields null.
        if ((response == null) || (response.getResponseCode() != 200)) {
            return null;
        }

        try {
            String entitlement = response.getResponseBody();
            // Gson maps the body through the SerializedName keys; a body that is not valid JSON
            // throws JsonSyntaxException, which is caught below.
            return new Gson().fromJson(entitlement, UserEntitlement.class);
        } catch (JsonSyntaxException e) {
            Logger.e("SMC.EntitlementDownloader", e.getMessage());
            return null;
        }
    }

    /**
     * Downloads the user's entitlements.
     *
     * @param url    The entitlement server url to query the API.
     * @param header Request header name
     * @param value  Request header value
     * @return The downloaded entitlements, or null on failure
     */
    public UserEntitlement downloadEntitlement(String url, String header, String value) {
        HttpSession userEntitlementSession = new HttpSession();
        HeaderMap headerMap = new HeaderMap();
        // Sets exactly one header, whose name and value come from the caller; EntitlementEngine
        // passes the job's API key name and value.
        headerMap.addHeader(header, value);
        HttpResponse2 response = userEntitlementSession.execute(-1, url, headerMap);
        return parseResponse(response);
    }
}
