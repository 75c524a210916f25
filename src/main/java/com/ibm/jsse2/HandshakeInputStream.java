package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake input stream: holds one received handshake message and reads
 * its fields. The bytes read so far are folded into the handshake hashes
 * when they are committed.
 */
final class HandshakeInputStream extends ByteArrayInputStream {

    private final HandshakeHashes hashes;

    // end of the bytes already hashed
    private int hashed;

    HandshakeInputStream(HandshakeHashes hashes) {
        super(new byte[0]);
        this.hashes = hashes;
    }

    // the message to read next, from its type byte on
    void setMessage(byte[] message) {
        buf = message;
        pos = mark = hashed = 0;
        count = message.length;
    }

    // folds the bytes read since the last commit into the handshake hashes
    void commit() {
        hashes.update(buf, hashed, pos - hashed);
        hashed = pos;
    }

    // leaves the bytes read since the last commit out of the hashes
    void drop() {
        hashed = pos;
    }

    int readUint8() throws IOException {
        int b = read();
        if (b < 0) {
            throw new SSLProtocolException("Handshake message too short");
        }
        return b;
    }

    int readUint16() throws IOException {
        return (readUint8() << 8) | readUint8();
    }

    int readUint24() throws IOException {
        return (readUint8() << 16) | readUint16();
    }

    byte[] readVector8() throws IOException {
        return readFully(readUint8());
    }

    byte[] readVector16() throws IOException {
        return readFully(readUint16());
    }

    byte[] readFully(int length) throws IOException {
        if (length > available()) {
            throw new SSLProtocolException("Handshake message too short");
        }
        byte[] b = new byte[length];
        read(b, 0, length);
        return b;
    }
}
