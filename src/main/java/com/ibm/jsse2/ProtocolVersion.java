package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: the major and minor numbers of the record
 * and hello messages. The known versions are canonical instances, so they
 * may be compared by identity.
 */
final class ProtocolVersion {

    static final ProtocolVersion SSL30 = new ProtocolVersion(3, 0, "SSLv3");

    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");

    // version of new sessions and of records before a version is negotiated
    static final ProtocolVersion DEFAULT = TLS10;

    final int major;

    final int minor;

    // major and minor as one number, for ordering
    final int id;

    final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = major;
        this.minor = minor;
        this.id = (major << 8) | minor;
        this.name = name;
    }

    static ProtocolVersion of(int major, int minor) {
        if (major == 3 && minor == 0) {
            return SSL30;
        }
        if (major == 3 && minor == 1) {
            return TLS10;
        }
        return new ProtocolVersion(major, minor, "Unknown-" + major + "." + minor);
    }

    static ProtocolVersion forName(String name) {
        if (SSL30.name.equals(name)) {
            return SSL30;
        }
        if (TLS10.name.equals(name)) {
            return TLS10;
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    public String toString() {
        return name;
    }
}
