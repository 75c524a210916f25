package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The identifier of a session: up to 32 bytes, compared by value.
 */
final class SessionIdentifier {

    private final byte[] id;

    // a new random identifier, or the empty one of a session that cannot be resumed
    SessionIdentifier(boolean random, SecureRandom generator) {
        id = new byte[random ? 32 : 0];
        if (random) {
            generator.nextBytes(id);
        }
    }

    SessionIdentifier(byte[] id) {
        this.id = id.clone();
    }

    int length() {
        return id.length;
    }

    byte[] getBytes() {
        return id.clone();
    }

    public boolean equals(Object obj) {
        return (obj instanceof SessionIdentifier) && Arrays.equals(id, ((SessionIdentifier) obj).id);
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }

    public String toString() {
        StringBuffer hex = new StringBuffer(2 * id.length);
        for (int i = 0; i < id.length; i++) {
            hex.append(Character.forDigit((id[i] >> 4) & 0xf, 16)).append(Character.forDigit(id[i] & 0xf, 16));
        }
        return hex.toString();
    }
}
