package com.ibm.net.ssl.www2.protocol.http;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A cache entry for one response body: its source (the URL file and a header
 * value), its byte range, and the bytes received so far.
 */
public class ResponseCache {

    private String file;
    private String tag;
    private int start;
    private int length;
    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    public ResponseCache() {
    }

    public void setSource(String file, String tag) {
        this.file = file;
        this.tag = tag;
    }

    public void setRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

    int getLength() {
        return length;
    }

    Object getSource() {
        return Arrays.asList(new Object[] { file, tag });
    }

    synchronized void write(byte[] b, int off, int len) {
        body.write(b, off, len);
    }

    /**
     * Called when the whole range has been received: the entry joins the cache.
     */
    void complete() {
        CacheSupport.cache.store(this);
    }

    synchronized void clear() {
        body.reset();
    }
}
