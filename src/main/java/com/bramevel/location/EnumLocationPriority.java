/*
 * Maps named accuracy levels to the integer priority values passed to LocationRequest.setPriority.
 */
package com.bramevel.location;

enum  EnumLocationPriority {
    PRIORITY_HIGH_ACCURACY(100),
    PRIORITY_BALANCED_POWER_ACCURACY(102),
    PRIORITY_NO_POWER(105);

    private final int mPriority;

    EnumLocationPriority(int p) { mPriority = p; }
    public int priority() { return mPriority; }
}
