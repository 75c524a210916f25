/*
 * Listens for TCP connections and turns each accepted one into an SslSocket carrying this
 * listener's SSL settings: enabled cipher suites and protocols, client-auth mode, client or server
 * role, and whether new sessions may be created. Each constructor sets these defaults and then
 * calls init, which requires a handshake configuration and starts from CipherSuiteList.getStrong()
 * and a ProtocolList built from the configuration's protocols. accept first runs
 * checkCipherSuites, whose success is cached in cipherSuitesChecked until setEnabledCipherSuites
 * replaces the list. It then builds the socket, binds the accepted connection to it and sets up
 * its streams.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

final class SSLServerSocketImpl extends SSLServerSocket {
    private HandshakeConfig context; // never null
    /**
     * Holds a single SslSocket CLIENT_AUTH constant, so need and want exclude each other.
     * setNeedClientAuth(true) clears want, and setting either one to false resets the mode to none
     * even if the other was on.
     */
    private byte clientAuthMode;
    private boolean serverMode;
    private boolean enableSessionCreation;
    private CipherSuiteList cipherSuites;
    private ProtocolList protocols;
    /**
     * True once a check has found a usable suite in the current list, and cleared whenever the
     * list is replaced.
     */
    private boolean cipherSuitesChecked;

    SSLServerSocketImpl(int port, int backlog, HandshakeConfig config) throws IOException, SSLException {
        super(port, backlog);
        clientAuthMode = 0;
        serverMode = true;
        enableSessionCreation = true;
        cipherSuites = null;
        protocols = null;
        cipherSuitesChecked = false;
        init(config);
    }

    SSLServerSocketImpl(int port, int backlog, InetAddress localAddress, HandshakeConfig config) throws IOException {
        super(port, backlog, localAddress);
        clientAuthMode = 0;
        serverMode = true;
        enableSessionCreation = true;
        cipherSuites = null;
        protocols = null;
        cipherSuitesChecked = false;
        init(config);
    }

    SSLServerSocketImpl(HandshakeConfig config) throws IOException {
        clientAuthMode = 0;
        serverMode = true;
        enableSessionCreation = true;
        cipherSuites = null;
        protocols = null;
        cipherSuitesChecked = false;
        init(config);
    }

    private void init(HandshakeConfig config) throws SSLException {
        // A null configuration ends construction with an SSLException, so context is set in every
        // instance that exists.
        if (config == null)
            throw new SSLException(xorDecode(""));
        context = config;
        cipherSuites = CipherSuiteList.getStrong();
        protocols = new ProtocolList(config.protocols);
    }

    public String[] getSupportedCipherSuites() {
        CipherSuiteList.reset();
        return CipherSuiteList.getDefault().getNames();
    }

    public synchronized String[] getEnabledCipherSuites() {
        return cipherSuites.getNames();
    }

    /**
     * Clearing the flag forces the next accept to test the new suites before any connection is
     * taken.
     */
    public synchronized void setEnabledCipherSuites(String names[]) {
        cipherSuites = new CipherSuiteList(names);
        cipherSuitesChecked = false;
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().getProtocolNames();
    }

    /**
     * Protocols are not covered by the cached check, so changing them alone does not trigger a new
     * test.
     */
    public synchronized void setEnabledProtocols(String names[]) {
        protocols = new ProtocolList(names);
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.getProtocolNames();
    }

    public void setNeedClientAuth(boolean flag) {
        clientAuthMode = flag ? SslSocket.CLIENT_AUTH_NEED : SslSocket.CLIENT_AUTH_NONE;
    }

    public boolean getNeedClientAuth() {
        return clientAuthMode == SslSocket.CLIENT_AUTH_NEED;
    }

    public void setWantClientAuth(boolean flag) {
        clientAuthMode = flag ? SslSocket.CLIENT_AUTH_WANT : SslSocket.CLIENT_AUTH_NONE;
    }

    public boolean getWantClientAuth() {
        return clientAuthMode == SslSocket.CLIENT_AUTH_WANT;
    }

    /**
     * Stored inverted in serverMode. Client mode also makes checkCipherSuites return without
     * testing.
     */
    public void setUseClientMode(boolean flag) {
        serverMode = !flag;
    }

    public boolean getUseClientMode() {
        return !serverMode;
    }

    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    public Socket accept() throws IOException {
        // The check runs before implAccept, so when no enabled suite is usable, accept throws
        // without taking a pending connection.
        checkCipherSuites();
        SslSocket sock = new SslSocket(context, serverMode, cipherSuites, clientAuthMode, enableSessionCreation, protocols);
        // implAccept attaches the accepted connection to sock. Streams are set up only after that,
        // once there is a connection behind the socket.
        implAccept(sock);
        sock.initStreams();
        return sock;
    }

    // Checks once, until the cipher suites change, that an enabled suite is usable by the handshaker.
    private void checkCipherSuites() throws IOException {
        // Holding the lock keeps the synchronized setEnabledCipherSuites from swapping the list or
        // the flag in the middle of a check.
        synchronized (this) {
            if (cipherSuitesChecked)
                return;
            // Client mode returns without setting the flag, so each accept in that mode comes back
            // here and returns at once.
            if (!serverMode)
                return;
            // A throwaway socket supplies a server handshaker built with the same settings as real
            // connections. Suites are tried in list order, and the first one tryCipherSuite
            // accepts ends the check.
            SslSocket socket = new SslSocket(context, serverMode, cipherSuites, clientAuthMode, enableSessionCreation, protocols);
            ServerHandshaker handshaker = socket.getHandshaker();
            for (Iterator iterator = cipherSuites.iterator(); iterator.hasNext();) {
                CipherSuite cipherSuite = (CipherSuite)iterator.next();
                if (handshaker.tryCipherSuite(cipherSuite, true)) {
                    cipherSuitesChecked = true;
                    return;
                }
            }

            // Reached when no suite passes, including when the list is empty. The flag stays
            // false, so the next accept runs the check again.
            throw new SSLException(xorDecode(""));
        }
    }

    public String toString() {
        return (new StringBuffer()).append(xorDecode("")).append(super.toString()).append("").toString();
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String xorDecode(String s) {
        // Uses its own key cycle: index modulo 5 values 0, 1, 2 and 3 select 85, 54, 29 and 3, and
        // 4 falls to the default 9. For example, index 8 gives 3 and key 3.
        int key;
        char keys[] = s.toCharArray();
        int length = keys.length;
        int i = 0;
        while (i < length) {
            char c = keys[i];
            switch(i % 5) {
            default:
                key = 9;
                break;

            case 3:
                key = 3;
                break;

            case 2:
                key = 29;
                break;

            case 0:
                key = 85;
                break;

            case 1:
                key = 54;
                break;
            }
            keys[i] = (char)(c ^ key);
            i++;
        }

        return new String(keys);
    }

}
