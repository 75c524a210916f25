package com.ibm.jsse2;

/**
 * The lowest and highest protocol versions this implementation negotiates.
 */
final class ProtocolVersions {

    static final ProtocolVersion MINIMUM = ProtocolVersion.SSL30;

    static final ProtocolVersion MAXIMUM = ProtocolVersion.TLS10;

    private ProtocolVersions() {
    }
}
