package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.MessageHeader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a body in chunked transfer coding. At the last chunk it reads the
 * trailer fields into the header and hands the connection back. Closing it
 * before the end closes the connection.
 */
class ChunkedInputStream extends InputStream {

    private InputStream in;
    private HttpConnectionBase conn;
    private MessageHeader header;
    /** bytes left in the current chunk */
    private int chunkRemaining;
    /** a chunk has been read, so a CR LF comes before the next size line */
    private boolean started;
    private boolean atEnd;

    ChunkedInputStream(InputStream in, HttpConnectionBase conn, MessageHeader header) {
        this.in = in;
        this.conn = conn;
        this.header = header;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (chunkRemaining == 0 && !nextChunk())
            return -1;
        int n = in.read(b, off, Math.min(len, chunkRemaining));
        if (n < 0)
            throw broken("connection closed inside a chunk");
        chunkRemaining -= n;
        return n;
    }

    public int available() throws IOException {
        return chunkRemaining == 0 ? 0 : Math.min(chunkRemaining, in.available());
    }

    public void close() {
        if (!atEnd) {
            atEnd = true;
            chunkRemaining = 0;
            conn.closeSocket();
        }
    }

    /**
     * Reads the next chunk-size line; false at the last chunk, after its
     * trailer has been read into the header and the connection handed back.
     */
    private boolean nextChunk() throws IOException {
        if (atEnd)
            return false;
        if (started && readLine().length() != 0)
            throw broken("chunk data longer than its size");
        started = true;
        String line = readLine();
        int ext = line.indexOf(';');
        if (ext >= 0)
            line = line.substring(0, ext);
        try {
            chunkRemaining = Integer.parseInt(line.trim(), 16);
        }
        catch (NumberFormatException e) {
            throw broken("bad chunk size: " + line);
        }
        if (chunkRemaining < 0)
            throw broken("bad chunk size: " + line);
        if (chunkRemaining > 0)
            return true;
        while ((line = readLine()).length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0)
                header.set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        atEnd = true;
        conn.finish();
        return false;
    }

    // Reads one ISO-8859-1 line without its CR LF.
    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1)
                throw broken("connection closed inside the chunk framing");
            line.append((char) c);
        }
        int end = line.length();
        if (end > 0 && line.charAt(end - 1) == '\r')
            line.setLength(end - 1);
        return line.toString();
    }

    private IOException broken(String message) {
        atEnd = true;
        chunkRemaining = 0;
        conn.closeSocket();
        return new IOException(message);
    }
}
