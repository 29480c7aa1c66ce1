/*
 * Runs a fresh install against a mock server that answers the CnC hello with one device-activate
 * job and acknowledges everything else. ServerConfig.xml points the hello and ack URLs at the
 * server. An install-referrer broadcast then stores the token "tok-42", and the test checks that
 * no request goes out yet. Starting from the launcher must lead to ActivationBrowser with the
 * referrer flag and trigger the hello. The browser then has to pick up the stored token, and the
 * activation job has to be in progress.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.TestSupport;
import app.connect.model.TaskStatus;
import app.profile.ConfigManager;

import com.sollevel.cnc.CncMediator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh install: the end of the first launch lets the CnC hello go, and a token from the install
 * referrer activates through the activation browser with the hello's activation job.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchActivationTest
{
	/**
	 * As a JUnit rule, the MockWebServer starts before the test and shuts down after it.
	 */
	@Rule
	public final MockWebServer server = new MockWebServer();
	/**
	 * The dispatcher adds entries on the server's threads while the test reads them, so the list
	 * is copy-on-write.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@Test
	public void firstLaunchHellosAndTheReferrerTokenActivates() throws Exception
	{
		final Context context = RuntimeEnvironment.getApplication();
		server.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest request)
			{
				// Each request is recorded as its path, a space, and its body, which is the form
				// the later startsWith and contains checks rely on.
				requests.add(request.getPath() + " " + request.getBody().readUtf8());
				if (request.getPath().equals("/cnc/hello"))
				{
					// The hello's one job, "a1", carries a token validation URL that points back
					// at this server, so the activation stays local.
					return new MockResponse().setBody("{\"version\":1,\"messageId\":\"m1\",\"nextPoll\":3600,\"cncToken\":\"t1\",\"jobs\":["
							+ "{\"id\":\"a1\",\"command\":\"device-activate\",\"data\":{\"url.dynamicTokenValidation\":\""
							+ server.url("/token") + "\"}}]}");
				}
				// Every other path, including the ack and the token URL, gets a success reply that
				// names job "a1".
				return new MockResponse().setBody("{\"status\":\"success\",\"messageId\":\"m1\",\"jobIds\":[\"a1\"]}");
			}
		});
		TestSupport.write(new File(context.getDir("Profile", Context.MODE_PRIVATE), "Custom"), "ServerConfig.xml",
				"<ServerConfig><CncHelloURL>" + server.url("/cnc/hello") + "</CncHelloURL><CncAckURL>"
				+ server.url("/cnc/ack") + "</CncAckURL></ServerConfig>");
		ConfigManager.uninitialize();

		// the install referrer's broadcast stores the token; before the first launch ends no hello goes
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
				.putExtra("referrer", "tok-42"));
		shadowOf(Looper.getMainLooper()).idle();
		// The short sleep gives any hello a chance to go out, so the zero request count is a real
		// check.
		Thread.sleep(300);
		assertEquals(0, server.getRequestCount());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, StartActivity.class);
		Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		// On a fresh install the launcher screen goes to ActivationBrowser with
		// browser_activation_referrer set to true.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivationBrowser.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("browser_activation_referrer", false));
		// Waits until some recorded body contains "type":"message"; by then the first request
		// recorded must be the hello.
		TestSupport.waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return TestSupport.anyContains(requests, "\"type\":\"message\"");
			}
		});
		assertTrue(requests.get(0).startsWith("/cnc/hello "));

		// the referral activation takes the hello's activation job and posts the stored token to its URL
		final ActivationBrowser browser = Robolectric.buildActivity(ActivationBrowser.class, next).setup().get();
		// The token is held in a private field, so it is read through reflection and polled until
		// it equals the referrer value.
		final Field token = ActivationBrowser.class.getDeclaredField("activationToken");
		token.setAccessible(true);
		TestSupport.waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return "tok-42".equals(token.get(browser));
			}
		});
		// The device-activate job that came with the hello must now be IN_PROGRESS.
		assertEquals(TaskStatus.IN_PROGRESS, CncMediator.getInstance(context).performJobLookUp("device-activate", false).getLookUpJob().getState());
	}
}
