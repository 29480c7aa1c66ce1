/*
 * Result contract that is also Parcelable, so an implementation can travel in an Intent extra.
 */
package com.renberen.captcha;

import android.os.Parcelable;

public interface OnCaptchaResultCallback extends Parcelable {
    enum Result {
        SUCCESS, FAILED, TIMEOUT
    }

    void onCaptchaResult(Result result);
}
