package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.connect.model.AuthMethod;
import app.profile.ConfigManager;
import app.profile.DirectoryInfo;
import app.profile.IpassNetworkCache;
import app.themis.ThemisUtils;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.R;
import com.sollevel.conn.util.NetworkUtil;

import java.io.File;
import java.util.HashMap;

/**
 * The BitmapCache class provides a caching mechanism for bitmaps of
 * network icons shown in the UI.
 * 
 * 
 */
public class BitmapCache {
	private HashMap<String, Bitmap> bitmapsByDirId;
	private HashMap<String, Bitmap> bitmapsByAuthMethod;
	/**
	 * The lazy singleton has no synchronization, so it must be used from one thread, such as the
	 * UI thread.
	 */
	private static BitmapCache instance = null;
	/**
	 * The FHIS icon is static and never cleared by flush.
	 */
	private static Bitmap fhisIconBitmap = null;

	private BitmapCache() {
		bitmapsByDirId = new HashMap<String, Bitmap>();
		bitmapsByAuthMethod = new HashMap<String, Bitmap>();
	}

	private boolean hasProfileFile(Context context, String fileName) {
		boolean rval = false;
		File profileCacheDir = context.getDir("Profile", Context.MODE_PRIVATE);
		if (profileCacheDir != null) {
			File file = new File(profileCacheDir + File.separator + fileName);
			rval = file.exists();
		}
		return rval;
	}

	/**
	 * Get a singleton instance of the BitmapCache class
	 * 
	 * @return singleton instance of the BitmapCache class
	 */
	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/**
	 * Flush the BitmapCache
	 */
	public void flush() {
		bitmapsByDirId.clear();
		bitmapsByAuthMethod.clear();
	}

	/**
	 * Get a bitmap for a specified directory identifier.
	 * 
	 * @param theContext Application context
	 * @param theDirId DirectoryID used to identify the icon.
	 * @return A Bitmap object for the icon, or null if it could not be found
	 *         for the specified directory ID.
	 */
	public Bitmap getBitmap(Context theContext, String theDirId, String authMethod) {
		// Themis directory ids are cached by auth method rather than dir id, because one such id
		// can map to different icons. Null results are cached too, so a failed lookup is not
		// retried until flush.
		Drawable drawable;
		Bitmap bitmap = null;

		try {
			if (!ThemisUtils.isThemisAuthDirectoryId(theDirId) && bitmapsByDirId.containsKey(theDirId)) {
				return bitmapsByDirId.get(theDirId);
			}
			// With no auth method given, it is derived from the Themis dir id so that the cache
			// key is still defined.
			if (TextUtil.isNullOrEmpty(authMethod) && ThemisUtils.isThemisAuthDirectoryId(theDirId)) {
				authMethod = ThemisUtils.getAuthMethodFromThemisDirId(theDirId);
			}
			if (ThemisUtils.isThemisAuthDirectoryId(theDirId) && bitmapsByAuthMethod.containsKey(authMethod)) {
				return bitmapsByAuthMethod.get(authMethod);
			}

			// Look-up the icon file name based on the specified directory id.
			// The FHIS dirId (-111) and FHIS2 networks are looked up in the FHIS directory record.
			DirectoryInfo dirInfo = null;

			// The FHIS dirId and FHIS2 networks use the FHIS directory record. Other ids fall back
			// to their own record.
			if (theDirId.equals("-111") ||
					NetworkUtil.getAccessType (authMethod) == AuthMethod.FHIS2) {
				dirInfo = ConfigManager.getInstance(theContext).getFHISDirectory();

				String icon = (dirInfo != null ? dirInfo.getIcon() : "");
				Logger.info("BitmapCache", String.format("Icon for dirID %s and authMethod %s = %s", theDirId, authMethod, icon));
			}

			if (dirInfo == null) {
				dirInfo = ConfigManager.getInstance(theContext).getDirectoryRecord(theDirId);
			}
			// without a directory record or icon name, null is cached
			if (dirInfo != null) {
				String iconFileName = dirInfo.getIcon();

				// For the unknown Themis icon, the per-auth-method icon from NetworkCache is used
				// when available.
				if (iconFileName.equals("themis_unknown_icon") && authMethod != null) {
					String icon = IpassNetworkCache.getInstance(theContext).getDirIcon(authMethod);
					if (!TextUtil.isNullOrEmpty(icon)) {
						iconFileName = icon;
					}
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				if (iconFileName != null) {
					// These three well-known names map to theme drawables, not to files.
					if (iconFileName.equals("ipassdirectory.png")) {
						drawable = UiUtil.getThemeDrawable(theContext, R.attr.ipassDirectoryIcon);
						if (drawable != null) {
							bitmap = ((BitmapDrawable) drawable).getBitmap();
						}
					} else if (iconFileName.equals("ixvirio.png")) {
						drawable = UiUtil.getThemeDrawable(theContext, R.attr.ixvirioDirectoryIcon);
						if (drawable != null) {
							bitmap = ((BitmapDrawable) drawable).getBitmap();
						}
					} else if (iconFileName.equals("customerdirectory.png")) {
						drawable = UiUtil.getThemeDrawable(theContext, R.attr.customerDirectoryIcon);
						if (drawable != null) {
							bitmap = ((BitmapDrawable) drawable).getBitmap();
						}
					} else if (hasProfileFile(theContext, iconFileName)) { // load from profile cache if exists
						bitmap = BitmapFactory.decodeFile(
								theContext.getDir("Profile", Context.MODE_PRIVATE) + "/" + iconFileName, options);
					} else if (iconFileName.equals("themis_unknown_icon")) {
						// not cached
						return UiUtil.loadBrandIcon(theContext);
					}
				}
			}

			if (ThemisUtils.isThemisAuthDirectoryId(theDirId)) {
				bitmapsByAuthMethod.put(authMethod, bitmap);
			} else {
				bitmapsByDirId.put(theDirId, bitmap);
			}
		} catch (Exception e) {
			Logger.error("BitmapCache", e.getMessage());
		}

		return bitmap;
	}

	/**
	 * Get a bitmap for a specified directory identifier.
	 * 
	 * @param theContext Application context
	 * @param theDirId DirectoryID used to identify the icon.
	 * @param thePlannedOOB if true, no bitmap is returned
	 * @return A Bitmap object for the icon, or null if it could not be found
	 *         for the specified directory ID.
	 */
	public Bitmap getBitmap(Context theContext, String theDirId, boolean thePlannedOOB, String authMethod) {
		// Planned out-of-band networks never get an icon.
		if (thePlannedOOB) {
			return null;
		}
		return getBitmap(theContext, theDirId, authMethod);
	}

	/**
	 * Get a bitmap for the FHIS icon
	 *
	 * @param context Application context
	 * @return A Bitmap object for the FHIS icon
	 */
	public Bitmap getFhisIconBitmap(Context context) {
		if (fhisIconBitmap == null) {
			fhisIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.custom_wifi_network_icon);
		}
		return fhisIconBitmap;
	}
}
