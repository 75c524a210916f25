package com.ibm.jsse2;

/**
 * The parts cipher suites are built from: key exchanges, bulk ciphers and
 * MAC algorithms.
 *
 * A key exchange named here is usable ({@code allowed}), except the
 * null one. A bulk cipher carries its JCE transformation; the export
 * ciphers, whose keys are expanded, are made with
 * {@code (name, key material bytes, expanded key bytes, IV bytes, available)},
 * the others with {@code (name, key bytes, IV bytes, available)}. The
 * null cipher is not available, so null suites cannot be enabled.
 */
interface CipherSuiteConstants {

    CipherSuite.KeyExchange K_NULL = new CipherSuite.KeyExchange("NULL", false);
    CipherSuite.KeyExchange K_RSA = new CipherSuite.KeyExchange("RSA", true);
    CipherSuite.KeyExchange K_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT", true);
    CipherSuite.KeyExchange K_DHE_RSA = new CipherSuite.KeyExchange("DHE_RSA", true);
    CipherSuite.KeyExchange K_DHE_DSS = new CipherSuite.KeyExchange("DHE_DSS", true);
    CipherSuite.KeyExchange K_DH_ANON = new CipherSuite.KeyExchange("DH_anon", true);

    CipherSuite.BulkCipher B_NULL = new CipherSuite.BulkCipher("NULL", 0, 0, false);
    CipherSuite.BulkCipher B_RC4_128 = new CipherSuite.BulkCipher("RC4", 16, 0, true);
    CipherSuite.BulkCipher B_RC4_40 = new CipherSuite.BulkCipher("RC4", 5, 16, 0, true);
    CipherSuite.BulkCipher B_DES = new CipherSuite.BulkCipher("DES/CBC/NoPadding", 8, 8, true);
    CipherSuite.BulkCipher B_DES_40 = new CipherSuite.BulkCipher("DES/CBC/NoPadding", 5, 8, 8, true);
    CipherSuite.BulkCipher B_3DES = new CipherSuite.BulkCipher("DESede/CBC/NoPadding", 24, 8, true);
    CipherSuite.BulkCipher B_RC2_40 = new CipherSuite.BulkCipher("RC2/CBC/NoPadding", 5, 16, 8, true);
    CipherSuite.BulkCipher B_AES_128 = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 16, 16, true);
    CipherSuite.BulkCipher B_AES_256 = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    // MAC algorithms by digest name and MAC length
    CipherSuite.MacAlg M_MD5 = new CipherSuite.MacAlg("MD5", 16);
    CipherSuite.MacAlg M_SHA = new CipherSuite.MacAlg("SHA-1", 20);
    CipherSuite.MacAlg M_NULL = new CipherSuite.MacAlg("NULL", 0);

    // the null suite, SSL_NULL_WITH_NULL_NULL
    CipherSuite DEFAULT = CipherSuite.forCode(0, 0);
}
