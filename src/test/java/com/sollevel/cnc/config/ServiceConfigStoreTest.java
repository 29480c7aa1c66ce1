/*
 * Saves an SQM URL through one ServiceConfigStore and reads it back through a new one, which shows
 * the value is kept beyond the instance.
 */
package com.sollevel.cnc.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fendaTro.OpenMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceConfigStoreTest {
    @Test
    public void savedUrlsOutliveTheStoreAndMissingOnesAreEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        // Checks that the app's string resources are loaded before the store is used.
        assertEquals("OpenMobile", context.getString(R.string.app_name));
        new ServiceConfigStore(context).setSqmUrl("http://127.0.0.1:8080/sqm");
        ServiceConfigStore reopened = new ServiceConfigStore(context);
        assertEquals("http://127.0.0.1:8080/sqm", reopened.getSqmUrl());
        // A URL that was never set reads as an empty string, not null.
        assertEquals("", reopened.getLogServiceUrl());
    }
}
