package com.ibm.net.ssl.www2.protocol.https;

/**
 * Signals a malformed host-name pattern given to a <code>HostPool</code>.
 */
public class PatternException extends Exception {

    public PatternException(String message) {
        super(message);
    }
}
