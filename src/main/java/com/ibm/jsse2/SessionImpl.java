/*
 * Holds the state of one negotiated session: protocol version, cipher suite, identifier, peer host
 * and port, certificates, master secret and values bound by the application. Once a SessionCache
 * adopts it through setSessionContext, invalidate asks that cache to drop it by identifier and
 * then forgets the cache. A session stays resumable and valid only while its identifier is
 * non-empty and it has not been invalidated. Application values are keyed by SessionAttributeKey,
 * so a name only ever lists under the context that was current when it was stored.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

/**
 * An SSL session: the negotiated protocol version and cipher suite,
 * the peer and local certificates and the application values bound
 * to the session.
 *
 */

final
class SessionImpl implements SSLSession {
    
    /**
     * Shared placeholder with default version and suite, an identifier built from (false, null),
     * no host and port -1; invalidate ignores it. Static fields initialize in order, so debugLog
     * is still null while this runs and its debug output is skipped.
     */
    static final SessionImpl nullSession = new SessionImpl();
    private final static byte initialState = 0;

    private final ProtocolVersion protocolVersion;

    private final SessionIdentifier sessionId;
    
    /**
     * Null means the peer is unverified, and every peer-certificate getter then throws
     * SSLPeerUnverifiedException.
     */
    private X509Certificate[] peerCertificates;
    
    // The session state.
    private byte state;

    private final CipherSuite cipherSuite;

    /**
     * Written once through setMasterSecret and kept as the same array reference the caller passed
     * in.
     */
    private byte[] masterSecret;
    
    /**
     * Time (in ms) that session was originally created.
     */
    private final long creationTime = System.currentTimeMillis();

    /**
     * Zero means never set, and getLastAccessedTime then reports creationTime instead.
     */
    private long lastAccessedTime = 0;

    private final String peerHost;
    private final int peerPort; // Port of the peer
    /**
     * The cache holding this session; it is set only while null and cleared by invalidate.
     */
    private SessionCache sessionContext;

    private int sessionNumber;

    /**
     * Records if this session becomes complete.
     */
    private boolean complete; 

    /**
     * Once true, nothing here sets it back, so isResumable and isValid return false for good.
     */
    private boolean invalidated;   
    
    private X509Certificate[] localCertificates;   
    
    /**
     * Shared by all instances; each constructor run takes the next value as its sessionNumber.
     */
    private static int sessionCounter = 0; // Counter for session number

    /**
     * Passed to SessionIdentifier for each session made from a SecureRandom; no code here changes
     * it.
     */
    private static boolean useRandomIds = true;

    private static final JsseDebug debugLog =
	JsseDebug.getInstance(unscramble(""));

    /**
     * Creates the null session object.
     */
    private SessionImpl() {
	this(ProtocolVersion.DEFAULT, CipherSuiteConstants.DEFAULT, new SessionIdentifier(false, null),
	     	null, -1);
    }

