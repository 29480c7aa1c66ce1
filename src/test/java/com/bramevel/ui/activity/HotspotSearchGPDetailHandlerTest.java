/*
 * Feeds a place-details JSON with two opening periods on day 1 to HotspotSearchGPDetailHandler and
 * checks that the stored record keeps both periods.
 */
package com.bramevel.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotSearchGPDetailHandlerTest {
    @Test
    public void placeDetailsKeepBothOpeningPeriodsOfADay() {
        // parseResponse leaves its result in the static HotspotDataStore.mHotspotGPRecord, which
        // is read next.
        new HotspotSearchGPDetailHandler(RuntimeEnvironment.getApplication(), null, "ref-1").parseResponse(
                "{\"status\":\"OK\",\"result\":{\"opening_hours\":{\"open_now\":true,\"periods\":["
                + "{\"open\":{\"day\":1,\"time\":\"0900\"},\"close\":{\"day\":1,\"time\":\"1200\"}},"
                + "{\"open\":{\"day\":1,\"time\":\"1300\"},\"close\":{\"day\":1,\"time\":\"1730\"}}]}}}");

        HotspotGPRecord record = HotspotDataStore.mHotspotGPRecord;
        // The periods 0900–1200 and 1300–1730 render as "9:00am 12:00pm, 1:00pm 5:30pm" after "Day
        // 1", with the periods joined by a comma and the day ended by "; ".
        assertEquals("Day 1 9:00am 12:00pm, 1:00pm 5:30pm; ", record.getOpenHoursMapString(record.getmOpenHoursMap()));
    }
}
