package com.ibm.jsse2;

import java.io.IOException;

/**
 * A step of the handshake that an engine's user runs as a delegated task.
 * Its state is 0 while it has not run, 1 when it succeeded and 2 when it
 * failed with {@code error}. The engine hands it out once.
 */
abstract class DeferredTask implements Runnable {

    int state;

    IOException error;

    boolean handedOut;

    int getState() {
        return state;
    }
}
