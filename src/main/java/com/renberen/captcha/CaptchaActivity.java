/*
 * Shows a math captcha, reads the typed answer and reports one SUCCESS, FAILED or TIMEOUT result
 * through a callback object passed in the launching Intent. onCreate wires the views, reads the
 * extras, draws the first captcha and starts a five-minute timer. The done button and the
 * keyboard's done action both go through submitAnswer, which either draws a new captcha or
 * finishes the activity. The shared resultSent flag lets onDestroy, through the timer's destroy,
 * send FAILED only when no other path has already reported a result.
 */
package com.renberen.captcha;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.LayoutIds;
import app.core.ViewIds;
import app.core.ResourceIds;
import app.util.Logger;

public class CaptchaActivity extends Activity {
    private static String logTag = "SMC." + CaptchaActivity.class.getSimpleName();

    /**
     * Keys of the Intent extras that onCreate reads back: network name, parcelable callback and
     * retry limit.
     */
    public static String EXTRA_NETWORK_NAME = "com.renberen.captcha.EXTRA_NETWORKNAME";
    public static String EXTRA_CALLBACK = "com.renberen.captcha.EXTRA_CAPTCHA_RESULT";
    public static String EXTRA_MAX_RETRY = "com.renberen.captcha.EXTRA_MAXRETRY";

    private ImageView captchaImage;
    private ImageView doneButton;
    private ImageView refreshButton;
    private ImageView closeButton;

    private TextView errorText;
    private EditText answerInput;

    private MathCaptcha captcha;

    private CaptchaTimer timer;

    private int maxRetries;

    /**
     * Fallback for maxRetries when the Intent carries no EXTRA_MAX_RETRY value.
     */
    private int MAX_ATTEMPTS = 5;
    /**
     * Starts at 1, not 0, so the first wrong answer is compared against maxRetries as attempt 1.
     */
    private int attempts = 1;

    /**
     * Set once a result has been handed to the callback, so CaptchaTimer.destroy does not send a
     * second FAILED.
     */
    private boolean resultSent = false;

    /**
     * Back is swallowed so the captcha cannot be dismissed this way; only close, an answer, the
     * timer or destruction end it.
     */
    @Override
    public void onBackPressed() {
        // DO NOTHING
        // don't skip captcha
    }

    /**
     * Compares the typed text exactly, then decides between retrying and ending. With the default
     * maxRetries of 5, each wrong answer shows the error, clears the input, draws a new captcha
     * and bumps attempts; the fourth wrong answer lifts attempts from 4 to 5, which meets
     * maxRetries, so FAILED is sent in that same call. With maxRetries 0 the first wrong answer
     * fails at once, since 1 >= 0.
     */
    private void submitAnswer(OnCaptchaResultCallback callback) {
        String answer = answerInput.getText().toString();
        boolean success = captcha.checkAnswer(answer);
        Logger.info(logTag, "user input answer is " + answer);

        //If attempts is less or equal to max retries then show the error and a new captcha
        if(!success && attempts <= maxRetries){
            errorText.setVisibility(View.VISIBLE);
            answerInput.getText().clear();
            refreshCaptcha();
            attempts ++;
        }

        // Stays null while more tries remain, which keeps the activity open.
        OnCaptchaResultCallback.Result result;

        if(success){
            Logger.info(logTag, "captcha success");
            timer.cancel();
            result = OnCaptchaResultCallback.Result.SUCCESS;
        } else if(attempts >= maxRetries) {
            Logger.info(logTag, "captcha failed after max attempts");
            timer.cancel();
            result = OnCaptchaResultCallback.Result.FAILED;
        } else {
            result = null;
        }

        if(result != null) {
            errorText.setVisibility(View.INVISIBLE);

            // Without a callback the activity still finishes, and resultSent stays false.
            if (callback != null) {
                callback.onCaptchaResult(result);
                resultSent = true;
            }

            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
    }

    /**
     * Replaces the captcha object, so checkAnswer always tests against the image on screen; the
     * 300x100 bitmap is shown in a centered 600x200 view.
     */
    private void refreshCaptcha() {
        final int width = 300;
        final int height = 100;

        captcha = new MathCaptcha(width, height, MathCaptcha.Operation.PLUS_MINUS);
        captchaImage.setImageBitmap(captcha.bitmap);

        captchaImage.setContentDescription(captcha.description);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(captcha.width * 2, captcha.height * 2);
        lp.gravity = Gravity.CENTER;
        captchaImage.setLayoutParams(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.captcha_view);

        captchaImage = (ImageView) findViewById(ViewIds.imageView1);
        doneButton = (ImageView) findViewById(ViewIds.buttonDone);
        closeButton = (ImageView) findViewById(ViewIds.buttonClose);
        errorText = (TextView) findViewById(ViewIds.errorTextView);
        answerInput = (EditText) findViewById(ViewIds.inputTextView1);
        refreshButton = (ImageView) findViewById(ViewIds.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCaptcha();
            }
        });

