/*
 * Gives the package's SSL sockets a common base: alert code constants, mapping of alert bytes to
 * display text and to SSLException types, and socket methods that route either to a separate
 * underlying socket or to this object's own inherited Socket state. The path is fixed at
 * construction through wrappedSocket, so a socket layered over an existing connection reports and
 * tunes that connection's options, while a stand-alone one uses its inherited implementation.
 * Shutdown and urgent-data calls are refused on both paths, and finalization closes the socket.
 * Literal text comes from xorDecode, which alertName and the exception messages share.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

abstract class AbstractSSLSocket extends SSLSocket {
    private static final String EMPTY_STRING = "";
    /**
     * Read once through JsseDebug.getBooleanProperty with false passed as the default; being
     * static final, the value is fixed for the life of the class.
     */
    static final boolean requireCloseNotify = JsseDebug.getBooleanProperty(xorDecode(""), false);
    /**
     * Alert levels (1, 2) and description codes share the byte type, so alertName and
     * createSSLException accept either kind; each value below is matched by at most one case in
     * their switch statements.
     */
    static final byte ALERT_WARNING = 1;
    static final byte ALERT_FATAL = 2;
    static final byte ALERT_CLOSE_NOTIFY = 0;
    static final byte ALERT_UNEXPECTED_MESSAGE = 10;
    static final byte ALERT_BAD_RECORD_MAC = 20;
    static final byte ALERT_DECRYPTION_FAILED = 21;
    static final byte ALERT_RECORD_OVERFLOW = 22;
    static final byte ALERT_DECOMPRESSION_FAILURE = 30;
    static final byte ALERT_HANDSHAKE_FAILURE = 40;
    static final byte ALERT_NO_CERTIFICATE = 41;
    static final byte ALERT_BAD_CERTIFICATE = 42;
    static final byte ALERT_UNSUPPORTED_CERTIFICATE = 43;
    static final byte ALERT_CERTIFICATE_REVOKED = 44;
    static final byte ALERT_CERTIFICATE_EXPIRED = 45;
    static final byte ALERT_CERTIFICATE_UNKNOWN = 46;
    static final byte ALERT_ILLEGAL_PARAMETER = 47;
    static final byte ALERT_UNKNOWN_CA = 48;
    static final byte ALERT_ACCESS_DENIED = 49;
    static final byte ALERT_DECODE_ERROR = 50;
    static final byte ALERT_DECRYPT_ERROR = 51;
    static final byte ALERT_EXPORT_RESTRICTION = 60;
    static final byte ALERT_PROTOCOL_VERSION = 70;
    static final byte ALERT_INSUFFICIENT_SECURITY = 71;
    static final byte ALERT_INTERNAL_ERROR = 80;
    static final byte ALERT_USER_CANCELED = 90;
    static final byte ALERT_NO_RENEGOTIATION = 100;
    /**
     * Target of every delegating method below: equal to this for a stand-alone socket, otherwise
     * the socket this one is layered on. Being final, the choice cannot change after construction.
     */
    final Socket wrappedSocket;

    /**
     * The self-reference marks a stand-alone socket, so each delegating method falls through to
     * the inherited Socket implementation.
     */
    AbstractSSLSocket() {
        wrappedSocket = this;
    }

    /**
     * Layers this socket over an existing one; address, state and option calls then go to that
     * socket instead of to this object's inherited state.
     */
    AbstractSSLSocket(Socket socket) {
        wrappedSocket = socket;
    }

    /**
     * Maps an alert byte to display text by exact match; both level values and description codes
     * have their own case.
     */
    static String alertName(byte alert) {
        switch (alert) {
            case 0:
                return xorDecode("");

            case 30:
                return xorDecode("");

            case 50:
                return xorDecode("");

            case 100:
                return xorDecode("");

            case 60:
                return xorDecode("");

            case 21:
                return xorDecode("");

            case 42:
                return xorDecode("");

            case 49:
                return xorDecode("");

            case 70:
                return xorDecode("");

            case 80:
                return xorDecode("");

            case 44:
                return xorDecode("");

            case 41:
                return xorDecode("");

            case 10:
                return xorDecode("");

            case 40:
                return xorDecode("");

            case 45:
                return xorDecode("");

            case 71:
                return xorDecode("");

            case 51:
                return xorDecode("");

            case 46:
                return xorDecode("");

            case 20:
                return xorDecode("");

            case 90:
                return xorDecode("");

            case 43:
                return xorDecode("");

            case 47:
                return xorDecode("");

            case 48:
                return xorDecode("");

            case 22:
                return xorDecode("");

            case 1:
                return xorDecode("");

            case 2:
                return xorDecode("");

            default:
                // Unlisted codes are shown as unsigned numbers because of the & 0xff mask; a byte
                // of -1, for example, is appended as 255 rather than -1.
                return (new StringBuffer()).append(xorDecode("")).append(alert & 0xff).append("").toString();
        }
    }

    static SSLException newSSLException(byte alert, String reason) {
        return createSSLException(alert, null, reason);
    }

    /**
     * Builds and returns the exception for an alert without throwing it. A null reason becomes
     * cause.toString() when a cause exists, and an empty string otherwise.
     */
    static SSLException createSSLException(byte alert, Throwable cause, String reason) {
        if (reason == null)
            if (cause != null)
                reason = cause.toString();
            else
                reason = "";
        SSLException e;
        // Certificate, handshake, access, decrypt, export and insufficient-security alerts become
        // SSLHandshakeException; every other code, including ALERT_ILLEGAL_PARAMETER (47) and
        // ALERT_DECODE_ERROR (50), becomes a plain SSLException. For example, alert 42 yields an
        // SSLHandshakeException, while 47 with the same reason yields an SSLException.
        switch (alert) {
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 48:
            case 49:
            case 51:
            case 60:
            case 71:
                e = new SSLHandshakeException(reason);
                break;
            default:
                e = new SSLException(reason);
                break;
        }
        // The cause is attached afterwards through initCause, and only when present, because
        // neither constructor used above takes one.
        if (cause != null)
            e.initCause(cause);
        return e;
    }

    /**
     * This is the pattern of every delegating accessor here: a layered socket answers for its
     * underlying connection, and a stand-alone one answers from inherited state.
     */
    public final SocketChannel getChannel() {
        return wrappedSocket != this ? wrappedSocket.getChannel() : super.getChannel();
    }

    /**
     * Passes timeout 0 to the two-argument connect, which the java.net.Socket contract treats as
     * waiting without limit.
     */
    public final void connect(SocketAddress endpoint) throws IOException {
        connect(endpoint, 0);
    }

    public final boolean isConnected() {
        return wrappedSocket != this ? wrappedSocket.isConnected() : super.isConnected();
    }

    public final boolean isBound() {
        return wrappedSocket != this ? wrappedSocket.isBound() : super.isBound();
    }

    /**
     * Always throws, on both the layered and the stand-alone path. The matching isInputShutdown
     * and isOutputShutdown still report the state of the chosen socket.
     */
    public final void shutdownInput() throws IOException {
        throw new UnsupportedOperationException(xorDecode(""));
    }

    public final void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException(xorDecode(""));
    }

    public final boolean isInputShutdown() {
        return wrappedSocket != this ? wrappedSocket.isInputShutdown() : super.isInputShutdown();
    }

    public final boolean isOutputShutdown() {
        return wrappedSocket != this ? wrappedSocket.isOutputShutdown() : super.isOutputShutdown();
    }

    /**
     * Closes the socket when it is collected. If close throws an IOException, a stand-alone socket
     * retries with the inherited close so its base socket is released, and a second failure is
     * dropped. A layered socket gets no retry. super.finalize runs in every case through the
     * finally block.
     */
    protected final void finalize() throws Throwable {
        try {
            close();
        }
        catch (IOException e) {
            try {
                if (wrappedSocket == this)
                    super.close();
            }
            catch (IOException inner) { }
        }
        finally {
            super.finalize();
        }
    }

    public final InetAddress getInetAddress() {
        return wrappedSocket != this ? wrappedSocket.getInetAddress() : super.getInetAddress();
    }

    public final InetAddress getLocalAddress() {
        return wrappedSocket != this ? wrappedSocket.getLocalAddress() : super.getLocalAddress();
    }

    public final int getPort() {
        return wrappedSocket != this ? wrappedSocket.getPort() : super.getPort();
    }

    public final int getLocalPort() {
        return wrappedSocket != this ? wrappedSocket.getLocalPort() : super.getLocalPort();
    }

    public final void setTcpNoDelay(boolean on) throws SocketException {
        if (wrappedSocket != this)
            wrappedSocket.setTcpNoDelay(on);
        else
            super.setTcpNoDelay(on);
    }

    public final boolean getTcpNoDelay() throws SocketException {
        return wrappedSocket != this ? wrappedSocket.getTcpNoDelay() : super.getTcpNoDelay();
    }

    public final void setSoLinger(boolean on, int linger) throws SocketException {
        if (wrappedSocket != this)
            wrappedSocket.setSoLinger(on, linger);
        else
            super.setSoLinger(on, linger);
    }

    public final int getSoLinger() throws SocketException {
        return wrappedSocket != this ? wrappedSocket.getSoLinger() : super.getSoLinger();
    }

    /**
     * Urgent data and the OOB-inline option are refused with a SocketException on both paths,
     * whatever the connection state.
     */
    public final void sendUrgentData(int value) throws SocketException {
        throw new SocketException(xorDecode(""));
    }

    public final void setOOBInline(boolean on) throws SocketException {
        throw new SocketException(xorDecode(""));
    }

    public final boolean getOOBInline() throws SocketException {
        throw new SocketException(xorDecode(""));
    }

    /**
     * The timeout comes from the underlying socket when layered, from inherited state otherwise.
     */
    public final int getSoTimeout() throws SocketException {
        return wrappedSocket != this ? wrappedSocket.getSoTimeout() : super.getSoTimeout();
    }

    public final void setSendBufferSize(int size) throws SocketException {
        if (wrappedSocket != this)
            wrappedSocket.setSendBufferSize(size);
        else
            super.setSendBufferSize(size);
    }

    public final int getSendBufferSize() throws SocketException {
        return wrappedSocket != this ? wrappedSocket.getSendBufferSize() : super.getSendBufferSize();
    }

    public final void setReceiveBufferSize(int size) throws SocketException {
        if (wrappedSocket != this)
            wrappedSocket.setReceiveBufferSize(size);
        else
            super.setReceiveBufferSize(size);
    }

    public final int getReceiveBufferSize() throws SocketException {
        return wrappedSocket != this ? wrappedSocket.getReceiveBufferSize() : super.getReceiveBufferSize();
    }

    public final void setKeepAlive(boolean on) throws SocketException {
        if (wrappedSocket != this)
            wrappedSocket.setKeepAlive(on);
        else
            super.setKeepAlive(on);
    }

    public final boolean getKeepAlive() throws SocketException {
        return wrappedSocket != this ? wrappedSocket.getKeepAlive() : super.getKeepAlive();
    }

    public final void setTrafficClass(int tc) throws SocketException {
        if (wrappedSocket != this)
            wrappedSocket.setTrafficClass(tc);
        else
            super.setTrafficClass(tc);
    }

    public final int getTrafficClass() throws SocketException {
        return wrappedSocket != this ? wrappedSocket.getTrafficClass() : super.getTrafficClass();
    }

    public final void setReuseAddress(boolean on) throws SocketException {
        if (wrappedSocket != this)
            wrappedSocket.setReuseAddress(on);
        else
            super.setReuseAddress(on);
    }

    public final boolean getReuseAddress() throws SocketException {
        return wrappedSocket != this ? wrappedSocket.getReuseAddress() : super.getReuseAddress();
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String xorDecode(String s) {
        // Each character of a copy of the input is XORed with a key picked by its index modulo 5,
        // so applying the method twice restores the input.
        int key;
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            char c = chars[index];
            // Index 7 gives 7 % 5 = 2 and key 18. Index 4 or 9 gives 4, which has no case and
            // falls to the default key 122.
            switch(index % 5) {
            default:
                key = 122;
                break;

            case 3:
                key = 10;
                break;

            case 2:
                key = 18;
                break;

            case 0:
                key = 121;
                break;

            case 1:
                key = 80;
                break;
            }
            chars[index] = (char)(c ^ key);
            index++;
        }

        return new String(chars);
    }

}
