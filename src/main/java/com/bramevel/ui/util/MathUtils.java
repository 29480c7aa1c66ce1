/*
 * Clamps a float or an int into the range from min to max.
 */
package com.bramevel.ui.util;

class MathUtils {
    /***
     * constrain between min and max
     */

     static float constrain(float toConstain, float min, float max) {
        // Min is checked first, so constrain(5, 1, 3) returns 3. If min exceeds max, values below
        // min return min and all others return max.
        if (toConstain < min) {
            toConstain = min;

        } else if (toConstain > max) {
            toConstain = max;
        }
        return toConstain;
    }
    /***
     * constrain between min and max
     */

     static int constrain(int toConstain, int min, int max) {
        if (toConstain < min) {
            toConstain = min;

        } else if (toConstain > max) {
            toConstain = max;
        }
        return toConstain;
    }
}
