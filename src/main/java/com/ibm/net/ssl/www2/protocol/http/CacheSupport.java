package com.ibm.net.ssl.www2.protocol.http;

import java.util.HashMap;

/**
 * The process-wide response cache: complete entries by their source.
 */
class CacheSupport {

    static CacheSupport cache = new CacheSupport();

    private HashMap entries = new HashMap();

    synchronized void store(ResponseCache entry) {
        entries.put(entry.getSource(), entry);
    }

    /**
     * Drops the entry and the bytes it holds.
     */
    synchronized void discard(ResponseCache entry) {
        Object source = entry.getSource();
        if (entries.get(source) == entry)
            entries.remove(source);
        entry.clear();
    }
}
