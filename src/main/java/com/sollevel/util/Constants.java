/*
 * Holds only int constants. The private constructor keeps the class from being instantiated.
 */
package com.sollevel.util;

/**
 * Request ids of the client's own HTTP requests.
 */
public final class Constants {

    /** Acknowledgement of received push (GCM) messages. */
    public static final int GCM_ACK = 30;

    private Constants() {
    }
}
