package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

/**
 * The application data input of a connection: reads the payload of
 * application data records, which the connection reads in.
 */
final class AppInputStream extends InputStream {

    final InputRecord record = new InputRecord();

    private final ProtocolContext connection;

    AppInputStream(ProtocolContext connection) {
        this.connection = connection;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) < 0) ? -1 : b[0] & 0xff;
    }

    // -1 once the connection is closed
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (!record.appDataValid || record.available() == 0) {
            connection.receiveRecord(record);
            if (!record.appDataValid) {
                return -1;
            }
        }
        return record.read(b, off, Math.min(len, record.available()));
    }

    public int available() {
        return record.appDataValid ? record.available() : 0;
    }

    public void close() throws IOException {
        connection.close();
    }
}
