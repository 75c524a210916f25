/*
 * Passes a response body of the entry's length through to the caller, copying every byte read into
 * the cache entry. When the last byte arrives, the entry is marked complete. If the connection
 * ends early, the entry is dropped from the shared cache and an EOFException is thrown.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a response body of the entry's length through, copying it into the
 * <code>ResponseCache</code> entry.
 */
class CacheInputStream extends FilterInputStream {

    ResponseCache entry;
    /** bytes of the body not read yet */
    int remaining;

    CacheInputStream(InputStream in, ResponseCache entry) {
        super(in);
        this.entry = entry;
        remaining = entry.getLength();
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0)
            return -1;
        // Capping the read at remaining leaves any bytes after the body unread in the underlying
        // stream.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0) {
            // The message is built before remaining is zeroed, so it reports the count still
            // unread.
            EOFException e = new EOFException("connection closed with " + remaining + " bytes of the body unread");
            remaining = 0;
            bodyCut();
            throw e;
        }
        entry.write(b, off, n);
        remaining -= n;
        if (remaining == 0)
            endOfBody();
        return n;
    }

    public long skip(long n) throws IOException {
        byte[] buf = new byte[2048];
        long skipped = 0;
        int r;
        // Skipping goes through read, so skipped bytes still reach the entry; with 3000 left,
        // skip(5000) reads 2048 then 952 and returns 3000.
        while (skipped < n && (r = read(buf, 0, (int) Math.min(buf.length, n - skipped))) > 0)
            skipped += r;
        return skipped;
    }

    public int available() throws IOException {
        return remaining <= 0 ? 0 : Math.min(remaining, in.available());
    }

    public boolean markSupported() {
        return false;
    }

    void endOfBody() {
        entry.complete();
    }

    void bodyCut() {
        CacheSupport.cache.discard(entry);
    }
}
