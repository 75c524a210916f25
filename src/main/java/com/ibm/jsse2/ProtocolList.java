/*
 * Parses protocol names into distinct ProtocolVersion instances kept in ascending id order, so max
 * returns the last element and getProtocolNames returns names lowest first. An empty name array
 * gives an empty list, for which max returns null, and an unknown name makes forName throw. The
 * shared supported list is built once from SSLv3 and TLSv1.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/**
 * The protocol versions enabled on a socket, server socket or engine,
 * lowest first.
 */
final class ProtocolList {

    private static final ProtocolList supported = new ProtocolList(new String[] {
            ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name });

    private final List versions = new ArrayList(2);

    ProtocolList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Protocols may not be null");
        }
        // This is an insertion sort by id. For {"TLSv1","SSLv3","TLSv1"}, TLSv1 goes in at 0.
        // SSLv3 (id 0x300) stops before 0x301 and also goes in at 0. The repeated TLSv1 is
        // skipped.
        for (int i = 0; i < names.length; i++) {
            ProtocolVersion v = ProtocolVersion.forName(names[i]);
            if (!versions.contains(v)) {
                int at = 0;
                while (at < versions.size() && ((ProtocolVersion) versions.get(at)).id < v.id) {
                    at++;
                }
                versions.add(at, v);
            }
        }
    }

    static ProtocolList getSupported() {
        return supported;
    }

    boolean contains(ProtocolVersion v) {
        return versions.contains(v);
    }

    // the highest enabled version, or null when none is enabled
    ProtocolVersion max() {
        return versions.isEmpty() ? null : (ProtocolVersion) versions.get(versions.size() - 1);
    }

    String[] getProtocolNames() {
        String[] names = new String[versions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ProtocolVersion) versions.get(i)).name;
        }
        return names;
    }

    public String toString() {
        return versions.toString();
    }
}
