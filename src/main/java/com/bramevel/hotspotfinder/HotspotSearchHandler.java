package com.bramevel.hotspotfinder;

import android.content.Context;
import android.os.HandlerThread;

import com.bramevel.ILSHotspotResponseCallback;

/**
 * Each handler runs on its own named HandlerThread and reports through the callback it was given.
 */
abstract class HotspotSearchHandler extends HandlerThread {

 static String TAG;

 final Context mContext;
 final ILSHotspotResponseCallback mResponseCallback;

 /**
  * Instantiates a new hotspot search handler.
  *
  * @param name             the name
  * @param context          the context
  * @param responseCallback the response callback
  */
 HotspotSearchHandler(String name, Context context, ILSHotspotResponseCallback responseCallback) {
  super(name);
  // TAG is static, so every subclass shares one value, and the most recently constructed handler's
  // name wins.
  TAG = name;
  this.mContext = context;
  this.mResponseCallback = responseCallback;
 }

 /**
  * run the handler engine
  */
 public abstract void run();
}
