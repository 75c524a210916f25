/*
 * Tests AuthChallenge parameter parsing. Names match without regard to case, and values may be
 * bare or quoted with backslash escapes, separated by commas or whitespace. findInt falls back to
 * its default for a missing or non-numeric value, or when the header is null.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AuthChallengeTest {

    @Test
    void readsQuotedAndBareParametersSeparatedByCommasOrSpaces() {
        AuthChallenge challenge = new AuthChallenge(
            "Digest realm=\"a, b\",NONCE=abc  qop=\"auth\" stale = true, opaque=\"x\\\"y\"");

        assertEquals("a, b", challenge.getValue("Realm"));
        assertEquals("abc", challenge.getValue("nonce"));
        assertEquals("auth", challenge.getValue("qop"));
        assertEquals("true", challenge.getValue("stale"));
        assertEquals("x\"y", challenge.getValue("opaque"));
        // The leading scheme word Digest is not taken as a parameter name.
        assertNull(challenge.getValue("digest"));
    }

    @Test
    void findsIntegersWithDefaults() {
        AuthChallenge keepAlive = new AuthChallenge("timeout=15, max=100, bad=x");

        assertEquals(15, keepAlive.findInt("timeout", 5));
        assertEquals(100, keepAlive.findInt("MAX", 5));
        assertEquals(5, keepAlive.findInt("bad", 5));
        assertEquals(7, keepAlive.findInt("missing", 7));
        assertEquals(60, new AuthChallenge(null).findInt("timeout", 60));
    }
}
