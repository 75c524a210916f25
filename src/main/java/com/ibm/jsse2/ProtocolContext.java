package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * The connection a handshaker and the application data streams work on: a
 * socket or an engine.
 */
interface ProtocolContext {

    // MACs, encrypts and sends the record
    void writeRecord(OutputRecord record) throws IOException;

    // reads records into this one until it holds application data or the connection is closed
    void receiveRecord(InputRecord record) throws IOException;

    // switches the write side to the keys negotiated by the handshaker
    void updateWriteCipher() throws SSLException;

    void setProtocolVersion(ProtocolVersion version);

    // each of these sends a fatal alert, closes the connection and throws
    void failWithMessage(byte alert, String message) throws IOException;

    void failWithCause(byte alert, Throwable cause) throws IOException;

    void fail(byte alert, String message, Throwable cause) throws IOException;

    String getPeerHost();

    void close() throws IOException;

    int getPort();
}
