package com.ibm.jsse2.util;

import com.ibm.jsse2.JsseDebug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Implementation of CertChainValidator that does not implement the full
 * PKIX path evaluation. It only validates the signatures, the certificate
 * dates and the CA extensions.
 */
public final class IndexedChainBuilder extends CertChainValidator {
    static final String ocspLabel = "";
    static final String nameLabel = "";
    static final String oidLabel = "";
    static final String pathLabel = "";
    static final String extensionLabel = "";
    
    static final ObjectIdentifier netscapeCertTypeOid = NetscapeCertTypeExtension.NetscapeCertType_Id;
    private static final String keyUsageLabel = "";
    private static final String basicConstraintsLabel = "";
   
    // for debug
    private final static JsseDebug debugLog = JsseDebug.getInstance(xorDecode(""));
    
    private Map issuerIndex;
    private Collection certs;

    IndexedChainBuilder(String profile, Collection certs) {
        super(xorDecode(""), profile);
        this.certs = certs;
        issuerIndex = new HashMap();
        for (Iterator it=certs.iterator(); it.hasNext();) {
            X509Certificate cert = (X509Certificate) it.next();
            X500Principal subject = cert.getSubjectX500Principal();
            Collection col = (Collection) issuerIndex.get(subject);
            if (col == null) {
                col = new ArrayList(2);
                issuerIndex.put(subject, col);
            }
            col.add(cert);
        }
    }
    
    public Collection getTrustAnchors() {
        return this.certs;
    }
    
