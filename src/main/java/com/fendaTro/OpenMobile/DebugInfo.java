/*
 * Builds a plain-text diagnostic report by concatenating device and build details, the foreground
 * task, process memory use, and the text form of the preference, network cache, configuration and
 * user-preference singletons.
 */
package com.fendaTro.OpenMobile;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.profile.IpassNetworkCache;

import java.util.List;

public class DebugInfo
{
	private static String buildDeviceInfo(Context ctx){
		// The target_class string resource becomes part of the format pattern itself, so it must
		// not contain a percent sign; the version shows the product version followed by the
		// internal version number in brackets.
		return String.format("### DEVICE INFO\nOS version: %s\nManufacturer: %s\nModel: %s\n"
				+ctx.getString(R.string.target_class)+" version: %s\n",
				Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL,
                App.getProductVersion(ctx) + " [" + ctx.getString(R.string.ipass_internal_version_number) + "]");
	}

	private static String buildMemoryInfo(){
		Debug.MemoryInfo debugMemInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(debugMemInfo);
		// Total PSS of this process in kilobytes.
		return "### Memory Info\n"+ debugMemInfo.getTotalPss() + " kb\n";
	}

	private static String buildRunningTasksInfo(Context ctx){
		//Get the running tasks
		ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task; when none is returned, the section header is still written
		// with an empty body.
		List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		String runningTasksInfo="";
		if(tasksInfo !=null && tasksInfo.size() == 1){
			RunningTaskInfo runningTaskInfo = tasksInfo.get(0);
			runningTasksInfo =
					String.format("top: %s base: %s numActivities: %d numRunning: %d",
							runningTaskInfo.topActivity.getShortClassName(),
							runningTaskInfo.baseActivity.getShortClassName(),
							runningTaskInfo.numActivities,
							runningTaskInfo.numRunning);
		}
		return "### Running Tasks\n"+runningTasksInfo+"\n";
	}
	
	public static String getDebugInfo(Context ctx){
		// The running-tasks section is built twice, once after the preferences and again at the
		// end.
		return buildDeviceInfo(ctx) +
               ApplicationPrefs.getInstance(ctx).toString() +
               buildRunningTasksInfo(ctx) +
               buildMemoryInfo() +
               IpassNetworkCache.getInstance(ctx).toString() +
               ConfigManager.getInstance(ctx).toString() +
               UserPref.getInstance(ctx).toString() +
               buildRunningTasksInfo(ctx);
	}
}
