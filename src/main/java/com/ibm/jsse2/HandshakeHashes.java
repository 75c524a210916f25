package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The running MD5 and SHA-1 digests of the handshake messages, which the
 * Finished and CertificateVerify messages are computed over.
 */
final class HandshakeHashes {

    private final MessageDigest md5;

    private final MessageDigest sha;

    HandshakeHashes() {
        md5 = newDigest("MD5");
        sha = newDigest("SHA-1");
    }

    static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm, Providers.getProvider());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    void update(byte[] b, int off, int len) {
        md5.update(b, off, len);
        sha.update(b, off, len);
    }

    void reset() {
        md5.reset();
        sha.reset();
    }

    // a copy of the running MD5 digest
    MessageDigest getMd5() {
        return copy(md5);
    }

    // a copy of the running SHA-1 digest
    MessageDigest getSha() {
        return copy(sha);
    }

    private static MessageDigest copy(MessageDigest md) {
        try {
            return (MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
