package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * <em>CertProfileValidator</em> checks a certificate against the requirements
 * of a certificate profile.
 */
class CertProfileValidator
{
  
  private static final String PROFILE_A = "";

  private static final String PROFILE_B = "";

  private static final String PROFILE_C = "";

  private static final String PROFILE_D = "";

  private static final String PROFILE_E = "";
  
  private static final String PROFILE_F = "";

  private static final String PROFILE_G = "";
  
  private static final String PROFILE_H = "";

  private static final int CHECK_NONE = 0;

  private static final int CHECK_CA_DEPTH = 2;

  /** Types for which key usage bit 0 is required. */
  private static final Collection DIGITAL_SIGNATURE_TYPES = Arrays.asList(new String[]
                                       {decode(PROFILE_A), decode(PROFILE_B),
                                        decode(PROFILE_G), decode(PROFILE_H)});
  /** Types for which key usage bit 2 is required. */
  private static final Collection KEY_ENCIPHERMENT_TYPES = Arrays.asList(new String[] {decode(PROFILE_C)});

  private final String profile;
  private final String mode;
                  
  private CertProfileValidator(String mode, String profile)
  {
    this.mode = mode;
    this.profile = profile;
  }
  
  static CertProfileValidator create(String mode, String profile)
  {
    return new CertProfileValidator(mode, profile);
  }
  
  /**
   * Performs the validation defined by the certificate profile and mode
   * settings of this validator.
   * 
   * @param cert
   *        Certificate to be checked.
   * @param extraData
   *        Optional extra data depending on the specific profile or mode.
   */
  void validate(X509Certificate cert, Object extraData)
      throws CertificateException
  {
    if (profile.equals(decode(PROFILE_A))) {
      // no additional checks
    } else if (profile.equals(decode(PROFILE_B))) {
      checkProfileType(cert, (String)extraData);
    } else if (profile.equals(decode(PROFILE_D))) {
      checkCaCertificate(cert);
    } else if (profile.equals(decode(PROFILE_E))) {
      checkEndEntityCertificate(cert);
    } else if (profile.equals(decode(PROFILE_F))) {
      checkEndEntityCertificate(cert);
    } else {
      throw new CertificateException(decode("") + profile);
    }
  }
  
  /**
   * Returns the set of critical extension OIDs of <em>cert</em>. Never
   * returns <tt>null</tt>.
   */
  private Set getCriticalExtensionOids(X509Certificate cert)
  {
    Set oids = cert.getCriticalExtensionOIDs();
    if (oids == null) {
      oids = Collections.EMPTY_SET;
    }
    return oids;
  }

  /**
   * Removes a critical extension that is ignored by this check.
   */
  private void removeUnsupportedOids(Set oids)
      throws CertificateException
  {
    oids.remove(decode(""));
  }

  /**
   * Checks the extended key usage of the certificate.
   * 
   * @param cert The certificate.
   * @param extSet The set of critical extension OIDs.
   * @param allowedUsage Required usage.
   */
  private boolean checkExtendedKeyUsage(X509Certificate cert, Set extSet, String allowedUsage) throws CertificateException
  {
    if (mode.equals(decode(""))) {
      if (!extSet.contains(decode(""))) {
        return true;
      }
    }

    List usage = cert.getExtendedKeyUsage();
    if (usage == null) {
      return true;
    }
    return usage.contains(allowedUsage) ||
           usage.contains(decode(""));
  }

  /**
   * Checks whether the given key usage bit of certificate <em>cert</em> is
   * set. A certificate without key usage passes.
   */
  private boolean checkKeyUsageBit(X509Certificate cert, int bit)
      throws CertificateException
  {
    boolean[] actualBits = cert.getKeyUsage();

    if (actualBits == null) {
      return true;
    }

    return actualBits.length > bit && actualBits[bit];
  }

  /**
   * Checks key usage bit 0, the extended key usage and the Netscape usage of
   * <em>cert</em>.
   */
  private void checkCaCertificate(X509Certificate cert)
      throws CertificateException
  {
    Set criticalExtensions = getCriticalExtensionOids(cert);

    if (!checkKeyUsageBit(cert, 0)) {
      throw new ChainValidationException(decode(""),
                                      ChainValidationException.REASON_REVOKED,
                                      cert);
    }

    if (!checkExtendedKeyUsage(cert, criticalExtensions, decode(""))) {
      throw new ChainValidationException(decode(""),
                                      ChainValidationException.REASON_REVOKED,
                                      cert);
    }

    if (!IndexedChainBuilder.hasNetscapeUsage(cert, decode(""))) {
      throw new ChainValidationException(decode(""),
                                      ChainValidationException.REASON_REVOKED,
                                      cert);
    }
    criticalExtensions.remove(decode(""));
    criticalExtensions.remove(decode(""));
    criticalExtensions.remove(decode(""));
    removeUnsupportedOids(criticalExtensions);
  }

  private void checkProfileType(X509Certificate cert, String profileType)
      throws CertificateException
  {
    Set criticalExtensions = getCriticalExtensionOids(cert);
    if (KEY_ENCIPHERMENT_TYPES.contains(profileType)) {
      if (!checkKeyUsageBit(cert, 2)) {
        throw new ChainValidationException(decode(""),
                                        ChainValidationException.REASON_REVOKED,
                                        cert);
      }
    } else if (DIGITAL_SIGNATURE_TYPES.contains(profileType)) {
      if (!checkKeyUsageBit(cert, 0)) {
        throw new ChainValidationException(decode(""),
                                        ChainValidationException.REASON_REVOKED,
                                        cert);
      }
    } else {
      throw new CertificateException(decode("") + profileType);
    }

    if (!checkExtendedKeyUsage(cert, criticalExtensions, decode(""))) {
      throw new ChainValidationException(decode(""),
                                      ChainValidationException.REASON_REVOKED,
                                      cert);
    }

    if (!IndexedChainBuilder.hasNetscapeUsage(cert, decode(""))) {
      throw new ChainValidationException(decode(""),
                                      ChainValidationException.REASON_REVOKED,
                                      cert);
    }

    criticalExtensions.remove(decode(""));
    criticalExtensions.remove(decode(""));
    criticalExtensions.remove(decode(""));
    removeUnsupportedOids(criticalExtensions);
  }

  /**
   * Checks key usage bit 0 and the extended key usage of <em>cert</em>, and
   * the Netscape usage unless the profile exempts it.
   */
  private void checkEndEntityCertificate(X509Certificate cert)
      throws CertificateException
  {
    Set criticalExtensions = getCriticalExtensionOids(cert);

    if (!checkKeyUsageBit(cert, 0)) {
      throw new ChainValidationException(decode(""),
                                      ChainValidationException.REASON_REVOKED,
                                      cert);
    }

    if (!checkExtendedKeyUsage(cert, criticalExtensions, decode(""))) {
      throw new ChainValidationException(decode(""),
                                      ChainValidationException.REASON_REVOKED,
                                      cert);
    }

    if (!profile.equals(decode(""))) {
      if (!IndexedChainBuilder.hasNetscapeUsage(cert, decode(""))) {
        throw new ChainValidationException(decode(""),
                                        ChainValidationException.REASON_REVOKED,
                                        cert);
      }
      criticalExtensions.remove(decode(""));
    }

    criticalExtensions.remove(decode(""));
    criticalExtensions.remove(decode(""));
    removeUnsupportedOids(criticalExtensions);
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
          key = 87;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 92;
          break;
        case 3:
          key = 77;
          break;
        default:
          key = 59;
          break;
      }
      ca[i] = (char) (ca[i] ^ key);
      i++;
    }
    return new String(ca);
  }
}
