/*
 * Callback with no state that can be put in an Intent: writeToParcel writes nothing and CREATOR
 * builds a fresh instance, so the copy the activity receives behaves like the one sent. Each
 * result is broadcast as a CaptchaResultEvent through the EventCenter singleton.
 */
package com.renberen.captcha;

import android.os.Parcel;
import android.os.Parcelable;

import app.events2.EventCenter;

import com.sollevel.auth.flt2.events.CaptchaResultEvent;

class CaptchaCallbackListener implements OnCaptchaResultCallback {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // DO NOTHING
    }

    public static final Parcelable.Creator<OnCaptchaResultCallback> CREATOR =
            new Parcelable.Creator<OnCaptchaResultCallback>() {
                public OnCaptchaResultCallback createFromParcel(Parcel in) {
                    return new CaptchaCallbackListener();
                }

                public OnCaptchaResultCallback[] newArray(int size) {
                    return new OnCaptchaResultCallback[size];
                }
            };

    @Override
    public void onCaptchaResult(Result result) {
        // Broadcast the result as a CaptchaResultEvent.
        EventCenter.getInstance().broadcast(new CaptchaResultEvent(result));
    }
}
