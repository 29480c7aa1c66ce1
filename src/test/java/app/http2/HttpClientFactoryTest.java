/*
 * Each test queues canned replies on a local server, sends requests through one client from
 * HttpClientFactory, then reads the recorded requests back in arrival order to check method,
 * headers and body. The Apache HttpInterface reports failures as negative status codes with no
 * response data: -3 on a read time-out, -4 when the TLS handshake fails and -1 when the connection
 * is refused or reset. The URLConnection client marks any non-2xx reply as a failure but still
 * keeps its body. The IpassHttpClient counts any server reply as a success and fails only when no
 * reply arrives.
 */
package app.http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.http.HttpInterface;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The three HTTP clients that HttpClientFactory hands out, against a local server: a GET and a
 * POST with headers, a server error and a time-out each.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientFactoryTest {
    /**
     * As a JUnit rule the server starts before each test and shuts down after it; it answers each
     * request with the next queued response, in the order they were enqueued.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Resolves a path against the server's own host and port, so "/get" becomes an absolute http
     * URL on the random port the rule bound.
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void apacheClientSendsRequestsAndMapsErrors() throws Exception {
        // These two replies are used in order: the first by the GET, the second by the POST
        // further down.
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "yes"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("broken"));

        // The string given here is what the server sees as the User-Agent header.
        HttpInterface http = new HttpClientFactory().getApacheInstance("TestAgent");
        http.setHeader("X-Test", "1");
        // Method code 0 with a null body sends a GET; the recorded method below confirms it.
        http.sendHttpRequest(url("/get"), 0, (String) null, true, 5);
        assertEquals(200, http.getStatusCode());
        assertEquals("hello", http.getResponseData());
        assertEquals("yes", http.getResponseHeader("X-Reply"));
        // Waits up to five seconds for the next recorded request; it is null if none arrived, and
        // the following getMethod call then fails the test.
        RecordedRequest get = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", get.getMethod());
        assertEquals("1", get.getHeader("X-Test"));
        assertEquals("TestAgent", get.getHeader("User-Agent"));

        // Method code 1 with "a=b" sends a POST whose body arrives unchanged as a form-encoded
        // entity.
        http.sendHttpRequest(url("/post"), 1, "a=b", true, 5);
        // A 500 reply keeps its status code; it is not mapped to a negative code like the
        // transport failures below.
        assertEquals(500, http.getStatusCode());
        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        assertEquals("a=b", post.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded", post.getHeader("Content-Type"));

        // no answer within the read time-out: every retry times out and the status is -3
        for (int i = 0; i < 3; i++)
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // The 300 ms read time-out applies to the later requests on this same HttpInterface.
        http.setReadTimeout(300);
        http.sendHttpRequest(url("/slow"), 0, (String) null, true, 5);
        assertEquals(-3, http.getStatusCode());
        assertNull(http.getResponseData());
    }

    @Test
    public void apacheClientAnswersAfterNotFound() throws Exception {
        // Three replies for three requests, in order: 200, 404, then 200 again.
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setBody("again"));

        HttpInterface http = new HttpClientFactory().getApacheInstance("TestAgent");
        http.sendHttpRequest(url("/get"), 0, (String) null, true, 5);
        http.sendHttpRequest(url("/gone"), 0, (String) null, true, 5);
        assertEquals(404, http.getStatusCode());
        // The 404 body "missing" is not returned as response data.
        assertNull(http.getResponseData());
        // the unread body of the 404 does not hold the connection from the next request
        http.sendHttpRequest(url("/get"), 0, (String) null, true, 5);
        assertEquals(200, http.getStatusCode());
        assertEquals("again", http.getResponseData());
    }

    @Test
    public void apacheClientRefusesUntrustedCertificate() throws Exception {
        // The server now speaks TLS with a certificate that is not among the platform's trusted
        // ones; false means no CONNECT tunnel is expected.
        server.useHttps(selfSignedContext().getSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("hello"));

        HttpInterface http = new HttpClientFactory().getApacheInstance("TestAgent");
        http.sendHttpRequest(url("/get"), 0, (String) null, true, 5);
        // the handshake fails on the self-signed certificate: -4, no body
        assertEquals(-4, http.getStatusCode());
        assertNull(http.getResponseData());

        // a later failure that is no TLS failure, here a refused connection, is -1 again
        ServerSocket closed = new ServerSocket(0);
        // Closing the socket frees a port that the system just handed out, so nothing listens
        // there and the connect attempt is refused.
        closed.close();
        http.sendHttpRequest("http://localhost:" + closed.getLocalPort() + "/get", 0, (String) null, true, 5);
        // Checks that the status does not stay at -4 from the earlier TLS failure.
        assertEquals(-1, http.getStatusCode());
    }

    /** A server TLS context whose certificate for localhost is signed by itself. */
    private static SSLContext selfSignedContext() throws Exception {
        // A fresh RSA key pair per call; its private key both signs the certificate and backs the
        // server key entry.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(new X500Principal("CN=localhost"));
        generator.setSubjectDN(new X500Principal("CN=localhost"));
        // Valid from one minute before now (60000 ms) to one hour after (3600000 ms), so a small
        // clock difference cannot make it not yet valid.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        // The key entry's password, an empty char array, must match the one given to the key
        // manager factory below, or it could not recover the key.
        store.setKeyEntry("server", keys.getPrivate(), new char[0],
                new X509Certificate[]{generator.generate(keys.getPrivate())});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents its certificate, and the two nulls leave
        // trust managers and randomness at their defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    @Test
    public void urlConnectionClientSendsRequestsAndMapsErrors() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));

        AsyncHttpClient client = new HttpClientFactory().getURLConnectionInstance();
        HeaderMap headers = new HeaderMap();
        headers.addHeader("X-Test", "2");
        // A 200 reply makes isSuccess true and carries the body as a string.
        HttpResponse2 get = client.get(url("/get"), headers);
        assertTrue(get.isSuccess());
        assertEquals(200, get.getResponseCode());
        assertEquals("hello", get.getResponseBody());
        assertEquals("2", server.takeRequest(5, TimeUnit.SECONDS).getHeader("X-Test"));

        RequestParams params = new RequestParams();
        // The space is form-encoded as '+', so the recorded body is "name=a+b".
        params.urlParams.put("name", "a b");
        HttpResponse2 post = client.doRequest(AsyncHttpClient.Method.POST, url("/post"), new HeaderMap(), params);
        assertEquals("posted", post.getResponseBody());
        RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", recorded.getMethod());
        assertEquals("name=a+b", recorded.getBody().readUtf8());

        // A null header map is accepted.
        HttpResponse2 error = client.get(url("/error"), null);
        assertFalse(error.isSuccess());
        // Though the request counts as failed, the 503's code and body are still both kept.
        assertEquals(503, error.getResponseCode());
        assertEquals("down", error.getResponseBody());

        for (int i = 0; i < 3; i++)
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // With the 300 ms read time-out, the failure shows as a throwable on the response rather
        // than a status code.
        client.setReadTimeout(300);
        HttpResponse2 late = client.get(url("/slow"), null);
        assertFalse(late.isSuccess());
        assertNotNull(late.getThrowable());
    }

    @Test
    public void urlConnectionClientReportsTheLastRedirectHop() throws Exception {
        // The relative Location "/final" resolves against the server's URL; the X-Reply header
        // tells the two hops apart.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/final").addHeader("X-Reply", "moved"));
        server.enqueue(new MockResponse().setBody("landed").addHeader("X-Reply", "final"));

        AsyncHttpClient client = new HttpClientFactory().getURLConnectionInstance();
        client.setFollowHttpRedirects(true);
        HttpResponse2 get = client.get(url("/start"), null);
        assertEquals(200, get.getResponseCode());
        assertEquals("landed", get.getResponseBody());
        // Headers come from the last hop, "final", not from the 302.
        assertEquals("final", get.getHeaderFields().get("X-Reply").get(0));

        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/gone"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // A redirect that ends in a 404 reports the code and body of that last hop.
        HttpResponse2 missing = client.get(url("/old"), null);
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.getResponseCode());
        assertEquals("missing", missing.getResponseBody());

        server.enqueue(new MockResponse().setBody("posted"));
        // A POST with empty params still gets its reply on the client that followed the redirects.
        HttpResponse2 post = client.doRequest(AsyncHttpClient.Method.POST, url("/post"), new HeaderMap(), new RequestParams());
        assertEquals("posted", post.getResponseBody());
    }

    @Test
    public void resetConnectionIsAFailure() throws Exception {
        // a server whose connections end in a reset rather than an orderly close
        MockWebServer reset = new MockWebServer();
        // This server is not the rule, so it gets its own socket factory, start and shutdown.
        reset.setServerSocketFactory(new ServerSocketFactory() {
            @Override public ServerSocket createServerSocket() throws IOException {
                return new ServerSocket() {
                    @Override public Socket accept() throws IOException {
                        Socket socket = super.accept();
                        // Lingering on with a zero time-out makes close send a TCP reset instead
                        // of an orderly FIN.
                        socket.setSoLinger(true, 0);
                        return socket;
                    }
                };
            }
            @Override public ServerSocket createServerSocket(int port) { return null; }
            @Override public ServerSocket createServerSocket(int port, int backlog) { return null; }
            @Override public ServerSocket createServerSocket(int port, int backlog, InetAddress address) { return null; }
        });
        // One disconnecting reply per connection attempt, with room for retries by both clients.
        for (int i = 0; i < 10; i++)
            reset.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        // Started only after the factory is set, so its listening socket comes from that factory.
        reset.start();
        try {
            // The URLConnection client reports the reset as a failure with a throwable.
            HttpResponse2 response = new HttpClientFactory().getURLConnectionInstance().get(reset.url("/reset").toString(), null);
            assertFalse(response.isSuccess());
            assertNotNull(response.getThrowable());

            HttpInterface http = new HttpClientFactory().getApacheInstance("TestAgent");
            http.sendHttpRequest(reset.url("/reset").toString(), 0, (String) null, true, 5);
            // The Apache client maps the reset to the generic -1.
            assertEquals(-1, http.getStatusCode());
        } finally {
            // Shut down in finally so a failed assertion does not leave this server running.
            reset.shutdown();
        }
    }

    @Test
    public void okHttpClientSendsRequestsAndMapsErrors() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("broken"));

        // The short read time-out set on the builder is what makes the NO_RESPONSE request below
        // fail.
        IpassHttpClient client = HttpClientFactory.getIpassHttpClientBuilder().setReadTimeout(1).createIpassHttpClient();
        HeaderMap headers = new HeaderMap();
        headers.addHeader("X-Test", "3");
        // The request id passed in, 7, comes back on the response unchanged.
        HttpResponse2 get = client.getSync(7, url("/get"), "TestAgent", headers);
        assertTrue(get.isSuccess());
        assertEquals("hello", get.getResponseBody());
        assertEquals(7, get.getRequestId());
        RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("3", recorded.getHeader("X-Test"));
        assertEquals("TestAgent", recorded.getHeader("User-Agent"));

        // The body and media type are sent as given; the check below uses startsWith because a
        // charset may be appended to the Content-Type.
        HttpResponse2 post = client.postSync(-1, url("/post"), "{\"a\":1}", "application/json", "TestAgent", null);
        // a server error is a reply, not a failure
        assertTrue(post.isSuccess());
        assertEquals(500, post.getResponseCode());
        RecordedRequest posted = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("{\"a\":1}", posted.getBody().readUtf8());
        assertTrue(posted.getHeader("Content-Type").startsWith("application/json"));

        // A single silent reply here; the time-out turns it into a failure with no response body.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        HttpResponse2 late = client.getSync(-1, url("/slow"), "TestAgent", null);
        assertFalse(late.isSuccess());
        assertNull(late.getResponseBody());
    }
}
