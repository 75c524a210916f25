package com.ibm.jsse2;

import java.security.AccessController;

/**
 * The key of a value bound to a session: its name and the access control
 * context of the code that bound it, so that code in one context does not
 * see the values of another.
 */
final class SessionAttributeKey {

    private final String name;

    private final Object context;

    SessionAttributeKey(String name) {
        this.name = name;
        this.context = currentContext();
    }

    static Object currentContext() {
        return AccessController.getContext();
    }

    Object getContext() {
        return context;
    }

    String getName() {
        return name;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SessionAttributeKey)) {
            return false;
        }
        SessionAttributeKey other = (SessionAttributeKey) obj;
        return name.equals(other.name) && context.equals(other.context);
    }

    public int hashCode() {
        return name.hashCode() ^ context.hashCode();
    }
}
