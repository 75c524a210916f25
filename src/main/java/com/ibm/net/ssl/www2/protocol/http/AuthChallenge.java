package com.ibm.net.ssl.www2.protocol.http;

import java.util.Hashtable;

/**
 * The parameters of a header value made of a scheme token and
 * <code>key=value</code> or <code>key="value"</code> parameters, separated by
 * commas or spaces. Tokens without a value, such as the scheme, are skipped.
 */
class AuthChallenge {

    /** lower-case key to value; the first of a repeated key counts */
    private Hashtable params = new Hashtable();

    AuthChallenge(String raw) {
        if (raw == null)
            return;
        int n = raw.length();
        int i = 0;
        while (i < n) {
            while (i < n && isSeparator(raw.charAt(i)))
                i++;
            int start = i;
            while (i < n && raw.charAt(i) != '=' && !isSeparator(raw.charAt(i)))
                i++;
            String key = raw.substring(start, i);
            int j = i;
            while (j < n && (raw.charAt(j) == ' ' || raw.charAt(j) == '\t'))
                j++;
            if (j == n || raw.charAt(j) != '=')
                continue;
            i = j + 1;
            while (i < n && (raw.charAt(i) == ' ' || raw.charAt(i) == '\t'))
                i++;
            StringBuffer value = new StringBuffer();
            if (i < n && raw.charAt(i) == '"') {
                for (i++; i < n && raw.charAt(i) != '"'; i++) {
                    if (raw.charAt(i) == '\\' && i + 1 < n)
                        i++;
                    value.append(raw.charAt(i));
                }
                i++;
            } else {
                while (i < n && !isSeparator(raw.charAt(i)))
                    value.append(raw.charAt(i++));
            }
            key = key.toLowerCase();
            if (!params.containsKey(key))
                params.put(key, value.toString());
        }
    }

    private static boolean isSeparator(char c) {
        return c == ',' || Character.isWhitespace(c);
    }

    /**
     * Returns the value of the parameter, ignoring the case of the key, or
     * <code>null</code> if it is absent.
     */
    String getValue(String key) {
        return (String) params.get(key.toLowerCase());
    }

    /**
     * Returns the parameter as a decimal integer, or the default if it is
     * absent or not a number.
     */
    int findInt(String key, int defaultValue) {
        String value = getValue(key);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
