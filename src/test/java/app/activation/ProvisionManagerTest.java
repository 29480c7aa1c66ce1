/*
 * Drives the provisioning manager end to end against a MockWebServer that plays both the
 * activation endpoint and the profile-download endpoint. setUp points the app's stored activation
 * URLs at that server and registers a receiver whose events collect in a list. awaitCompletion
 * pumps the main looper until a completed event appears, returns its result and empties the list.
 * The server hands out in-memory profile zips from profileZip, and the update endpoint offers a
 * newer version only on its first call. Tests therefore depend on the order of their calls within
 * one test.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.TestSupport;
import app.connect.model.ActivationMethod;
import app.events.ProvisionEventReceiver;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.IpassNetworkCache;
import app.usage3.WifiNetworkHelper;

import com.sollevel.events.OMProvisionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Activation, the bundled profile, web-wizard data and profile updates against a local
 * activation and profile server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionManagerTest
{
	private Context context;
	private MockWebServer server;
	/**
	 * Filled by the receiver's callback and cleared by awaitCompletion after each completed
	 * operation.
	 */
	private final List<OMProvisionEvent> events = new ArrayList<>();
	private final ProvisionEventReceiver receiver = new ProvisionEventReceiver();
	/**
	 * Counts /update requests seen by the dispatcher. It starts at 0 in every test because JUnit
	 * makes a new test instance per test method.
	 */
	private int updates = 0;

	/**
	 * Builds a four-entry profile archive in memory; id and version go into Profile.xml. For
	 * example, ("5000", "2") yields the version 2 that the update test reads back through
	 * getProfileVersion. Engine.xml links directory 12 to dir12.xml, which lists CafeNet, and
	 * CustomEventActions.xml attaches action a.Hello to OnActivation.
	 */
	private static byte[] profileZip(String id, String version) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("Profile.xml"));
		zip.write(("<Profile id=\"" + id + "\"><AccountID>42</AccountID><Version>" + version
				+ "</Version><Status>production</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>")
				.getBytes("UTF-8"));
		zip.closeEntry();
		// directory 12 lists a GIS portal network
		zip.putNextEntry(new ZipEntry("Engine.xml"));
		zip.write("<Engine><NetworkDirectory><Directory><DirectoryID>12</DirectoryID><DirectoryFileName>dir12.xml</DirectoryFileName></Directory></NetworkDirectory></Engine>"
				.getBytes("UTF-8"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("dir12.xml"));
		zip.write("<NetworkDirectory id=\"12\" version=\"1\"><WifiEntryPoint ssid=\"CafeNet\"><Security>1</Security><AuthenticationMethod>GI</AuthenticationMethod></WifiEntryPoint></NetworkDirectory>"
				.getBytes("UTF-8"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("CustomEventActions.xml"));
		zip.write("<CustomEventActions><Events><Event name=\"OnActivation\"><Actions><Action name=\"a.Hello\"/></Actions></Event></Events></CustomEventActions>"
				.getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	private String resources(String name)
	{
		// For name Profile, the resource URL is /Profile.zip on this server, which the dispatcher
		// answers with profileZip("5000", "1"). Compressed is true, and the body served is indeed
		// a zip archive.
		return "<UpdateResponse><Job><Resource Name=\"" + name + "\" Compressed=\"true\"><URL>" + server.url("/" + name + ".zip")
				+ "</URL></Resource></Job></UpdateResponse>";
	}

	/**
	 * The singletons outlive a test's application under Robolectric; these start afresh with it.
	 */
	static void resetSingletons() throws Exception
	{
		// Each pair is a class name and a static field name. If either is renamed, Class.forName
		// or getDeclaredField throws and every test stops in setUp.
		String[][] fields = { { "app.activation.ProvisionManager", "instance" }, { "app.profile.ApplicationPrefs", "instance" },
				{ "app.profile.UserPref", "instance" }, { "app.profile.ConfigManager", "instance" },
				{ "app.profile.ConfigManager", "updateInstance" }, { "app.profile.ConfigManager", "profileDir" },
				{ "app.profile.ConfigManager", "updateDir" }, { "com.sollevel.cnc.config.ServiceConfigManager", "instance" },
				{ "app.usage3.WifiNetworkHelper", "instance" }, { "app.profile.IpassNetworkCache", "instance" } };
		for (String[] field : fields)
		{
			java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			// These fields are static, so the target is null; once they are null, the next
			// getInstance rebuilds the object.
			f.set(null, null);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// Runs before the application is fetched and before anything calls getInstance, so no
		// object from an earlier test survives into this one.
		resetSingletons();
		context = RuntimeEnvironment.getApplication();
		// made now with this test's application, before a thread of the app's start could make it
		ApplicationPrefs.getInstance(context);
		WifiNetworkHelper.getInstance(context);
		server = new MockWebServer();
		// Called for each request. Any exception while building a body becomes a 500, and unknown
		// paths get a 404.
		server.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest request)
			{
				try
				{
					String path = request.getPath();
					if (path.startsWith("/activate"))
					{
						// Only pin 1234 passes. Any other value, and also a missing pin
						// (queryParameter gives null), gets a 401, which the first test expects to
						// surface as INVALID_PIN.
						if (!"1234".equals(request.getRequestUrl().queryParameter("pin")))
						{
							return new MockResponse().setResponseCode(401);
						}
						return new MockResponse().setBody(resources("Profile"));
					}
					if (path.startsWith("/update"))
					{
						// the first update brings version 2, later ones find nothing newer
						return new MockResponse().setBody(updates++ == 0 ? resources("Profile2") : "<UpdateResponse><Job/></UpdateResponse>");
					}
					if (path.startsWith("/Profile.zip"))
					{
						return new MockResponse().setBody(new Buffer().write(profileZip("5000", "1")));
					}
					if (path.startsWith("/Profile2.zip"))
					{
						return new MockResponse().setBody(new Buffer().write(profileZip("5000", "2")));
					}
				}
				catch (Exception e)
				{
					return new MockResponse().setResponseCode(500);
				}
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start();
		// commit writes synchronously, so both URLs are stored before any provisioning call reads
		// them. These two keys point the app's activation and update requests at this server.
		context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
				.putString("activation_login_url", server.url("/activate").toString())
				.putString("activation_update_url", server.url("/update").toString()).commit();
		receiver.register(new ProvisionEventReceiver.ProvisionCallback()
		{
			@Override
			public void onProvisionCallback(OMProvisionEvent event)
			{
				events.add(event);
			}
		});
	}

	@After
	public void tearDown() throws Exception
	{
		// Unregistering keeps this receiver from collecting a later test's events; shutting down
		// frees the server's port.
		receiver.unregister();
		server.shutdown();
	}

	private ProvisionManager.ProvisionResult awaitCompletion() throws InterruptedException
	{
		// Waits up to 20 s. Each round idles the main looper so queued provision events reach the
		// receiver, then scans the list for a completed one.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (OMProvisionEvent event : events)
			{
				if (event.getOperationState() == ProvisionManager.ProvisionState.PROVISION_COMPLETED)
				{
					// Progress events are dropped too, so the next call sees only events of the
					// next operation.
					events.clear();
					return event.getResult();
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("provisioning did not complete");
	}

	@Test
	public void profileIdAndPinActivateAndAWrongPinIsRefused() throws Exception
	{
		ProvisionManager manager = ProvisionManager.getInstance(context);

		// doProvision only starts the work and reports IN_PROGRESS; the outcome arrives later as a
		// completed event.
		assertEquals(ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS,
				manager.doProvision("5000", "0000", "", false, null, false, ActivationMethod.PIN_PROFILEID));
		assertEquals(ProvisionManager.ProvisionResult.INVALID_PIN, awaitCompletion());
		// After the refused pin the activation state stays 0. A successful PIN activation below
		// sets 2, while the bundled profile in the next test gives 1.
		assertEquals(0, ApplicationPrefs.getInstance(context).getAppActivatedState());
		IpassNetworkCache networks = IpassNetworkCache.getInstance(context);
		// Even before any profile is installed, the lookup is expected to return a CafeNet record,
		// with an empty directory id.
		assertEquals("", networks.getNetworkRecord("CafeNet", "Open").get(0).getDirectoryId());

		manager.doProvision("5000", "1234", "", false, null, false, ActivationMethod.PIN_PROFILEID);
		assertEquals(ProvisionManager.ProvisionResult.SUCCESS, awaitCompletion());
		assertEquals(2, ApplicationPrefs.getInstance(context).getAppActivatedState());
		assertEquals("5000", ConfigManager.getInstance(context).getProfileID());
		assertEquals(ProvisionManager.ProvisionStatus.STATUS_PROVISION_SUCCESSFUL, manager.getLastProvisionStatus());
		// the installed profile's event action runs on the activation
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("OM.EventActionsMgr.Executor").toString().contains("[a.Hello]"));
		// the profile's directory network is found by the app's lookup; the deactivation clears it
		assertEquals("12", networks.getNetworkRecord("CafeNet", "Open").get(0).getDirectoryId());
		manager.deactivate(false, false, null);
		// A record count of 0 shows the deactivation removed every stored Wi-Fi record, not only
		// CafeNet's directory link.
		assertEquals(0, WifiNetworkHelper.getInstance(context).getRecordCount());
		assertEquals("", networks.getNetworkRecord("CafeNet", "Open").get(0).getDirectoryId());
	}

	@Test
	public void theBundledProfileActivatesLater() throws Exception
	{
		ProvisionManager manager = ProvisionManager.getInstance(context);
		// Loads the profile packaged with the app instead of one from the server. It reports
		// through the same completed event, so awaitCompletion waits for it too.
		manager.loadFromBundle();
		assertEquals(ProvisionManager.ProvisionResult.SUCCESS, awaitCompletion());
		assertEquals(ProvisionManager.BundleState.COMPLETED, manager.getBundleState());
		assertEquals(1, ApplicationPrefs.getInstance(context).getAppActivatedState());
		// Profile id 1000 comes from the bundled profile; this server only ever serves 5000.
		assertEquals("1000", ConfigManager.getInstance(context).getProfileID());
	}

	@Test
	public void webWizardDataActivatesWithItsProfileAndCredentials() throws Exception
	{
		String data = "<ActivationData><Result><Profile><ProfileID>5000</ProfileID><Pin>1234</Pin></Profile>"
				+ "<Principal><Username>alice</Username><Domain>example.org</Domain></Principal></Result></ActivationData>";
		// The same XML is given as both streams, each with its own ByteArrayInputStream because a
		// stream is used up once read. Like doProvision, the call returns IN_PROGRESS and finishes
		// asynchronously.
		ProvisionManager.ProvisionStatus status = ProvisionManager.getInstance(context).loadActivationData(
				new ByteArrayInputStream(data.getBytes("UTF-8")), new ByteArrayInputStream(data.getBytes("UTF-8")), "token-1");
		assertEquals(ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS, status);
		assertEquals(ProvisionManager.ProvisionResult.SUCCESS, awaitCompletion());
		// The Principal's username becomes the stored user name, and token-1 is kept as the last
		// successful activation token.
		assertEquals("alice", app.profile.UserPref.getInstance(context).getUserName());
		assertEquals("token-1", ApplicationPrefs.getInstance(context).getLastSuccessfulActivationToken());
	}

	@Test
	public void anUpdateSwapsInANewerProfileThenFindsItUpToDate() throws Exception
	{
		ProvisionManager manager = ProvisionManager.getInstance(context);
		manager.doProvision("5000", "1234", "", false, null, false, ActivationMethod.PIN_PROFILEID);
		assertEquals(ProvisionManager.ProvisionResult.SUCCESS, awaitCompletion());

		// On the first update the dispatcher's counter is 0, so it returns the Profile2 resource
		// and version 2 is installed.
		manager.doUpdate();
		assertEquals(ProvisionManager.ProvisionResult.SUCCESS, awaitCompletion());
		assertEquals("2", ConfigManager.getInstance(context).getProfileVersion());

		// The second update gets an empty Job, so the result is PROFILE_UP_TO_DATE and the version
		// stays 2.
		manager.doUpdate();
		assertEquals(ProvisionManager.ProvisionResult.PROFILE_UP_TO_DATE, awaitCompletion());
		// takeRequest returns the oldest recorded request, which is the activation made before
		// either update.
		assertTrue(server.takeRequest().getPath().startsWith("/activate"));
	}
}
