/*
 * Holds a Diffie-Hellman public value as unsigned big-endian bytes. It is built from a BigInteger
 * when sending, or read as a 16-bit-length vector when receiving. The body length counts the two
 * length bytes plus the value.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * The Diffie-Hellman client key exchange: the client's public value.
 */
final class ClientKeyExchangeRaw extends HandshakeMessage {

    private final byte[] publicValue;

    ClientKeyExchangeRaw(BigInteger publicValue) {
        this.publicValue = toUnsignedBytes(publicValue);
    }

    ClientKeyExchangeRaw(HandshakeInputStream in) throws IOException {
        publicValue = in.readVector16();
    }

    /**
     * Signum 1 keeps the value positive even when its first byte has the high bit set.
     */
    BigInteger getPublicValue() {
        return new BigInteger(1, publicValue);
    }

    int messageType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    int bodyLength() {
        return 2 + publicValue.length;
    }

    void writeBody(HandshakeOutputStream out) throws IOException {
        out.writeVector16(publicValue);
    }

    void printBody(PrintStream out) throws IOException {
        out.println("Diffie-Hellman public value, " + publicValue.length + " bytes");
    }
}
