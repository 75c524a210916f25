package com.ibm.net.ssl.www2.protocol.https;

import java.util.ArrayList;

/**
 * Host-name patterns, each mapped to a value. A <code>*</code> in a pattern
 * stands for any run of characters, dots included.
 */
public class HostPool {

    private ArrayList patterns = new ArrayList();
    private ArrayList values = new ArrayList();

    public HostPool() {
    }

    /**
     * Adds a pattern. A pattern is malformed when it is empty or holds a
     * character other than a letter, a digit or one of <code>.-_:[]*</code>.
     */
    public synchronized void add(String pattern, Object value) throws PatternException {
        if (pattern.length() == 0)
            throw new PatternException("empty host pattern");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (!Character.isLetterOrDigit(c) && ".-_:[]*".indexOf(c) < 0)
                throw new PatternException("bad character '" + c + "' in host pattern " + pattern);
        }
        patterns.add(pattern);
        values.add(value);
    }

    /**
     * Returns the value of the first pattern that matches the host, ignoring
     * case, or <code>null</code> if none does.
     */
    public synchronized Object match(String host) {
        for (int i = 0; i < patterns.size(); i++)
            if (matches((String) patterns.get(i), host))
                return values.get(i);
        return null;
    }

    private static boolean matches(String pattern, String host) {
        int p = 0, h = 0, star = -1, resume = 0;
        while (h < host.length()) {
            if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                resume = h;
            } else if (p < pattern.length()
                       && Character.toLowerCase(pattern.charAt(p)) == Character.toLowerCase(host.charAt(h))) {
                p++;
                h++;
            } else if (star >= 0) {
                p = star + 1;
                h = ++resume;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*')
            p++;
        return p == pattern.length();
    }
}
