package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * A SessionCache contains <code>SessionImpl</code> objects that
 * can be reused later. The cache can remove old sessions based upon
 * their last access time or if they have timed-out.
 * 
 */

final
class SessionCache implements SSLSessionContext {

    // Map SessionIdentifier's to SessionImpl's
    private Hashtable sessionsById;

    // Map host and port keys to SessionImpl's
    private Hashtable sessionsByHost;

    // If cacheSize == 0, the cache is unlimited in size
    private int cacheSize;
    private long timeoutMillis;
    
    private static final JsseDebug debugLog =
	JsseDebug.getInstance(unscramble(""));


    SessionCache() {
	super();
	sessionsById = new Hashtable();
	sessionsByHost = new Hashtable();
	cacheSize = readDefaultCacheSize();
	timeoutMillis = 24 * 60 * 60 * 1000; // 24 hour default timeout
    }
    
    public SSLSession getSession(byte[] sessionId) {
	SessionIdentifier key = new SessionIdentifier(sessionId);
	SSLSession session = (SSLSession) sessionsById.get(key);
	return invalidateIfExpired(session);
    }
    
    public Enumeration getIds() {
	Vector fullVector = new Vector(sessionsById.size());
	Enumeration e = sessionsById.keys();
	while (e.hasMoreElements()) {
	    SessionIdentifier sessionId = (SessionIdentifier)e.nextElement();
	    SSLSession session = (SSLSession) sessionsById.get(sessionId);
	    if (!isExpired(session)) {
                fullVector.addElement(sessionId.getBytes());
	    }
	}
	return fullVector.elements();
    }
    
    public void setSessionTimeout(int seconds) throws IllegalArgumentException {
	if (seconds < 0) {
	    throw new IllegalArgumentException();
	}	
	timeoutMillis = seconds * 1000L;
	if (debugLog != null && JsseDebug.isEnabled(unscramble(""))) {
	    System.out.println(unscramble("")+seconds+unscramble(""));
	}
    }
    
    public int getSessionTimeout() {
	return (int)(timeoutMillis / 1000);
    }
    
    public void setSessionCacheSize(int size) throws IllegalArgumentException {
	if (size < 0) {
	    throw new IllegalArgumentException();
	}
	cacheSize = size;
	if (debugLog != null && JsseDebug.isEnabled(unscramble(""))) {
	    System.out.println(unscramble("")+cacheSize);
	}
	if (cacheSize != 0 && sessionsById.size() > cacheSize) {
	    trimToSize(cacheSize);
	}	
    }

    public int getSessionCacheSize() {
	return cacheSize;
    }	
 
    /**
     * Attempt to locate a session by ID. Returns null if no such
     * session found or session expired.
     */
    SessionImpl findSession(byte[] id) {
	return (SessionImpl)getSession(id);
    }
    
    /**
     * Attempt to locate a session by hostname and port. Returns null if no such
     * session found or session expired.
     */
    SessionImpl findSessionByHost(String host, int port) {
	SessionImpl session = (SessionImpl)sessionsByHost.get(hostKey(host, port));
	return (SessionImpl)invalidateIfExpired(session);  
    }

    private String hostKey(String host, int port) {
	return (host + "" + String.valueOf(port)).toLowerCase();
    }

    /**
     * Put a new session into the cache, making room for it first
     * if the cache is full.
     */
    void put(SessionImpl session) {
	if (cacheSize != 0 && sessionsById.size() >= cacheSize) {
            trimToSize(cacheSize - 1);
	}

	sessionsById.put(session.getSessionId(), session);
	sessionsByHost.put(hostKey(session.getPeerHost(), 
		       session.getPeerPort()), session);
	session.setSessionContext(this);
    }

    /**
     * Invalidates expired or least recently accessed sessions until
     * no more than threshold sessions remain.
     */
    private synchronized void trimToSize(int threshold) {
	
	SessionImpl evict = null;
	
        int size = sessionsById.size();
	
	if (threshold < 0) {
	    return;
	}
	
	while (size > threshold) {
	    // Visit sessions and pick an expired one or the one
	    // with the oldest last access time.
	    int remaining = 0;
	    evict = null;
	    if (debugLog != null && JsseDebug.isEnabled(unscramble(""))) {
		System.out.println(unscramble("")+cacheSize);
	    }
	    Enumeration n = sessionsById.elements();
	    while (n.hasMoreElements()) {
                SessionImpl session;
                try {
                    session = (SessionImpl) n.nextElement();
                } catch (NoSuchElementException e) {
                    // Abandon collecting session info at this point.
                    break;
                }
		// If the current session has expired, just evict this
		// session and try again..
		if (isExpired(session)) {
		    evict = session; 
		    remaining = size;
		    break;
		}
		if (evict == null || session.getLastAccessedTime() < evict.getLastAccessedTime()) {
		    evict = session;
		}
		remaining++;
	    }
	    if (evict != null && remaining > threshold) {
		if (debugLog != null && JsseDebug.isEnabled(unscramble(""))) {
		    System.out.println(unscramble("") + evict);
		}
		evict.invalidate();   // remove will be done by session implicitly
		remaining--;
	    }
	    size = remaining;
	}
    }

    void remove(SessionIdentifier key) {
        SessionImpl session = (SessionImpl)sessionsById.get(key);
	sessionsById.remove(key);
	sessionsByHost.remove(hostKey(session.getPeerHost(), session.getPeerPort()), session);
    }

    /**
     * Read the default cache size from the system properties.
     */
    private int readDefaultCacheSize() {
	int size;
        try {
            final String sizeString;

            sizeString = (String)(AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() { 
                        return System.getProperty(unscramble(""));
                    }

                    /**
                     * Decodes an obfuscated string constant.
                     */
                    private String unscramble(String ss) {
                        char[] a = ss.toCharArray();
                        int j = 0;
                        while (j < a.length) {
                            switch (j % 5) {
                              case 0 : a[j] ^= 38; break;
                              case 1 : a[j] ^= 24; break;
                              case 2 : a[j] ^= 82; break;
                              case 3 : a[j] ^= 23; break;
                              default: a[j] ^= 88; break;
                            }
                            j++;
                        }
                        return new String(a);
                    }
                }));

            size = (sizeString != null) ? Integer.valueOf(sizeString).intValue() : 100;
	} catch (Exception e) {
	    size = 0;
	}
	return size > 0 ? size : 0;
    }
    
    /**
     * Check a Session to determine whether it is expired or not.
     */
    SSLSession invalidateIfExpired(SSLSession session) {
	if (isExpired(session)) {
	    session.invalidate();  // this should invalidate the session by removing itself
	    return null;
	} else {
	    return session;
	}
    }

    boolean isExpired(SSLSession session) {
	if (timeoutMillis == 0) {
	    return false;
	}
	if (session != null) {
	    if (session.getCreationTime() + timeoutMillis <= System.currentTimeMillis()) {
		return true;
	    }
	}	
	return false;	
    }

    /**
     * Decodes an obfuscated string constant.
     */
    static private String unscramble(String ss) {
        char[] a = ss.toCharArray();
        int j = 0;
        while (j < a.length) {
            switch (j % 5) {
              case 0 : a[j] ^= '|'; break;
              case 1 : a[j] ^= 'e'; break;
              case 2 : a[j] ^= 0x13; break;
              case 3 : a[j] ^= '$'; break;
              default: a[j] ^= 'X'; break;
            }
            j++;
        }
        return new String(a);
    }
}
