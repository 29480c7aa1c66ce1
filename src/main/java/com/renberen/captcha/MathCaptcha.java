/*
 * Builds the question and its answer in the constructor and renders them once. The answer and
 * bitmap are set there and stay fixed for the object's life, and description holds the same sum in
 * words.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Captcha that asks for the result of a small sum, drawn as text on a bitmap.
 */
public class MathCaptcha extends CaptchaImage {

    public enum Operation {
        PLUS, MINUS, PLUS_MINUS
    }

    /**
     * The question in words, for accessibility.
     */
    public String description;

    private static final Random random = new Random();

    public MathCaptcha(int width, int height, Operation operation) {
        setWidth(width);
        // A height of zero or less falls back to 100 pixels.
        this.height = height > 0 ? height : 100;

        int a = random.nextInt(10) + 1;
        int b = random.nextInt(10) + 1;
        boolean plus = operation == Operation.PLUS
                || (operation == Operation.PLUS_MINUS && random.nextBoolean());
        // Subtraction swaps the operands so a is never below b. With a 3 and b 7, the question
        // becomes "7 - 3 = ?" and the answer "4". Results run from 0 to 20.
        if (!plus && b > a) {
            // keep the result positive
            int t = a;
            a = b;
            b = t;
        }
        answer = String.valueOf(plus ? a + b : a - b);
        String question = a + (plus ? " + " : " - ") + b + " = ?";
        description = a + (plus ? " plus " : " minus ") + b;
        bitmap = draw(question);
    }

    private Bitmap draw(String question) {
        Bitmap bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);

        Paint noise = new Paint();
        noise.setStrokeWidth(2);
        for (int i = 0; i < 6; i++) {
            // Channels below 200 keep the noise lines from fading into the white background.
            noise.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(this.width), random.nextInt(this.height),
                    random.nextInt(this.width), random.nextInt(this.height), noise);
        }

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        // The text size is half the height, and the baseline sits a third of that size below the
        // middle. For height 100, the size is 50 and the baseline about 66.7 plus paddingY. The
        // left edge is centred but never less than paddingX.
        text.setTextSize(this.height / 2f);
        float textWidth = text.measureText(question);
        canvas.drawText(question, Math.max(paddingX, (this.width - textWidth) / 2),
                this.height / 2f + text.getTextSize() / 3 + paddingY, text);
        return bmp;
    }
}
