package com.ibm.net.ssl.www2.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * An ordered list of HTTP header fields. The request line or the status line
 * is kept as an entry with a <code>null</code> key.
 */
public class MessageHeader {

    private ArrayList keys = new ArrayList();
    private ArrayList values = new ArrayList();

    public MessageHeader() {
    }

    /**
     * Writes the entries, one a line, and the blank line that ends them.
     */
    public synchronized void print(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value = (String) values.get(i);
            out.print((key == null ? "" : key + ": ") + (value == null ? "" : value) + "\r\n");
        }
        out.print("\r\n");
    }

    /**
     * Reads a status line and the header lines up to the blank line that ends
     * them, leaving the stream at the first byte of the body.
     */
    public synchronized void parseHeader(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null)
            return;
        keys.add(null);
        values.add(line);
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                keys.add(null);
                values.add(line);
            } else {
                keys.add(line.substring(0, colon).trim());
                values.add(line.substring(colon + 1).trim());
            }
        }
    }

    /**
     * Returns the value of the first entry with the given key, ignoring case,
     * or <code>null</code> if there is none.
     */
    public synchronized String findValue(String key) {
        for (int i = 0; i < keys.size(); i++)
            if (key.equalsIgnoreCase((String) keys.get(i)))
                return (String) values.get(i);
        return null;
    }

    /**
     * Replaces the value of the first entry with the given key, or adds an
     * entry at the end if there is none.
     */
    public synchronized void set(String key, String value) {
        for (int i = 0; i < keys.size(); i++) {
            String k = (String) keys.get(i);
            if (key == null ? k == null : key.equalsIgnoreCase(k)) {
                values.set(i, value);
                return;
            }
        }
        keys.add(key);
        values.add(value);
    }

    public synchronized String getValue(int index) {
        return (String) values.get(index);
    }

    public synchronized void reset() {
        keys.clear();
        values.clear();
    }

    // Reads one ISO-8859-1 line without its CR LF; null at the end of the stream.
    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.append((char) c);
        if (c == -1 && line.length() == 0)
            return null;
        int end = line.length();
        if (end > 0 && line.charAt(end - 1) == '\r')
            line.setLength(end - 1);
        return line.toString();
    }
}
