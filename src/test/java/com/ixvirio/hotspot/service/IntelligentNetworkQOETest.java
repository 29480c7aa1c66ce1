/*
 * Checks that calling decrement on the GOOD constant leaves its toInt value at 3.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntelligentNetworkQOETest {

    @Test
    public void decrementLeavesTheSharedLevelConstantAsItWas() {
        IntelligentNetworkQOE.GOOD.decrement();
        assertEquals(3, IntelligentNetworkQOE.toInt(IntelligentNetworkQOE.GOOD));
    }
}
