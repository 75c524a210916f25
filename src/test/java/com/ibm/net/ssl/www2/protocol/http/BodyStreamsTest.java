/*
 * Tests ChunkedInputStream and KeepAliveCacheStream over byte-array sockets. Each must return
 * exactly the body and leave the bytes of the next response unread on the socket. Each must also
 * report through the connection whether it can be reused (finish) or must be dropped
 * (closeSocket). The Connection subclass only counts those two calls.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.net.ssl.www2.protocol.https.MessageHeader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class BodyStreamsTest {

    /** Counts how the stream hands the connection back. */
    static class Connection extends HttpConnectionBase {
        int finished, closed;

        public void finish() {
            finished++;
        }

        public void closeSocket() {
            closed++;
        }
    }

    private static InputStream bytes(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
    }

    @Test
    void chunkedBodyIsDecodedAndItsTrailerRead() throws Exception {
        // Chunks of 5 and 6 bytes, the second with an extension that must be skipped, then the
        // zero chunk, one trailer line and the blank line; NEXT belongs to the next response.
        InputStream socket = bytes("5\r\nhello\r\n6;ext=1\r\n world\r\n0\r\nX-Trailer: t\r\n\r\nNEXT");
        MessageHeader header = new MessageHeader();
        Connection conn = new Connection();

        InputStream body = new ChunkedInputStream(socket, conn, header);

        assertEquals("hello world", new String(body.readAllBytes(), "ISO-8859-1"));
        assertEquals("t", header.findValue("x-trailer"));
        assertEquals(1, conn.finished);
        assertEquals(0, conn.closed);
        assertEquals("NEXT", new String(socket.readAllBytes(), "ISO-8859-1"));
    }

    @Test
    void brokenChunkFramingClosesTheConnection() throws Exception {
        Connection badSize = new Connection();
        // zz is not a hex chunk size, so the first read fails and the socket is closed.
        InputStream body = new ChunkedInputStream(bytes("zz\r\nhello\r\n"), badSize, new MessageHeader());
        assertThrows(IOException.class, body::read);
        assertEquals(1, badSize.closed);

        Connection cut = new Connection();
        // The stream ends after 3 of the 5 promised bytes; the connection is closed and never
        // finished.
        body = new ChunkedInputStream(bytes("5\r\nhel"), cut, new MessageHeader());
        assertThrows(IOException.class, body::readAllBytes);
        assertEquals(0, cut.finished);
        assertEquals(1, cut.closed);
    }

    @Test
    void contentLengthBodyIsReadExactlyThenTheConnectionHandedBack() throws Exception {
        InputStream socket = bytes("helloNEXT");
        ResponseCache entry = new ResponseCache();
        // A range of 0 to 5 makes the body the first five bytes, hello.
        entry.setRange(0, 5);
        Connection conn = new Connection();

        InputStream body = new KeepAliveCacheStream(socket, entry, conn);

        assertEquals("hello", new String(body.readAllBytes(), "ISO-8859-1"));
        body.close();
        assertEquals(1, conn.finished);
        assertEquals(0, conn.closed);
        assertEquals("NEXT", new String(socket.readAllBytes(), "ISO-8859-1"));

        Connection early = new Connection();
        entry.setRange(0, 5);
        body = new KeepAliveCacheStream(bytes("helloNEXT"), entry, early);
        // Closing after 1 of 5 bytes leaves body bytes on the socket, so the connection is closed
        // rather than handed back.
        body.read();
        body.close();
        assertEquals(0, early.finished);
        assertEquals(1, early.closed);
    }
}
