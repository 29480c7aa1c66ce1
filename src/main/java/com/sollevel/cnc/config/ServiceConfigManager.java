/*
 * Keeps the endpoint addresses delivered by a service-config job and hands them to the rest of the
 * app. A single shared instance is built lazily through getInstance. It owns a ServiceConfigStore
 * for persistence and, while being built, registers a JobEventHandler with the event center. When
 * a job_available event carries the service-config command, the handler reports the job as in
 * progress and passes it to saveServiceConfigUrls. That method copies each address into the store
 * and then reports completion with a success flag. Getters read back from the store, and several
 * of them substitute a {version} placeholder with a string resource.
 */
package com.sollevel.cnc.config;

import android.content.Context;

import app.connect.model.TaskStatus;
import app.core.ResourceIds;
import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.sollevel.cnc.JobReporter;
import com.sollevel.cnc.job.ServiceConfigJob;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.jsonlog.cnc.CncLog;

import java.util.Map;

public class ServiceConfigManager {
    /**
     * Set by the first getInstance call and never reset, so the store and the event subscription
     * are created once per process.
     */
    private static ServiceConfigManager instance;
    private ServiceConfigStore store;
    /**
     * Context from the first getInstance call; it supplies the version string resources, the SDK
     * address getters on the job, and the singleton lookup in the event handler.
     */
    private Context appContext;

