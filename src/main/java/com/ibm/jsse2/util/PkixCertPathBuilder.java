package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * CertChainValidator that validates or builds certificate chains with the
 * PKIX CertPathValidator and CertPathBuilder.
 */
public final class PkixCertPathBuilder extends CertChainValidator {
    
    private final static boolean enabled;
    static {
        enabled = true;
    }
    
    private final Set trustedCerts;
    private final PKIXBuilderParameters params;
    private Set trustedSubjects;
    private CertificateFactory certFactory;
    
    PkixCertPathBuilder(String profile, final Collection anchors){
        super(xorDecode(""), profile);
        if (anchors instanceof Set) {
            // hit the common case
            this.trustedCerts = (Set) anchors;
        }
        else {
            // in case the collection contains duplicates
            this.trustedCerts = new HashSet(anchors);
        }
        Set srcAnchors = new HashSet();
        for (Iterator it=anchors.iterator(); it.hasNext();) {
            X509Certificate cert = (X509Certificate) it.next();
            srcAnchors.add(new TrustAnchor(cert, null));
        }
        
        try {
            this.params = new PKIXBuilderParameters(srcAnchors, null);
        }
        catch (InvalidAlgorithmParameterException iape) {
            throw new RuntimeException(xorDecode("") + iape.toString(), iape);
        }
        
        disableRevocation(profile);
        initialize();
    }
    
    PkixCertPathBuilder(String profile, final PKIXBuilderParameters p){
        super(xorDecode(""), profile);
        this.trustedCerts = new HashSet();
        for (Iterator it=p.getTrustAnchors().iterator(); it.hasNext();) {
            TrustAnchor ta = (TrustAnchor) it.next();
            X509Certificate trustedCert = ta.getTrustedCert();
            if (trustedCert != null) {
                // Anchors that hold only a key and no cert are skipped
                trustedCerts.add(trustedCert);
            }
        }
        
        this.params = p;
        initialize();
    }
    
    private void initialize(){
        // Collect the subject names of the trusted certs
        trustedSubjects = new HashSet();
        for (Iterator it=trustedCerts.iterator(); it.hasNext();) {
            X509Certificate cert = (X509Certificate) it.next();
            trustedSubjects.add(cert.getSubjectX500Principal());
        }
        
        // Create the CertFactory
        try {
            certFactory = CertificateFactory.getInstance(xorDecode(""), xorDecode(""));
        }
        catch (CertificateException ce) {
            throw new RuntimeException(xorDecode(""), ce);
        }
        catch (NoSuchProviderException nspe) {
            throw new RuntimeException(xorDecode(""), nspe);
        }
    }
    
    public Collection getTrustAnchors() {
        return this.trustedCerts;
    }
    
    private void disableRevocation(String profile) {
        params.setRevocationEnabled(false);
    }
    
    public PKIXBuilderParameters getParameters() {
        return this.params;
    }

    X509Certificate[] validateChain(X509Certificate[] chain, Collection additionalCerts,
            Object chainInfo) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(xorDecode(""));
        }

        // If the chain contains a trust anchor, only the certs before the first
        // trust anchor are validated.
        X509Certificate[] pathCerts = null;
        for (int i=0; i<chain.length; i++) {
            if (trustedCerts.contains(chain[i])) {
                if (i == 0) {
                    // The chain head is a trust anchor; return it as the path.
                    return new X509Certificate[] {chain[0]};
                }
                else {
                    pathCerts = new X509Certificate[i];
                    System.arraycopy(chain, 0, pathCerts, 0, i);
                    break;
                }
            }
        }
        if (pathCerts != null) {
            return validatePath(pathCerts);
        }
            
        // If the chain ends with a certificate that is not self-signed and
        // was issued by a trusted subject, validate the chain as given.
        // Otherwise do a full path build.
        X509Certificate tail = chain[chain.length -1];
        X500Principal tailIssuer = tail.getIssuerX500Principal();
        X500Principal tailSubject = tail.getSubjectX500Principal();
        if (trustedSubjects.contains(tailIssuer) && 
                !tailIssuer.equals(tailSubject)) {
            return validatePath(chain);
        }
    
        return buildPath(chain, additionalCerts);
    }
    
    
    // Helper for validatePath and buildPath
    private static X509Certificate[] appendTrustAnchor(CertPath cp, TrustAnchor ta) throws CertificateException {
        X509Certificate[] finalChain;
        List foundChain = cp.getCertificates();
        finalChain = new X509Certificate[foundChain.size()+1];
        foundChain.toArray(finalChain);
        X509Certificate trustedCert = ta.getTrustedCert();
        if (trustedCert == null) {
            // The trust anchor did not contain a cert.
            throw new ChainValidationException(xorDecode(""));
        }
        finalChain[finalChain.length-1] = trustedCert;
        return finalChain;
    }
    
    private void applyDate(PKIXBuilderParameters p) {
        Date d = this.validationDate;
        if (d != null) {
            p.setDate(d);
        }
    }

    private X509Certificate[] validatePath (X509Certificate[] pathCerts) throws CertificateException {
        try {
            PKIXBuilderParameters bp = (PKIXBuilderParameters) this.params.clone();
            applyDate(bp);
            // Have the PKIX code validate the supposed chain.
            CertPathValidator cpv = CertPathValidator.getInstance(xorDecode(""), xorDecode(""));
            CertPath foundPath = certFactory.generateCertPath(Arrays.asList(pathCerts)); 
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) cpv.validate(foundPath, bp);
        
            // If we get here, the chain passed validation. Build it and return it.
            return appendTrustAnchor(foundPath, result.getTrustAnchor());
        }
        catch (GeneralSecurityException sgse) {
            throw new ChainValidationException(xorDecode("")+sgse.toString(), sgse);
        }
    }
    
    private X509Certificate[] buildPath (X509Certificate[] pathCerts, Collection additionalCerts) throws CertificateException{
        try {
            PKIXBuilderParameters bp = (PKIXBuilderParameters) this.params.clone();
            applyDate(bp);
            
            // The built path must start with pathCerts[0].
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(pathCerts[0]);
            bp.setTargetCertConstraints(target);
            
            // Put the chain and the additional certificates into one collection from which
            //   the builder can find the missing pieces of the chain. 
            Collection allCerts = new ArrayList();
            allCerts.addAll(Arrays.asList(pathCerts));
            if (additionalCerts != null) {
                allCerts.addAll(additionalCerts);
            }
            CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(allCerts);
            
            CertStore specialStore = CertStore.getInstance(xorDecode(""), ccsp, xorDecode(""));
            bp.addCertStore(specialStore);
        
            // Search for a chain that starts with the chain head and ends with a trust anchor.
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)
                    CertPathBuilder.getInstance(xorDecode(""), xorDecode("")).build(bp);
            CertPath foundPath = result.getCertPath(); 
    
            // And now build and return the chain
            return appendTrustAnchor(foundPath, result.getTrustAnchor());
        }
        catch (GeneralSecurityException sgse) {
            throw new ChainValidationException(xorDecode("")+sgse.toString(), sgse);
        }
    }
    
    /* Only used with statically defined strings; XORs each char with a repeating key. */
    private static String xorDecode(String instr) {
        char[] inchars = instr.toCharArray();
        char[] outchars = inchars;
        int i = 0;
        while (i < outchars.length) {
            final char[] karr = {103, 58, 30, 32, 28};
            int k = karr[i % karr.length]; 
            outchars[i] =  (char)(outchars[i] ^ k); 
            i++;
        }
        return new String(outchars);
    }

}
