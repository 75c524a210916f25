package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.tls.PRFAlgorithm;
import org.bouncycastle.tls.crypto.TlsSecret;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.jupiter.api.Test;

/** Key derivation against Bouncy Castle's TLS implementation. */
class PrfTest {

    private final byte[] secret = new byte[47];
    private final byte[] seed1 = new byte[32];
    private final byte[] seed2 = new byte[32];

    PrfTest() {
        SecureRandom random = new SecureRandom();
        random.nextBytes(secret);
        random.nextBytes(seed1);
        random.nextBytes(seed2);
    }

    private byte[] expected(int prf, String label, int length) {
        TlsSecret s = new BcTlsCrypto(new SecureRandom()).createSecret(secret);
        return s.deriveUsingPRF(prf, label, Prf.concat(seed1, seed2, new byte[0]), length).extract();
    }

    @Test
    void tlsPrfMatchesAnIndependentImplementation() throws Exception {
        byte[] out = new byte[12];
        Prf.prf(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"), secret,
                Prf.CLIENT_LABEL, seed1, seed2, out);
        assertArrayEquals(expected(PRFAlgorithm.tls_prf_legacy, "client finished", 12), out);

        byte[] keyBlock = new byte[104];
        Prf.prf(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"), secret,
                Prf.KEY_LABEL, seed1, seed2, keyBlock);
        assertArrayEquals(expected(PRFAlgorithm.tls_prf_legacy, "key expansion", 104), keyBlock);
    }

    @Test
    void ssl3DerivationMatchesAnIndependentImplementation() throws Exception {
        byte[] out = new byte[48];
        Prf.ssl3(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"), secret, seed1, seed2, out);
        assertArrayEquals(expected(PRFAlgorithm.ssl_prf_legacy, new String(Prf.MASTER_LABEL, StandardCharsets.US_ASCII), 48), out);
    }
}
