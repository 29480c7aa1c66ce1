/*
 * Builds OkHttp client builders whose TLS sockets come from a wrapping SSL socket factory. That
 * factory fixes the enabled TLS protocol versions and logs the version each handshake agrees on. A
 * single lazily created base client is the template. Each builder call copies it, optionally sets
 * a plain socket factory, loads the platform's default X509 trust manager and installs a
 * TlsSocketFactory built on an SSLContext that uses that manager. The two builder methods differ
 * in how they handle failure and in whether a host name and protocol list reach the factory.
 */
package app.http2;

import android.os.Build;

import app.util.DeviceIdentifier;
import app.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

class OkHttpUtil {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static OkHttpUtil instance = null;

    /**
     * Template client; builders from newBuilder keep sharing its connection pool and dispatcher.
     */
    private final OkHttpClient client;

    private OkHttpUtil() {
        // Default policy, timeout, dispatcher etc.
        client = new OkHttpClient.Builder().build();
    }

    private TrustManager[] loadDefaultTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        KeyStore nullKeyStore = null;
        TrustManagerFactory trustManagerFactory = null;
        trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CA certificates.
        trustManagerFactory.init(nullKeyStore);

        // Determine managed trust manager system default
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Both builder methods cast element 0 to X509TrustManager and hand it to OkHttp next to
        // the socket factory, so any shape other than exactly one X509TrustManager is rejected
        // here with IllegalStateException.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager))
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));

        return trustManagers;
    }

    public static OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }
        return instance;
    }

    /**
     * The TlsSocketFactory gets no host for logging and no protocol list, so on API 17 and later
     * it enables TLSv1 to TLSv1.2, and below that only TLSv1. Any failure while setting up TLS is
     * only logged. The builder is then returned without a custom SSL socket factory, which leaves
     * OkHttp's own TLS defaults.
     */
    OkHttpClient.Builder createClientBuilder(SocketFactory factory) {
        OkHttpClient.Builder builder = client.newBuilder();

        // A null factory keeps the shared client's socket factory.
        if (factory != null) {
            builder.socketFactory(factory);
        }

        try {
            TrustManager[] trustManagers = null;

            trustManagers = loadDefaultTrustManagers();

            TlsSocketFactory socketFactory = new TlsSocketFactory(null, trustManagers, null);
            // loadDefaultTrustManagers guarantees exactly one entry, so this check always passes
            // once that call has returned.
            if (trustManagers.length > 0) {
                builder.sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0]);
            }
        } catch (Exception e) {
            Logger.error("SMC.OkHttpUtil", (e.getMessage()));
        }

        return builder;
    }

    /**
     * Unlike createClientBuilder, this passes the host on for handshake log lines and lets
     * enabledTlsVersions choose the protocols; for example, {"TLSv1.2"} on API 21 enables only
     * TLSv1.2. If only the socket factory fails, the builder comes back without it. If the trust
     * managers cannot be loaded, the failure is rethrown unchecked to the caller.
     */
    OkHttpClient.Builder createTrustAllBuilder(String host, SocketFactory factory, String[] enabledTlsVersions) {
        OkHttpClient.Builder builder = client.newBuilder();

        if (factory != null) {
            builder.socketFactory(factory);
        }

        try {
            final TrustManager[] trustManagers = loadDefaultTrustManagers();

            TlsSocketFactory socketFactory = null;

            try {
                socketFactory = new TlsSocketFactory(host, trustManagers, enabledTlsVersions);
            } catch (Exception exception) {
                Logger.error("SMC.OkHttpUtil", "Cannot create TLSSocketFactory : ", exception.getMessage());
            }

            // Null here means the constructor threw and was logged above, so OkHttp's default SSL
            // socket factory stays in place.
            if (socketFactory != null) {
                builder.sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0]);
            }

            return builder;

        } catch (Exception exception) {

            throw new RuntimeException(exception);

        }
    }

    /**
     * Forwards every call to an SSLContext's socket factory and passes each new socket through
     * configureSocket. All sockets opened through it therefore get the same protocol list and
     * handshake logging.
     */
    private static class TlsSocketFactory extends javax.net.ssl.SSLSocketFactory {

        private final String host;
        private SSLSocketFactory delegate;
        /**
         * Kept when the SDK version is below JELLY_BEAN_MR1; only the constructor changes it.
         */
        private String[] protocols = {"TLSv1"};

        TlsSocketFactory(String host, final TrustManager[] trustManagers, String[] enabledTlsVersions) throws Exception {
            this.host = host;

            SSLContext context = null;

            try {
                // A failed getInstance or init leaves context null, which becomes a checked
                // exception below, so no factory is ever built without a delegate.
                context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers,
                        new SecureRandom());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                Logger.error("SMC.OkHttpUtil", "Cannot create SSLContext", e.getMessage());
            }

            if (context == null) {
                throw new Exception("Cannot create socketFactory");
            } else {
                delegate = context.getSocketFactory();

                // Below API 17 the argument is ignored and protocols stays {"TLSv1"}. From API 17,
                // a null or empty array gives TLSv1, TLSv1.1 and TLSv1.2, and any other array is
                // used as given. Every name in it must be supported by the socket, or
                // setEnabledProtocols throws IllegalArgumentException when a socket is created.
                if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (null == enabledTlsVersions || 0 == enabledTlsVersions.length)
                        this.protocols = new String[]{
                                "TLSv1",
                                "TLSv1.1",
                                "TLSv1.2"
                        };
                    else
                        this.protocols = enabledTlsVersions;
                }
            }
        }

        /**
         * Null and non-SSL sockets are returned unchanged. For SSL sockets the protocols are set
         * and a listener is added before any I/O, so the listener sees the handshake and logs the
         * version agreed on, with the host when one was given.
         */
        private Socket configureSocket(Socket socket) {
            if (null != socket && socket instanceof SSLSocket) {
                SSLSocket sock = ((SSLSocket) socket);

                sock.setEnabledProtocols(this.protocols);

                sock.addHandshakeCompletedListener(new HandshakeCompletedListener() {

                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                        if (null != event) {
                            try {
                                SSLSession session = event.getSession();
                                if (null != session) {
                                    if (null != host)
                                        Logger.info("SMC.OkHttpUtil", String.format("Tls protocol version used for url %s =  %s", host, session.getProtocol()));
                                    else
                                        Logger.info("SMC.OkHttpUtil", String.format("Tls protocol version used = %s", session.getProtocol()));
                                }
                            } catch (Exception e) {
                                // A failure while reading the session is only logged, so it never
                                // propagates out of the listener.
                                Logger.error("SMC.OkHttpUtil", "Exception occurred : " + e.getMessage());
                            }
                        }
                    }

                });
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return configureSocket(delegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket s; autoClose decides whether closing the
            // SSL socket also closes s.
            return configureSocket(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return configureSocket(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            return configureSocket(delegate.createSocket(address, port));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return configureSocket(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
