/*
 * Drives the hotspot finder screen end to end under Robolectric, with a mock HTTP server standing
 * in for the finder service. The server's URL is written into the profile's Engine.xml and the
 * location manager is given a last known fix, so the activity's search has both a target and a
 * point. The test waits for the request and for the list to fill, then taps a result to check the
 * route intent. It then runs a second search that finds nothing and checks that the count is
 * reset. The server field is shared with the @After hook, which shuts it down even when an
 * assertion fails.
 */
package com.bramevel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.profile.ConfigManager;

import com.bramevel.ui.R;
import com.fendaTro.OpenMobile.Ui.IpassMapsActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets a fresh server with
     * an empty response queue.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void searchesTheHotspotsNearTheLastLocationAndListsThem() throws Exception {
        // Only the second hotspot matters later: its coordinates, 51.51 and -0.11, become the
        // route's destination when its row is tapped.
        server.enqueue(new MockResponse().setBody("[{\"SiteName\":\"Harbour Cafe\",\"SiteAddress\":\"1 Quay St\","
                + "\"SiteType\":\"Cafe\",\"Latitude\":51.5,\"Longitude\":-0.12,\"Distance\":0.2},"
                + "{\"SiteName\":\"Station Hall\",\"SiteAddress\":\"2 Rail Rd\",\"SiteType\":\"Train\","
                + "\"Latitude\":51.51,\"Longitude\":-0.11,\"Distance\":0.9}]"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // The finder URL has to be in place before the configuration is read again, so the file is
        // written and closed before ConfigManager is reset and before the activity starts.
        FileWriter engine = new FileWriter(new File(app.getDir("Profile", Context.MODE_PRIVATE), "Engine.xml"));
        engine.write("<Engine><HotspotFinderURL>" + server.url("/") + "</HotspotFinderURL></Engine>");
        engine.close();
        ConfigManager.uninitialize();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        // The search point is the network provider's last fix, so its latitude 51.5 is expected to
        // appear in the query string.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // setup() runs create, start and resume, which is where the first search goes out.
        ActivityController<IpassMapsActivity> controller = Robolectric.buildActivity(IpassMapsActivity.class).setup();

        // takeRequest returns null if nothing arrives within ten seconds, and the next line would
        // then fail with a NullPointerException rather than an assertion message.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(request.getPath(), request.getPath().startsWith("/v4/getnearbyhotspots?"));
        assertTrue(request.getPath(), request.getPath().contains("51.5"));
        RecyclerView list = controller.get().findViewById(R.id.my_recycler_view);
        // Polls for up to ten seconds. Each round idles the paused main looper so that posted UI
        // work runs, then sleeps 50 ms, until the adapter exists and holds rows.
        long end = System.currentTimeMillis() + 10000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        TextView count = controller.get().findViewById(R.id.hotspot_count_text);
        // The count label begins with the number of hotspots found, "2 " for the two results
        // above.
        assertTrue(count.getText().toString(), count.getText().toString().startsWith("2 "));

        // tapping a hotspot opens the route to it from the searched location
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is the second laid-out row. The route's start is the searched location
        // (51.5,-0.12), and its destination is that hotspot's coordinates (51.51,-0.11).
        list.getChildAt(1).performClick();
        Intent route = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("http://maps.google.com/maps?&saddr=51.5,-0.12&daddr=51.51,-0.11", route.getDataString());

        // a second search that finds nothing leaves no count of the first one
        server.enqueue(new MockResponse().setBody("[]"));
        // Pausing and resuming starts a new search, which is answered by the empty array queued
        // just above.
        controller.pause().resume();
        // Waiting for the second request means the loop below only starts once the empty search
        // has been sent.
        server.takeRequest(10, TimeUnit.SECONDS);
        end = System.currentTimeMillis() + 10000;
        // With no results the list stops being visible; once it is hidden, the count label must
        // read "0 " rather than keeping the first search's 2.
        while (list.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(count.getText().toString(), count.getText().toString().startsWith("0 "));
    }
}
