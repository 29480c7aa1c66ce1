/*
 * Sends the boot broadcast to the app's own package, idles the main looper so the broadcast is
 * delivered, and then reads the job scheduler. Exactly one job must be pending, with id 10340 and
 * NotificationService as its service.
 */
package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's boot broadcast reaches the app's boot handler, which queues the notification
 * service's job.
 */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedHandlerTest
{
	@Test
	public void bootQueuesTheNotificationService()
	{
		Context context = RuntimeEnvironment.getApplication();
		// setPackage keeps the broadcast to this app's receivers.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();

		List<JobInfo> jobs = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
		// Expecting exactly one pending job makes a duplicate schedule fail as well as a missing
		// one.
		assertEquals(1, jobs.size());
		assertEquals(10340, jobs.get(0).getId());
		assertEquals(NotificationService.class.getName(), jobs.get(0).getService().getClassName());
	}
}
