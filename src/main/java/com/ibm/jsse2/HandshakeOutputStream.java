/*
 * Every write feeds the handshake hashes and fills the one reusable record, calling flush whenever
 * the record reaches InputRecord.MAX_DATA. The integer writers emit big-endian bytes, and the
 * vector writers put a one-, two- or three-byte length in front of the data. Callers must call
 * flush themselves to send a partly filled record.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The handshake output stream: the fields of handshake messages go into the
 * handshake record and into the handshake hashes; flush sends the record
 * through the connection.
 */
final class HandshakeOutputStream extends OutputStream implements ByteWriter {

    final OutputRecord record = new OutputRecord((byte) 22);

    private final ProtocolContext connection;

    private final HandshakeHashes hashes;

    HandshakeOutputStream(ProtocolContext connection, HandshakeHashes hashes) {
        this.connection = connection;
        this.hashes = hashes;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    // a full record is sent before more is written
    public void write(byte[] b, int off, int len) throws IOException {
        // Hashing the whole span before it is split keeps the hash input in order, whatever the
        // record boundaries.
        hashes.update(b, off, len);
        while (len > 0) {
            // Only the room left in the record is taken: with 16000 bytes held, a 1000-byte write
            // puts 384 bytes in, flushes, and the other 616 bytes go in on the next pass.
            int n = Math.min(len, InputRecord.MAX_DATA - record.size());
            record.write(b, off, n);
            off += n;
            len -= n;
            if (record.size() == InputRecord.MAX_DATA) {
                flush();
            }
        }
    }

    public void flush() throws IOException {
        if (!record.isEmpty()) {
            connection.writeRecord(record);
        }
    }

    void writeUint8(int i) throws IOException {
        write(i);
    }

    void writeUint16(int i) throws IOException {
        // Only the low 16 bits are written, high byte first: 0x1234 becomes 0x12, 0x34.
        write(new byte[] { (byte) (i >> 8), (byte) i });
    }

    void writeUint24(int i) throws IOException {
        write(new byte[] { (byte) (i >> 16), (byte) (i >> 8), (byte) i });
    }

    void writeVector8(byte[] b) throws IOException {
        writeUint8(b.length);
        write(b);
    }

    public void writeVector16(byte[] b) throws IOException {
        writeUint16(b.length);
        write(b);
    }

    void writeVector24(byte[] b) throws IOException {
        writeUint24(b.length);
        write(b);
    }
}