    /**
     * The constructor runs once, so the handler is subscribed once.
     */
    private ServiceConfigManager(Context c) {
        appContext = c;
        store = new ServiceConfigStore(c);
        EventCenter.getInstance().subscribe(OMCncJobEvent.class, new JobEventHandler());
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance and subscribe
     * twice. A context passed on a later call is ignored; the instance keeps the one given first.
     */
    public static synchronized ServiceConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceConfigManager(context);
        }
        return instance;
    }

    /**
     * Wipes every stored address, including those with no getter here. Afterwards each getter
     * returns an empty string until the next service-config job is saved.
     */
    public void clearStore() {
        store.clear();
    }

    /**
     * Replaces every literal {version} in the stored address with the matching string resource.
     * For example, /check/{version}/status with a resource value of 2 yields /check/2/status. A
     * missing key comes back from the store as an empty string, so the result is empty too.
     */
    public String getAcaCredentialCheckUrl() {
        String url = store.getAcaCredentialCheckUrl();
        // fill in the {version} placeholder
        return url.replace("{version}", appContext.getString(ResourceIds.aca_credential_check_url_version));
    }

    public String getAcaCredentialReissueUrl() {
        String url = store.getAcaCredentialReissueUrl();
        // fill in the {version} placeholder
        return url.replace("{version}", appContext.getString(ResourceIds.aca_credential_reissue_url_version));
    }

    public String getAcaMigrationUrl() {
        String url = store.getAcaMigrationUrl();
        // fill in the {version} placeholder
        return url.replace("{version}", appContext.getString(ResourceIds.aca_migration_url_version));
    }

    /**
     * Returned as stored, with no placeholder substitution.
     */
    public String getActivationConfirmationUrl() {
        return store.getActivationConfirmationUrl();
    }

    public String getActivationLoginUrl() {
        return store.getActivationLoginUrl();
    }

    public String getActivationUpdateUrl() {
        return store.getActivationUpdateUrl();
    }

    public String getAidFeedUrl() {
        return store.getAidFeedUrl();
    }

    /**
     * Returns every entry in the store's file, including keys that have no getter here, such as
     * the push registration and SDK activation addresses.
     */
    public Map<String, ?> getAll() {
        return store.getAll();
    }

    public String getDialerIdUrl() {
        String url = store.getDialerIdUrl();
        return url.replace("{version}", appContext.getString(ResourceIds.dialer_id_url_version));
    }

    public String getDsRegistrationUrl() {
        String url = store.getDsRegistrationUrl();
        return url.replace("{version}", appContext.getString(ResourceIds.ds_registration_url_version));
    }

    public String getDynamicCodeValidationUrl() {
        return store.getDynamicCodeValidationUrl();
    }

    public String getDynamicTokenValidationUrl() {
        return store.getDynamicTokenValidationUrl();
    }

    public String getIseelVerification() {
        return store.getIseelVerification();
    }

    public String getKronosDns() {
        return store.getKronosDns();
    }

    public String getKronosKeyExchangesUrl() {
        return store.getKronosKeyExchangesUrl();
    }

    public String getKronosRestApQueryUrl() {
        return store.getKronosRestApQueryUrl();
    }

    public String getLogServiceUrl() {
        String url = store.getLogServiceUrl();
        return url.replace("{version}", appContext.getString(ResourceIds.log_service_url_version));
    }

    public String getOaaAuthRequestUrl() {
        String url = store.getOaaAuthRequestUrl();
        return url.replace("{version}", appContext.getString(ResourceIds.oaa_auth_request_url_version));
    }

    public String getOaaSessionStopURL() {
        String url = store.getOaaSessionStopUrl();
        return url.replace("{version}", appContext.getString(ResourceIds.oaa_session_stop_url_version));
    }

    public String getProfileFinderUrl() {
        return store.getProfileFinderUrl();
    }

    public String getSqmClientUrl() {
        return store.getSqmClientUrl();
    }

    public String getSqmConnectionQualityUrl() {
        return store.getSqmConnectionQualityUrl();
    }

    public String getSqmConnectionUrl() {
        return store.getSqmConnectionUrl();
    }

    public String getSqmUrl() {
        return store.getSqmUrl();
    }

    public String getUserAuthorizationUrl() {
        return store.getUserAuthorizationUrl();
    }

    /**
     * Writes each address from the job into the store one key at a time, then reports the job with
     * result telling whether every write went through. A null job writes nothing and sends no
     * report.
     */
    public void saveServiceConfigUrls(ServiceConfigJob serviceJob) {
        boolean result = true;
        if (serviceJob != null) {
            try {
                // Each setter commits on its own, so the writes are not atomic. If one of them
                // throws, the keys written before it keep their new values and the remaining keys
                // keep their old ones.
                store.setAcaCredentialCheckUrl(serviceJob.getAcaCredentialCheckUrl());
                store.setAcaCredentialReissueUrl(serviceJob.getAcaCredentialReissueUrl());
                store.setAcaMigrationUrl(serviceJob.getAcaMigrationUrl());
                store.setDialerIdUrl(serviceJob.getDialerIdUrl());
                store.setDsRegistrationUrl(serviceJob.getDsRegistrationUrl());
                store.setKronosDns(serviceJob.getKronosDns());
                store.setKronosKeyExchangesUrl(serviceJob.getKronosKeyExchangesUrl());
                store.setKronosRestApQueryUrl(serviceJob.getKronosRestApQueryUrl());
                store.setLogServiceUrl(serviceJob.getLogServiceUrl());
                store.setSqmClientUrl(serviceJob.getSqmClientUrl());
                store.setSqmUrl(serviceJob.getSqmUrl());
                store.setSqmConnectionQualityUrl(serviceJob.getSqmConnectionQualityUrl());
                store.setSqmConnectionUrl(serviceJob.getSqmConnectionUrl());
                store.setAidFeedUrl(serviceJob.getAidFeedUrl());
                store.setOaaAuthRequestUrl(serviceJob.getOaaAuthRequestUrl());
                store.setOaaSessionStopUrl(serviceJob.getOaaSessionStopUrl());
                store.setPushRegistrationUrl(serviceJob.getPushRegistrationUrl());
                store.setPushRegistrationAckUrl(serviceJob.getPushRegistrationAckUrl());
                store.setActivationConfirmationUrl(serviceJob.getActivationConfirmationUrl());
                store.setUserAuthorizationUrl(serviceJob.getUserAuthorizationUrl());
                store.setProfileFinderUrl(serviceJob.getProfileFinderUrl());
                store.setSdkActivationUrl(serviceJob.getSdkActivationUrl(appContext));
                store.setSdkVoucherActivationUrl(serviceJob.getSdkVoucherActivationUrl(appContext));
                store.setWebWizardActivationUrl(serviceJob.getWebWizardActivationUrl());
                store.setDynamicCodeValidationUrl(serviceJob.getDynamicCodeValidationUrl());
                store.setDynamicTokenValidationUrl(serviceJob.getDynamicTokenValidationUrl());
                store.setActivationLoginUrl(serviceJob.getActivationLoginUrl());
                store.setActivationUpdateUrl(serviceJob.getActivationUpdateUrl());
                store.setIseelVerification(serviceJob.getIseelVerificationUrl());
            } catch (Exception ex) {
                // Any exception from a job getter or store setter is logged here and sets the
                // reported result to false instead of reaching the event handler.
                CncLog.error("SMC.ServiceConfig", ex.getMessage());
                result = false;
            }
            // Sent whether or not the writes succeeded: the status is COMPLETED either way, and
            // only the boolean marks failure.
            JobReporter.sendJobReport(serviceJob.getJobId(), TaskStatus.COMPLETED, result, "");
        }
    }

    /**
     * Simple subscriber for service config job events.
     */
    private class JobEventHandler extends OMEventReceiver<OMCncJobEvent> {

        @Override
        public void onEvent(OMCncJobEvent aEvent) {
            // Locks the handler object, so two job events arriving on different threads are
            // handled one after the other and their reports do not interleave.
            synchronized (this) {
                if (aEvent != null) {
                    switch (aEvent.getType()) {
                        case job_available:
                            // Only jobs whose command is exactly service-config are handled; null
                            // events and any type other than job_available are dropped.
                            if (aEvent.getJob().getCommand().equals("service-config")) {
                                // The in-progress report goes out before saving, so the completed
                                // report from saveServiceConfigUrls follows it.
                                JobReporter.sendJobReport(aEvent.getJob().getJobId(), TaskStatus.IN_PROGRESS, false, "");
                                ServiceConfigManager.getInstance(appContext).saveServiceConfigUrls((ServiceConfigJob) aEvent.getJob());
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
