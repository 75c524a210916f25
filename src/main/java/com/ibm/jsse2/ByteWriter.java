package com.ibm.jsse2;

import java.io.IOException;

/**
 * Writes the length-prefixed fields of handshake messages.
 */
interface ByteWriter {

    // a 16-bit length, then the bytes
    void writeVector16(byte[] b) throws IOException;
}
