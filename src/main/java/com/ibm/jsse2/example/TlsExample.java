/*
 * Loads a PKCS12 keystore, builds key and trust managers from it and initializes an SSLContext
 * from the registered TlsProvider. A server thread on a free loopback port answers one line with a
 * prefix. Meanwhile the main thread, as client, handshakes, sends a line and prints the reply and
 * the session's protocol and suite. The main thread joins the server thread before the server
 * socket closes. runEngines then repeats the exchange with two engines that pass records through
 * two shared buffers.
 */
package com.ibm.jsse2.example;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse2.TlsProvider;

/**
 * Registers the provider, runs a TLS server and a client on 127.0.0.1 with the
 * key and certificate of a small keystore (the client trusts the same
 * certificate), sends a line each way and prints the session's protocol and
 * cipher suite; then handshakes a pair of engines through buffers and sends a
 * line from one to the other. Argument: the keystore (default
 * example/keystore.p12, password "changeit").
 */
public final class TlsExample {

    private TlsExample() {
    }

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Without an argument, the keystore path is resolved against the working directory.
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "example/keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client accepts the server's own
        // certificate.
        tmf.init(keyStore);

        Provider provider = new TlsProvider();
        Security.addProvider(provider);
        SSLContext context = SSLContext.getInstance("TLS", provider);
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose a free port, read back later with getLocalPort, and a
        // backlog of 1 is enough for the single client.
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            Thread serverThread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    // Autoflush on println sends the reply before try-with-resources closes the
                    // socket.
                    out.println("server got: " + in.readLine());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            serverThread.start();
            try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                client.startHandshake();
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                out.println("hello from the client");
                System.out.println(in.readLine());
                System.out.println("protocol " + client.getSession().getProtocol()
                        + ", cipher suite " + client.getSession().getCipherSuite());
            }
            // Joining inside the try keeps the server socket open until the accepting thread is
            // done.
            serverThread.join();
        }
        runEngines(context);
    }

    /**
     * The same through a pair of engines: handshake through buffers, then one
     * line from the client to the server.
     */
    private static void runEngines(SSLContext context) throws Exception {
        SSLEngine client = context.createSSLEngine("127.0.0.1", 443);
        SSLEngine server = context.createSSLEngine();
        client.setUseClientMode(true);
        server.setUseClientMode(false);
        // Each network buffer is one packet in size and holds the bytes one engine wrote until the
        // other reads them.
        int packet = client.getSession().getPacketBufferSize();
        ByteBuffer toServer = ByteBuffer.allocate(packet);
        ByteBuffer toClient = ByteBuffer.allocate(packet);
        ByteBuffer serverApp = ByteBuffer.allocate(client.getSession().getApplicationBufferSize());
        client.beginHandshake();
        server.beginHandshake();
        // The loop steps the client and then the server until neither reports a handshake. It is
        // capped at 100 rounds so a stalled handshake cannot loop forever.
        for (int i = 0; i < 100 && (handshaking(client) || handshaking(server)); i++) {
            // The client's received application data goes to a fresh throwaway buffer of the same
            // size on each step.
            step(client, toClient, toServer, ByteBuffer.allocate(serverApp.capacity()));
            step(server, toServer, toClient, serverApp);
        }
        // This expects the handshake to be finished: one wrap writes the line into toServer, which
        // is then flipped for reading.
        client.wrap(ByteBuffer.wrap("hello from the client engine".getBytes("UTF-8")), toServer);
        toServer.flip();
        server.unwrap(toServer, serverApp);
        serverApp.flip();
        // After the flip, the limit is where unwrap left the position, so the string covers the
        // bytes from the start up to there.
        System.out.println("server engine got: " + new String(serverApp.array(), 0, serverApp.limit(), "UTF-8"));
        System.out.println("engine protocol " + server.getSession().getProtocol()
                + ", cipher suite " + server.getSession().getCipherSuite());
    }

    private static boolean handshaking(SSLEngine engine) {
        return engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
    }

    // does what the engine's handshake needs next: run its tasks, wrap into out or unwrap from in
    private static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out, ByteBuffer app) throws SSLException {
        switch (engine.getHandshakeStatus()) {
        case NEED_TASK:
            for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
                task.run();
            }
            break;
        case NEED_WRAP:
            engine.wrap(ByteBuffer.allocate(0), out);
            break;
        case NEED_UNWRAP:
            // The in buffer stays in write mode between steps. It is flipped for reading, then
            // compact keeps any unread bytes and returns it to write mode.
            in.flip();
            engine.unwrap(in, app);
            in.compact();
            break;
        default:
            break;
        }
    }
}
