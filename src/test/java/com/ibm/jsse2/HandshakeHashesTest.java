package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/** Which handshake bytes the Finished and CertificateVerify hashes cover. */
class HandshakeHashesTest {

    private static byte[] sha(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) {
            md.update(p);
        }
        return md.digest();
    }

    @Test
    void onlyCommittedMessageBytesAreHashedAndCopiesLeaveTheRunningHashAlone() throws Exception {
        HandshakeHashes hashes = new HandshakeHashes();
        HandshakeInputStream in = new HandshakeInputStream(hashes);
        byte[] hello = {1, 0, 0, 2, 7, 8};
        byte[] request = {0, 0, 0, 0};

        in.setMessage(hello);
        in.readUint8();
        in.readUint24();
        assertArrayEquals(sha(), hashes.getSha().digest());
        in.readUint16();
        in.commit();
        assertArrayEquals(sha(hello), hashes.getSha().digest());

        in.setMessage(request);
        in.readUint8();
        in.readUint24();
        in.drop();
        in.commit();
        assertArrayEquals(sha(hello), hashes.getSha().digest());
    }
}
