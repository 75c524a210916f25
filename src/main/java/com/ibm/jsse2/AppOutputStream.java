package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The application data output of a connection: the bytes are sent in
 * application data records through the connection.
 */
final class AppOutputStream extends OutputStream {

    final OutputRecord record = new OutputRecord((byte) 23);

    private final ProtocolContext connection;

    AppOutputStream(ProtocolContext connection) {
        this.connection = connection;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        do {
            int n = Math.min(len, InputRecord.MAX_DATA);
            record.write(b, off, n);
            connection.writeRecord(record);
            off += n;
            len -= n;
        } while (len > 0);
    }

    public void close() throws IOException {
        connection.close();
    }
}
