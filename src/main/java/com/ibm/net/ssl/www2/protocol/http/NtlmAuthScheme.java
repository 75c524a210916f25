package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Implementation of a NT LAN Manager (NTLM) authentication scheme.
 * <br>Note: This scheme does not implement the NTLM encryption algorithm;
 * it implements the sequence of messages and leaves the real work to
 * <code>NTLMAuthSequence</code>.
 * @see NTLMAuthSequence
 */
class NtlmAuthScheme extends AuthSchemeBase {

    String userName;
    String domain;
    String password;
    
    PasswordAuthentication credentials;
    
    /**
     * Scheme character for NTLM scheme.
     */
    static char SCHEME_CHAR = 'N';

    private String hostName;
    
    private void resolveHostName() {
	hostName = (String)AccessController.doPrivileged(new PrivilegedAction() {
	    public Object run() {
		String hostName = null;
		try {
		    hostName =
			InetAddress.getLocalHost().
			getHostName().
			toUpperCase();
		} catch (UnknownHostException uhe) {
		    hostName = decodeString("");
		}
		return hostName;
	    }
	  // XOR-decodes a string literal, the key depending on the character position
	  private static String decodeString(String toDecode) {
	    char[] toDecodeArray = toDecode.toCharArray();
	    int length = toDecodeArray.length;
	    int i = 0;
	    while (i < length) {
	      int mask;
	      switch (i % 5) {
	      case 0:
	        mask = 'r';
	        break;
	      case 1:
	        mask = '$';
	        break;
	      case 2:
	        mask = '\u001b';
	        break;
	      case 3:
	        mask = 'N';
	        break;
	      default:
	        mask = 'g';
	        break;
	      }
	      toDecodeArray[i] = (char)(toDecodeArray[i] ^ mask);
	      i++;
	    }
	    return new String(toDecodeArray);
	  }
	});
	int idx = hostName.indexOf('.');
	if (idx != -1)
	    hostName = hostName.substring(0, idx);
    }
    
    
    public NtlmAuthScheme(boolean isProxy, URL url,
			  PasswordAuthentication credentials) {
	super(isProxy ? 'p' : 's', SCHEME_CHAR, url, "");
	setCredentials(credentials);
    }
    
    private void setCredentials(PasswordAuthentication credentials) {
	this.credentials = credentials;
	String userString;
	if (credentials != null) {
	    userString = credentials.getUserName();
	    int idx = userString.indexOf('\\');
	    if (idx == -1) {
		userName = userString;
		domain = defaultDomain;
	    } else {
		domain = userString.substring(0, idx).toUpperCase();
		userName = userString.substring(idx + 1);
	    }
	    password = new String(credentials.getPassword());
	} else {
	    userName = null;
	    domain = null;
	    password = null;
	}
	resolveHostName();	
    }

    public NtlmAuthScheme(boolean isProxy, String host, int port,
			  PasswordAuthentication credentials) {
	super(isProxy ? 'p' : 's', SCHEME_CHAR, host, port, "");
	setCredentials(credentials);
    }
    
    /**
     * Always <code>false</code> for the NTLM scheme.
     */
    boolean isProxyAuth() { return false; }

    /**
     * True if native methods are to be called.
     */
    static boolean ntlmAvailable = false;

    static boolean nativeLoadAllowed = true;
    
    /**
     * Domain used when the user name names none; set up while checking
     * whether the native library can be loaded.
     */
    private static String defaultDomain = (String)AccessController.doPrivileged(
      new PrivilegedAction() {
      public Object run() {
        String firstProperty = System.getProperty(decodeString(""));
	String secondProperty = System.getProperty(decodeString(""));
	if (firstProperty.toUpperCase().startsWith(decodeString("")) &&
	    (secondProperty.equals(decodeString(""))     ||
	    secondProperty.equals(decodeString("")) ||
	     secondProperty.equals(decodeString(""))	)	)
	    ntlmAvailable = true;
	if (!ntlmAvailable)
	    return null;

	if (System.getProperty(decodeString("")).compareTo(decodeString("")) < 0 )
	    ntlmAvailable = false;
	if (!ntlmAvailable)
	    return null;

	if (System.getProperty(decodeString("")) != null)
	    nativeLoadAllowed = false;
	if (!nativeLoadAllowed)
	    return null;

	System.loadLibrary(decodeString(""));
	String domain = System.getProperty(decodeString(""));
	if (domain == null)
	    domain = decodeString("");
	return domain;
      }
    // XOR-decodes a string literal, the key depending on the character position
    private static String decodeString(String toDecode) {
      char[] toDecodeArray = toDecode.toCharArray();
      int length = toDecodeArray.length;
      int i = 0;
      while (i < length) {
        int mask;
        switch (i % 5) {
        case 0:
          mask = 'S';
          break;
        case 1:
          mask = '~';
          break;
        case 2:
          mask = '\\';
          break;
        case 3:
          mask = 'g';
          break;
        default:
          mask = 'Q';
          break;
        }
        toDecodeArray[i] = (char)(toDecodeArray[i] ^ mask);
        i++;
      }
      return new String(toDecodeArray);
    }
  });
    
    static boolean isNtlmAvailable() { return ntlmAvailable; }
    
    static boolean isNativeLoadAllowed() { return nativeLoadAllowed; }


  /**
   * Returns the scheme name specific for <code>Ntlm</code>.
   */
  String schemeName() {
    return target == 's' ?  decodeString("") : decodeString("");
  }

  /**
   * Not supported by this scheme; always throws.
   */
  String buildRequestPath(URL requestURL, String method) {
    throw new RuntimeException(decodeString(""));
  }
  
  boolean parseAuthInfo(String info) {
      return false;
  }
  
  /**
   * Adds NT Lan Manager authentication header information to the
   * current <code>HttpRequest</code>, advancing the message sequence
   * kept in the request.
   * @param request   the request
   * @param challenge current challenge
   * @param rawChallenge the server's reply
   * @return true if successful, false otherwise
   * @see NTLMAuthSequence
   */
  synchronized boolean authenticateRequest(HttpRequest request,
					   AuthChallenge challenge,
					   String rawChallenge) {
    try {
	// Don't go any further if native auth dll is not available
	if (!ntlmAvailable)
	    return false;

	// Reuse the sequence kept in the request, or start a new one.
	NTLMAuthSequence seq = 
	    (NTLMAuthSequence)request.ntlmSequence;
	if (seq == null) {
	    seq = new NTLMAuthSequence(userName, password, domain);
	    request.ntlmSequence =
		seq;
	}
	
	String header = decodeString("") + seq.getAuthHeader(
	    rawChallenge.length() > 6 ? rawChallenge
		.substring(5)
	    : null);

	request.setHeader(schemeName(), header);

	return true;
    }
    catch (IOException ioe) {
	// Suppress exceptions
    }
    return false;
  }
  
    /**
     * Nothing to check for this scheme.
     */
    public void checkAuthInfo(String info, String method,
		       URL requestURL) throws IOException {
    }
  // XOR-decodes a string literal, the key depending on the character position
  private static String decodeString(String toDecode) {
    char[] toDecodeArray = toDecode.toCharArray();
    int length = toDecodeArray.length;
    int i = 0;
    while (i < length) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 'c';
        break;
      case 1:
        mask = 'g';
        break;
      case 2:
        mask = 'c';
        break;
      case 3:
        mask = 'N';
        break;
      default:
        mask = '|';
        break;
      }
      toDecodeArray[i] = (char)(toDecodeArray[i] ^ mask);
      i++;
    }
    return new String(toDecodeArray);
  }
 
}
