package com.fendaTro.OpenMobile.support;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {
    // Bitmask for PendingIntent flags to add FLAG_IMMUTABLE for Android 12 (S) and higher
    @SuppressLint("InlinedApi")
    public static int getPendingFlags(int flags) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
