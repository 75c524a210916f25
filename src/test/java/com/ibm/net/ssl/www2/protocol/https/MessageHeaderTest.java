/*
 * Tests MessageHeader reading and writing. Parsing keeps the status line as entry 0, looks names
 * up without regard to case, trims spaces around values and stops at the blank line, leaving the
 * body in the stream. Printing writes each entry as key: value with CRLF, then a blank line.
 */
package com.ibm.net.ssl.www2.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MessageHeaderTest {

    @Test
    void parsesStatusLineAndHeadersUpToTheBlankLine() throws Exception {
        InputStream in = new ByteArrayInputStream(
            "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nX-Thing:  a b \r\n\r\nhello".getBytes("ISO-8859-1"));
        MessageHeader header = new MessageHeader();

        header.parseHeader(in);

        assertEquals("HTTP/1.1 200 OK", header.getValue(0));
        assertEquals("5", header.findValue("content-length"));
        assertEquals("a b", header.findValue("X-THING"));
        assertNull(header.findValue("Location"));
        assertEquals("hello", new String(in.readAllBytes(), "ISO-8859-1"));
    }

    @Test
    void printsRequestLineHeadersAndBlankLine() throws Exception {
        MessageHeader header = new MessageHeader();
        header.set(null, "GET /p HTTP/1.1");
        header.set("Host", "a");
        header.set("Accept", "*/*");
        // Despite the different case, this replaces the earlier Host entry in place, so the output
        // shows Host: b in Host's first position.
        header.set("host", "b");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        header.print(new PrintStream(out, true, "ISO-8859-1"));

        assertEquals("GET /p HTTP/1.1\r\nHost: b\r\nAccept: */*\r\n\r\n", out.toString("ISO-8859-1"));
    }
}
