/*
 * Checks that KeyStoreCertificates.collectCertificates returns the certificate of each
 * trusted-certificate entry and only the first certificate of each key entry's chain. The CA
 * certificate that follows the leaf in the chain is therefore left out of the expected set.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.TestCertificates;

class KeyStoreCertificatesTest {

    @Test
    void collectsTrustedEntriesAndFirstCertificateOfEachKeyChain() throws Exception {
        KeyPair caKeys = TestCertificates.rsaKeyPair(1024);
        X509Certificate ca = TestCertificates.selfSigned("CN=Test CA", caKeys, true);
        KeyPair leafKeys = TestCertificates.rsaKeyPair(1024);
        X509Certificate leaf = TestCertificates.issue("CN=leaf", leafKeys, "CN=Test CA", caKeys.getPrivate(), false, null);
        X509Certificate trusted = TestCertificates.selfSigned("CN=Trusted", TestCertificates.rsaKeyPair(1024), true);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; a null stream and password give an
        // empty store.
        ks.load(null, null);
        ks.setCertificateEntry("trusted", trusted);
        ks.setKeyEntry("key", leafKeys.getPrivate(), "pw".toCharArray(), new Certificate[] {leaf, ca});

        Set certs = KeyStoreCertificates.collectCertificates(ks);

        assertEquals(Set.of(trusted, leaf), certs);
    }
}
