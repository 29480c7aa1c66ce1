/*
 * Runnable that makes sure the profile database file exists, first by restoring it from a zip
 * backup in the same directory and then, if still missing, by downloading it while Wi-Fi is
 * connected. HotspotDB.startDownloading acts as a guard so only one run proceeds at a time, and
 * finishedDownloading in the finally block releases it even after an exception.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

import java.io.File;

final class ProfileDbDownloader implements Runnable {
    final Context context;

    ProfileDbDownloader(Context c) {
        context = c;
    }

    @Override
    public void run() {
        // A false result means another run holds the guard, so this one only logs and leaves.
        if (HotspotDB.startDownloading()) {
            try {
                // restore from profile.db.zip backup
                String dbDir = HotspotDB.getDatabaseDirectory(this.context);
                File f = new File(dbDir, "profile.db");
                if (!f.exists()) {
                    Hotspot.hotspotLog("HotspotDB", 5,
                            "Attempting to restore profile DB");
                    File backup = new File(dbDir, "profile.db.zip");
                    if (backup.exists()) {
                        HotspotDB.restoreBackup(this.context);
                        // A restored file that fails verification is deleted together with its
                        // backup, so the next run goes on to download instead of restoring the
                        // same bad copy.
                        if (!HotspotDB.verifyDB(this.context, f)) {
                            Hotspot.hotspotLog("HotspotDB", 6,
                                    "Database backup corrupt");
                            f.delete();
                            backup.delete();
                        }
                    }
                }
                // Checked again because the restore may have created the file or the failed
                // verification may have deleted it.
                f = new File(dbDir, "profile.db");
                if (!f.exists()) {
                    // download if wifi is connected

                    if (CoreUtils.isWifiConnected(this.context, null)) {
                        // Without Wi-Fi nothing is downloaded and the file stays missing until a
                        // later run.
                        if (HotspotDB.downloadAndUnzipExternalDb(
                                HotspotService.getInstance().getHotspot(), this.context))
                            Hotspot.hotspotLog("HotspotDB", 6,
                                    "download profiledb completed");
                        else
                            Hotspot.hotspotLog("HotspotDB", 6,
                                    "download profiledb failed");
                    }
                } else {
                    // Reached whenever the file exists at this point, including when it was
                    // already present before this run.
                    Hotspot.hotspotLog("HotspotDB", "Successfully restored from backup");
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotDB", 6,
                        "Exception downloading profile DB: " + e.toString());
                Hotspot.hotspotLogStackTrace("HotspotDB", e);
            } finally {
                HotspotDB.finishedDownloading();
            }
        } else {
            Hotspot.hotspotLog("HotspotDB", 4,
                    "Already downloading database; ignoring this request");
        }
    }
}
