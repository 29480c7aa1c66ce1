package com.sollevel.entitlements;

import android.content.Context;

import app.connect.model.TaskStatus;
import app.events2.EventCenter;
import app.util.Logger;
import app.util.NamedThread;
import app.util.TextUtil;

import com.sollevel.cnc.JobReporter;
import com.sollevel.cnc.job.CncJob;
import com.sollevel.cnc.job.EntitlementUpdateJob;
import com.sollevel.cnc.prefs.CncPreferences;
import com.sollevel.entitlements.data.EntitlementInfo;
import com.sollevel.entitlements.data.UserEntitlement;
import com.sollevel.entitlements.download.EntitlementDownloader;
import com.sollevel.events.EntitlementUpdateEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Engine for doing entitlement related work.
 */
class EntitlementEngine {

    /**
     * Application context used for preferences, the database and the downloader.
     */
    private Context context;
    private EntitlementDao entitlementDao;

    /**
     * Bit field OR-ed together from every active entitlement's pack value; kept in step with the
     * value in CncPreferences.
     */
    private long networkPackValue;

    /**
     * The thread that downloads entitlements from the server.
     */
    private NamedThread downloadThread;

    EntitlementEngine(Context context) {
        this.context = context;
        entitlementDao = EntitlementDatabaseHolder.getInstance(context).getDb().getEntitlementDao();
        // Starts from the persisted value so callers see the last known packs before any refresh
        // runs.
        networkPackValue = CncPreferences.getInstance(context).getCurrentNetworkPackValue();
    }

    /**
     * Goes through the entitlement list from the database and, if any entitlement's stored
     * active flag no longer matches the current timestamp, recalculates the network pack value.
     */
    private synchronized void reconcileActiveState() {
        // Only detects drift between the stored flag and the time window; the update itself is
        // left to refreshNetworkPackValue.
        boolean entitlementUpdated = false;
        List<Entitlement> entitlements = getAllEntitlements();
        // An empty table leaves the pack value untouched rather than zeroing it.
        if (entitlements.size() > 0) {
            for (Entitlement entitlement : entitlements) {
                if (isCurrentlyActive(entitlement) != entitlement.isActive()) {
                    entitlementUpdated = true;
                }
            }
            if (entitlementUpdated) {
                refreshNetworkPackValue();
            }
        }
    }

