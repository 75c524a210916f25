package com.ibm.net.ssl.www2.protocol.http;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Idle kept-alive connections, per host and port of a URL. A connection parked
 * longer than its keep-alive timeout, or the default one when it was given
 * none, is closed and dropped.
 */
public class KeepAliveCache {

    /** host, port and key to a list of parked connections, the newest first */
    private HashMap idle = new HashMap();

    KeepAliveCache() {
    }

    /**
     * Parks an idle connection.
     */
    synchronized void put(URL url, Object key, HttpConnection conn) {
        Object k = cacheKey(url, key);
        LinkedList parked = (LinkedList) idle.get(k);
        if (parked == null) {
            parked = new LinkedList();
            idle.put(k, parked);
        }
        parked.addFirst(new Parked(conn));
    }

    /**
     * Takes out the most recently parked live connection, or gives null.
     */
    synchronized Object get(URL url, Object key) {
        Object k = cacheKey(url, key);
        LinkedList parked = (LinkedList) idle.get(k);
        if (parked == null)
            return null;
        long now = System.currentTimeMillis();
        for (Iterator it = parked.iterator(); it.hasNext(); ) {
            Parked p = (Parked) it.next();
            // a timeout of 0 means none was given: the header parsing's default holds
            int timeout = p.conn.getKeepAliveTimeout() != 0 ? p.conn.getKeepAliveTimeout() : (p.conn.usingProxy ? 60 : 5);
            if (now - p.since > timeout * 1000L) {
                it.remove();
                p.conn.closeSocket();
            }
        }
        HttpConnection conn = parked.isEmpty() ? null : ((Parked) parked.removeFirst()).conn;
        if (parked.isEmpty())
            idle.remove(k);
        return conn;
    }

    private static Object cacheKey(URL url, Object key) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return Arrays.asList(new Object[] { url.getHost().toLowerCase(), Integer.valueOf(port), key });
    }

    private static class Parked {
        HttpConnection conn;
        long since = System.currentTimeMillis();

        Parked(HttpConnection conn) {
            this.conn = conn;
        }
    }
}
