package com.fendaTro.OpenMobile;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.sollevel.service.ClientProvisioning;

/**
 * WorkEnqueuer will call JobIntentService to enqueue service on passed context.
 */
public class WorkEnqueuer {

    /**
     * Enqueue the job intent for the service mapped to the job id.
     */

    public static void enqueueWork(Context context, int jobId, Intent work) {

        Class jobServices;
        // Only ids 10341 and 10340 map to a service; any other id is ignored silently with no
        // exception. The intent's own target class is not consulted.
        switch (jobId) {
            case 10341:
                jobServices = ClientProvisioning.class;
                break;
            case 10340:
                jobServices = NotificationService.class;
                break;

            default:
                jobServices = null;
                break;

        }

        if (jobServices != null) {
            // The same id must always go with the same service class, since JobIntentService ties
            // one job id to one component.
            JobIntentService.enqueueWork(context, jobServices, jobId, work);
        }
    }
}
