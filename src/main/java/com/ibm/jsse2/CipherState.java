package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The record MAC of one direction of a connection: the MAC secret and the
 * sequence number. SSL 3.0 uses its own keyed hash with the pads, TLS uses
 * HMAC over the sequence number, type, version and length of the record.
 */
final class CipherState {

    // no MAC, before the first change_cipher_spec
    static final CipherState NULL = new CipherState();

    static final byte[] MD5_PAD1 = pad(0x36, 48);

    static final byte[] MD5_PAD2 = pad(0x5c, 48);

    static final byte[] SHA_PAD1 = pad(0x36, 40);

    static final byte[] SHA_PAD2 = pad(0x5c, 40);

    private final MessageDigest digest;

    private final byte[] secret;

    private final ProtocolVersion version;

    private final int size;

    private long sequence;

    private CipherState() {
        digest = null;
        secret = null;
        version = null;
        size = 0;
    }

    CipherState(CipherSuite.MacAlg mac, ProtocolVersion version, byte[] secret) throws NoSuchAlgorithmException {
        this.version = version;
        this.secret = secret;
        this.size = mac.size;
        this.digest = (size == 0) ? null : MessageDigest.getInstance(mac.name, Providers.getProvider());
    }

    private static byte[] pad(int value, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    // length of the MAC
    int size() {
        return size;
    }

    /**
     * Computes the MAC of the next record and advances the sequence number.
     */
    byte[] compute(byte type, byte[] b, int off, int len) {
        if (digest == null) {
            return new byte[0];
        }
        byte[] header = new byte[version.id >= ProtocolVersion.TLS10.id ? 13 : 11];
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (sequence >>> (56 - 8 * i));
        }
        sequence++;
        header[8] = type;
        if (header.length == 13) {
            header[9] = (byte) version.major;
            header[10] = (byte) version.minor;
        }
        header[header.length - 2] = (byte) (len >> 8);
        header[header.length - 1] = (byte) len;
        byte[] data = new byte[header.length + len];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(b, off, data, header.length, len);
        if (header.length == 13) {
            return Prf.hmac(digest, secret, data, null);
        }
        byte[] pad1 = (size == 16) ? MD5_PAD1 : SHA_PAD1;
        byte[] pad2 = (size == 16) ? MD5_PAD2 : SHA_PAD2;
        digest.reset();
        digest.update(secret);
        digest.update(pad1);
        byte[] inner = digest.digest(data);
        digest.update(secret);
        digest.update(pad2);
        return digest.digest(inner);
    }
}
