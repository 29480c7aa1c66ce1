/*
 * Models quality-of-experience levels from -1 to 3. Each level from 0 up has a long-named and a
 * short-named constant that carry the same number. Conversions go through that stored number:
 * toEnum maps a number back to a constant. decrement and decrementTo compute a lower number and
 * hand it to toEnum, so their results are short-named constants or DONT.
 */
package com.ixvirio.hotspot.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum IntelligentNetworkQOE {
	DONT (-1),
	QOE_CONNECTION_LEVEL_NONE (0), 
	NONE (0), 
	QOE_CONNECTION_LEVEL_BASIC (1), 
	BASIC (1), 
	QOE_CONNECTION_LEVEL_DECENT (2), 
	DECENT (2), 
	QOE_CONNECTION_LEVEL_GOOD (3), 
	GOOD (3);

	private final int value;
	IntelligentNetworkQOE(int i) {
		value = i;
	}

    /**
     * Lists the short-named levels in ascending order, leaving out DONT and the long-named
     * duplicates.
     */
    public  static Iterator<IntelligentNetworkQOE> getAllValid() {
        List<IntelligentNetworkQOE> qoe = new ArrayList<IntelligentNetworkQOE>();
        qoe.add(NONE);
        qoe.add(BASIC);
        qoe.add(DECENT);
        qoe.add(GOOD);
        return qoe.iterator();
    }

    /**
     * Constants that the switch does not handle, such as QOE_CONNECTION_LEVEL_GOOD, get the empty
     * string.
     */
    public static String getName(IntelligentNetworkQOE qoe) {
        String name = "";
        switch (qoe) {
        case DONT:
            name = "Don't Override"; break;
        case NONE:
            name = "None"; break;
        case BASIC:
            name = "Basic"; break;
        case DECENT:
            name = "Decent"; break;
        case GOOD:
            name = "Good"; break;
        }
        return name;
    }

    /**
     * Only short-named constants come back, so toEnum(toInt(QOE_CONNECTION_LEVEL_BASIC)) gives
     * BASIC. Numbers outside -1..3 give null.
     */
    public static IntelligentNetworkQOE toEnum(int i) {
        IntelligentNetworkQOE retval;

        switch(i) {
        case -1: retval = DONT; break;
        case  0: retval = NONE; break;
        case  1: retval = BASIC; break;
        case  2: retval = DECENT; break;
        case  3: retval = GOOD; break;
        default: retval = null; break;
        }
        return retval;
    }
    
    public static int toInt(IntelligentNetworkQOE enumerator) {
    	return enumerator.getValue();
    }
    
	/**
	 * Returns the level one lower, stopping at NONE (0); the constant itself stays as it is.
	 */
	public IntelligentNetworkQOE decrement() {
		// DONT also ends at NONE, because max(-2, 0) is 0.
		return toEnum(Math.max(value - 1, 0));
	}

	/**
	 * Returns the level one lower but never below target's value, so decrementing from 3 toward
	 * DECENT stops at 2; the constant itself stays as it is.
	 */
	public IntelligentNetworkQOE decrementTo(IntelligentNetworkQOE target) {
		return toEnum(Math.max(value - 1, target.getValue()));
	}
	
	public int getValue() {
		return value;
	}
}
