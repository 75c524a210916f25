package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Implements the "Digest" authentication scheme.
 */  
class DigestAuthScheme extends AuthSchemeBase
{
	/**
	 * Used to turn each byte into the two hex digits of its representation.
	 * HEX_DIGITS is accessed with a byte's upper or lower 4 bits.
 	 */
  private final static char[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  /**
   * Padding prepended to hex numbers shorter than 8 characters, indexed by length.
   */
  private final static String[] ZERO_PADS = {
    decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),""
  };

  /**
   * The session information.
   */
  DigestSession state;

  /**
   * The user's credentials.
   */
  PasswordAuthentication credentials;

  /**
   * The authentication method.
   */
  private String authMethod;

  /**
   * Scheme character for <code>Digest</code> scheme.
   */
  final static char DIGEST_SCHEME_CHAR = 'D';

  /**
   * Constructs an <code>AuthenticationScheme</code> object for a proxy or server
   * authentication of type <code>Digest</code>, for the given URL.
   * @param proxy a flag set to <code>true</code> if proxy
   * @param targetURL the URL that is protected
   * @param authRealm the authentication realm
   * @param theAuthMethod the authentication method
   * @param theCredentials the user's credentials
   * @param theState the session information
   */
  public DigestAuthScheme(boolean proxy, URL targetURL, String authRealm,
			  String theAuthMethod, PasswordAuthentication theCredentials,
                          DigestSession theState) {
    super(proxy ? 'p' : 's', DIGEST_SCHEME_CHAR, targetURL,
          authRealm);
    authMethod = theAuthMethod;
    credentials = theCredentials;
    state = theState;
  }

  /**
   * Constructs an <code>AuthenticationScheme</code> object for a proxy or server
   * authentication of type <code>Digest</code>, for the given host and port.
   * @param proxy a flag set to <code>true</code> if proxy
   * @param host the name of the host
   * @param port the port
   * @param authRealm the authentication realm
   * @param theAuthMethod the authentication method
   * @param theCredentials the user's credentials
   * @param theState the session information
   */
  public DigestAuthScheme(boolean proxy, String host, int port,
		     String authRealm, String theAuthMethod,
		     PasswordAuthentication theCredentials,
                     DigestSession theState) {

    super(proxy ? 'p' : 's', DIGEST_SCHEME_CHAR, host, port, authRealm);

    authMethod = theAuthMethod;
    credentials = theCredentials;
    state = theState;
  }

  /**
   * Always <code>true</code> for the <code>Digest</code> scheme.
   */
  boolean isProxyAuth() {
    return true;
  }

  /**
   * Returns the scheme name specific for <code>Digest</code>.
   */
  String schemeName() {
    return target == 's' ? decodeString("") : decodeString("");
  }

  /**
   * Builds the response header value for the file of the given URL.
   */
  String buildRequestPath(URL targetURL, String method) {
    return buildResponseHeader(targetURL.getFile(), method);
  }

  /**
   * Parses the authentication related information returned from the server to
   * check if the current authentication scheme can be used to access the
   * requested URL.
   *
   * @param info the authentication info
   * @return <code>true</code> if authentication scheme is accepted,
   * <code>false</code> otherwise.
   */
  boolean parseAuthInfo(String info) {
    AuthChallenge challenge = new AuthChallenge(info);

    String scheme = challenge.getValue(decodeString(""));
    if (scheme == null || !scheme.equals(decodeString("")))
      return false;

    // parse the next nonce (required)
    String nonce = challenge.getValue(decodeString(""));
    if (nonce == null || "".equals(nonce))
      return false;

    state.setNextNonce(nonce);

    return true;
  }

