package com.bramevel.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.view.KeyEvent;

import com.bramevel.LSHotspot;
import com.bramevel.ui.R;
import com.bramevel.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class HotspotUtils {
    public static final String TAG = "OM.HotspotUtils";

    /**
     * Used as both the connect and read timeout, in milliseconds.
     */
    private static final int SOCKET_TIMEOUT = 20000;

    /**
     * Constant for Hotspot Feedback Supplier Service files - storage
     * directory.
     */
    public static final String HSF_FEEDBACK_DIR = "MEM_TEMP_DIR";
    /**
     * Constant for Hotspot Feedback Supplier Service files - file name.
     */
    public static final String HSF_FEEDBACK_FILE = "hsf_feedback.json";

    private static final String GOOGLE_MAP_URL = "http://maps.google.com/maps?";
    private static final String SOURCE_ADDRESS = "&saddr=";
    private static final String DESTINATION_ADDRESS = "&daddr=";
    
    /**
     * Application's context.
     */
    private static Context mContext;

    /* HotspotPack category */
    /**
     * Constant for the Restaurant category.
     */
    public static final String RESTAURANT = "RESTAURANT";

    /**
     * Constant for the Airport category.
     */
    public static final String AIRPORT = "AIRPORT";

    /**
     * Constant for the Hotel category.
     */
    public static final String HOTEL = "HOTEL";

    /**
     * Constant for the Convention category.
     */
    public static final String CONVENTION = "CONVENTION";

    
    /**
     * Constant for the hotel hotspot icon.
     */
    public static final String ICON_HOTEL = "icon_hotel";
    /**
     * Constant for the airport hotspot icon.
     */
    public static final String ICON_AIRPORT = "icon_airport";
    /**
     * Constant for the convention hotspot icon.
     */
    public static final String ICON_CONVENTION = "icon_convention";
    /**
     * Constant for the restaurant hotspot icon.
     */
    public static final String ICON_RESTAURANT = "icon_restaurant";
    /**
     * Constant for the misc-category hotspot icon.
     */
    public static final String ICON_MISC = "icon_wifi";

    /* HotspotPack category preview*/
    /**
     * Constant for the hotel hotspot preview icon.
     */
    public static final String ICON_PREVIEW_HOTEL = "icon_preview_hotel";
    /**
     * Constant for the airport hotspot  preview icon.
     */
    public static final String ICON_PREVIEW_AIRPORT = "icon_preview_airport";
    /**
     * Constant for the convention hotspot preview icon.
     */
    public static final String ICON_PREVIEW_CONVENTION = "icon_preview_convention";
    /**
     * Constant for the restaurant hotspot preview icon.
     */
    public static final String ICON_PREVIEW_RESTAURANT = "icon_preview_restaurant";
    /**
     * Constant for the misc-category hotspot preview icon.
     */
    public static final String ICON_PREVIEW_MISC = "icon_preview_wifi";

    /**
     * Defining images based on categories.
     */
    public static Map<String, String> mIconsMap = new HashMap<String, String>();
    static {
	mIconsMap.put(RESTAURANT, ICON_RESTAURANT);
	mIconsMap.put(AIRPORT, ICON_AIRPORT);
	mIconsMap.put(HOTEL, ICON_HOTEL);
	mIconsMap.put(CONVENTION, ICON_CONVENTION);
    }

    /**
     * Defining preview images based on categories.
     */
    public static Map<String, String> mIconsPreviewMap = null;
    static {
	mIconsPreviewMap = new HashMap<String, String>();
	mIconsPreviewMap.put(RESTAURANT, ICON_PREVIEW_RESTAURANT);
	mIconsPreviewMap.put(AIRPORT, ICON_PREVIEW_AIRPORT);
	mIconsPreviewMap.put(HOTEL, ICON_PREVIEW_HOTEL);
	mIconsPreviewMap.put(CONVENTION, ICON_PREVIEW_CONVENTION);
    }
	
    /**
     * The default HotspotPacks - AfilliateID.
     */
    public static final String DEFAULT_HOTSPOT_API_KEY = "YOUR_HOTSPOT_API_KEY";

    /**
     * Hotspot Search Range - suggested range for offline hotspot searching
     */
    public static final double HOTSPOT_LIBRARY_SEARCH_RANGE = 2.0;
    /**
     * This enum provides the type of Hotspot Search Level possible with
     * HotspotPack
     */
    public enum MessageType {

	HOTSPOT_RESULT,
	OFFLINE_HOTSPOT_RESULT,
	GP_BASIC_RESULT,
	GP_DETAIL_RESULT,
	GEOCODING_RESULT,
	GOOGLE_API_KEY_RESULT,
	LOCATION_CHANGED,
	HTTP_CALLBACK,
	HTTP_FAILED,
	NETWORK_ERROR_TYPE,
	NO_RECORD_ERROR_TYPE,
	IMAGEDOWNLOAD_TIMEOUT,
	BACKKEY_PRESSED,
	ERROR_DIALOG_OK,
	LOCATION_DISABLED,
	OFFLINE_CITY_RESULT,
	LIBRARY_SEARCH_POSITVE,
	LIBRARY_SEARCH_NEGATIVE,
	PREVIEW_HOTSPOT_SEARCH_TIMEOUT,
	DOWNLOAD_RESULT,
	DOWNLOAD_PROGRESS,
	EXTRACT_RESULT,
	UPDATE_RESULT,
	DELETE_RESULT,

	/**
	 * Messages carry ordinal() as the what code, so reordering or inserting constants changes the
	 * codes every handler compares against.
	 */
	;

    }

    /**
     * Not used by the mile to kilometer conversion below, which has its own factor.
     */
    public static final float METERS_PER_MILE = 1609.34f;

    /** Fixed error code to notify about lack of connectivity to NetworkException */
    public static final int NO_NETWORK_CONNECTIVITY = 1000;
		
    
    /**
     * This class defines the country and location format.
     */
    public static class HotspotPackLocationStrings {
	public String mLat;
	public String mLong;
	public String mCountry;

	/**
	 * Constructor without country
	 * 
	 * @param lat
	 * @param lng
	 */
	public HotspotPackLocationStrings(String lat, String lng) {
	    mLat = lat;
	    mLong = lng;
	    mCountry = "";
	}

	/**
	 * Constructor with country
	 * 
	 * @param lat
	 * @param lng
	 * @param country
	 */
	public HotspotPackLocationStrings(String lat, String lng, String country) {
	    mLat = lat;
	    mLong = lng;
	    mCountry = country;
	}

	public String getCountry() {
	    return mCountry;
	}
	
	public String getLat() {
	    return mLat;
	}
	
	public String getLng() {
	    return mLong;
	}
    };

    
    /**
     * Constant for the default toggle type setting.
     */
    public static final String TOGGLE_TYPE_ALL = "All";
    
    /**
     * Obtain an Image Bitmap from a URL
     * 
     * @param imageUrl
     *            The URL of the image to download.
     * @return The downloaded Bitmap, or null if the request failed.
     */
    public static Bitmap HttpGetImage(String imageUrl) {
	Bitmap bitmap = null;
	HttpURLConnection urlConnection = null;
	try {
	    URL url = new URL(imageUrl);
	    urlConnection = (HttpURLConnection) url.openConnection();
	    urlConnection.setRequestMethod("GET");
	    urlConnection.setConnectTimeout(SOCKET_TIMEOUT);
	    urlConnection.setReadTimeout(SOCKET_TIMEOUT);
	    urlConnection.connect();
	    // Only logged; the response code is checked again when following redirects.
	    int statusCode = urlConnection.getResponseCode();
	    Log.d(TAG, "hotspot HttpGetImage response is: " + statusCode);

	    // Any exception, including the SecurityException for a refused redirect, is caught below
	    // and yields a null bitmap.
	    InputStream is = openConnectionCheckRedirects(urlConnection);
	    bitmap = BitmapFactory.decodeStream(is);
	    is.close();
	} catch (Exception ex) {
	    Log.e(TAG, String.format("hotspot HttpGet url exception %s", ex.getMessage()));
	} finally {
	    if (urlConnection != null) {
		urlConnection.disconnect();
	    }
	}
	return bitmap;
    }

    
    /**
     * True for strings made only of '0' and '.', including the empty string.
     */
    private static boolean isZeroDistance (String distance) {
        for (int i = 0; i < distance.length(); i++)
            if (distance.charAt(i) != '0' && distance.charAt(i) != '.')
                return false;
        return true;
    }

    private static double convertMilesToKM (double mile) {
        return mile * (1.609344f);
    }
    /**
     * Gets the distance string for the user's preferred units, i.e. Miles or
     * Kilometers.
     * 
     * @param distance
     *            The distance in miles.
     * @param isMetric
     *            True to show the distance in kilometers.
     * @return The distance value converted to the user's preferred units,
     *         followed by the units label.
     */
    public static String getDistanceString(double distance, boolean isMetric) {

	// The value is cut to its first 4 characters, not rounded; 12.3456 gives "12.3" and 123456.0
	// gives "1234".
	int length = String.valueOf(distance).length();
	if (!isMetric) {
	    // setmContext must have been called before, since mContext is static and starts as null.
	    String unit = mContext.getResources().getString(R.string.mi);
	    String result = String.valueOf(distance);
	    if (length >= 4) {
		result = result.substring(0, 4);
	    } else {
		result = result.substring(0, length);
	    }
	    // Show 0 instead of 0.00 when the distance is zero
            if (isZeroDistance(result)) {
                result = String.valueOf(0) + " " + unit;
            } else {
                result = result + " " + unit;
            }
	    return result;
	} else {
	    String unit = mContext.getResources().getString(R.string.km);
	    // With 1.0 mile, 1.609344 km is cut to "1.60"; a value shown in exponent form such as
	    // 1.0E-5 is cut to "1.0E" and not treated as zero.
	    double kmDistance = convertMilesToKM(distance);
	    
	    length = String.valueOf(kmDistance).length();
	    String result = String.valueOf(kmDistance);
	    if (length >= 4) {
		result = result.substring(0, 4);
	    } else {
		result = result.substring(0, length);
	    }
	    // Show 0 instead of 0.00 when the distance is zero
            if (isZeroDistance(result)) {
                result = String.valueOf(0) + " " + unit;
            } else {
                result = result + " " + unit;
            }
	    return result;
	}
    }

    /**
     * Strip Double to two digits after decimal point
     * @param d
     *         The original Double param
     * @return String
     *         The result
     */
    private static String formatDouble(double d) {
    	DecimalFormat format = new DecimalFormat("#.##");
		// CEILING rounds up in the third decimal, so 1.231 becomes "1.24"; "#.##" drops trailing
		// zeros, so 2.0 gives "2".
		format.setRoundingMode(RoundingMode.CEILING);
		return format.format(d);
	}
    
    /**
     * Convert meters into miles
     * @param meters
     *          The distance in meters.
     * @return Double
     *          The result
     */
    private Double metersToMiles(float meters) {
    	// Meters times 0.000621371 gives miles, for example 1609.34 m is about 1.0 mile.
    	return (double) meters * 0.000621371;
    }
	
    /**
     * Format a given size into a size string based on MB and KB units.
     *
     * @param ctx
     *             The Context to use for loading resources.
     * @param _size
     *             The size that needs to be formatted. It must be in MB units.
     * @return Sizes above 1 MB are shown in MB, others in KB,
     *             with at most two decimals rounded up.
     */
    public static String getSizeText(final Context ctx, double _size) {

        final double kiloByteCoefficient = 1024.0;

        // Exactly 1.0 MB falls through to KB and shows as "1024".
        if (_size > 1.0) {
            return formatDouble(_size) + " " + ctx.getString(R.string.megabyte);
        }

        return formatDouble(_size * kiloByteCoefficient) + " " + ctx.getString(R.string.kilobyte);
    }

    /**
     * Format an estimated size derived from a count into a size string
     * based on MB and KB units.
     *
     * @param ctx
     *            The Context to use for loading resources.
     * @param _size
     *            The count to estimate the size from, capped at 5000.
     * @return The estimated size formatted using MB or KB units.
     */
    public static String getSizeText(Context ctx, int _size) {

        // Estimated size in MB per counted unit
        final double coefficient = 0.00034;

        // The count is capped at 5000, so the estimate tops out at 5000 * 0.00034 = 1.7 MB; 1000
        // gives 0.34 MB, shown as 348.16 KB.
        double size = Math.min(_size, 5000) * coefficient;

        return getSizeText(ctx, size);
    }
    
    /**
     * Gets the Google Maps route from the given location to the hotspot.
     */
    public static String getDirectionUrl(Location source, LSHotspot hotspot) {
	return GOOGLE_MAP_URL + SOURCE_ADDRESS + source.getLatitude() + "," + source.getLongitude()
		+ DESTINATION_ADDRESS + hotspot.getLatitude() + "," + hotspot.getLongitude();
    }

    /**
     * Sets the application's context.
     * 
     * @param context
     */
    public static void setmContext(Context context) {
	HotspotUtils.mContext = context;
    }

    /**
     * Opens the input stream of the connection, following at most 5
     * HTTP or HTTPS redirects manually.
     * 
     * @param c
     *            The connection to read from.
     * 
     * @return The input stream of the final connection.
     */
    private static InputStream openConnectionCheckRedirects(URLConnection c) throws IOException{
	int numRedirect = 0;
	boolean redirect;
	InputStream inputStream = null;

	// normally, 3xx is redirect
	do {
		redirect = false;
		// Automatic redirects are turned off so each hop's protocol and the hop count can be
		// checked here.
		if (c instanceof HttpURLConnection) {
			((HttpURLConnection) c).setInstanceFollowRedirects(false);
		}
		// The stream is opened before the code is read; for a redirect this stream is replaced and
		// only the final one is returned.
		inputStream = c.getInputStream();
		if (c instanceof HttpURLConnection) {
			HttpURLConnection httpConnection = (HttpURLConnection) c;
			final int responseCode = httpConnection.getResponseCode();

			// Treats 300 to 307 as redirects except 306, which is unused, and 304, which carries
			// no new location.
			if (responseCode >= 300 && responseCode <= 307 &&
					responseCode != 306 &&
					responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
				URL base = httpConnection.getURL();
				String location = httpConnection.getHeaderField("Location");
				URL target = null;
				if (location != null) {
					// resolve a possibly relative redirect address against the current URL
					target = new URL(base, location);
				}
				httpConnection.disconnect();
				// Redirection should be allowed only for HTTP and HTTPS
				// and should be limited to 5 redirections at most.
				if (target == null || !(target.getProtocol().equals("http")
						|| target.getProtocol().equals("https"))
						|| numRedirect >= 5) {
					throw new SecurityException("illegal URL redirect");
				}
				redirect = true;
				// Timeouts set on the first connection are not copied to the new one.
				c = target.openConnection();
				numRedirect++;
			}
		}
	} while (redirect);

	return inputStream;
}

    public static void displayNoRecordDialog(Context context, final Handler messageHandler, String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		// A null or empty title or message is left unset instead of shown blank.
		if(title != null && title.length() != 0) {
		    alertDialog.setTitle(title);
		}

		if(message != null && message.length() != 0) {
		    alertDialog.setMessage(message);
		}
		
		alertDialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
				
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				
				// Back is consumed so the dialog stays open, and the handler decides what to do.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					messageHandler.sendEmptyMessage(MessageType.BACKKEY_PRESSED
							.ordinal());
					return true;
				}
				return false;		
			}
		});
		
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				context.getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		alertDialog.setCanceledOnTouchOutside(false);
	    // The context must be an Activity, or the cast throws; nothing is shown for a finishing
	    // activity.
	    if(!((Activity)context).isFinishing()){
        	alertDialog.show();
	    }
    }
    
    public static void showNetworkErrorDialog(Context context, final Handler messageHandler, int netErrorCode) {
	final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

	// Any code other than NO_NETWORK_CONNECTIVITY, including -1 from a failed request, shows the
	// server error text.
	if (netErrorCode != HotspotUtils.NO_NETWORK_CONNECTIVITY) {
	    alertDialog.setMessage(context.getResources().getString(R.string.ls_internal_server_error));
	    Log.i(HotspotUtils.TAG, "HTTP errror code :" + Integer.toString(netErrorCode));
	} else {
	    alertDialog.setMessage(context.getResources().getString(R.string.ls_network_error_message));
	}

	alertDialog.setOnKeyListener(new OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
			// Back is consumed and does nothing here, so only the OK button closes this dialog and
			// sends ERROR_DIALOG_OK.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
			return false;
		}
	});

	/*
	 * Set the button in the dialog to Send a callback message to
	 * the handler upon pressing of the button.
	 */
	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
			      context.getResources().getString(R.string.Ok),
			      new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
					      messageHandler.sendEmptyMessage(HotspotUtils.MessageType.ERROR_DIALOG_OK.ordinal());
				      }		
			      });
	alertDialog.setCanceledOnTouchOutside(false);
        if(!((Activity)context).isFinishing()){
        alertDialog.show();
        }
    }
    
}
