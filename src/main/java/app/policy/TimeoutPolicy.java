/*
 * Loads connection timeouts from the GlobalCMPolicy XML in the app profile location. They are kept
 * in two maps: defaults per timeout type, and overrides per SSID and type. The parser listener
 * fills both maps during loadPolicy, and initialize clears them first. getTimeout looks for an
 * SSID-specific entry and falls back to the type default. Timeout carries a default value and a
 * list of retry attempts, which can be read through a null-terminated array iterator.
 */
package app.policy;

import android.content.Context;

import app.util.Logger;
import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.profile.TimeoutPolicyParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TimeoutPolicy
{
    /**************************************
     * Nested class, enums
     **************************************/
    static class ArrayIterable<T> implements Iterable<T> {
        private T[] items;

        ArrayIterable(T[] items) {
            this.items = items;
        }

        int length() {
            return this.items.length;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {

                private int index = 0;

                // Iteration stops at the first null element.
                @Override
                public boolean hasNext() {
                    if (this.index >= ArrayIterable.this.length() || ArrayIterable.this.items[this.index] == null) {
                        return false;
                    }
                    return true;
                }

                // Does no bounds or null check of its own, so callers must check hasNext first;
                // reading past the end throws ArrayIndexOutOfBoundsException.
                @Override
                public T next() {
                    T[] tArr = ArrayIterable.this.items;
                    int current = this.index;
                    this.index = current + 1;
                    return tArr[current];
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    public static class Timeout {
            protected int defaultTimeout;
            protected ArrayList<Integer> retryAttempts = new ArrayList<>();

            /**
             * The list passed in is kept as is, replacing the field's initial empty list; the
             * timeout type is not stored.
             */
            public Timeout(int defaultTimeout, TimeoutType timeoutType, ArrayList<Integer> retryAttempts) {
                this.retryAttempts = retryAttempts;
                this.defaultTimeout = defaultTimeout;
            }

            public int getDefaultTimeout() {
                return this.defaultTimeout;
            }

            /**
             * Returns how many retry values there are, not the values themselves.
             */
            public int getRetryAttempts() {
                return this.retryAttempts.size();
            }

            /**
             * Iterates over an array copied from the list at call time, so later changes to the
             * list do not affect this iterator. Because of the null end marker, the values [5,
             * null, 10] yield only 5.
             */
            public Iterator<Integer> getRetryAttemptsIterator() {
                return new ArrayIterable<>(this.retryAttempts.toArray(new Integer[this.retryAttempts.size()])).iterator();
            }
        }

    public enum TimeoutType {
        NONE,
        AM_I_ON,
        AUTH_POST_CRED
    }


    /**************************************
     * Private member variables
     **************************************/
    private static final FileNameWithExtension policyFile = new FileNameWithExtension("GlobalCMPolicy", "XML");
    private String tag = TimeoutPolicy.class.getName();
    private HashMap<TimeoutType, Timeout> timeoutsByType = new HashMap<>();
    private HashMap<String, Timeout> timeoutsBySsid = new HashMap<>();
    TimeoutPolicyParser parser = new TimeoutPolicyParser(new TimeoutPolicyParser.TimeoutListener() {
        @Override
        public void addDefaultTimeout(int defaultTimeout, TimeoutType timeoutType, ArrayList<Integer> retryAttempts) {
            // Entries without a type are logged and skipped. A second default for the same type
            // overwrites the first.
            if (timeoutType == null) {
                Logger.error(tag, "invalid type");
                return;
            }
            Timeout timeout = new Timeout(defaultTimeout, timeoutType, retryAttempts);
            timeoutsByType.put(timeoutType, timeout);
        }

        @Override
        public void addNetworkTimeout(String ssid, int defaultTimeout, TimeoutType timeoutType, ArrayList<Integer> retryAttempts) {
            // Rejecting a null ssid means no entry is ever stored under the empty key from
            // networkKey. A null-ssid lookup in getTimeout therefore always falls back to the type
            // default.
            if (ssid == null || timeoutType == null) {
                Logger.error(tag, "invalid ssid/type");
                return;
            }
            Timeout timeout = new Timeout(defaultTimeout, timeoutType, retryAttempts);
            String key = networkKey(ssid, timeoutType);
            timeoutsBySsid.put(key, timeout);
        }
    });

    private void closeStream(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.error(tag, "IOException:", e.getMessage());
            }
        }
    }

    /**
     * Builds the per-SSID map key: "Home" with AM_I_ON gives "Home:AM_I_ON". A null ssid gives the
     * empty string.
     */
    private String networkKey(String ssid, TimeoutType timeoutType) {
        String key = "";
        if (ssid != null) {
            key = ssid + ":" + timeoutType;
        }
        return key;
    }

    private void loadPolicy(Context context) {
        ConfigManager.ConfigLocation[] configLocationArr = {ConfigManager.ConfigLocation.AppProfile};
        File findConfigFile = ConfigManager.getInstance(context).findConfigFile(configLocationArr, policyFile);

        if (findConfigFile != null && findConfigFile.exists()) {
            FileInputStream stream = null;
            try {
                try {
                    stream = new FileInputStream(findConfigFile);
                    this.parser.readXML(stream);
                } catch (Exception e) {
                    Logger.error(tag, "Exception:", e.getMessage());
                }
            } finally {
                closeStream(stream);
            }
        }
    }


    /**************************************
     * Public methods
     **************************************/
    public Timeout getTimeout(String ssid, TimeoutType timeoutType) {
        Timeout timeout = this.timeoutsBySsid.get(networkKey(ssid, timeoutType));
        if (timeout == null) {
            timeout = this.timeoutsByType.get(timeoutType);
        }
        return timeout;
    }

    /**
     * Both maps are cleared before loading, so a reload replaces the old timeouts instead of
     * merging with them.
     */
    public void initialize(Context context) {
        this.timeoutsByType.clear();
        this.timeoutsBySsid.clear();
        loadPolicy(context);
    }
}