  /**
   * Adds authentication header information to the given <code>HttpRequest</code>.
   *
   * @param request the request
   * @param challenge the authentication info
   * @param rawChallenge the unparsed challenge
   * @return <code>true</code> if successful, <code>false</code> otherwise.
   */
  boolean authenticateRequest(HttpRequest request, AuthChallenge challenge,
			      String rawChallenge) {

    // parse the next nonce
    state.setNextNonce(challenge.getValue(decodeString("")));

    // parse the opaque
    state.setOpaque(challenge.getValue(decodeString("")));

    // parse the quality of protection
    state.parseQop(challenge.getValue(decodeString("")));

    // build the path from the URL
    String url = request.getURL().getFile();
    if (DigestSession.nextNonceOf(state) == null || authMethod == null ||
        credentials == null || authRealm == null)
      return false;

    // Capitalize the first letter of the authentication method
    if (authMethod.length() >= 1)
      authMethod = Character.toUpperCase(authMethod.charAt(0)) +
	authMethod.substring(1).toLowerCase();

    // parse the algorithm, falling back to a default
    String algorithm = challenge.getValue(decodeString(""));
    if (algorithm == null || "".equals(algorithm))
      algorithm = decodeString("");

    state.setAlgorithm(algorithm);

    if (state.isQopAuth())
        // Force the nonce to change
        state.regenerateNonce();

    String resp = buildResponseHeader(url, request.getMethod());
    if (resp == null)
        return false;
    request.setHeader(schemeName(), resp);
    return true;
  }

  private String buildResponseHeader(String url, String method) {
    // Try to get the userName and password of the client.
    char[] credPassword = credentials.getPassword();

    boolean qopAuth = state.isQopAuth();
    String opaque = state.getOpaque(); // may be null
    String cnonce = state.getCnonce();
    String nextNonce = state.getNextNonce();
    String algorithm = state.getAlgorithm();

    int nonceCount = state.getNonceCount();
    String hexNonceCount = null;

    if (nonceCount != -1) {
      // Convert nonce count to hex and format it to 8 hex digits
      hexNonceCount = Integer.toHexString(nonceCount).toLowerCase();
      int length = hexNonceCount.length();
      if (length < 8)
	  hexNonceCount = ZERO_PADS[length] + hexNonceCount;
    }
    String digestValue;
    try {
    digestValue = computeDigest(true,
				       credentials.getUserName(),
				       credPassword,
				       authRealm,
				       method,
				       url,
				       nextNonce,
				       cnonce,
				       hexNonceCount);
    } catch(NoSuchAlgorithmException nsae) {
        return null;
    }

    String resp = authMethod + decodeString("") + credentials.getUserName() +
	decodeString("") + authRealm + decodeString("") +
	nextNonce + decodeString("") + url +
	decodeString("") + digestValue + decodeString("") +
	algorithm;
    if (opaque != null)
      resp += decodeString("") + opaque;

    if (cnonce != null)
      resp += decodeString("") + hexNonceCount + decodeString("") + cnonce;

    if (qopAuth)
      resp += decodeString("");

    resp += "";
    return resp;
  }

  /**
   * Checks if the authentication information returned from the server for a
   * successful authentication is valid.
   *
   * @param info the authentication information returned from the server
   * @param method the method of the request
   * @param requestURL the requested URL
   * @exception IOException if the authentication fails or any error occurs
   */
  public void checkAuthInfo(String info, String method, URL requestURL)
    throws IOException {

    String url = requestURL.getFile();

    // Try to get the userName and password of the client.
    char[] credPassword = credentials.getPassword();
    String credUserName = credentials.getUserName();

    boolean qopAuth = state.isQopAuth();
    String opaque = state.getOpaque(); // may be null
    String cnonce = DigestSession.cnonceOf(state);
    String nextNonce = state.getNextNonce();
    String algorithm = state.getAlgorithm();

    // Convert nonceCount to hex and format it to 8 hex digits
    int nonceCount = state.getNonceCount();
    String hexNonceCount = null;

    if (info == null)
	throw new ProtocolException(decodeString(""));

    if (nonceCount != -1) {
      hexNonceCount = Integer.toHexString(nonceCount).toUpperCase();
      int length = hexNonceCount.length();
      if (length < 8)
	  hexNonceCount = ZERO_PADS[length] + hexNonceCount;
    }
    try {
    String refDigestValue = computeDigest(false,
					  credUserName,
					  credPassword,
					  authRealm,
					  method,
					  url,
					  nextNonce,
					  cnonce,
					  hexNonceCount);

    AuthChallenge challenge = new AuthChallenge(info);

    // parse the digest (required digest)
    String digest = challenge.getValue(decodeString(""));

    // check if the given Digest is correct.
    if (digest == null)
      throw new ProtocolException(decodeString(""));
    else if (!digest.equals(refDigestValue)) 
      throw new ProtocolException(decodeString(""));

    // parse the next nonce (optional)
    String snextNonce = challenge.getValue(decodeString(""));
    if (snextNonce != null && !"".equals(snextNonce))
      state.setNextNonce(snextNonce);
    } catch (NoSuchAlgorithmException nsae) {
	throw new ProtocolException(decodeString(""));
    }
  }

