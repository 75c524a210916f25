/*
 * Walks every alias of the keystore and gathers X.509 certificates into a set. Trusted-certificate
 * entries contribute their certificate and key entries contribute the first certificate of their
 * chain. Other entry kinds and non-X.509 certificates are skipped.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class that collects the X.509 certificates stored in a keystore.
 */
public class KeyStoreCertificates
{
  private KeyStoreCertificates()
  {
  
  }
  
  private static boolean isValidAt(X509Certificate cert, Date validationDate)
  {
    // isValid stays false only when checkValidity reports the certificate expired at
    // validationDate; a certificate whose validity has not yet begun still yields true.
    boolean isValid = false;
    try {
      cert.checkValidity(validationDate);
      isValid = true;
    } catch (CertificateExpiredException ex) {
      // expired
    } catch (CertificateNotYetValidException ex) {
      // not yet valid but not expired
      isValid = true;
    }
    return isValid;
  }
  
  public static Set collectCertificates(KeyStore ks) 
                                  
  {
    // Being a HashSet, it keeps one copy of a certificate stored under several aliases.
    Set certs = new HashSet();
    // A KeyStoreException, such as one from an uninitialized keystore, stops the walk and returns
    // what was gathered so far, possibly an empty set.
    try {
      Enumeration aliases = ks.aliases();
      while (aliases.hasMoreElements()) {
        String alias = (String) aliases.nextElement();
        if (ks.isCertificateEntry(alias)) {
          Certificate cert = ks.getCertificate(alias);
          if (cert instanceof X509Certificate) {
            certs.add(cert);
          }
        } else if (ks.isKeyEntry(alias)) {
          Certificate[] chain = ks.getCertificateChain(alias);
          
          // only the first certificate of a key entry's chain is collected
          if ((chain != null) && (chain.length > 0) && (chain[0] instanceof X509Certificate)) {
            certs.add(chain[0]);
          }
        }
      }
    } catch (KeyStoreException ex) {
      /* ignored */
    }
    return certs;
  }
}