    /**
     * Return true for an entitlement is currently active.
     * <p>
     * An active entitlement can be used to obtain network packs.
     *
     * @return True if it's entitlement currently active, false otherwise.
     */
    private boolean isCurrentlyActive(Entitlement entitlement) {
        // Built per call because SimpleDateFormat is not thread-safe. The pattern expects a
        // numeric offset such as "2020-01-01T00:00:00+0000"; a trailing "Z" letter or an empty
        // string fails to parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String starts = entitlement.getStartedAt();
        String expires = entitlement.getExpireOn();
        try {
            Date start_date = sdf.parse(starts);
            Date expire_date = sdf.parse(expires);
            long currentTime = System.currentTimeMillis();
            // Both ends are inclusive, so an entitlement is active at exactly its start and expiry
            // instants.
            if ((currentTime >= start_date.getTime()) &&
                    currentTime <= expire_date.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            // A date that cannot be parsed counts as not active, so its packs are never added.
            Logger.e("SMC.EntitlementOperations", e.getMessage());
        }
        return false;
    }

    /**
     * Check if the entitlement is expired.
     * If the entitlement is expired, we have to mark it inactive.
     */
    private boolean isExpired(Entitlement entitlement) {
        // Same pattern as isCurrentlyActive; a parse failure counts as not expired, so the
        // entitlement keeps its stored flag.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String expires = entitlement.getExpireOn();
        try {
            Date expire_date = sdf.parse(expires);
            long currentTime = System.currentTimeMillis();
            // Inclusive, so at the exact expiry instant an entitlement is both currently active
            // and expired; the active check runs first in refreshNetworkPackValue.
            if (currentTime >= expire_date.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            Logger.e("SMC.EntitlementOperations", e.getMessage());
        }
        return false;
    }

    private void broadcastUpdate() {
        EntitlementUpdateEvent event = new EntitlementUpdateEvent();
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Set the network pack value for the account.
     *
     * @param packValue The bit field value for the pack.
     */
    void setNetworkPackValue(long packValue) {
        // A negative value leaves both the cached and persisted value unchanged and sends no
        // event.
        if (packValue < 0) {
            Logger.i("SMC.EntitlementOperations", "Negative network pack value. " +
                    "Entitlement server might be down.");
            return;
        }

        this.networkPackValue = packValue;
        CncPreferences.getInstance(context).setCurrentNetworkPackValue(this.networkPackValue);
        broadcastUpdate();
    }

    /**
     * Calculate network pack value based on active entitlements.
     * <p>
     * If entitlement is not current anymore, it will be marked inactive.
     */
    synchronized void refreshNetworkPackValue() {
        // Starts at zero so packs from entitlements that are no longer active drop out of the
        // result.
        long pack = 0;
        List<Entitlement> entitlements = getAllEntitlements();
        if (entitlements.size() > 0) {
            boolean entitlementUpdated = false;

            // Entitlements not yet started are neither active nor expired and are left untouched.
            for (Entitlement entitlement : entitlements) {
                // If it's active, update pack value.
                if (isCurrentlyActive(entitlement)) {
                    // Set for any active or expired entry even if its flag did not change, so such
                    // an entry always causes a store and a broadcast.
                    entitlementUpdated = true;
                    entitlementDao.updateEntitlementById(entitlement.getId(), true);
                    // Example: packs 0b0011 and 0b0101 combine to 0b0111.
                    pack |= entitlement.getNetworkPackValue();
                } else if (isExpired(entitlement)) {
                    entitlementUpdated = true;
                    entitlementDao.updateEntitlementById(entitlement.getId(), false);
                }
            }

            // If anything updated, update the cache also.
            if (entitlementUpdated) {
                Logger.i("SMC.EntitlementOperations", "Network Pack Value Updated with pack value", pack);
                networkPackValue = pack;
                CncPreferences.getInstance(context).setCurrentNetworkPackValue(networkPackValue);
                broadcastUpdate();
            }
        }
    }

    /**
     * Delete this account's entitlement
     */
    void clearEntitlements() {
        // Removes every row, not only those for one account.
        entitlementDao.nukeTable();
    }

    /**
     * Download entitlements from server
     */
    void downloadEntitlements(final CncJob job) {
        // The cast below assumes the job is an EntitlementUpdateJob; other job types throw
        // ClassCastException.
        if (job == null) return;

        EntitlementUpdateJob entitlementUpdateJob = (EntitlementUpdateJob) job;
        final String url = entitlementUpdateJob.getEntitlementSubscriptionsUrl(context);
        final String apiKeyName = entitlementUpdateJob.getApiKeyName();
        final String apiKeyValue = entitlementUpdateJob.getApiKeyValue();

        // Don't trigger thread if there's already one running.
        if (downloadThread == null || !downloadThread.isAlive()) {
            downloadThread = new NamedThread(new Runnable() {
                @Override
                public void run() {
                    EntitlementDownloader downloader = new EntitlementDownloader(context);
                    UserEntitlement userEntitlement = downloader.downloadEntitlement(url, apiKeyName, apiKeyValue);
                    Logger.i("SMC.EntitlementOperations", "Downloading entitlement through url:", url);

                    if (userEntitlement != null && userEntitlement.getEntitlement() != null) {
                        List<EntitlementInfo> entitlements = new ArrayList<EntitlementInfo>();
                        // getEntitlement returns an array; an empty array still passes the null
                        // check and clears the table.
                        Collections.addAll(entitlements, userEntitlement.getEntitlement());

                        // Delete all entitlements only if we can fetch a new set.
                        entitlementDao.deleteAllEntitlements();

                        // Store new entitlements
                        EntitlementStore store = EntitlementStore.getInstance(context);
                        store.storeEntitlementData(entitlements);

                        // Success is reported once the rows are stored, before any pack value
                        // refresh.
                        JobReporter.sendJobReport(job.getJobId(), TaskStatus.COMPLETED, true, "");
                    } else {
                        // Send error and abort downloading for job.
                        JobReporter.sendJobReport(job.getJobId(), TaskStatus.COMPLETED, false, "Error");
                    }
                }
            }, "SMC.EntitlementEngine.EntitlementDownloadThread");
            downloadThread.start();
        }
    }

    /**
     * Returns rows in whatever order the DAO gives.
     */
    List<Entitlement> getAllEntitlements() {
        return entitlementDao.getAll();
    }

    /**
     * Return current active Network Pack Value.
     */
    long getNetworkPackValue() {
        return networkPackValue;
    }

    /**
     * Return current active entitlements
     */
    List<Entitlement> getActiveEntitlements() {
        List<Entitlement> active = new ArrayList<Entitlement>();
        for (Entitlement entitlement : entitlementDao.getAll()) {
            if (isCurrentlyActive(entitlement)) {
                active.add(entitlement);
            }
        }
        return active;
    }

    /**
     * Store an entitlement set from server.
     */
    void storeEntitlement(EntitlementInfo entitlementInfo) {
        // Null fields become empty strings, so date parsing later fails and the row never counts
        // as active.
        if (entitlementInfo == null) return;

        String title = TextUtil.null2Empty(entitlementInfo.getTitle());
        String user_entitlement_id = TextUtil.null2Empty(entitlementInfo.getUserEntitlementId());
        String description = TextUtil.null2Empty(entitlementInfo.getDescription());
        long network_packs_value = entitlementInfo.getNetworkPacksValue();
        // A negative pack value would set every bit in the OR, so such rows are dropped.
        if (network_packs_value < 0) {
            Logger.e("SMC.EntitlementOperations", "Negative network pack value. Not storing in database");
            return;
        }
        String token = TextUtil.null2Empty(entitlementInfo.getToken());
        long duration = entitlementInfo.getDuration();
        String validity_type = TextUtil.null2Empty(entitlementInfo.getValidityType());
        String started_at = TextUtil.null2Empty(entitlementInfo.getStartedAt());
        String expire_on = TextUtil.null2Empty(entitlementInfo.getExpireOn());

        Entitlement entitlement = new Entitlement(title,
                user_entitlement_id,
                description,
                network_packs_value,
                token,
                duration,
                validity_type,
                started_at,
                expire_on,
                false);

        // A non-positive row id means the insert did not happen; no error is logged in that case.
        if (entitlementDao.insertEntitlement(entitlement) > 0)
            Logger.i("SMC.EntitlementOperations", "Successfully inserted entitlement info with id:", user_entitlement_id);
    }

    /**
     * Re-checks the stored active state of entitlements against the current time.
     */
    void refreshEntitlementState() {
        // Does not write flags itself; it calls refreshNetworkPackValue only when some stored flag
        // is stale.
        reconcileActiveState();
    }
}