  /**
   * Compute the digest value for the authentication information.
   *
   * @param isRequest <code>true</code> when computed for a request
   * @param userName the user name
   * @param password the password
   * @param realm the realm
   * @param method the method
   * @param url the requested URL
   * @param nonce the next nonce
   * @param cnonce the client nonce
   * @param ncValue the formatted nonce count
   */
  private String computeDigest(boolean isRequest, String userName,
			       char[] password, String realm, String method,
			       String url, String nonce, String cnonce, String ncValue) throws NoSuchAlgorithmException {

    String HA1 = null;

    String algorithm = state.getAlgorithm();
    boolean doSess = algorithm.equalsIgnoreCase(decodeString(""));

    MessageDigest md = MessageDigest.getInstance(doSess ? decodeString("") : algorithm);

    if (doSess) {
      HA1 = state.getCachedDigest();
      if (HA1 == null) {
	  HA1 = hashToHex(userName + "" + realm + "", password, md);
	  HA1 = hashToHex(HA1 + "" + nonce + "" + cnonce, null, md);
	  state.setCachedDigest(HA1);
      }
    } else {
	HA1 = hashToHex(userName + "" + realm + "", password, md);
    }

    String HA2 = null;
    if (isRequest)
	HA2 = hashToHex(method + "" + url, null, md);
    else
	HA2 = hashToHex(url + "", null, md);

    String resp = null;
    if (state.isQopAuth())
      resp = hashToHex(HA1 + "" + nonce + "" + ncValue + "" + cnonce + decodeString("") + HA2, null, md);
    else
      resp = hashToHex(HA1 + "" + nonce + "" + HA2, null, md);

    return resp;
  }

  private String hashToHex(String str, char[] password, MessageDigest md) {
    try {
	md.update(str.getBytes(decodeString("")));
    } catch (Exception e) {
	md.update(str.getBytes());
    }
    if (password != null) {
      // convert password to byte array
      byte[] bp = new byte[password.length];
      for (int i = 0; i < password.length; i++) {
	bp[i] = (byte)password[i];
      }

      md.update(bp);

      // wipe out byte array
      Arrays.fill(bp, (byte)0);
    }

    byte[] digest = md.digest();
    
    StringBuffer hex = new StringBuffer(2 * digest.length);

    for(int i = 0; i < digest.length; i++) {
	int u = (digest[i] >>> 4) & 0x0F;
	hex.append(HEX_DIGITS[u]);
	int l = digest[i] & 0x0F;
	hex.append(HEX_DIGITS[l]);
    }
    return hex.toString();
  }

  static class DigestSession
  {
    private String nextNonce;
    private boolean qopAuth = false;	// Quality of protection offered
    private String opaque = null;
    private String algorithm = null;
    // Cached digest, valid while not dirty
    private String cachedDigest = null;

