/*
 * Holds the size, padding, expected answer and bitmap that concrete captchas fill in.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;

/*
 * Base class of the captcha images.
 * */
public abstract class CaptchaImage {
    public int width;
    public int height;

    protected int paddingX = 0;
    protected int paddingY = 0;

    protected String answer = "";

    protected Bitmap bitmap;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Widths of 0 or less, or 10000 or more, fall back to 300.
     */
    public void setWidth(int width) {
        if(width >= 10000 || width <= 0) {
            width = 300; //The default width
        }

        this.width = width;
    }

    /**
     * Exact, case-sensitive match; a null argument throws NullPointerException.
     */
    public boolean checkAnswer(String answer){
        return answer.equals(this.answer);
    }
}
