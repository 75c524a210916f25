package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCE provider policy of the library: the one provider that supplies
 * every cipher, digest, signature and key algorithm it asks for (Bouncy
 * Castle, registered on first use), and whether only FIPS-approved or
 * strong suites may be used.
 */
final class Providers {

    private static final Provider provider;

    static {
        Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (p == null) {
            p = new BouncyCastleProvider();
            Security.addProvider(p);
        }
        provider = p;
    }

    private Providers() {
    }

    static String getProviderName() {
        return provider.getName();
    }

    static Provider getProvider() {
        return provider;
    }

    // the provider in use is not a FIPS 140 validated module
    static boolean isFipsMode() {
        return provider.getName().endsWith("FIPS");
    }

    // only suites registered as strong are usable under a FIPS provider
    static boolean isStrict() {
        return isFipsMode();
    }
}
