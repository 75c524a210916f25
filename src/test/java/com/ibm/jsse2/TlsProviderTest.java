/*
 * Checks that one TlsProvider instance is reported as the provider of the SSLContext obtained from
 * it under each of the names TLS, TLSv1, SSL and SSLv3.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.Provider;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class TlsProviderTest {

    @Test
    void providerHandsOutItsSslContextUnderEachProtocolName() throws Exception {
        Provider provider = new TlsProvider();
        for (String name : new String[] {"TLS", "TLSv1", "SSL", "SSLv3"}) {
            assertSame(provider, SSLContext.getInstance(name, provider).getProvider());
        }
    }
}
