/*
 * Carries one ping test outcome: the echo results, a ping score that callers may overwrite, and
 * whether this was the first measurement.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.EchoResults;

class PingTestResults {
    EchoResults echo_results;
    double ping_score;
    private boolean first;

    /**
     * Used when no test ran, so echo_results is null and first stays false; callers must
     * null-check echo_results.
     */
    public PingTestResults(double ping_score) {
        this.ping_score = ping_score;
        this.echo_results = null;
    }

    public PingTestResults(EchoResults echo_results, double ping_score, boolean first) {
        this.echo_results = echo_results;
        this.first = first;
        this.ping_score = ping_score;
    }

    public boolean isFirst() {
        return(this.first);
    }
}
