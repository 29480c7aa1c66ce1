package com.bramevel.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.bramevel.ui.R;
import com.bramevel.ui.activity.HotspotUtils.MessageType;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

/**
 * The HotspotSearchHandler serves as the interface between the hotspot
 * search implementations and the Hotspot Activities.
 */
class HotspotSearchHandler {
	/**
	 * TAG String used for logging
	 */
	protected static final String TAG = "HotspotSearchHandler";   

	/**
	 * The socket timeout in milliseconds (20 secs)
	 */
	private static final int SOCKET_TIMEOUT = 20000;
	
	/**
	 * The http connect used to issue REST messages 
	 */
	protected OkHttpClient mHttpClient = null;
        /**
	 * The mContext of the HotspotActivity
	 */
	protected Context mContext;

        /**
	 * The JSONParser 
	 */
	protected HotspotJsonParser mHotspotJsonParser = null;  

        /**
	 * An indicator if the activity is active or not
	 */
	protected boolean mIsActivityActive = false;
	
	/**
	 * An indicator to display the network error dialog on resume
	 */
	protected boolean mShowNetworkErrorDialogOnResume = false;
    
	/**
	 * The network error type to display 
	 */
	protected int mNetErrorCode;
	
	/**
	 * The Latitude of the search
	 */
	protected String mLat = null;

	/**
	 * The longitude of the search
	 */
	protected String mLong = null;
	/**
	 * The calling back UI handler 
	 */
	protected Handler mOnCallback = null;
	/**
	 * An indicator to display the progress dialog when searching
	 */
	protected boolean mShowProgressDialog = true;
	
	/**
	 * The progress dialog used to indicate there is a search  
	 */
	protected ProgressDialog mSearchingProgressDialog;
	
	/**
	 * An indicator to use Cached Search 
	 */
	protected boolean mUseCache = false;

	/**
	 * Callback handler for any Asynchronous local callback events, i.e.
	 * Network HttpClient. 
	 */
	protected Handler onLocalCallback = new Handler() {
	    // Runs on the looper of the thread that builds this handler, so dialog work here happens
	    // on that thread even when the message is sent from the OkHttp callback thread.
	    @Override
	    public void handleMessage(Message m) {
		if (m.what == MessageType.HTTP_CALLBACK.ordinal()) {
		    if (mSearchingProgressDialog != null
			    && mSearchingProgressDialog.isShowing()) {
			Log.d(TAG, "Dismissing the Search Progress Bar");
			mSearchingProgressDialog.dismiss();
		    }
		    
		} else if (m.what == MessageType.NETWORK_ERROR_TYPE.ordinal()) {
		    // The error dialog is shown only while a connection exists; when offline the message
		    // is dropped and no dialog appears.
		    if (ConnectionUtil.isConnected(mContext)) {
			mNetErrorCode = m.arg1;
			HotspotUtils.showNetworkErrorDialog(mContext,
				mOnCallback, mNetErrorCode);
		    }
		} else if (m.what == MessageType.NO_RECORD_ERROR_TYPE.ordinal()) {
		    // An empty title is passed so displayNoRecordDialog leaves the title unset.
		    String title = "";
		    String message = mContext.getResources().getString(
			    R.string.ls_no_record);
		    HotspotUtils.displayNoRecordDialog(mContext, mOnCallback,
			    title, message);
		}
	    }
	};
	
	/**
	 * Parses the string response from Hotspot.
	 *  
	 * @param result Is the response from HotspotPack 
	 */
	protected void parseResponse(String result) {};
	
	/**
	 * Gets the Hotspot REST URL 
	 * @return The Hotspot REST URL
	 */
	protected String getUrlString() {
		return "";
	}
	
	/**
	 * Obtains the HotspotPacks Message Type.  
	 * If a valid HotspotPack server overwrites this with a valid type.
	 * @return -1 as default
	 */
	protected int getMessageType() {
              // A subclass returns one of the MessageType ordinals; -1 matches no enum constant,
              // so receivers see an unknown message type.
              return -1;
        }
	/**
	 * Obtains the HotspotPacks Message Object that a server will return. 
	 * @return null as the default for invalid server / cache 
	 */
	protected Object getMessageObject() {
              return null;
        }

	/**
	 * Gets the message shown in the searching progress dialog.
	 * @return The message to display while searching.
	 */
	protected String getShowMessageString() {
		return "";
	}

