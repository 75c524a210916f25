/*
 * Holds the 32 random bytes of a hello message. A fresh value is filled from the generator, then
 * its first four bytes are overwritten with the low 32 bits of the current time in seconds, high
 * byte first. A received value takes exactly 32 bytes from the message, and print shows them as 64
 * hex digits.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * The 32 random bytes of a hello message; the first four are the time in
 * seconds.
 */
final class HandshakeRandom {

    final byte[] bytes = new byte[32];

    HandshakeRandom(SecureRandom generator) {
        generator.nextBytes(bytes);
        long seconds = System.currentTimeMillis() / 1000;
        bytes[0] = (byte) (seconds >> 24);
        bytes[1] = (byte) (seconds >> 16);
        bytes[2] = (byte) (seconds >> 8);
        bytes[3] = (byte) seconds;
    }

    HandshakeRandom(HandshakeInputStream in) throws IOException {
        System.arraycopy(in.readFully(bytes.length), 0, bytes, 0, bytes.length);
    }

    void write(HandshakeOutputStream out) throws IOException {
        out.write(bytes);
    }

    void print(PrintStream out) {
        StringBuffer hex = new StringBuffer(64);
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xf masks undo sign extension, so the byte -1 prints as "ff".
            hex.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
        }
        out.println(hex);
    }
}