    /**
     * Create a new Session.
     */
    SessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite,
		SecureRandom generator, String hostname, int port) {
	// Builds a fresh identifier from the generator, then hands off to the main constructor.
	this(protocolVersion, cipherSuite, new SessionIdentifier(useRandomIds, generator),
	     	hostname, port);
    }

    /**
     * Returns a session. If the session Id has a zero-length array, then
     * this session may not be resumed.
     */
    SessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite,
		SessionIdentifier sessionId, String hostname, int port) {

	this.protocolVersion = protocolVersion;
	this.sessionId = sessionId;
	peerCertificates = null;
	state = initialState;
	this.cipherSuite = cipherSuite;
	masterSecret = null;
	peerHost = hostname;
	peerPort = port;
	sessionNumber = ++sessionCounter;
        if (debugLog != null && JsseDebug.isEnabled(unscramble(""))) {
	    System.out.println(unscramble("")+this);
	}
    }
    
    /**
     * Sets the master secret if it is not set yet.
     */
    void setMasterSecret(byte[] master) {
	// The first value set wins, and later calls are silently ignored.
	if (masterSecret == null) {
	    masterSecret = master;
	}
    }

    byte[] getMasterSecret() {
	return masterSecret;
    }
    
    void setPeerCertificates(X509Certificate[] certs) {
	// Like the master secret, the peer chain can be set only once.
	if (peerCertificates == null) {
	    peerCertificates = certs;
	}
    }
    
    void setLocalCertificates(X509Certificate[] certs) {
	localCertificates = certs;
    }

    boolean isResumable() {
	// A zero-length identifier, such as one a peer sends to refuse resumption, makes the session
	// non-resumable even before it is invalidated.
	return sessionId != null && sessionId.length() != 0 && !invalidated;
    }

    public byte[] getId() {
	return sessionId.getBytes();
    }

    boolean isComplete() {
	return complete;
    }

    void setComplete(boolean complete) {
	this.complete = complete;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSession#getSessionContext()
     */
    public SSLSessionContext getSessionContext() {
	SecurityManager sm;
	if ((sm = System.getSecurityManager()) != null) {
	    // With a security manager installed, a caller lacking the permission gets a
	    // SecurityException instead of the cache.
	    sm.checkPermission(new SSLPermission(unscramble("")));
	}
	return this.sessionContext;
    }
    
    SessionIdentifier getSessionId() {
	return sessionId;
    }
    
    CipherSuite getCipherSuiteInfo() {
	return cipherSuite;
    }

    /**
     * @see javax.net.ssl.SSLSession#getCipherSuite()
     */
    public String getCipherSuite() {
	return getCipherSuiteInfo().name;
    }
    
    ProtocolVersion getProtocolVersion() {
	return protocolVersion;
    }
    
    /**
     * @see javax.net.ssl.SSLSession#getProtocol()
     */
    public String getProtocol() {
	return getProtocolVersion().name;
    }

    byte getState() {
	return state;
    }
        
    public int sessionHashCode() {
	return sessionId.hashCode();
    } 

    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
	}
	if (obj instanceof SessionImpl) {
	    SessionImpl other = (SessionImpl)obj;
	    // Two sessions are equal when their identifiers are; a session with a null identifier
	    // equals only itself.
	    return (sessionId != null) && sessionId.equals(other.getSessionId()); 
	}
	return false;
    }
    
    /**
     * @see javax.net.ssl.SSLSession#getPeerCertificates()
     */
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
	if (peerCertificates == null) {
	    throw new SSLPeerUnverifiedException(unscramble(""));
	}
	// Returns a shallow copy, so callers cannot replace entries in the stored chain, though the
	// certificate objects are shared.
	return peerCertificates.clone();
    }

    /**
     * @see javax.net.ssl.SSLSession#getLocalCertificates()
     */
    public Certificate[] getLocalCertificates() {
	return (localCertificates == null) ? null :
				 localCertificates.clone();
    }
    
    /**
     * @see javax.net.ssl.SSLSession#getPeerCertificateChain()
     */
    public javax.security.cert.X509Certificate[] getPeerCertificateChain() 
	    throws SSLPeerUnverifiedException {
	if (peerCertificates == null) {
	    throw new SSLPeerUnverifiedException(unscramble(""));
	}
	// Each certificate is re-encoded and parsed into the legacy javax.security.cert type; any
	// encoding or parsing failure is rethrown as SSLPeerUnverifiedException carrying the cause's
	// message.
	javax.security.cert.X509Certificate[] x509 = 
	    new javax.security.cert.X509Certificate[peerCertificates.length];
	for (int i = 0; i < peerCertificates.length; i++) {
	    try {
		byte[] encoded = peerCertificates[i].getEncoded();
		x509[i] = 
		    javax.security.cert.X509Certificate.getInstance(encoded);
            } catch (CertificateEncodingException e) {
		throw new SSLPeerUnverifiedException(e.getMessage());
	    } catch (CertificateException e) {
                throw new SSLPeerUnverifiedException(e.getMessage());
	    }
	}
	return x509;
    }

    public X509Certificate[] getX509PeerCertificates()
	    throws SSLPeerUnverifiedException {
	if (peerCertificates != null) {
	    return peerCertificates.clone();
        }
	throw new SSLPeerUnverifiedException(unscramble(""));
    }

    /**
     * @see javax.net.ssl.SSLSession#getCreationTime()
     */
    public long getCreationTime() {
	return creationTime;
    }
    
    /**
     * @see javax.net.ssl.SSLSession#getLastAccessedTime()
     */
    public long getLastAccessedTime() {
	// For example, a session that was never touched reports its creation time.
	return (lastAccessedTime != 0) ? lastAccessedTime : creationTime;
    }
    void setLastAccessedTime(long time) {
	lastAccessedTime = time;
    }
    
    public InetAddress getPeerInetAddress() {
	try {
	    // Resolves the host name on every call and returns null when it cannot be resolved.
	    return InetAddress.getByName(peerHost);
	} catch (UnknownHostException e) {
	    return null;
	}
    }
    
    /**
     * @see javax.net.ssl.SSLSession#getPeerHost()
     */
    public String getPeerHost() {
	return peerHost;
    }
    
    public int getPeerPort() {
	return peerPort;
    }

    /**
     * @see javax.net.ssl.SSLSession#isValid()
     */
    public boolean isValid() {
	// Validity and resumability are one test here.
	return isResumable();
    }

    /**
     * @see javax.net.ssl.SSLSession#getPeerPrincipal()
     */
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
	// Uses the subject of the first entry in the chain; with no chain, getX509PeerCertificates
	// throws first.
	return getX509PeerCertificates()[0].getSubjectX500Principal();
    }

    /**
     * @see javax.net.ssl.SSLSession#getLocalPrincipal()
     */
    public Principal getLocalPrincipal() {
	return (localCertificates == null) ? null :
				 localCertificates[0].getSubjectX500Principal();
    }

    /**
     * @see javax.net.ssl.SSLSession#getPacketBufferSize()
     */
    public int getPacketBufferSize() {
	// The largest record on the wire is its header plus the largest fragment.
	return InputRecord.HEADER_SIZE + InputRecord.MAX_FRAGMENT;
    }

    /**
     * @see javax.net.ssl.SSLSession#getApplicationBufferSize()
     */
    public int getApplicationBufferSize() {
	// room for the largest block padding, which the engine counts before decrypting
	return InputRecord.MAX_DATA + 256;
    }
    
    void setSessionContext(SessionCache context) {
	// Only the first cache to adopt the session is kept until invalidate clears it.
	if (sessionContext == null) {
	    sessionContext = context;
	}
    } 
    
    /**
     * @see javax.net.ssl.SSLSession#invalidate()
     */
    public synchronized void invalidate() {
	if (this == nullSession) {
	    return;
	}
	invalidated = true;
	if (debugLog != null && JsseDebug.isEnabled(unscramble(""))) {
	    System.out.println(unscramble("")+this);
	}
	if (sessionContext != null) {
	    // The cache finds the entry by this identifier; nulling the link afterwards keeps a second
	    // invalidate from calling remove again.
	    sessionContext.remove(sessionId);
	    sessionContext = null;
	}
    } 
    
    public void putValue(String name, Object value) {
	if (name == null || value == null) {
	    throw new IllegalArgumentException(unscramble(""));
	}
	SessionAttributeKey key = new SessionAttributeKey(name);
	// The old value is replaced before either event fires, so a listener re-stored under the same
	// name gets valueUnbound and then valueBound.
	Object oldValue = attributes.put(key, value);
	if (oldValue instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent evt = new SSLSessionBindingEvent(this, name);
	    ((SSLSessionBindingListener)oldValue).valueUnbound(evt);
	}
	if (value instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent evt = new SSLSessionBindingEvent(this, name);
	    ((SSLSessionBindingListener)value).valueBound(evt);
	}
    }

    public Object getValue(String name) {
	if (name == null) {
	    throw new IllegalArgumentException(unscramble(""));
	}
	SessionAttributeKey key = new SessionAttributeKey(name);
	// Returns null when no value is stored under this name in the current context.
	return attributes.get(key);
    }

    public void removeValue(String name) {
	if (name == null) {
	    throw new IllegalArgumentException(unscramble(""));
	}
	SessionAttributeKey key = new SessionAttributeKey(name);
	Object oldValue = attributes.remove(key);
	if (oldValue instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent evt = new SSLSessionBindingEvent(this, name);
	    ((SSLSessionBindingListener)oldValue).valueUnbound(evt);
	}
    }

    public String[] getValueNames() {
	Vector v = new Vector();
	// Only keys made under a context equal to the current one are listed; names stored under other
	// contexts are skipped.
	Object context = SessionAttributeKey.currentContext();
	Enumeration enumer = attributes.keys();
	while (enumer.hasMoreElements()) { 
	    SessionAttributeKey key = (SessionAttributeKey)enumer.nextElement();
	    if (context.equals(key.getContext())) {
		v.addElement(key.getName());
	    }
	}
	String[] names = new String[v.size()];
	v.copyInto(names);
	return names;
    }

    // Hashtable to hold application data stored in this SSLSession
    private Hashtable attributes = new Hashtable();

    /**
     * Returns a user-readable string describing the object
     * Utility method for debugging.
     */
    public String toString() {
        return unscramble("")+sessionNumber+unscramble("")+getCipherSuite()+"";
    }  
    
    
    /**
     * Unbind any objects stored in this SSLSession.
     */
    public void finalize()
    {
	String[] names;
	int i;

	// Removes every name visible in the current context, so each bound listener gets valueUnbound
	// before the session is reclaimed.
	names = getValueNames();
	for(i = 0; i < names.length; i++)
	    removeValue(names[i]);
    } 

    /**
     * Decodes an obfuscated string constant.
     */
    static private String unscramble(String ss) {
        // XORs each character with one of five keys picked by its index modulo 5; for example,
        // index 8 uses the index-3 key, 0x1f.
        char[] a = ss.toCharArray();
        int j = 0;
        while (j < a.length) {
            switch (j % 5) {
              case 0 : a[j] ^= 'X'; break;
              case 1 : a[j] ^= 'A'; break;
              case 2 : a[j] ^= '`'; break;
              case 3 : a[j] ^= 0x1f; break;
              default: a[j] ^= 'j'; break;
            }
            j++;
        }
        return new String(a);
    }
}
