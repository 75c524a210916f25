package com.ibm.net.ssl.www2.protocol.http;

import java.io.InputStream;

/**
 * Reads exactly the content-length body, copying it into the
 * <code>ResponseCache</code> entry, then hands the connection back for reuse.
 * Closing it before the end closes the connection.
 */
class KeepAliveCacheStream extends CacheInputStream {

    private HttpConnectionBase conn;

    KeepAliveCacheStream(InputStream in, ResponseCache entry, HttpConnectionBase conn) {
        super(in, entry);
        this.conn = conn;
    }

    void endOfBody() {
        super.endOfBody();
        conn.finish();
    }

    void bodyCut() {
        super.bodyCut();
        conn.closeSocket();
    }

    /**
     * Leaves the socket open for the next response once the body is read.
     */
    public void close() {
        if (remaining > 0) {
            remaining = 0;
            bodyCut();
        }
    }
}