        setTitle(ResourceIds.captcha);

        Intent intent = getIntent();
        String networkName = intent.getStringExtra(EXTRA_NETWORK_NAME);

        String description = getString(ResourceIds.captcha_description);
        // A missing network name yields an empty string in the formatted description rather than
        // the text "null".
        String name = networkName == null ? "" : networkName;

        TextView descriptionText = (TextView) findViewById(ViewIds.text_description);
        descriptionText.setText(String.format(description, name));

        // The callback expression should be declared final, because anonymous class need to use it
        final OnCaptchaResultCallback callback = intent.getParcelableExtra(EXTRA_CALLBACK);

        // if external Intent does not contain EXTRA_MAX_RETRY parameter
        // then maxRetries defaults to MAX_ATTEMPTS
        maxRetries = intent.getIntExtra(EXTRA_MAX_RETRY, MAX_ATTEMPTS);

        refreshCaptcha();

        // The keyboard's done action submits like the done button; other actions return false so
        // the system handles them.
        answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v == answerInput) {
                        // handle to submit answer
                        submitAnswer(callback);
                        hideKeyboard();
                    }
                    handled = true;
                }

                return handled;
            }
        });

        // Close reports FAILED and marks resultSent before finishing; without a callback it only
        // finishes, and the timer is stopped later in onDestroy.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info(logTag, "user clicked (Close)");

                hideKeyboard();

                if(callback != null) {
                    timer.cancel();
                    callback.onCaptchaResult(OnCaptchaResultCallback.Result.FAILED);
                    resultSent = true;
                }

                finish();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAnswer(callback);
                hideKeyboard();
            }
        });

        // Five-minute limit (300000 ms); the 20-second ticks do nothing.
        timer = new CaptchaTimer(5 * 60 * 1000, 20 * 1000, callback);

        timer.start();
    }

    @Override
    protected void onDestroy() {
        Logger.info(logTag, "onDestroy");
        // Sends FAILED if nothing was reported yet, then cancels the countdown so onFinish cannot
        // fire after the activity is gone.
        timer.destroy();
        super.onDestroy();
    }

    // Reports a timeout when the captcha is not answered in time,
    // or a failure when the activity is destroyed without a result.
    private class CaptchaTimer extends CountDownTimer {
        private OnCaptchaResultCallback callback;

        private CaptchaTimer(long millisInFuture, long countDownInterval, OnCaptchaResultCallback callback) {
            super(millisInFuture, countDownInterval);
            this.callback = callback;
        }

        /**
         * Reads the outer activity's resultSent flag, which the success, close and timeout paths
         * set.
         */
        private void destroy() {
            // Only when no result was sent before the activity is destroyed
            if(callback != null && !resultSent) {
                Logger.info(logTag, "captcha destroyed, sending failed result");
                callback.onCaptchaResult(OnCaptchaResultCallback.Result.FAILED);
            }

            // end lifecycle of the timer
            cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // nothing to do on tick.
        }

        @Override
        public void onFinish() {
            // On timeout the callback gets TIMEOUT and resultSent is set, so the destroy that
            // follows finish adds no FAILED.
            if(callback != null) {
                callback.onCaptchaResult(OnCaptchaResultCallback.Result.TIMEOUT);
                resultSent = true;
            }

            Logger.info(logTag, "captcha timeout, finishing activity");
            finish();
        }
    }
}
