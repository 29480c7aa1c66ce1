/*
 * Decides whether the hotspot finder is offered and how it opens, and prepares its SDK.
 * getHotspotFinderIntent picks an in-app map activity, a browser view intent or null from the
 * activation state, the configured URLs and branding. isHSFSupported and isInAppHSFSupported build
 * on that result after excluding packages listed in a resource array. deleteAllOfflineDatabases
 * acts only when the finder is supported: it initializes the SDK through initHotspotFinder, then
 * deletes every saved offline location.
 */
package com.fendaTro.OpenMobile.database;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.IpassMapsActivity;
import com.fendaTro.OpenMobile.hotspot.HotspotFinderLogger;
import com.bramevel.LSCore;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.ui.activity.HotspotUtils;

import java.util.Arrays;
import java.util.List;

public class HotspotUtils2
{
	/**
	 * Returns true only when the app's own package name is in the packages_hsf_off array; a
	 * failure reading the resource is logged and counts as not excluded.
	 */
	private static boolean isExcludedPackage(Context ctx)
	{
		boolean excluded = false;
		String packageName = ctx.getPackageName();
		try {
			final List<String> excluded_packages = Arrays.asList(ctx.getResources().getStringArray(R.array.packages_hsf_off));				
			excluded =  excluded_packages.contains(packageName);
		} catch (Exception e) {
			Logger.error("OM.HotspotUtils", e.getMessage());
		}
		
		return excluded;
	}
	
	/**
	 * Starts the hotspot finder once, with the company, SDK key and hotspot finder URL of the
	 * configuration; the key falls back to the default one when none is stored.
	 */
	public static synchronized void initHotspotFinder(Context ctx)
	{
		// A non-null SDK key means initialize already ran; with the method synchronized,
		// concurrent callers cannot both get past this check.
		if (LSCore.getSdkKey() != null) {
			return;
		}
		ConfigManager config = ConfigManager.getInstance(ctx);
		String sdkKey = ApplicationPrefs.getInstance(ctx).getSDKKey();
		LSCore.initialize(TextUtil.isNullOrEmpty(sdkKey) ? HotspotUtils.DEFAULT_HOTSPOT_API_KEY : sdkKey,
				config.getCompanyID(), ctx.getApplicationContext(), new HotspotFinderLogger(), ctx.getString(R.string.app_name));
		String url = config.getHotspotFinderUrl();
		if (!TextUtil.isNullOrEmpty(url)) {
			LSCore.setHotspotFinderUrl(url);
		}
	}

	public static void deleteAllOfflineDatabases()
	{
		// The SDK is initialized before its finder is used; when the finder is not supported,
		// nothing is initialized or deleted.
		if (isHSFSupported(App.getContext())) {
			initHotspotFinder(App.getContext());
			// delete all existing offline databases
			List<LSOfflineLocationEntity> entityList = LSCore.getHotspotFinder().getSavedOfflineLocations();
			if(entityList != null) {
				for(LSOfflineLocationEntity repoEntity:entityList) {
					LSCore.getHotspotFinder().deleteOfflineLocationEntity(repoEntity.getKey());
				}
			}
		}
	}

	/**
	 * Checks run in order: activated app gives the in-app map, a web URL gives a browser intent, a
	 * hostname or an unbranded app gives the in-app map, and otherwise the finder URL decides;
	 * null when nothing applies or a step throws.
	 */
	public static Intent getHotspotFinderIntent(Context ctx)
	{
		Intent hotspotIntent = null;
		try {
			String hotspotWebBasedUrl = ConfigManager.getInstance(ctx).getHotspotWebBasedUrl();			
			String hotspotHostName = ConfigManager.getInstance(ctx).getHotspotHostname();
			
			
			if(ApplicationPrefs.getInstance(ctx).getAppActivatedState() == 1)
			{
				hotspotIntent = new Intent(ctx, IpassMapsActivity.class);
			}
			else if (hotspotWebBasedUrl != null) {

				// The substrings need at least eight characters; a shorter URL throws, and the
				// catch below logs it and the method returns null.
				String scheme = hotspotWebBasedUrl.substring(0, 7);
				String conditionalhttps = hotspotWebBasedUrl.substring(0, 8);

				if ((!scheme.equalsIgnoreCase("http://"))
						&& (!conditionalhttps.equalsIgnoreCase("https://")))
					hotspotWebBasedUrl = "http://" + hotspotWebBasedUrl;
				
				// external browser intents are returned without flags
				return new Intent(Intent.ACTION_VIEW, Uri.parse(hotspotWebBasedUrl));
			} else if ( hotspotHostName != null) {
				hotspotIntent = new Intent(ctx, IpassMapsActivity.class);
			}
			else if(!App.isBranded())
			{
				hotspotIntent = new Intent(ctx, IpassMapsActivity.class);
			}
			else {
				String hotspotFinderUrl = ConfigManager.getInstance(ctx).getHotspotFinderUrl();
				// A branded app with no finder URL gets no intent, so isHSFSupported reports
				// false.
				if (hotspotFinderUrl == null)
					return hotspotIntent;
	
				// These hosts are served by the in-app map; any other finder URL opens in the
				// browser.
				if (hotspotFinderUrl.contains("http://mobile-hotspot-finder.example/")
						|| hotspotFinderUrl.contains("http://hotspot-finder.example/")
						|| hotspotFinderUrl.contains("http://www.vendor.example")) {
					hotspotIntent = new Intent(ctx, IpassMapsActivity.class);
				} else {
					return new Intent(Intent.ACTION_VIEW, Uri.parse(hotspotFinderUrl));
				}
			}
			
			// Every branch that reaches here has assigned an in-app intent, so it is not null at
			// this point.
			hotspotIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} catch (Exception e) {
			Logger.error("OM.HotspotUtils", "Exception: ", e.getMessage());
		}
		
		return hotspotIntent;		
	}

	public static boolean isHSFSupported(Context ctx)
	{		
		if (isExcludedPackage(ctx))
			return false;
		
		Intent hotspotIntent = getHotspotFinderIntent(ctx);
		return hotspotIntent != null;
	}
	
	/**
	 * Returns whether the hotspot finder should be an in-app activity or should be completed in external app
	 * 
	 * @param ctx
	 * @return boolean
	 */
	public static boolean isInAppHSFSupported(Context ctx)
	{
		if (isExcludedPackage(ctx))
			return false;
		
		Intent hotspotIntent = getHotspotFinderIntent(ctx);
		// Browser intents carry ACTION_VIEW, while in-app ones are built from a class with no
		// action, so a null action marks the in-app case.
		return hotspotIntent != null && hotspotIntent.getAction() == null;
	}	
}
