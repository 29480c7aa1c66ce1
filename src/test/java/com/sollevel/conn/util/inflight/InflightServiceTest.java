/*
 * Drives each in-flight service that InflightServiceFactory creates against a local server with
 * fixed replies. Each test builds a ProviderConfig whose API URLs point at that server and starts
 * a status check. It then waits on a latch in the callback for the result, error code and polling
 * interval.
 */
package com.sollevel.conn.util.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.connect.model.AuthMethod;
import app.passpoint.policy.ProviderConfig;
import app.passpoint.policy.ServiceCategory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The in-flight services that the pre-AmIOn state creates through InflightServiceFactory read the
 * provider's portal and connection status from the provider's server (here a local one).
 */
@RunWith(RobolectricTestRunner.class)
public class InflightServiceTest {

    private MockWebServer server;

    /**
     * Records the single service-status callback and opens its latch. Architecture and parse
     * callbacks are ignored, so a check that only ends in one of those times out in check().
     */
    private static class Result implements InflightService2.ServiceStatusCallback {
        final CountDownLatch done = new CountDownLatch(1);
        ServiceResult result;
        int errorCode;
        int polling;

        @Override
        public void onServiceStatus(ServiceResult result, int errorCode, int pollingInterval) {
            this.result = result;
            this.errorCode = errorCode;
            this.polling = pollingInterval;
            done.countDown();
        }

        @Override
        public void onArchitectureStatus(ArchitectureVersion value) {
        }

        @Override
        public void onParseException() {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths not listed here get a 404. That includes "/flt1/connstate", which the FLT1
                // failure test configures.
                switch (request.getPath()) {
                    case "/flt3/health":
                        return new MockResponse().setBody("{\"PortalStatus\":\"available\"}");
                    case "/flt3/connstate":
                        // RetryAfterSeconds comes as a string, and the success test expects it as
                        // a polling interval of 7.
                        return new MockResponse().setBody("{\"ConnectionState\":\"available\",\"RetryAfterSeconds\":\"7\"}");
                    case "/flt3/connstate-nohint":
                        return new MockResponse().setBody("{\"ConnectionState\":\"available\"}");
                    case "/flt3/hello":
                        // A body that is not JSON, for the hello failure test.
                        return new MockResponse().setBody("not json");
                    case "/flt1/health":
                        return new MockResponse().setBody("{\"PortalStatus\":\"unavailable\"}");
                    case "/flt2/status":
                        // A nested serviceStatus of true inside Response, with statusCode 200 and
                        // no interval.
                        return new MockResponse().setBody("{\"Response\":{\"serviceStatus\":{\"serviceStatus\":true},\"statusCode\":200}}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 picks any free port, so api() has to ask the server for the URL.
        server.start(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ProviderConfig.ApiInfo api(String path) {
        ProviderConfig.ApiInfo info = new ProviderConfig.ApiInfo();
        // The full URL, with host and port of the running server, because the services read it as
        // given.
        info.url = server.url(path).toString();
        return info;
    }

    /**
     * The callback is set before checkInflightStatus, so a result cannot arrive before it. The
     * wait is at most 20 s, and the message names the method that gave no status.
     */
    private Result check(AuthMethod method, ProviderConfig config) throws InterruptedException {
        InflightService2 service = InflightServiceFactory.createInflightServiceInstance(method, config,
                RuntimeEnvironment.getApplication());
        Result result = new Result();
        service.setServiceStatusCallback(result);
        service.checkInflightStatus();
        assertTrue("no status from " + method, result.done.await(20, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void flt3PortalAvailableThenConnectionStateAvailableIsSuccess() throws Exception {
        ProviderConfig config = new ProviderConfig("FLT3");
        config.addApiService(ServiceCategory.PortalStatus, api("/flt3/health"));
        config.addApiService(ServiceCategory.ServiceStatus, api("/flt3/connstate"));

        Result result = check(AuthMethod.FLT3, config);

        assertEquals(ServiceResult.SUCCESS, result.result);
        // Success is reported with error code -1.
        assertEquals(-1, result.errorCode);
        // The RetryAfterSeconds value "7" comes back as polling 7.
        assertEquals(7, result.polling);
    }

    @Test
    public void flt3ConnectionStateAvailableWithoutRetryHintIsSuccess() throws Exception {
        ProviderConfig config = new ProviderConfig("FLT3");
        config.addApiService(ServiceCategory.PortalStatus, api("/flt3/health"));
        config.addApiService(ServiceCategory.ServiceStatus, api("/flt3/connstate-nohint"));

        Result result = check(AuthMethod.FLT3, config);

        assertEquals(ServiceResult.SUCCESS, result.result);
        // Without a retry hint the result is still success; the polling value is not checked.
        assertEquals(-1, result.errorCode);
    }

    @Test
    public void flt3HelloThatIsNotJsonFailsWith128() throws Exception {
        ProviderConfig config = new ProviderConfig("FLT3");
        // Only a Hello API is configured, and its reply is not JSON.
        config.addApiService(ServiceCategory.Hello, api("/flt3/hello"));

        Result result = check(AuthMethod.FLT3, config);

        assertEquals(ServiceResult.FAILURE, result.result);
        // The non-JSON hello ends in FAILURE with code 128.
        assertEquals(128, result.errorCode);
    }

    @Test
    public void flt1PortalNotAvailableFailsWith128() throws Exception {
        ProviderConfig config = new ProviderConfig("FLT1");
        config.addApiService(ServiceCategory.PortalStatus, api("/flt1/health"));
        config.addApiService(ServiceCategory.ServiceStatus, api("/flt1/connstate"));

        Result result = check(AuthMethod.FLT1, config);

        assertEquals(ServiceResult.FAILURE, result.result);
        // The unavailable PortalStatus ends in FAILURE with code 128.
        assertEquals(128, result.errorCode);
    }

    @Test
    public void flt1ConnectionStateAvailableWithoutRetryHintIsSuccess() throws Exception {
        ProviderConfig config = new ProviderConfig("FLT1");
        // FLT1 is pointed at the FLT3 endpoints, which give an available portal and a connection
        // state with no hint.
        config.addApiService(ServiceCategory.PortalStatus, api("/flt3/health"));
        config.addApiService(ServiceCategory.ServiceStatus, api("/flt3/connstate-nohint"));

        Result result = check(AuthMethod.FLT1, config);

        assertEquals(ServiceResult.SUCCESS, result.result);
        assertEquals(-1, result.errorCode);
    }

    @Test
    public void flt2ServiceStatusTrueWithoutArchCheckIsSuccess() throws Exception {
        ProviderConfig config = new ProviderConfig("FLT2");
        // Only ServiceStatus is configured, so there is no architecture check.
        config.addApiService(ServiceCategory.ServiceStatus, api("/flt2/status"));

        Result result = check(AuthMethod.FLT2, config);

        assertEquals(ServiceResult.SUCCESS, result.result);
        // The reply has no interval, yet the callback must report 300.
        assertEquals(300, result.polling);
    }
}
