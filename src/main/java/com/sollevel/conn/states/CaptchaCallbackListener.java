/*
 * Bridges a captcha result into the event system by broadcasting it on EventCenter as a
 * HumanVerifyEvent. The listener has no fields, so its Parcelable side writes nothing and CREATOR
 * rebuilds it as a fresh instance, which behaves the same because broadcasting is all it does.
 */
package com.sollevel.conn.states;

import android.os.Parcel;
import android.os.Parcelable;

import app.events2.EventCenter;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * Passes the result of the captcha on as a HumanVerifyEvent.
 */
class CaptchaCallbackListener implements OnCaptchaResultCallback {

    @Override
    public void onCaptchaResult(Result result) {
        EventCenter.getInstance().broadcast(new HumanVerifyEvent(result));
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // nothing to store
    }
    public static final Parcelable.Creator<OnCaptchaResultCallback> CREATOR = new Parcelable.Creator<OnCaptchaResultCallback>() {

        @Override
        public OnCaptchaResultCallback createFromParcel(Parcel source) {
            return new CaptchaCallbackListener();
        }

        @Override
        public OnCaptchaResultCallback[] newArray(int size) {
            return new OnCaptchaResultCallback[size];
        }
    };

}
