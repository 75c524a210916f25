/*
 * Provides the context behind the sockets, server sockets and engines. engineInit must run first,
 * because the key and trust managers, the random source and both session caches are null until it
 * does. The inner factories and the engine methods pass this context to every connection they
 * make. Each connection then reads its managers, random source, caches and ephemeral key cache
 * through the getters.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL context of the provider: the key and trust managers, the source of
 * randomness, the session caches of both sides and the ephemeral RSA keys;
 * it makes the sockets, server sockets and engines.
 */
final class HandshakeConfig extends SSLContextSpi {

    // names of the protocols enabled on new connections
    final String[] protocols = ProtocolList.getSupported().getProtocolNames();

    /**
     * The first X509KeyManager in the array given to engineInit.
     */
    private X509KeyManager keyManager;

    /**
     * The first X509TrustManager in the array given to engineInit.
     */
    private X509TrustManager trustManager;

    private SecureRandom random;

    private SessionCache clientCache;

    private SessionCache serverCache;

    private final KeyPairCache ephemeralKeyManager = new KeyPairCache();

    /**
     * A null array is replaced by the managers of the default factory algorithm. The key manager
     * factory is initialised with no keystore, and the trust manager factory with the default
     * keystore. A null random falls back to a new SecureRandom. Each call creates fresh, empty
     * session caches.
     */
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
        try {
            if (km == null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(null, null);
                km = kmf.getKeyManagers();
            }
            if (tm == null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                tm = tmf.getTrustManagers();
            }
        } catch (GeneralSecurityException e) {
            // Factory failures are rethrown as KeyManagementException, with the original exception
            // kept as the cause.
            throw (KeyManagementException) new KeyManagementException(e.getMessage()).initCause(e);
        }
        for (int i = 0; keyManager == null && i < km.length; i++) {
            if (km[i] instanceof X509KeyManager) {
                keyManager = (X509KeyManager) km[i];
            }
        }
        for (int i = 0; trustManager == null && i < tm.length; i++) {
            if (tm[i] instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm[i];
            }
        }
        // The context fails unless both an X.509 key manager and an X.509 trust manager were
        // found.
        if (keyManager == null || trustManager == null) {
            throw new KeyManagementException("No X.509 key manager or trust manager given");
        }
        random = (sr != null) ? sr : new SecureRandom();
        clientCache = new SessionCache();
        serverCache = new SessionCache();
    }

    SecureRandom getSecureRandom() {
        return random;
    }

    X509KeyManager getX509KeyManager() {
        return keyManager;
    }

    X509TrustManager getX509TrustManager() {
        return trustManager;
    }

    KeyPairCache getEphemeralKeyManager() {
        return ephemeralKeyManager;
    }

    public SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }

    public SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return new SocketFactory();
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new ServerSocketFactory();
    }

    protected SSLEngine engineCreateSSLEngine() {
        // An engine with no peer gets a null host and port -1.
        return new SslEngine(new SslEngineImpl(this), null, -1);
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return new SslEngine(new SslEngineImpl(this, host, port), host, port);
    }

    /**
     * Both methods go by the lists as the code uses them: the strong list is reported as the
     * default suites, and the default list as the supported suites.
     */
    private final class SocketFactory extends SSLSocketFactory {

        public String[] getDefaultCipherSuites() {
            return CipherSuiteList.getStrong().getNames();
        }

        public String[] getSupportedCipherSuites() {
            return CipherSuiteList.getDefault().getNames();
        }

        public Socket createSocket() {
            return new SslSocket(HandshakeConfig.this);
        }

        public Socket createSocket(String host, int port) throws IOException {
            return new SslSocket(HandshakeConfig.this, host, port);
        }

        public Socket createSocket(InetAddress address, int port) throws IOException {
            return new SslSocket(HandshakeConfig.this, address, port);
        }

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return new SslSocket(HandshakeConfig.this, host, port, localAddress, localPort);
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return new SslSocket(HandshakeConfig.this, address, port, localAddress, localPort);
        }

        // layers SSL over a connected socket
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return new SslSocket(HandshakeConfig.this, socket, host, port, autoClose);
        }
    }

    /**
     * Server sockets made here share this context's managers and server session cache.
     */
    private final class ServerSocketFactory extends SSLServerSocketFactory {

        public String[] getDefaultCipherSuites() {
            return CipherSuiteList.getStrong().getNames();
        }

        public String[] getSupportedCipherSuites() {
            return CipherSuiteList.getDefault().getNames();
        }

        public ServerSocket createServerSocket() throws IOException {
            return new SSLServerSocketImpl(HandshakeConfig.this);
        }

        public ServerSocket createServerSocket(int port) throws IOException {
            // A backlog of 50 is used when none is given.
            return new SSLServerSocketImpl(port, 50, HandshakeConfig.this);
        }

        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            return new SSLServerSocketImpl(port, backlog, HandshakeConfig.this);
        }

        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
            return new SSLServerSocketImpl(port, backlog, address, HandshakeConfig.this);
        }
    }
}
