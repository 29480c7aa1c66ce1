/*
 * Stand-in for ReLinker (com.getkeepsafe.relinker:relinker), which Maven Central serves only as an
 * AAR that the build does not take yet: loads the library with System.loadLibrary, so a missing
 * library throws UnsatisfiedLinkError as the real one does after its own search.
 */
package com.getkeepsafe.relinker;

import android.content.Context;

public class ReLinker {
    public static void loadLibrary(Context context, String library) {
        System.loadLibrary(library);
    }
}
