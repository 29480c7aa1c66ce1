/*
 * Gathers the app's log, config and data directories plus the JSON log files into one Logs.zip on
 * external storage, then opens a chooser to send it as an email attachment. sendLog keeps the
 * context, builds a dialog helper when the context is a FragmentActivity, and, while the shared
 * state is idle, starts a worker thread and shows a progress dialog. The worker flushes the logs,
 * builds the path list, zips it, composes the send intent and starts the chooser. Its finally
 * block sets the state back to idle and posts a dismiss message, and every UI update from it goes
 * through the handler.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import sdk.usage.tracking.SolleVel;
import app.profile.ConfigManager;
import app.profile.ResourceParser;
import app.util.DeviceSnapshot;
import app.util.Logger;
import app.util.NamedThread;
import app.util.RecursiveFile;
import app.util.StorageUtil;
import app.util.TextUtil;
import app.util.ZipUtil;

import com.fendaTro.OpenMobile.Ui.UiUtil;
import com.fendaTro.OpenMobile.Ui.dialogs.DialogHelper;
import com.sollevel.jsonlog.JsonLogUtils;

import java.io.File;
import java.util.List;

public class LogSender 
{
	private enum LogState { LOG_BUSY, LOG_IDLE, LOG_SENT };
	
	private static final String OM_LOG_HELPER = "OM.LogHelper";
	/**
	 * Static, so one send gate is shared by every LogSender instance. The worker sets it busy, and
	 * its finally block sets it back to idle on every exit.
	 */
	private static LogState state = LogState.LOG_IDLE;
	
	private Context context;
	private DialogHelper progressManager;
	private DialogFragment progressDialog;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs this LogSender. The worker posts here so that dialog dismissal and toasts run on
	 * that thread: code 1000 dismisses the progress dialog and 1001 shows the bundled toastMessage
	 * text.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1000:
				if(progressDialog != null)
					progressDialog.dismiss();
				break; 
			case 1001:
				Bundle bundle = msg.getData();
				// A missing bundle or empty text shows no toast.
				if (bundle == null || TextUtil.isNullOrEmpty(bundle.getString("toastMessage")))
					break;
				String message = bundle.getString("toastMessage");
				Toast.makeText(context, message,Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
    //-----------------------------------------------------------------------------------
    // PRIVATE METHODS
    //-----------------------------------------------------------------------------------
	private void sendLogsAsync() 
    {
		NamedThread thread = new NamedThread(new Runnable() {
			
			@Override
			public void run() 
			{
				// Locks the anonymous Runnable, the this of this inner class, not the enclosing
				// LogSender.
				synchronized (this) 
				{										
	    			try 
	    			{
	    				// Every exit below passes through finally, including the early return when
	    				// there is no external files directory and any exception, so the state is
	    				// always reset and the dialog dismissed.
	    				state = LogState.LOG_BUSY;
	    				
	    				// flush all streams before reading the file content
	    				Logger.flush();
	    				
	    				// generate device info
	    				DeviceSnapshot.createSnapshot(context, true);
	        			Intent i = new Intent(Intent.ACTION_SEND);
	        			
	        			String[] cacheDirNames;
	        			boolean sendDemeterLogs = false;
	        			
	        			Logger.flush();
	        			Logger.flushTS();
	        			
	        			// at log level 2 the Demeter logs are included as well
	        			if (2 == Logger.getLogLevel()) {
	        				sendDemeterLogs = true;
	                        cacheDirNames = new String[]{"LOG", "omconfig",
	                                "Profile", "SQM",
	                                "bundle", "Temp", "Demeter"};
	        			} else {
	                        cacheDirNames = new String[]{"LOG", "omconfig",
	                                "Profile", "SQM",
	                                "bundle", "Temp"};
	        			}
	                    String[] filterExts;
	                    String[] filterDataDirNames;
	                    
	        			// The build type and log level pick the zip filter list and the data
	        			// subfolders. A debug build at level 2 keeps .db files and adds the
	        			// databases folder. Any other debug build leaves out db files and three
	        			// named preference files. A release build also leaves out every file
	        			// ending in _preferences.xml.
	        			if (App.isDebugBuild(context))
	        			{
	        				// test build
	        				if (sendDemeterLogs)
	        				{
	        					// db files and the databases folder are included
			                    filterExts = new String[]{
			                            ".zip", ".apk", ".so", 
			                            ".exe", ".dll", ".ocx", ".com", ".bat", ".ini"};
			                    
			    				filterDataDirNames = new String[] {"/shared_prefs", "/storage", "/databases/"};
			                    
	        				}
	        				else
	        				{
	        					// regular test build
	        					// omitted files: embedded db files
			                    filterExts = new String[]{
			                            ".zip", ".apk", ".so",".db",".db-journal",
			                            "user_option_pref.xml",
			                            "cached_nai_strings.xml",
			                            "aca_state_pref.xml",
			                            ".exe", ".dll", ".ocx", ".com", ".bat", ".ini"};
			                    
			    				filterDataDirNames = new String[] {"/shared_prefs", "/storage"};
	        				}
	        			}
	        			else
	        			{
	        				// release build
	        				// omitted files: db files and preference files
		                    filterExts = new String[]{
		                            ".zip", ".apk", ".so",".db",".db-journal",
		                            "_preferences.xml",
		                            "user_option_pref.xml",
		                            "cached_nai_strings.xml",
		                            "aca_state_pref.xml",
		                            ".exe", ".dll", ".ocx", ".com", ".bat", ".ini"};
		                    
		    				filterDataDirNames = new String[] {"/shared_prefs", "/storage"};
	        			}
	                    
	    				String sdcard = StorageUtil.getDefaultExternalFilesDir(context);
	    				// A null or empty path means no external files directory, so there is
	    				// nowhere to write the zip.
	    				if (TextUtil.isNullOrEmpty(sdcard))
	    				{
	    					sendToastMessage(context.getString(R.string.sdcard_check));
	    					return;
	    				}
	    				
	        			String[] appDirNames = new String[] {sdcard + File.separator + context.getString(R.string.entity_name)};
	                    String[] appFilesDirNames = new String[]{"/ixvirio"};

	                    // One slot for the app dir, one per cache dir, one per data dir and one
	                    // for the files dir. At log level 0 or 1 that is 1 + 6 + 2 + 1 = 10 slots
	                    // (0 app, 1..6 cache, 7..8 data, 9 files). At level 2 in a debug build it
	                    // is 1 + 7 + 3 + 1 = 12.
	                    String[] allFiles = new String[cacheDirNames.length + 1 + filterDataDirNames.length + 1];

	        			//------------------------
	        			// app dir on external storage first, then the cache, data and files dirs
	        			allFiles[0] = appDirNames[0];
	        			fillCacheDirPaths(cacheDirNames, allFiles, 1);
	        			// The first slot after the app dir and the cache paths, for example 7 when
	        			// six cache names are used.
	        			int index = cacheDirNames.length + 1;
	        			fillDataDirPaths(filterDataDirNames, allFiles, index);
	        			fillFilesDirPaths(appFilesDirNames, allFiles, index + filterDataDirNames.length);

	        			// ---------------------------------------------------------------------------
	        			//  Add Json Log files paths in all Files
	        			// ---------------------------------------------------------------------------
	        			List<String> lstFileNames = JsonLogUtils.getSendLogFiles(context);
	        			// JSON log paths are appended after the fixed directories. The array is
	        			// unchanged when there are none.
	        			allFiles = mergeFileLists( allFiles, lstFileNames );

	        			String[] vsubDir = new String[] {"JsonLogs"};
						
						// Rewritten on each send at a fixed name in the external files directory.
						String logFile = sdcard + File.separator +"Logs.zip";
	        			ZipUtil.zip(allFiles, logFile, filterExts, vsubDir);
	        			// get email-addresses for Help
	        			String emailhelp = UiUtil.getHelpAddress( context );
	
	        			String szText;
	        			// The built-in malfunction text is used when the config allows it, when
	        			// there is no localized profile, or when the profile resource is empty.
	        			if (ConfigManager.getInstance(context).isAllowDefaultEmailText()) {
	        				szText = getMalfunctionText(context);
	        			} else { 
	        				// get the text from profile, by resource id
					    	ResourceParser profileRes = ConfigManager.getInstance(context).getLocalize();
					    	if (profileRes != null) {
					    		szText = profileRes.getResourceValue(ConfigManager.getInstance(context).getEmailTextResourceId());
					    		if(TextUtil.isNullOrEmpty(szText)) {
				        			szText = getMalfunctionText(context);
					    		}
					    	}
					    	else {
				    			szText = getMalfunctionText(context);
					    	}
	        			}
	

	        			//	set the type to zip
	        			i.setType("application/zip");
	        			i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailhelp});

	        			// The format string receives the entity name and product version. When
	        			// SolleVel is activated, " [company/profile.vversion]." is appended.
	        			String subject = String.format(context.getString(R.string.subject_email),context.getString(R.string.entity_name), App.getProductVersion(context));

	        			if (SolleVel.isActivated()) {
	        				subject += " [" + ConfigManager.getInstance(context).getCompanyID() + "/" + ConfigManager.getInstance(context).getProfileID() + ".v" + ConfigManager.getInstance(context).getProfileVersion() + "].";
	        			}

	        			i.putExtra(Intent.EXTRA_SUBJECT, subject);
	        			i.putExtra(Intent.EXTRA_TEXT, szText);

	        			if(getTargetSdkVersion() >= Build.VERSION_CODES.N){
							File requestFile = new File(logFile);

							Uri apiFile = FileProvider.getUriForFile(context, "com.fendaTro.OpenMobile.provider", requestFile);
							i.putExtra(Intent.EXTRA_STREAM, apiFile);
							i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							Intent resIntent = Intent.createChooser(i, context.getString(R.string.sendlogusing));
							// Grants read and write on the zip URI to each package that the query
							// returns for the chooser intent.
							List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(resIntent, PackageManager.MATCH_DEFAULT_ONLY);
							for (ResolveInfo resolveInfo : resInfoList) {
								String packageName = resolveInfo.activityInfo.packageName;
								context.grantUriPermission(packageName, apiFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}
							// The chooser replaces the send intent, which stays wrapped inside it
							// with its stream extra and read flag.
							i = resIntent;
	        			} else {
							i.putExtra(Intent.EXTRA_STREAM,	Uri.fromFile(new File(logFile)));
							i = Intent.createChooser(i, context.getString(R.string.sendlogusing));
						}

						context.startActivity(i);
	    			}
	    			catch (Exception e) 
	    			{
	            		// Failures in zipping, intent building or startActivity are only logged,
	            		// and no toast is shown.
	            		Logger.error(OM_LOG_HELPER, "Exception: " + e.getMessage());
					}
	    			finally
	    			{
	    				state = LogState.LOG_IDLE;
	    				sendDismissMessage();
	    			}
				}
			}
			
			//-----------------------------------------------------------------------------------
	        // PRIVATE METHODS
	        //-----------------------------------------------------------------------------------
			private String[] mergeFileLists(String[] lstFiles1, List<String> lstFiles2 ) {
				try {
					String[] array2 = null;
					if ( lstFiles2 != null && lstFiles2.size() > 0 ) {
						array2 = lstFiles2.toArray(new String[lstFiles2.size()]);

						String[] merged = new String[lstFiles1.length + array2.length];
						System.arraycopy(lstFiles1, 0, merged, 0, lstFiles1.length);
						System.arraycopy(array2, 0, merged, lstFiles1.length, array2.length);
						return merged;
					}

				} catch( Exception e ) {
					Logger.error(OM_LOG_HELPER, e );
				}

				return lstFiles1;
			}

			// Writes dataDir plus each suffix into slots index to index plus length minus one. The
			// caller sizes the array, and null names leave those slots null.
			private void fillDataDirPaths(String[] filterDataDirNames, String[] filesPaths, int index)
			{
				if (filterDataDirNames == null) {
					return;
				}
				for (int i=0; i<filterDataDirNames.length;i++ ) {
					filesPaths[i+index]= context.getApplicationInfo().dataDir + filterDataDirNames[i];
				}
			}
				
			// getDir creates each private app directory if it is missing. Its path is wrapped in a
			// RecursiveFile and stored as a string from slot index onward.
			private void fillCacheDirPaths(String[] cacheDirNames, String[] cacheFilePaths, int index)
			{
				if (cacheDirNames == null) {
					return;
				}
				for (int i=0;i<cacheDirNames.length;i++) {
					String cacheDirPath = context.getDir(cacheDirNames[i], Context.MODE_PRIVATE).toString();
					cacheFilePaths[i+index] = new RecursiveFile(cacheDirPath).toString();
				}
			}
			
			// Writes the files dir plus each suffix from slot index onward, one slot per name.
			private void fillFilesDirPaths(String[] filterListDirNames, String[] filesPaths, int index)
			{
				if (filterListDirNames == null) {
					return;
				}
				for (int i=0; i<filterListDirNames.length;i++ ) {
					filesPaths[i+index]= context.getFilesDir() + filterListDirNames[i];
				}
			}

			private int getTargetSdkVersion() {
				int version = 0;
				try {
					PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					version = pi.applicationInfo.targetSdkVersion;
				} catch (PackageManager.NameNotFoundException e) {
					Logger.error(OM_LOG_HELPER,e.getMessage());
				}
				return version;
			}
			
			private void sendDismissMessage()
			{
				if (handler != null)
				{
					// 1000 is the dismiss code the handler checks.
					Message message = new Message();
					message.what = 1000;
					handler.sendMessage(message);
				}
			}
			
			private void sendToastMessage(String text){
				if(handler != null){
					Message message = new Message();
					// 1001 is the toast code; the handler reads the text under the key
					// toastMessage.
					message.what = 1001;
					Bundle bundle = new Bundle();
					bundle.putString("toastMessage", text);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}			
		}, "OM.LogHelper.SendLogs");
		
		thread.start();
    }

	private static String getMalfunctionText(Context context) {
		return context.getString(R.string.sendlogs_describe_malfunction);
	}

	private LogState getState()
	{
		return state;
	}

	private void showProgress(String title, String message, boolean fCancelable){
		// Without a helper no dialog is shown, progressDialog keeps its previous value, and the
		// later dismiss message acts on that value.
		if(progressManager != null)
			progressDialog = progressManager.showProgressMessage(title, message, fCancelable);
	}
	
    //-----------------------------------------------------------------------------------
    // PUBLIC METHODS
    //-----------------------------------------------------------------------------------
	public void sendLog(Context context)
	{
		// Kept for the worker thread, which reads it for paths, strings, the package manager and
		// startActivity.
		this.context = context;
		
		try 
		{
			// A context that is not a FragmentActivity fails the cast. The error is logged and
			// progressManager keeps its earlier value, null on a first call, so no dialog appears.
			FragmentActivity activity = (FragmentActivity)context;
	        progressManager = new DialogHelper(activity.getSupportFragmentManager());
        } 
		catch (ClassCastException e) 
		{
			Logger.error(OM_LOG_HELPER, e.getMessage());
        }
        
        // The send and its progress dialog are gated by the state. A call made while a send is
        // running shows no second dialog, as only that send's finally block dismisses its own.
        if (getState() == LogState.LOG_IDLE)
        {
        	// The worker starts before the dialog is shown. When sendLog runs on the handler's
        	// thread, the dismiss message cannot be handled until this method has returned, so
        	// progressDialog is already set by then.
        	sendLogsAsync();
        	showProgress("", this.context.getString(R.string.logsend_progress_msg), false);
        }
	}	
}
