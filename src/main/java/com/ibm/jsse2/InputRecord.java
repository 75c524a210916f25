package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * One received record: its header and fragment are read from a stream, then
 * decrypted and checked, and its payload is read like a stream. Handshake
 * messages that span records are put together here.
 */
final class InputRecord extends ByteArrayInputStream {

    static final int HEADER_SIZE = 5;

    // largest plaintext fragment
    static final int MAX_DATA = 16384;

    // largest fragment on the wire: plaintext with MAC and padding
    static final int MAX_FRAGMENT = MAX_DATA + 2048;

    private byte type;

    private ProtocolVersion recordVersion = ProtocolVersion.DEFAULT;

    // set while the payload is application data for the reader
    boolean appDataValid;

    // the start of a handshake message whose end has not arrived yet
    private byte[] handshakeState = new byte[0];

    InputRecord() {
        super(new byte[HEADER_SIZE + MAX_FRAGMENT], 0, 0);
    }

    byte contentType() {
        return type;
    }

    void setAppDataValid(boolean valid) {
        appDataValid = valid;
    }

    ProtocolVersion getRecordVersion() {
        return recordVersion;
    }

    void setRecordVersion(ProtocolVersion version) {
        recordVersion = version;
    }

    byte[] getHandshakeState() {
        return handshakeState;
    }

    void setHandshakeState(byte[] state) {
        handshakeState = state;
    }

    // empties the record for the next read
    void prepare() {
        pos = count = 0;
        appDataValid = false;
    }

    public void close() {
        pos = count;
        appDataValid = false;
    }

    /**
     * Reads one record from the stream, after flushing what is pending on the
     * output side of the connection.
     */
    void readRecord(InputStream in, OutputStream out) throws IOException {
        out.flush();
        prepare();
        readFully(in, 0, HEADER_SIZE);
        int length = ((buf[3] & 0xff) << 8) | (buf[4] & 0xff);
        if (buf[1] != 3) {
            throw new SSLProtocolException("Unsupported record version " + (buf[1] & 0xff) + "." + (buf[2] & 0xff));
        }
        if (length > MAX_FRAGMENT) {
            throw new SSLProtocolException("Record too long: " + length);
        }
        readFully(in, HEADER_SIZE, length);
        type = buf[0];
        recordVersion = ProtocolVersion.of(buf[1], buf[2]);
        pos = HEADER_SIZE;
        count = HEADER_SIZE + length;
    }

    /**
     * Reads one record from the engine's source buffers; when they do not hold
     * a whole record, an SSLException caused by BufferUnderflowException.
     */
    void readRecord(InputStream in, RecordBuffer out) throws IOException {
        try {
            readRecord(in, (OutputStream) out);
        } catch (EOFException e) {
            throw (SSLException) new SSLException("Incomplete record").initCause(new BufferUnderflowException());
        }
    }

    private void readFully(InputStream in, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new EOFException("End of stream inside a record");
            }
            off += n;
            len -= n;
        }
    }

    // whether the application data would not fit size bytes
    boolean wouldOverflow(int size, CipherState state) {
        return type == 23 && count - HEADER_SIZE - state.size() > size;
    }

    void decrypt(CipherSpec spec) throws BadPaddingException {
        count = HEADER_SIZE + spec.decrypt(buf, HEADER_SIZE, count - HEADER_SIZE);
    }

    /**
     * Checks and removes the MAC at the end of the payload.
     */
    boolean checkMac(CipherState state) {
        int macSize = state.size();
        int length = count - HEADER_SIZE - macSize;
        if (macSize == 0) {
            return true;
        }
        if (length < 0) {
            return false;
        }
        byte[] mac = state.compute(type, buf, HEADER_SIZE, length);
        byte[] received = new byte[macSize];
        System.arraycopy(buf, count - macSize, received, 0, macSize);
        count -= macSize;
        return MessageDigest.isEqual(mac, received);
    }

    /**
     * Moves the unread payload behind the handshake bytes kept from earlier
     * records, and returns the next whole handshake message (type, length,
     * body), or null while it is incomplete.
     */
    byte[] nextHandshakeMessage() {
        if (count > pos) {
            byte[] joined = new byte[handshakeState.length + count - pos];
            System.arraycopy(handshakeState, 0, joined, 0, handshakeState.length);
            System.arraycopy(buf, pos, joined, handshakeState.length, count - pos);
            handshakeState = joined;
            pos = count;
        }
        if (handshakeState.length < 4) {
            return null;
        }
        int length = 4 + (((handshakeState[1] & 0xff) << 16) | ((handshakeState[2] & 0xff) << 8)
                | (handshakeState[3] & 0xff));
        if (handshakeState.length < length) {
            return null;
        }
        byte[] message = new byte[length];
        byte[] rest = new byte[handshakeState.length - length];
        System.arraycopy(handshakeState, 0, message, 0, length);
        System.arraycopy(handshakeState, length, rest, 0, rest.length);
        handshakeState = rest;
        return message;
    }
}