    /**
     * Attempt to validate the chain. The chain is in order, with chain[0]
     * being the peer certificate and chain[n] being the last cert in
     * the chain (may or may not be self-signed).
     */
    X509Certificate[] validateChain(X509Certificate[] chain, Collection additionalCerts,
                                    Object chainInfo) throws CertificateException {
        if ((chain == null) || (chain.length == 0)) {
            throw new CertificateException(xorDecode(""));
        }
        // Set the timestamp to check the validity dates against. 
        Date date;
        if (validationDate == null) {
            date = new Date();
        } else {
            date = validationDate;
        }
        // extend the chain to include all required issuers to a trusted cert 
        // if possible.
        chain = buildIssuerChain(chain, date);
        // basic checks on all but the last element of the chain
        for (int n = chain.length - 2; n >= 0; n--) {
            X509Certificate issuer = chain[n + 1];
            X509Certificate cert = chain[n];
            try {
                cert.checkValidity(date);
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.REASON_EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.REASON_NOT_YET_VALID, cert);
            }
            if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.REASON_ISSUER_MISMATCH, cert);
            }
            try {
                cert.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.REASON_BAD_SIGNATURE, cert, e);
            }
            if (n != 0) {
                checkCertExtensions(cert, n);
            }
        }

        // extra checks for the last element of the chain
        int n = chain.length - 1;
        X509Certificate last = chain[n];
        try {
            last.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.REASON_EXPIRED, last);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.REASON_NOT_YET_VALID, last);
        }
        if ((n != 0) && (last.getVersion() == 3)) {
            // check constraints for trusted cert if it is a V3 cert and
            // not if it is the EE cert
            checkCertExtensions(last, chain.length - 1);
        }
        return chain;
    }

    // check Netscape Cert type, Basic Constraints, and Key Usage extensions
    // required for CA certificates in chains
    private void checkCertExtensions(X509Certificate cert, int n)
                                                       throws CertificateException {
        Set ext = cert.getCriticalExtensionOIDs();
        if (ext == null) {
            ext = Collections.EMPTY_SET;
        }
        checkBasicConstraints(cert, ext, n);
        checkKeyUsage(cert, ext);
        checkNetscapeCertType(cert, ext);
    }

    private void checkNetscapeCertType(X509Certificate cert, Set critSet)
                                                       throws CertificateException {
        if (name.equals(xorDecode(""))) {
            // nop
        } else if (name.equals(xorDecode(""))
                   || name.equals(xorDecode(""))) {
            if (hasNetscapeUsage(cert, xorDecode("")) == false) {
                throw new ChainValidationException(xorDecode(""),
                    ChainValidationException.REASON_NOT_CA, cert);
            }
            critSet.remove(xorDecode(""));
        } else if (name.equals(xorDecode("")) 
                   || name.equals(xorDecode("")) ) {
            if (hasNetscapeUsage(cert, xorDecode("")) == false) {
                throw new ChainValidationException(xorDecode(""),
                    ChainValidationException.REASON_NOT_CA, cert);
            }
            critSet.remove(xorDecode(""));
        } else {
            throw new CertificateException(xorDecode("")
                                                             + name);
        }
    }

    /**
     * Check if the certificate contains a NetscapeCertType extension and if yes,
     * if it contains type. A true return value indicates that bit is set or the
     * extension is not present. A false value means that the extension 
     * is present and bit was not set, or that the extension could not be read.
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String type) {
        try {
            NetscapeCertTypeExtension ext;
            if (cert instanceof X509CertImpl) {
                X509CertImpl impl = (X509CertImpl) cert;
                ext = (NetscapeCertTypeExtension)impl.getExtension(netscapeCertTypeOid);
                if (ext == null) {
                    return true;
                }
            } else {
                byte[] bytes = cert.getExtensionValue(xorDecode(""));
                if (bytes == null) {
                    return true;
                }
                byte[] octet = new DerInputStream(bytes).getOctetString();
                octet = (new DerValue(octet)).getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(octet);
            }
            return ((Boolean)ext.get(type)).booleanValue();
        } catch (IOException e) {
            return false;
        }
    }

    private void checkBasicConstraints(X509Certificate cert,
                                       Set critSet, int n) throws CertificateException {
        critSet.remove(xorDecode(""));
        int val = cert.getBasicConstraints();
        if (val < 0) {
            // not a CA certificate
            throw new ChainValidationException(xorDecode(""),
                   ChainValidationException.REASON_NOT_CA, cert);
        } else {
            // the path length constraint must allow the certificates below this one
            if (n - 1 > val) {
                throw new ChainValidationException(xorDecode(""),
                      ChainValidationException.REASON_NOT_CA, cert);
            }
        }
    }

    private void checkKeyUsage(X509Certificate cert, Set critSet)
                throws CertificateException {

        critSet.remove(xorDecode(""));
        critSet.remove(xorDecode(""));
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            if ((keyUsage.length < 6) || (keyUsage[5] == false)) {
                throw new ChainValidationException(xorDecode(""),
                      ChainValidationException.REASON_NOT_CA, cert);
            }
        }
    }

    private X509Certificate[] buildIssuerChain(
            X509Certificate[] chain, Date date) throws CertificateException {
        List newChainList = new ArrayList(chain.length);
        // search for the first trusted cert in the chain
        // if we find one, return. Otherwise continue
        for (int i = 0; i < chain.length; i++) {
            X509Certificate trustedCert = findTrustedCert(chain[i]);
            if (trustedCert != null) {
                if (debugLog != null
                    && JsseDebug.isEnabled(xorDecode(""))) {
                    System.out.println(xorDecode(""));
                    System.out.println(trustedCert);
                }
                return chain;
            }
        }
        // no trusted cert found, copy chain into new List
        for (int i = 0; i < chain.length; i++) {
            newChainList.add(chain[i]);
            if (debugLog != null
                && JsseDebug.isEnabled(xorDecode(""))) {
                System.out.println(xorDecode("")
                                                     + chain[i].toString());
            }
        }
        X509Certificate last = chain[chain.length - 1];
        X500Principal subject = last.getSubjectX500Principal();
        X500Principal issuer = last.getIssuerX500Principal();
        // if the chain is complete but not trusted, we cannot add anything
        // else since the trust anchor has the same DN and is considered
        // identical
        // we also don't bother proceeding if the chain is already a single
        // self-signed certificate
        if (subject.equals(issuer) == false) {
            List candidates = (List) issuerIndex.get(issuer);
            if (candidates != null) {
                Iterator it = candidates.iterator();
                while (it.hasNext()) {
                    X509Certificate possibleIssuer = (X509Certificate) it.next();
                    try {
                        possibleIssuer.checkValidity(date);
                        last.verify(possibleIssuer.getPublicKey());
                        // verified, successfully
                        newChainList.add(possibleIssuer);
                        if (debugLog != null
                            && JsseDebug.isEnabled(xorDecode(""))) {
                            System.out.println(xorDecode(""));
                            System.out.println(possibleIssuer);
                        }
                        return (X509Certificate[]) newChainList.toArray(EMPTY_CHAINS);
                    } catch (CertificateExpiredException e) {
                        if (debugLog != null
                            && JsseDebug.isEnabled(xorDecode(""))) {
                            System.out.println(xorDecode(""));
                            System.out.println(possibleIssuer);
                        }
                    } catch (CertificateNotYetValidException e) {
                        if (debugLog != null
                            && JsseDebug.isEnabled(xorDecode(""))) {
                            System.out.println(xorDecode(""));
                            System.out.println(possibleIssuer);
                        }
                    } catch (GeneralSecurityException e) {
                        if (debugLog != null
                            && JsseDebug.isEnabled(xorDecode(""))) {
                            System.out.println(xorDecode(""));
                            System.out.println(possibleIssuer);
                        }
                    }
                }
            }
        }
        if (debugLog != null
            && JsseDebug.isEnabled(xorDecode(""))) {
            System.out.println(xorDecode(""));
        }
        throw new ChainValidationException(ChainValidationException.REASON_NO_PATH);
    }

    /**
     * Find the specified certificate among the trusted certs with the same
     * subject name. Returns the certificate if one of them equals it,
     * otherwise null.
     */
    private X509Certificate findTrustedCert(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();
        List list = (List) issuerIndex.get(subject);
        if (list == null) {
            return null;
        }
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            X509Certificate trustedCert = (X509Certificate)iter.next();
            if (trustedCert.equals(cert)) {
                return cert;
            }
        }
        return null;
    }
    
    /* Only used with statically defined strings; XORs each char with a repeating key. */
     private static String xorDecode(String instr) {
         char[] inchars = instr.toCharArray();
         char[] outchars = inchars;
         int i = 0;
         while (i < outchars.length) {
             final char[] karr = {'m','A','B',3, '5'};
             int k = karr[i % karr.length]; 
             outchars[i] =  (char)(outchars[i] ^ k); 
             i++;
         }
         return new String(outchars);
     }
    
}
