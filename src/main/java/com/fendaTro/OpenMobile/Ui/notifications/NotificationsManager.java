package com.fendaTro.OpenMobile.Ui.notifications;

import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.BaseActivity;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsStore.NotificationFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationsManager
{
	private static String TAG = "OMNotificationsMgr";
	private static NotificationsManager instance;

	
	/**
	 * Collects the global notification files found in the bundle, profile and
	 * custom configuration locations, in that order. Note that we pass
	 * down the list object, as the method may or may not find a matching file.
	 * 
	 * @param cfgManager
	 * @param result
	 */
	private void addConfigFiles(ConfigManager cfgManager, LinkedList<NotificationFile> result)
	{
		String configPath = null;
		Map<String, Boolean> paths = new LinkedHashMap<>();
		configPath = cfgManager.makeConfigPath(ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.OmClientConfig, "");
		paths.put(configPath, false);
		
		configPath = cfgManager.makeConfigPath(ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.OmConfig, "");
		paths.put(configPath, false);

		configPath = cfgManager.makeConfigPath(ConfigManager.ConfigRoot.Profile, ConfigManager.ConfigKind.None, "");
		// Only the profile location is marked with a true flag; what the flag means lies in
		// NotificationFile.
		paths.put(configPath, true);

		configPath = cfgManager.makeConfigPath(ConfigManager.ConfigRoot.Custom, ConfigManager.ConfigKind.OmConfig, "");
		paths.put(configPath, false);

		for (Map.Entry<String, Boolean> e : paths.entrySet()) {
			// Each location adds at most one file; a location without one is skipped.
			File f = GLOBAL_FILE.searchIgnoringExtnCase(e.getKey());
			if (f != null) {
				result.add(new NotificationFile(NotificationSource.iPass, f.getPath(), e.getValue()));
			}
		}
	}

	public static List<String> getDependentPartnerFiles(String path, List<String> fileNames) {
        List<String> result = new ArrayList<>();
        for (String f : fileNames) {
            // Partner resource files are recognised by their name prefix.
            if (f.startsWith("PartnerNotificationsResources")) {
                String filePath = path + File.separatorChar + f;
                ResourceStore store = new ResourceStore(null, null);
                List<String> fList = store.getFileNames(filePath);
                result.addAll(fList);
            }
        }
        return result;
    }

	
	private static final FileNameWithExtension NOTIFICATIONS_FILE = new FileNameWithExtension("Notifications", "XML");
	private static final FileNameWithExtension PARTNER_FILE = new FileNameWithExtension("PartnerNotifications", "XML");
	private static final FileNameWithExtension GLOBAL_FILE = new FileNameWithExtension("GlobalNotifications", "XML");

	public static NotificationsManager getInstance()
	{
		// The null check runs without the lock, but init() checks again under synchronization, so
		// only one instance is ever created.
		if(instance == null)
		{
            init();
		}
		
		return instance;
	}

	private void registerFiles(LinkedList<NotificationFile> files)
	{
		for (NotificationFile f : files) {
			resourceStore.loadFileSafely(f);
		}
	}
	
	public synchronized static void init()
	{
		Logger.info(TAG,"Initializing notifications manager...");

		if(instance == null)
		{
			instance = new NotificationsManager();
			instance.loadConfigFiles();
		}
	}

	private ExecutorService executor = Executors.newCachedThreadPool();
	private NotificationQueue queue = new NotificationQueue();
	private final Set<String> submitting = new HashSet<>();
	private WeakReference<BaseActivity.DialogDisplayer> pendingDialog = new WeakReference<BaseActivity.DialogDisplayer>(null);
	/**
	 * private notification store. As much as possible, only private methods
	 * in the manager should initialize this object.
	 */
	private NotificationsStore resourceStore;

	private NotificationProcessor dispatcher = null;

	private NotificationsManager()
	{
		resourceStore = new NotificationsStore();
		dispatcher = new NotificationProcessor(executor, new NotificationQueue.PendingCallbacks() {

			@Override
			public void addPending(NotificationQueue.QueueEntry entry) {
				queue.addPending(entry);
			}


			@Override
			public NotificationQueue.QueueEntry getNextNotification() {
				return queue.poll();
			}

			@Override
			public boolean isEmpty() {
				return queue.isEmpty();
			}


			@Override
			public void restorePendingItems() {
				queue.restorePending();
			}
		});
	}

	private void handleNotification(NotificationBuilder notification,
			DismissListener callback)
	{
		switch( notification.getPriority())
		{
		case UrgentWithDismissAll:
			// destructive operation - All pending and active notifications
			// are now ignored.
			String info = "Dismissing all notifications... as we received notification " +
					"with priority ".concat(NotificationPriority.UrgentWithDismissAll.toString());
			Logger.info(TAG,info);
			dispatcher.endProcessing(true);
		queue.clear();
			break;
	
		default:
			break;
		}
	
		// This runs on the executor thread from submitAsync, so the caller returns before the
		// notification is queued.
		queue.enqueue(new NotificationQueue.QueueEntry(notification, callback));
		// Once queued, the pending check finds it, so the key is no longer held here.
		synchronized (submitting)
		{
			submitting.remove(notification.getNotificationId().toKey());
		}
		dispatcher.processPending();
	}
	
	private void loadConfigFiles()
	{
		ConfigManager cfgManager = ConfigManager.getInstance(App.getContext());

		LinkedList<NotificationFile> fileSet = new LinkedList<>();
		
		addConfigFiles(cfgManager, fileSet);
		
		File configFile = cfgManager.findConfigFile(
				new ConfigManager.ConfigLocation[] { 
							ConfigManager.ConfigLocation.AppProfile_PartnerConfig,
							ConfigManager.ConfigLocation.AppProfile,
							ConfigManager.ConfigLocation.AppBundle_PartnerConfig},
							PARTNER_FILE);

		if (configFile != null) {
			fileSet.add(new NotificationFile(NotificationSource.Partner, configFile.getPath(), false));
		}

		configFile = cfgManager.findConfigFile(
				new ConfigManager.ConfigLocation[] { 
							ConfigManager.ConfigLocation.AppProfile_Custom, ConfigManager.ConfigLocation.AppProfile},
							NOTIFICATIONS_FILE);
		
		if (configFile != null) {
			fileSet.add(new NotificationFile(NotificationSource.Customer, configFile.getPath(), false));
		}
		
		registerFiles(fileSet);
	}

	private boolean isPending(NotificationBuilder data)
	{
		if(dispatcher.isCurrentNotification(data))
		{
			return true;
		}
		
		return queue.updatePending(data);
	}

	private void removeNotificationView( NotificationBuilder data )
	{
		Notifier	notification = NotificationFactory.createNotification(data);

		if(notification != null)
		{
			notification.dismiss();
		}
	}
	
	private void submitAsync(final NotificationBuilder data, final DismissListener callback)
	{
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handleNotification(data,callback);
			}
		});
	}

	/**
	 * Dismiss the notification identified by the key. Note that we only
	 * handle those notifications that can be dismissed - namely the rich
	 * status bar ones, and those that are active/pending
	 *
	 * @param key
	 */
	public void dismissNotification(final NotificationKey key) {
	    // Only notifications known to the store can be dismissed; an unknown key does nothing.
	    NotificationBuilder match = instance.resourceStore.get(key);
	    if (match == null) {
	        // No match found.
	        return;
        }

	    // First check if this is the active notification being processed
	    if (dispatcher.isCurrentNotification(match)) {
	        dispatcher.dismissActive();
        } else {
	        queue.removePending(match);
        }

	    // Status bar notifications also have a system view, so that is removed as well; other
	    // display types need only the queue handling above.
	    switch (match.getDisplayType()) {
            case RichStatusBarNotification:
            case StatusBarNotification:
                removeNotificationView(match);
                break;
            default:
                break;
        }
    }

    /**
     * Get a handle on whatever dialog was most recently registered for display.
     */
	public BaseActivity.DialogDisplayer getPendingDialog() {
		// Returns null before any dialog is registered and once the registered dialog has been
		// cleared or garbage collected.
		return pendingDialog.get();
	}

	public String getResourceValue(NotificationSource source, String key) {
		return resourceStore.getResourceValue(source,key);
	}

	public String getVersion() {
		String ver = resourceStore.getVersion();
		if ( !TextUtil.isNullOrEmpty(ver)) {
			// The version is returned as a ready-made query parameter; with no version the result
			// is an empty string.
			return "&globalnotifications=".concat(ver);
		}
		return "";
	}

	boolean hasPendingForeground() {
		return dispatcher.isResponseReceived();
	}

	void setPendingDialog(BaseActivity.DialogDisplayer newValue) {
		pendingDialog = new WeakReference<BaseActivity.DialogDisplayer>(newValue);
	}

	/**
	 * Pauses the processing of foreground notifications for the given request.
	 *
	 * @param requestId
	 */
	public void pauseForegroundNotifications(String requestId) {
		dispatcher.onResponse(requestId);
	}

	/**
	 * This would post a notification identified by the key, and invoke the
	 * supplied callback upon receiving a response, provided some conditions are
	 * met.
	 *
	 * @param key
	 * @param callback
	 * @return
	 */
	public boolean postNotification(NotificationKey key, DismissListener callback)
	{
		NotificationBuilder details = instance.resourceStore.get(key);
		if(details == null)
		{
			Logger.info(TAG, "Notification with Id = " +key.toKey() +" not found.");
			return false;
		}
		
		return postNotification(details, callback);
	}

	/**
	 * This will be invoked to post a notification using NotificationBuilder object.
	 *
	 * @param anObject
	 * @param callback
	 * @return true if posting is successful
	 */

	public boolean postNotification(final NotificationBuilder anObject, DismissListener callback)
	{
		if (anObject == null)
		{
			return false;
		}
		synchronized (submitting)
		{
			if (isPending(anObject) || !submitting.add(anObject.getNotificationId().toKey()))
			{
				return false;
			}
		}

		submitAsync(anObject, callback);
		return true;
	}

	/**
	 * This will be invoked to reinitialize the notification framework to load the
	 * latest changes from the config file
	 */

	public synchronized void reinit()
	{
		// The store is emptied before reloading, so files removed from disk no longer provide
		// notifications.
		resourceStore.clearAll();
		Logger.info(TAG,"Reinitializing notifications manager...");
		instance.loadConfigFiles();
	}

	/**
	 * Resumes the processing of foreground notifications for the given request.
	 *
	 * @param requestId
	 */
	public void resumeForegroundNotifications(String requestId) {
		dispatcher.resetResponse(requestId);
	}
}
