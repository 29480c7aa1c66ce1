package com.bramevel;

import android.annotation.SuppressLint;
import android.content.Context;

import com.bramevel.hotspotfinder.LSHotspotFinder;
import com.bramevel.location.LSLocationHelper;
import com.bramevel.permission.ILSPermissionRequestCallback;
import com.bramevel.util.ILSLogger;
import com.bramevel.util.Log;
import app.util.TextUtil;

/**
 * Core class for SDK initialization. SDK must be initialized before performing
 * any additional SDK operations.
 *
 */
@SuppressWarnings("WeakerAccess")
@SuppressLint("StaticFieldLeak")
public class LSCore {
    private final static String TAG = LSCore.class.getSimpleName();
    private static Context mContext;
    private static LSHotspotFinder mHotspotFinder;
    private static LSLocationHelper mLocationHelper;

    private static String mSdkKey;
    private static String mProductName;
    private static String mCompanyId;

    private static String mHotspotFinderUrl = LSConstants.HOTSPOT_FINDER_DEFAULT_HOST;

    private static boolean mIsInitialized = false;


    public static ILSHotspotFinder getHotspotFinder() {
        checkSdkInitialization();
        return mHotspotFinder;
    }

    public static String getHotspotFinderUrl() {
        checkSdkInitialization();
        return mHotspotFinderUrl;
    }

    /**
     * Points the finder at the hotspot server that the app's configuration names, in place of the
     * default host.
     */
    public static void setHotspotFinderUrl(String host) {
        checkSdkInitialization();
        mHotspotFinderUrl = host;
        mHotspotFinder.setUrlData(host, LSConstants.NEARBY_SEARCH_ENDPOINT, LSConstants.CLUSTER_SEARCH_ENDPOINT);
    }

    public static LSLocationHelper getLocationHelper() {
        checkSdkInitialization();
        return mLocationHelper;
    }

    /**
     * Unchecked: returns null if initialize has not run.
     */
    public static String getProductName() {
        return mProductName;
    }

    public static String getSdkKey() { return mSdkKey;}

    /**
     * Initialize SDK with specific product, SDK key, Log Level and Log class to handle info/errors
     *
     * @param sdkKey      Provided by Location Hub
     * @param companyId   Provided by Location Hub
     * @param context     Application context
     * @param logger      If Logger class not provided, will be handled by application
     * @param productName If empty/null, will be "iPass"
     */
    public static void initialize(final String sdkKey, final String companyId, final Context context, final ILSLogger logger, final String productName) {
        if (context == null || TextUtil.isNullOrEmpty(sdkKey)) {
            throw new AssertionError("Context/SDK Key cannot be empty/null!");
        }
        mContext = context;
        mSdkKey = sdkKey;

        Log.createInstance(logger);

        // A null or empty product name falls back to "iPass".
        if (TextUtil.isNullOrEmpty(productName)) {
            mProductName = "iPass";
        } else {
            mProductName = productName;
        }

        // Null company id is normalized to an empty string for storage.
        if (TextUtil.isNullOrEmpty(companyId)) {
            mCompanyId = "";
        } else {
            mCompanyId = companyId;
        }

        // Helper and finder are built once; later initialize calls refresh key, product and
        // company id but keep the first context and finder.
        if (!mIsInitialized) {
            mLocationHelper = new LSLocationHelper(context);
            mLocationHelper.initialize(context);
            // The raw companyId is passed here, not the normalized mCompanyId, so a null id
            // reaches the finder on first init.
            mHotspotFinder = new LSHotspotFinder(context, sdkKey, companyId, mLocationHelper);

            mHotspotFinder.setUrlData(LSConstants.HOTSPOT_FINDER_DEFAULT_HOST,
                    LSConstants.NEARBY_SEARCH_ENDPOINT,
                    LSConstants.CLUSTER_SEARCH_ENDPOINT);

            mIsInitialized = true;
        } else {
            // On re-initialization only the company id is pushed to the existing finder; a new
            // sdkKey is stored but never reaches it.
            mHotspotFinder.setCompanyId(mCompanyId);
        }
    }

    public static void setPermissionRequestCallback(ILSPermissionRequestCallback callback) {
        checkSdkInitialization();
        mHotspotFinder.setPermissionRequestCallback(callback);
    }

    public static void updateCompanyId(String companyId) {
        checkSdkInitialization();

        // Stored as given, so null is allowed here unlike in initialize.
        LSCore.mCompanyId = companyId;

        mHotspotFinder.setCompanyId(companyId);
    }

    private static void checkSdkInitialization() {
        // Initialization is judged by context and key, not mIsInitialized; all getters except
        // product name and key throw AssertionError before initialize.
        if (mContext == null || TextUtil.isNullOrEmpty(mSdkKey)) {
            throw new AssertionError("SDK not initialized! Call initialize(sdkKey, context) first!");
        }
    }
}
