package com.ibm.jsse2;

/**
 * The key exchange algorithms by their short names; the very instances of
 * {@link CipherSuiteConstants}, so they may be compared by identity.
 */
final class KeyExchanges {

    static final CipherSuite.KeyExchange RSA = CipherSuiteConstants.K_RSA;

    static final CipherSuite.KeyExchange RSA_EXPORT = CipherSuiteConstants.K_RSA_EXPORT;

    static final CipherSuite.KeyExchange DHE_RSA = CipherSuiteConstants.K_DHE_RSA;

    static final CipherSuite.KeyExchange DHE_DSS = CipherSuiteConstants.K_DHE_DSS;

    static final CipherSuite.KeyExchange DH_ANON = CipherSuiteConstants.K_DH_ANON;

    private KeyExchanges() {
    }
}
