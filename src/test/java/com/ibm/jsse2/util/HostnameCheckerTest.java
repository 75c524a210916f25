/*
 * Tests HostnameChecker against certificates built with TestCertificates. An IP address host is
 * matched only by an iPAddress subject alternative name, so a subject CN that spells the same
 * address does not count. The CN read from a subject name is the last one, and a certificate with
 * neither a dNSName nor a CN is refused.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

import com.ibm.jsse2.TestCertificates;
import com.ibm.security.x509.X500Name;

class HostnameCheckerTest {

    /**
     * Signs with the subject's own private key, so subject and issuer keys are the same; a null
     * altName passes a null name array instead of an empty one.
     */
    private static X509Certificate cert(KeyPair keys, String subject, GeneralName altName) throws Exception {
        return TestCertificates.issue(subject, keys, "CN=Test CA", keys.getPrivate(), false,
                altName == null ? null : new GeneralName[] {altName});
    }

    @Test
    void ipAddressMustBeASubjectAltName() throws Exception {
        KeyPair keys = TestCertificates.rsaKeyPair(1024);
        X509Certificate local = cert(keys, "CN=local", new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        // The CN equals the host, but the only iPAddress entry differs, so verify must throw.
        X509Certificate other = cert(keys, "CN=127.0.0.1", new GeneralName(GeneralName.iPAddress, "10.0.0.1"));
        HostnameChecker checker = HostnameChecker.forMode(HostnameChecker.STRICT);

        checker.verify("127.0.0.1", local);
        assertThrows(CertificateException.class, () -> checker.verify("127.0.0.1", other));
    }

    @Test
    void subjectNameGivesTheMostSpecificCommonName() throws Exception {
        KeyPair keys = TestCertificates.rsaKeyPair(1024);
        // Two CN attributes; the test expects the later one, host.example.
        X509Certificate twoCns = cert(keys, "CN=outer, O=Org, CN=host.example", null);
        X509Certificate noCn = cert(keys, "O=Org", null);

        X500Name dn = HostnameChecker.getX500Name(twoCns);
        assertEquals("host.example", dn.findMostSpecificAttribute(X500Name.commonName_oid).getAsString());
        // no dNSName and no CN: refused (not a parsing failure)
        CertificateException e = assertThrows(CertificateException.class,
                () -> HostnameChecker.forMode(HostnameChecker.WILDCARD).verify("host.example", noCn));
        // An exact class check: a CertificateException subclass would fail here.
        assertEquals(CertificateException.class, e.getClass());
    }
}
