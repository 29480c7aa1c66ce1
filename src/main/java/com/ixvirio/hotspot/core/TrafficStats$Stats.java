package com.ixvirio.hotspot.core;

class TrafficStats$Stats {
    
    long received;
    long transmitted;
    
    /**
     * Holds a pair of byte counters, received and transmitted.
     */
    TrafficStats$Stats(long received, long transmitted) {
        this.received = received;
        this.transmitted = transmitted;
    }
    
    /**
     * A null source leaves both counters at zero.
     */
    TrafficStats$Stats(TrafficStats$Stats copyFrom) {
        if (copyFrom != null) {
            received = copyFrom.received;
            transmitted = copyFrom.transmitted;
        }
    }
}
