/*
 * Exposes a shared static activation type string, initially empty.
 */
package com.fendatro.smartconnect.activation;

public final class ActivationType
{
    private static String activationType = "";

    public static String getActivationType()
    {
        return activationType;
    }

}
