package com.ixvirio.hotspot.service;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * Utilities for use in working with NSDictionary types.
 *
 */
class NSDictUtils {
	
	/**
	 * Gets the NSArray associated with the given key.
	 * @param dict NSDictionary containing the value associated with key.
	 * @param key Key of the NSArray wanted from the dictionary.
	 * @return NSArray that was valued to key within dict. 
	 */
    public static NSArray arrayValueForKey(NSDictionary dict, String key) {
        // Throws ClassCastException if the value is not an NSArray; a missing key gives null.
        return (NSArray) dict.objectForKey(key);
    }
    
	/**
	 * Gets the Boolean associated with the given key.
	 * @param dict NSDictionary containing the value associated with key.
	 * @param key key of the Boolean wanted from the dictionary.
	 * @return Boolean value that was valued to key within dict. 
	 */
    public static boolean booleanValueForKey(NSDictionary dict, String key) {
        // The value must be an NSNumber or the cast throws; a missing key gives false.
        NSObject object = dict.objectForKey(key);
        if (object != null) {
            NSNumber number = (NSNumber) object;
            // Always true here, since object was checked just above.
            if (number != null) {
                return number.boolValue();
            }
        }
        return false;
    }

	/**
	 * Gets the double associated with the given key.
	 * @param dict NSDictionary containing the value associated with key.
	 * @param key key of the double wanted from the dictionary.
	 * @return double that was valued to key within dict.  If the key is not found, -1 is returned.
	 */
    public static double doubleValueForKey(NSDictionary dict, String key) {
        // -1.0 is also a possible real value, so it cannot tell a missing key from one.
        NSObject object = dict.objectForKey(key);
        if (object != null) {
            NSNumber number = (NSNumber) object;
            if (number != null) {
                return number.doubleValue();
            }
        }
        return -1.0;
    }

	/**
	 * Gets the int associated with the given key.
	 * @param dict NSDictionary containing the value associated with key.
	 * @param key key of the int wanted from the dictionary.
	 * @return int that was valued to key within dict.  If the key is not found, -1 is returned.
	 */
    public static int intValueForKey(NSDictionary dict, String key) {
        // -1 is also a possible real value, so it cannot tell a missing key from one.
        NSObject object = dict.objectForKey(key);
        if (object != null) {
            NSNumber number = (NSNumber) object;
            if (number != null) {
                return number.intValue();
            }
        }
        return -1;
    }

	/**
	 * Indicates whether the key is present in the given NSDictionary.
	 * @param dict NSDictionary
	 * @param key Key to search for in the nsdic
	 * @return true if dict is not null and has a value for key.
	 */
    public static boolean keyExists(NSDictionary dict, String key) {
        // Only this method accepts a null dict; the others throw on it.
        return (dict == null || dict.objectForKey(key) == null) ? false : true;
    }

	/**
	 * Gets the Object associated with the given key.
	 * @param dict NSDictionary containing the value associated with key.
	 * @param key Key of the Object wanted from the dictionary.
	 * @return NSObject that was valued to key within dict. 
	 */
    public static NSObject objectValueForKey(NSDictionary dict, String key) {
    	// Null if the key is absent.
    	return dict.objectForKey(key);
    }

	/**
	 * Gets the String associated with the given key.
	 * @param dict NSDictionary containing the value associated with key.
	 * @param key Key of the String wanted from the dictionary.
	 * @return String that was valued to key within dict. 
	 */
    public static String stringValueForKey(NSDictionary dict, String key) {
        // Must be an NSString or the cast throws; a missing key gives null.
        NSObject object = dict.objectForKey(key);
        if (object != null) {
            NSString str = (NSString) object;
            if (str != null) {
                return str.toString();
            }
        }
        return null;
    }    
}
