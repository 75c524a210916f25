package com.ibm.jsse2.util;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

/**
 * <em>HostnameChecker</em> checks the subjectAltNames entries and the Common
 * Name of a certificate against a given hostname or IP address.
 */
public class HostnameChecker
{
  public static final byte STRICT   = 1;

  private static final HostnameChecker strictInstance =
      new HostnameChecker(STRICT);

  public static final byte WILDCARD = 2;

  private static final HostnameChecker wildcardInstance =
      new HostnameChecker(WILDCARD); 

  private static final int DNS_NAME_TYPE = 2;

  private static final int IP_ADDRESS_TYPE = 7;

  
  /**
   * Mode this HostnameChecker implementation works in. 
   * <p>
   * One of "STRICT" or "WILDCARD".
   */                                   
  private final byte mode;
                  
  private HostnameChecker(byte mode)
  {
    this.mode = mode;
  }

  public static HostnameChecker forMode(byte mode)
  {
    if (mode == STRICT) {
      return strictInstance;
    } else if (mode == WILDCARD) {
      return wildcardInstance;
    } else {
      throw new IllegalArgumentException(decode("") + mode);
    }
  }                         
  
  
  /**
   * Matches {@code host} against the certificate.
   * 
   * @param host
   *        String the host name.
   * @param cert
   *        X509Certificate the certificate to check it.
   * 
   * @throws CertificateException
   *         if the certificate does not match or an error occurred.
   */
  public void verify(String host, X509Certificate cert)
      throws CertificateException
  {
    if (looksLikeIpAddress(host)) {
      matchIpAddress(host, cert);
    } else {
      checkHostname(host, cert);
    }
  }                  
  
  private static boolean looksLikeIpAddress(String hostname)
  {
    int len = hostname.length();
    if (len == 0) {
      return false;
    } else if (isDigit(hostname.charAt(0)) && hostname.matches("[0-9.]+")) {
      return true;
    } else if (!isHexDigit(hostname.charAt(len - 1))) {
      return false;
    } else {
      // otherwise only an IPv6 address with more than one ':'
      int idx = hostname.indexOf(':');
      return (idx != -1 && hostname.lastIndexOf(':') != idx);
    }
  }                     
  
  private static boolean isDigit(char c)
  {
    return (c >= '0' && c <= '9');
  }
  
  private static boolean isHexDigit(char c)
  {
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
           || (c >= 'A' && c <= 'F');
  }
                
  
  private static void matchIpAddress(String hostname, X509Certificate cert)
      throws CertificateException
  {
    Collection names = cert.getSubjectAlternativeNames();
    if (names == null) {
      throw new CertificateException(decode(""));
    }
    for (Iterator iter = names.iterator(); iter.hasNext();) {
      List nameEntry = (List) iter.next();
      
      // the list's first item is an integer describing the content of the
      // list's second item
      int type = ((Integer)nameEntry.get(0)).intValue();
      if (type == IP_ADDRESS_TYPE) {
        String ipAddr = (String)nameEntry.get(1);
        if (hostname.equalsIgnoreCase(ipAddr)) {
          return;
        }
      }
    }                        
    
    throw new CertificateException(decode("") + hostname
        + decode(""));
  }                           
  
  
  private void checkHostname(String hostname, X509Certificate cert)
      throws CertificateException
  {
    Collection names = cert.getSubjectAlternativeNames();
    
    if (names != null) {
      boolean alternativeNameMatch = false;
      for (Iterator iter = names.iterator(); iter.hasNext();) {
        List nameEntry = (List) iter.next();
        
        // the list's first item is an integer describing the content of
        // the list's second item
        int type = ((Integer)nameEntry.get(0)).intValue();
        if (type == DNS_NAME_TYPE) {
          alternativeNameMatch = true;
          String altName = (String)nameEntry.get(1);
          if (matchByMode(hostname, altName)) {
            return;
          }
        }
      }
      if (alternativeNameMatch) {
        throw new CertificateException(decode("")
            + hostname
            + decode(""));
      }
    }

    // get the most specific common name
    X500Name dn = getX500Name(cert);
    DerValue derCommonName = dn.findMostSpecificAttribute
        (X500Name.commonName_oid);
    if (derCommonName != null) {
      try {
        String commonName = derCommonName.getAsString();
        if (matchByMode(hostname, commonName)) {
          return;
        }
      } catch (IOException ex) {
        /* IGNORE */
      }
    }

    throw new CertificateException(decode("") + hostname
       + decode(""));
  }                          
  
  
  /**
   * Returns the subject of <em>cert</em> as X500Name.
   */
  public static X500Name getX500Name(X509Certificate cert)
      throws CertificateParsingException
  {
    try {
      Principal p = cert.getSubjectDN();
      
      if (p instanceof X500Name) {
        return (X500Name) p;
      } else {
        X500Principal xp = cert.getSubjectX500Principal();
        return new X500Name(xp.getEncoded());
      }
    } catch (IOException ex) {
      CertificateParsingException cpe = new CertificateParsingException();
      cpe.initCause(ex);
      throw cpe;
    }
  }     
  
  
  private boolean matchByMode(String hostname, String name)
  {
    if (mode == STRICT) {
      return (matchTokens(hostname, name));
    } else if (mode == WILDCARD) {
      return (matchWildcard(hostname, name));
    } else {
      return false;
    }
  }                       
  
  
  /**
   * Check for a token-based wildcard match.
   */
  private static boolean matchTokens(String h, String n)
  {
    h = h.toLowerCase();
    n = n.toLowerCase();

    // split up tokens
    StringTokenizer th = new StringTokenizer(h, "");
    StringTokenizer tn = new StringTokenizer(n, "");

    if (th.countTokens() != tn.countTokens()) {
      return false;
    }

    while (th.hasMoreTokens()) {
      if (!matchGlob(th.nextToken(), tn.nextToken())) {
        return false;
      }
    }
    return true;
  }                   
  
  
  /**
   * Matches the first part as a glob and requires the remaining parts to be
   * equal.
   */
  private static boolean matchWildcard(String h, String n)
  {
    h = h.toLowerCase();
    n = n.toLowerCase();

    int nIdx = n.indexOf("");
    int hIdx = h.indexOf("");
    nIdx = (nIdx == -1) ? n.length() : nIdx;
    hIdx = (hIdx == -1) ? h.length() : hIdx;

    if (matchGlob(h.substring(0, hIdx), n.substring(0, nIdx))) {
      return n.substring(nIdx).equals(h.substring(hIdx));
    }
    return false;
  }                        
  
  
  /** Matches (file glob like, not regex) a path element. */
  private static boolean matchGlob(String h, String n)
  {
    int starIdx = n.indexOf("");
    if (starIdx == -1) {
      return h.equals(n);
    }

    boolean found = true;
    boolean wildcardStart = true;
    String elem;
    while (starIdx != -1) {
      // cut off head token
      elem = n.substring(0, starIdx);
      n = n.substring(starIdx + 1);

      // the first token must match at the start
      int idx = h.indexOf(elem);
      if ((idx == -1) || (wildcardStart && idx != 0)) {
        found = false;
        break;
      }
      wildcardStart = false;

      h = h.substring(idx + elem.length());
      starIdx = n.indexOf("");
    }

    // the rest must end with the last token
    if (found) {
      return h.endsWith(n);
    }
    return false;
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
          key = 1;
          break;
        case 1:
          key = 40;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 90;
          break;
        default:
          key = 78;
          break;
      }
      ca[i] = (char) (ca[i] ^ key);
      i++;
    }
    return new String(ca);
  }
}
