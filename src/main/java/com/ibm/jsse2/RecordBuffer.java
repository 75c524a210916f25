package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * The engine's outgoing network bytes: records are queued as they are
 * written and drained, one whole record at a time, into the caller's
 * buffers.
 */
final class RecordBuffer extends OutputStream {

    private final LinkedList records = new LinkedList();

    // largest record
    private final int size;

    RecordBuffer(int size) {
        this.size = size;
    }

    public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
    }

    // each write is one record
    public synchronized void write(byte[] b, int off, int len) {
        byte[] record = new byte[len];
        System.arraycopy(b, off, record, 0, len);
        records.add(record);
    }

    synchronized boolean isEmpty() {
        return records.isEmpty();
    }

    int drainTo(ByteBuffer buffer) throws IOException {
        return drainTo(new ByteBuffer[] { buffer });
    }

    /**
     * Moves the first record into the buffers and returns its length; an
     * IOException caused by BufferOverflowException when it does not fit.
     */
    synchronized int drainTo(ByteBuffer[] buffers) throws IOException {
        if (records.isEmpty()) {
            return 0;
        }
        byte[] record = (byte[]) records.getFirst();
        int room = 0;
        for (int i = 0; i < buffers.length; i++) {
            room += buffers[i].remaining();
        }
        if (record.length > Math.min(room, size)) {
            throw (IOException) new IOException("Network buffer too small").initCause(new BufferOverflowException());
        }
        records.removeFirst();
        put(record, buffers);
        return record.length;
    }

    // copies the bytes across the buffers, filling each in turn
    static void put(byte[] bytes, ByteBuffer[] buffers) {
        int done = 0;
        for (int i = 0; i < buffers.length && done < bytes.length; i++) {
            int n = Math.min(buffers[i].remaining(), bytes.length - done);
            buffers[i].put(bytes, done, n);
            done += n;
        }
    }
}
