package com.sollevel.conn.util.inflight;

import app.passpoint.policy.ProviderConfig;

import java.util.Map;

public abstract class InflightService2 {

    /**
     * Receives the outcome of checkInflightStatus. Calls come from the HTTP callback thread, not
     * the caller's.
     */
    public interface ServiceStatusCallback {
        void onServiceStatus(ServiceResult result, int errorCode, int pollingInterval);

        void onArchitectureStatus(ArchitectureVersion value);

        void onParseException();
    }

    /**
     * May be null, and every notify path then does nothing. Set it before starting a check, or
     * results are lost.
     */
    ServiceStatusCallback callback;

    public void setServiceStatusCallback(ServiceStatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds an ApiInfo with only url and headers set. All other fields keep their defaults.
     */
    protected ProviderConfig.ApiInfo createInstance(String url, Map<String, String> header) {

        ProviderConfig.ApiInfo info = new ProviderConfig.ApiInfo();
        info.url = url;
        info.headers = header;
        return info;
    }

    /**
     * {@link InflightService2} user needs to invoke this method. The service installed will complete the
     * in-flight connectivity determination
     * <p>
     * Once the in-flight computation is complete, the result will be forwarded using the
     * {@link ServiceStatusCallback} object.
     */
    public abstract void checkInflightStatus();

    /**
     * {@link InflightService2} user needs to invoke this method. The service installed will complete the
     * in-flight information.
     * <p/>
     * Once the in-flight info is available, the result will be broadcasted on the event bus.
     */
    public abstract void getFlightInformation();
}
