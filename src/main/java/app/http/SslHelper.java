package app.http;

import app.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS set-up for the HTTP clients. A new helper leaves the default certificate and hostname
 * checks in place; allowAllHostname relaxes the hostname check of httpClientAllowAllSSL.
 */
public class SslHelper {
    private static final String TAG = "OM.SslHelper";

    private boolean allowAllHostnames = false;

    /**
     * Hostnames are no longer checked against the certificate on the clients this helper sets up.
     */
    public void allowAllHostname() {
        allowAllHostnames = true;
    }

    /**
     * Registers an https scheme on the client that checks the server certificate against the
     * platform's trusted certificates. The given TLS protocol versions (the callers pass the
     * profile's TLS protocols; null keeps the platform's) are enabled on each socket, and each
     * socket reports its handshake to the listener.
     */
    public void httpClientAllowAllSSL(DefaultHttpClient httpClient, final String[] allowedProtocols,
                                      final HandshakeCompletedListener listener) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // no trust managers given: the platform's default ones check the server certificate
            context.init(null, null, new SecureRandom());

            X509HostnameVerifier verifier = allowAllHostnames
                    ? SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
                    : SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            TlsSocketFactory socketFactory = new TlsSocketFactory(context.getSocketFactory(), verifier,
                    allowedProtocols, listener);
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
        } catch (Exception e) {
            Logger.error(TAG, "httpClientAllowAllSSL: " + e.getMessage());
        }
    }

    /**
     * Opens the TLS sockets of the https scheme: the protocols are enabled and the listener
     * added before the handshake, and the host name is checked after it.
     */
    private static class TlsSocketFactory implements LayeredSocketFactory {
        private final javax.net.ssl.SSLSocketFactory delegate;
        private final X509HostnameVerifier verifier;
        private final String[] protocols;
        private final HandshakeCompletedListener listener;

        TlsSocketFactory(javax.net.ssl.SSLSocketFactory delegate, X509HostnameVerifier verifier,
                         String[] protocols, HandshakeCompletedListener listener) {
            this.delegate = delegate;
            this.verifier = verifier;
            this.protocols = protocols;
            this.listener = listener;
        }

        private SSLSocket prepare(Socket socket) {
            SSLSocket ssl = (SSLSocket) socket;
            if (protocols != null && protocols.length > 0) {
                try {
                    ssl.setEnabledProtocols(protocols);
                } catch (IllegalArgumentException e) {
                    Logger.error(TAG, "unsupported TLS protocol: " + e.getMessage());
                }
            }
            if (listener != null)
                ssl.addHandshakeCompletedListener(listener);
            return ssl;
        }

        @Override
        public Socket createSocket() throws IOException {
            return prepare(delegate.createSocket());
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                    HttpParams params) throws IOException {
            SSLSocket ssl = (SSLSocket) (sock != null ? sock : createSocket());
            if (localAddress != null || localPort > 0)
                ssl.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
            ssl.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            ssl.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            ssl.startHandshake();
            verifier.verify(host, ssl);
            return ssl;
        }

        @Override
        public boolean isSecure(Socket sock) {
            return sock instanceof SSLSocket;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            SSLSocket ssl = prepare(delegate.createSocket(socket, host, port, autoClose));
            ssl.startHandshake();
            verifier.verify(host, ssl);
            return ssl;
        }
    }
}
