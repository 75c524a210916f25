package com.ibm.jsse2;

/**
 * The outcome of one engine operation: how it ended or what the handshake
 * needs next, and the bytes consumed and produced.
 */
final class ProtoSSLEngineResult {

    enum Status {
        OK, CLOSED, BUFFER_UNDERFLOW, BUFFER_OVERFLOW, HS_NEED_TASK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED
    }

    private final Status status;

    private final int consumed;

    private final int produced;

    ProtoSSLEngineResult(Status status, int consumed, int produced) {
        this.status = status;
        this.consumed = consumed;
        this.produced = produced;
    }

    Status getStatus() {
        return status;
    }

    int inBytesConsumed() {
        return consumed;
    }

    int outBytesProduced() {
        return produced;
    }
}
