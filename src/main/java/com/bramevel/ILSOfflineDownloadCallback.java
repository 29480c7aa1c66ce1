package com.bramevel;

import com.bramevel.db.entity.LSOfflineLocationEntity;

/**
 * Response interface for Offline Hotspot Finder. Provides the current download status.
 */

public interface ILSOfflineDownloadCallback {
    /**
     * downloadStatus is a plain int code; the entity names the offline location it refers to.
     */
    void onDownloadStatus(int downloadStatus, LSOfflineLocationEntity iLSOfflineLocationEntity);
}
