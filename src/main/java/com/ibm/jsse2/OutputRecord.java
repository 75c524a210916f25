package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * One record to send: the payload of one content type is collected, the MAC
 * added and the whole encrypted; then header and fragment are written out
 * and the record is empty again.
 */
final class OutputRecord extends ByteArrayOutputStream {

    private final byte type;

    private ProtocolVersion version = ProtocolVersion.DEFAULT;

    OutputRecord(byte type) {
        super(InputRecord.MAX_DATA);
        this.type = type;
    }

    byte contentType() {
        return type;
    }

    boolean isEmpty() {
        return count == 0;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    void addMac(CipherState state) {
        byte[] mac = state.compute(type, buf, 0, count);
        write(mac, 0, mac.length);
    }

    void encrypt(CipherSpec spec) {
        byte[] encrypted = spec.encrypt(buf, 0, count);
        reset();
        write(encrypted, 0, encrypted.length);
    }

    // whether the record, once MACed and encrypted, would not fit size bytes
    boolean wouldOverflow(int size, CipherState state, CipherSpec spec) {
        return InputRecord.HEADER_SIZE + spec.encryptedSize(count + state.size()) > size;
    }

    private byte[] toRecord() {
        byte[] record = new byte[InputRecord.HEADER_SIZE + count];
        record[0] = type;
        record[1] = (byte) version.major;
        record[2] = (byte) version.minor;
        record[3] = (byte) (count >> 8);
        record[4] = (byte) count;
        System.arraycopy(buf, 0, record, InputRecord.HEADER_SIZE, count);
        reset();
        return record;
    }

    /**
     * Writes the record in one piece to the stream.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        out.write(toRecord());
    }

    /**
     * Writes the record into the buffers and returns its length.
     */
    int writeTo(ByteBuffer[] buffers) throws IOException {
        int room = 0;
        for (int i = 0; i < buffers.length; i++) {
            room += buffers[i].remaining();
        }
        if (room < InputRecord.HEADER_SIZE + count) {
            throw (IOException) new IOException("Record does not fit").initCause(new BufferOverflowException());
        }
        byte[] record = toRecord();
        RecordBuffer.put(record, buffers);
        return record.length;
    }
}