    private int nonceCount;
    private String cnonce;
    private boolean dirty = true;
    private static int DEFAULT_MAX_COUNT = 5;
    private static int maxNonceCount = ((Integer)AccessController.doPrivileged(
      new PrivilegedAction() {
      public Object run() {
        Integer i = Integer.getInteger(decodeString(""));
        if (i == null)
          return new Integer(getDefaultMaxCount());
        else return i;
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
            mask = '_';
            break;
          case 1:
            mask = '\u0014';
            break;
          case 2:
            mask = 'm';
            break;
          case 3:
            mask = '+';
            break;
          default:
            mask = 'w';
            break;
          }
          toDecodeArray[i] = (char)(toDecodeArray[i] ^ mask);
          i++;
        }
        return new String(toDecodeArray);
      }
    })
  ).intValue();
    private final static int NONCE_LENGTH = 40;
    private static Random random = new SecureRandom();

    DigestSession()
    {
      regenerateNonce();
    }

    /**
     * Get the client nonce, counting its use.
     */
    synchronized String getCnonce()
    {
      if (nonceCount >= maxNonceCount)
	regenerateNonce();

      nonceCount++;

      return cnonce;
    }

    /**
     * Regenerate the nonce.
     */
    synchronized void regenerateNonce()
    {
      /* Two characters per byte */
      byte[] nonceBytes = new byte[NONCE_LENGTH / 2];
      char[] nonceChars = new char[NONCE_LENGTH];
      random.nextBytes(nonceBytes);

      for (int i = 0; i < nonceBytes.length; i++) {
	int val = nonceBytes[i] + 128;
	nonceChars[i * 2] = (char)('A' + val / 16);
	nonceChars[i * 2 + 1] = (char)('A' + val % 16);
      }

      cnonce = new String(nonceChars, 0, NONCE_LENGTH);

      // reset the counter
      nonceCount = 0;

      // mark the object as dirty
      dirty = true;
    }

    /**
     * Parse the quality of protection.
     */
    synchronized void parseQop(String theQop)
    {
      if (theQop != null) {
	StringTokenizer tokenizer = new StringTokenizer(theQop, " ");
	while (tokenizer.hasMoreTokens()) {
	    String test = tokenizer.nextToken();
	    if (test.equalsIgnoreCase(decodeString(""))) {
	    qopAuth = true;
              return;
	    }
	  }
      }
      qopAuth = false;
    }

    /**
     * Get the nonce count.
     */
    synchronized int getNonceCount()
    {
      return nonceCount;
    }

    /**
     * Determine if the quality of protection is offered.
     */
    boolean isQopAuth()
    {
      return qopAuth;
    }

    /**
     * Get the opaque.
     */
    synchronized String getOpaque()
    {
      return opaque;
    }

    /**
     * Set the opaque.
     */
    synchronized void setOpaque(String theOpaque)
    {
      opaque = theOpaque;
    }

    /**
     * Get the next nonce.
     */
    synchronized String getNextNonce()
    {
      return nextNonce;
    }

    /**
     * Set the next nonce.
     */
    synchronized void setNextNonce(String theNonce)
    {
      nextNonce = theNonce;
      dirty = true;
    }

    /**
     * Get the cached digest value.
     */
    synchronized String getCachedDigest()
    {
      if (dirty)
        return null;
      else
        return cachedDigest;
    }

    /**
     * Set the cached digest value.
     */
    synchronized void setCachedDigest(String theDigest)
    {
      // cache the digest value
      cachedDigest = theDigest;
      dirty = false;
    }

    /**
     * Get the algorithm.
     */
    synchronized String getAlgorithm()
    {
      return algorithm;
    }

    /**
     * Set the algorithm.
     */
    synchronized void setAlgorithm(String newAlgorithm)
    {
      algorithm = newAlgorithm;
    }

    /**
     * Get default maximum nonce count.
     */
    static int getDefaultMaxCount()
    {
      return DEFAULT_MAX_COUNT;
    }

    static String nextNonceOf(DigestSession s)
    {
      return s.nextNonce;
    }

    static String cnonceOf(DigestSession s)
    {
      return s.cnonce;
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
        mask = 'i';
        break;
      case 1:
        mask = '\u0011';
        break;
      case 2:
        mask = 'k';
        break;
      case 3:
        mask = '0';
        break;
      default:
        mask = 'x';
        break;
      }
      toDecodeArray[i] = (char)(toDecodeArray[i] ^ mask);
      i++;
    }
    return new String(toDecodeArray);
  }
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
        mask = '\u000e';
        break;
      case 1:
        mask = '\u0005';
        break;
      case 2:
        mask = '#';
        break;
      case 3:
        mask = '+';
        break;
      default:
        mask = '\n';
        break;
      }
      toDecodeArray[i] = (char)(toDecodeArray[i] ^ mask);
      i++;
    }
    return new String(toDecodeArray);
  }
 
}
