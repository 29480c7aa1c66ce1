/*
 * Turns a failed CnC request into a broadcast OMForceCollectLogsEvent tagged "cnc", and adds
 * whether any service config is stored. It does no collection or upload itself.
 */
package com.sollevel.cnc;

import android.content.Context;

import app.events2.EventCenter;

import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.events.OMForceCollectLogsEvent;

/**
 * Has the CnC logs collected and uploaded when a CnC request fails; the log manager does the
 * collection and upload on the OMForceCollectLogsEvent.
 */
class CncLogUploader
{
    private Context context;

    CncLogUploader(Context context)
    {
        this.context = context;
    }

    /**
     * @param failureType    what failed, e.g. "REQUEST_FAILED"
     * @param reason         the server's response body
     * @param clientStatus   the device's activation state ("active", "inactive", "unactive")
     * @param httpStatusCode the response code of the failed request
     */
    void uploadLogs(String failureType, String reason, String clientStatus, String httpStatusCode)
    {
        // True when ServiceConfigManager holds at least one entry; an empty store sends false.
        boolean serviceConfigPresent = !ServiceConfigManager.getInstance(context).getAll().isEmpty();
        // The first argument is null. The event takes httpStatusCode before reason, the reverse of
        // this method's parameter order.
        EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "cnc", failureType,
                httpStatusCode, reason, serviceConfigPresent, clientStatus));
    }
}
