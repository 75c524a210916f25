package com.ibm.jsse2.util;

import com.ibm.jsse2.JsseDebug;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * <em>CertChainValidator</em> serves as a base class to validate certificate
 * chains.
 * 
 * <p>
 * Instances are created by one of the mode/profile dependent static factory
 * methods.
 * 
 * @see CertProfileValidator
 */
public abstract class CertChainValidator
{
  
  static final X509Certificate[] EMPTY_CHAINS = new X509Certificate[0];
  
  public static final String TYPE_BASIC = "";

  public static final String TYPE_PKIX = "";

  public static final String TYPE_EXTRA_D = "";

  public static final String TYPE_EXTRA_E = "";

  public static final String TYPE_EXTRA_F = "";

  public static final String TYPE_EXTRA_G = "";

  public static final String TYPE_EXTRA_H = "";
  
  final CertProfileValidator checker;
  
  final String name;

  volatile Date validationDate;

  private static final JsseDebug debug =
          JsseDebug.getInstance(decode(""));

  CertChainValidator(String mode, String name)
  {
    this.name = name;
    checker = CertProfileValidator.create(mode, name);
  }
  
  /**
   * Creates a new CertChainValidator object according to mode and certificate
   * profile. The trusted certificates are taken from <em>ks</em>.
   * 
   * @param mode
   *        the mode name
   * @param profile
   *        the certificate profile name
   * @param ks
   *        keystore to extract trusted certificates from
   */
  public static CertChainValidator create(String mode, String profile,
          KeyStore ks)
  {

    return create(mode, profile, KeyStoreCertificates.collectCertificates(ks));
  }
   
  /**
   * Creates a new CertChainValidator object according to mode and certificate
   * profile. A list of trusted certificates will be passed as parameter.
   * 
   * @param mode
   *        the mode name
   * @param profile
   *        the certificate profile name
   * @param trustCerts
   *        trusted certificates to use for certificate chain validation
   */
  public static CertChainValidator create(String mode, String profile,
          Collection trustCerts)
  {
    if (mode.equals(decode(""))) {
      return new IndexedChainBuilder(profile, trustCerts);
    } else if (mode.equals(decode(""))) {
      return new PkixCertPathBuilder(profile, trustCerts);
    } else {
      throw new IllegalArgumentException(decode("")
                                                + mode);
    }
  }

  /**
   * Creates a new CertChainValidator in PKIX mode with given PKIXBuilderParameters.
   * 
   * @param mode
   * <p>the mode name.
   * 
   * @param profile
   * <p>the application specific profile name.
   * 
   * @param params
   * <p>the PKIXBuilderParameters.
   * 
   * @return a CertChainValidator object.
   */
  public static CertChainValidator create(String mode, String profile,
                                          PKIXBuilderParameters params)
  {
    if (mode.equals(decode(""))) {
      return new PkixCertPathBuilder(profile, params);
    } else {
      throw new IllegalArgumentException(decode(""));
    }
  }

  /**
   * Runs validation over a certificate chain.
   * 
   * @param certChain
   *        The chain to check (leaf first).
   * @return the validated chain
   */
  public final X509Certificate[] validate(X509Certificate[] certChain)
                                                    throws CertificateException
  {
    return validate(certChain, null, null);
  }

  public final X509Certificate[] validate(X509Certificate[] certChain,
          Collection crls) throws CertificateException
  {
    return validate(certChain, crls, null);
  }

  /**
   * Validates <em>certChain</em> and then checks the first certificate of the
   * validated chain against the certificate profile.
   * 
   * @param certChain
   *        The chain to check (leaf first).
   * @param crls
   *        Collection of CRLs, may be <em>null</em>.
   * @param extraData
   *        object containing extra data, this depends upon the specific
   *        CertChainValidator
   * 
   * @see CertProfileValidator#validate
   */
  public final X509Certificate[] validate(X509Certificate[] certChain,
          Collection crls, Object extraData) throws CertificateException
  {
    X509Certificate[] validated = validateChain(certChain, crls, extraData);
    if (validated.length > 0) {
      checker.validate(validated[0], extraData);
    }

    return validated;
  }
  
  /**
   * Validates a certificate chain without the certificate profile check.
   * 
   * @param certChain
   *        The chain to check (leaf first).
   * @param crls
   *        Collection of CRLs to check.
   * @param extraData
   *        implementation-specific extra data
   */
  abstract X509Certificate[] validateChain(X509Certificate[] certChain,
          Collection crls, Object extraData) throws CertificateException;

  public abstract Collection getTrustAnchors();
  
  /**
   * Sets the validation date.
   */
  public void setValidationDate(Date validationDate)
  {
    this.validationDate = validationDate;
  }      
  
  /** Decodes a string obfuscated with a repeating five-value XOR key. */
  private static String decode(String s)
  {
    char[] ca = s.toCharArray();
    int i = 0;
    while (i < ca.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 107;
          break;
        case 1:
          key = 62;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 25;
          break;
        default:
          key = 25;
          break;
      }
      ca[i] = (char) (ca[i] ^ key);
      i++;
    }
    return new String(ca);
  }              
 
}
