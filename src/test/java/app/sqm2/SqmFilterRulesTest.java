/*
 * Parses one filter XML with FilterParser and checks each resulting SqmRecordFilter against
 * hand-built ConnectionRecord objects. The records differ only in rec type, sub type and ssid
 * attribute.
 */
package app.sqm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.profile.FilterParser;
import app.sqm3.SqmFilterUtil;
import app.sqm3.SqmRecordFilter;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile's SQM filters as SqmDataCollector applies them to a connection record: a native
 * element rule hashes the SSID, a discard rule drops mobile records, collect="no" drops a type.
 */
@RunWith(RobolectricTestRunner.class)
public class SqmFilterRulesTest {
    /**
     * Record order matters: the test takes get(0) as the connection filter and get(1) as the diag
     * filter. Each "\\" is a Java escape for one backslash, so the xpath reads
     * connection\wifi\ssid, which fits a record of type connection, sub type wifi, attribute ssid.
     */
    private static final String FILTERS = "<SQMFilters><Records>"
            + "<Record type=\"connection\" collect=\"yes\">"
            + "<Rules><Rule type=\"discard\"><Conditions><MediaType value=\"mobile\"/></Conditions></Rule></Rules>"
            + "<NativeElements><Element xpath=\"connection\\wifi\\ssid\"><Rules>"
            + "<Rule type=\"replace\" visibility=\"hashed\" dataSource=\"sqmelement\"><Value>connection\\wifi\\ssid</Value></Rule>"
            + "</Rules></Element></NativeElements>"
            + "</Record>"
            + "<Record type=\"diag\" collect=\"no\"/>"
            + "</Records></SQMFilters>";

    @Test
    public void filtersHashDropAndTurnOffRecords() throws Exception {
        FilterParser parser = new FilterParser();
        parser.readXML(new ByteArrayInputStream(FILTERS.getBytes("UTF-8")));
        List<SqmRecordFilter> filters = parser.getFilterRecords();
        assertEquals(2, filters.size());
        SqmRecordFilter connectionFilter = filters.get(0);

        ConnectionRecord wifi = new ConnectionRecord();
        wifi.setRecType("connection");
        wifi.setSubRecType("wifi");
        wifi.setAttribute("ssid", "Cafe");
        // A wifi record stays because the discard rule matches only MediaType mobile.
        assertFalse(connectionFilter.isRecordingDisabled(wifi));
        connectionFilter.applyFilter(wifi);
        // A hashed value is stored as "[H]" followed by the output of SqmFilterUtil.hashData.
        // Comparing against hashData itself keeps the test independent of the hash algorithm.
        assertEquals("[H]" + SqmFilterUtil.hashData("Cafe"), wifi.getRawAttribute("ssid"));

        ConnectionRecord mobile = new ConnectionRecord();
        mobile.setRecType("connection");
        mobile.setSubRecType("mobile");
        // Sub type "mobile" meets the MediaType condition, so the discard rule turns recording
        // off.
        assertTrue(connectionFilter.isRecordingDisabled(mobile));

        ConnectionRecord diag = new ConnectionRecord();
        diag.setRecType("diag");
        // collect="no" alone turns off diag records; this Record has no rules at all.
        assertTrue(filters.get(1).isRecordingDisabled(diag));
    }
}
