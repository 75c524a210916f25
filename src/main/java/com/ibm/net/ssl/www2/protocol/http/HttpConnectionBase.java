package com.ibm.net.ssl.www2.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * A plain network client: a socket to host:port, with a print stream for the
 * request and the input stream of the response.
 */
public class HttpConnectionBase {

    protected Socket socket;
    protected PrintStream printStream;
    protected InputStream inputStream;
    /** Encoding of the request line and headers. */
    protected String charset = "ISO-8859-1";

    protected HttpConnectionBase() {
    }

    /**
     * Opens a plain socket to host:port.
     */
    protected Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    /**
     * Connects to host:port and sets up the print stream of the request.
     */
    public void connect(String host, int port) throws IOException {
        socket = createSocket(host, port);
        printStream = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, charset);
        socket.setTcpNoDelay(true);
    }

    /**
     * Hands the connection back at the end of a response body; a plain client
     * keeps nothing alive, so it closes the socket.
     */
    public void finish() {
        closeSocket();
    }

    public void closeSocket() {
        try {
            socket.close();
        }
        catch (Exception e) { }
    }
}