	/**
	 * Initiates a search from the specified Search Activity 
	 */
	public void search() {		
		// The progress dialog is also shown on the cache path, which never sends HTTP_CALLBACK, so
		// it stays up until activityClosed or the back key dismisses it.
		if (mShowProgressDialog) {
			showSearchingProgressDialog(getShowMessageString());
		}
		if (!mUseCache) {
		    searchWithoutProgressDialog();
		} else {
                    // On the cache path the result is delivered at once, without a network call,
                    // using whatever getMessageObject returns.
                    Message m = Message.obtain();
                    m.what = getMessageType();
                    m.obj  = getMessageObject();
		    Log.d(TAG, "send httpInterfaceCallback message to activity, messageType is: " + m.what);
		    mOnCallback.sendMessage(m);
		}
	}
	/**
	 * Initiates a search from the specified Search Activity 
	 * without showing a progress dialog 
	 */
        public void searchWithoutProgressDialog() {
	    
            // Requires createHttpClient to have run first; mHttpClient is null until then and
            // after the back key clears it, so calling this in either state throws.
            String url = HotspotSearchApi.encodeUrl(getUrlString());
	    
	    Request request = new Request.Builder()
		.url(url)
		.build();
	    
	    mHttpClient.newCall(request).enqueue(new Callback(){

		// One Message is obtained per call and reused by whichever callback runs; only one of
		// onFailure or onResponse sends it.
		Message m = Message.obtain();
		public void onFailure(Call call, IOException e){
		    Log.i(TAG, "AsyncHttpHandler onError");

                    // Sent first so the progress dialog is dismissed on every failure path.
                    onLocalCallback.sendEmptyMessage(MessageType.HTTP_CALLBACK.ordinal());

                    Log.e(TAG, "socket exception: " + e.getMessage());

                    // A non-null result object routes the failure to the activity as HTTP_FAILED;
                    // otherwise a network error dialog is shown now or deferred.
                    if (getMessageObject() != null) {
                        m.what = MessageType.HTTP_FAILED.ordinal();
                        m.arg1 = -1;
                        Log.d(TAG, "send httpInterfaceCallback message to activity, messageType is: "+ m.what);
                        mOnCallback.sendMessage(m); 
                    } else if (mIsActivityActive == true) {
                        m.what = MessageType.NETWORK_ERROR_TYPE.ordinal();
                        m.arg1 = -1;
                        onLocalCallback.sendMessage(m);
                        // When the activity is active the dialog shows now, so any deferred
                        // request is cleared.
                        mShowNetworkErrorDialogOnResume = false;
                    } else {
                        // The activity is paused; activityResumed shows the dialog later using
                        // mNetErrorCode.
                        mShowNetworkErrorDialogOnResume = true;	
                    }
                    e.printStackTrace();

                    Log.d(TAG, "Request Failed.");
		}
		
		public void onResponse(Call call, Response response)
		    throws IOException {
		    Log.i(TAG, "AsyncHttpHandler onSuccess");
		    int statusCode = response.code();
		    // Non-200 responses close the body and are handled like a failed request.
		    if (statusCode != 200) {
			Log.e(TAG, "statusCode = " + statusCode);
			response.close();
			onFailure(call, new IOException("statusCode = " + statusCode));
		    } else {
			// Reads and closes the body; this can throw the declared IO exceptions.
			String result = response.body().string();
			if (result != null) {
			    onLocalCallback.sendEmptyMessage(MessageType.HTTP_CALLBACK.ordinal());
			    // do json parsing in background thread
			    parseResponse(result);
			    m.what = getMessageType();
			    m.obj  = getMessageObject();
			    Log.d(TAG, "send httpInterfaceCallback message to activity, messageType is: " + m.what);
			    mOnCallback.sendMessage(m);
			} else {
			    Log.e(TAG, "HTTP_OK but response is null!");
			}
		    }
		}
	    });
        }
	
	/**
	 * Creates the HttpClient reference used for searching
	 */
	public void createHttpClient(){
	    mHttpClient = new OkHttpClient();
	}

	public void activityClosed() {
		// Later failures then defer the network error dialog until activityResumed.
		mIsActivityActive = false;

		if (mSearchingProgressDialog != null
				&& mSearchingProgressDialog.isShowing()) {
			Log.d(TAG, "Dismissing the Search Progress Bar");
			mSearchingProgressDialog.dismiss();
		}

	}

	public void activityResumed() {
		mIsActivityActive = true;

		// The deferred flag stays set while offline, so the dialog is retried on each resume until
		// a connection exists.
		if (mShowNetworkErrorDialogOnResume) {
			if(ConnectionUtil.isConnected(mContext)){
                                HotspotUtils.showNetworkErrorDialog(mContext, mOnCallback, mNetErrorCode);
                                mShowNetworkErrorDialogOnResume = false;	
			}
		}
	}

	/**
	 * Turn on or off Search Progress Bars by default (turned on) 
	 * @param on True or false for turning on search progress bar
	 */
	public void setSearchingProgressDialog(boolean on) {
		this.mShowProgressDialog = on;
	}
	
	/**
	 * Show a progress dialog that is cancellable 
	 * @param showMessage is the string to display to the user
	 */
	protected void showSearchingProgressDialog(String showMessage) {
	    	Log.d(TAG, "show HotspotSearchingProgressDialog");
		// mContext must be an Activity, or the cast throws; no dialog is created for a finishing
		// activity, so mSearchingProgressDialog may keep an older instance.
		if (!((Activity) mContext).isFinishing()) {
		    mSearchingProgressDialog = ProgressDialog.show(mContext, null,
			    showMessage, true, // indeterminate
			    false); // cancelable
		    mSearchingProgressDialog.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			    // Consumes the search key so it cannot start another search over the dialog.
			    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			    }

			    if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Dropping the client stops later searches from reusing it; the dialog is
				// dismissed only on the first back press while a client exists.
				if (mHttpClient != null) {
				    mHttpClient = null;
				    mSearchingProgressDialog.dismiss();
				}
				// The activity is told of the back press even when the client was already cleared.
				mOnCallback.sendEmptyMessage(MessageType.BACKKEY_PRESSED.ordinal());
				
				return true;
			    }
			    return false;

			}

		    });

		}

	}
	
	protected ProgressDialog getSearchingProgressDialog() {
		return mSearchingProgressDialog;
	}

	/**
	 * Constructor for the HotspotSearchHandler
	 * @param context of the main Hotspot Activity
	 * @param handler is the Handler to use in order to send the response back from HotspotPacks search
	 */
	public HotspotSearchHandler(Context context, Handler handler) {
		this.mContext = context;
		// The application context is given to the parser so it cannot hold on to the activity.
		this.mHotspotJsonParser = new HotspotJsonParser(context.getApplicationContext());
		this.mOnCallback = handler;
	}
}
