/*
 * Tests HostPool pattern matching. A * stands for one or more labels, so *.example.com matches
 * a.b.example.com but not example.com. Case is ignored, a plain name matches only itself, and a
 * pattern with a space or with empty text is refused with PatternException.
 */
package com.ibm.net.ssl.www2.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HostPoolTest {

    @Test
    void matchesWildcardPatternsAndRejectsMalformedOnes() throws Exception {
        HostPool pool = new HostPool();
        pool.add("*.example.com", "domain");
        pool.add("127.*.1", "loopback");
        pool.add("localhost", "local");

        assertEquals("domain", pool.match("www.Example.com"));
        assertEquals("domain", pool.match("a.b.example.com"));
        assertEquals("loopback", pool.match("127.0.0.1"));
        assertEquals("local", pool.match("localhost"));
        assertNull(pool.match("example.com"));
        assertNull(pool.match("localhost.example.org"));
        assertThrows(PatternException.class, () -> pool.add("bad host", Boolean.TRUE));
        assertThrows(PatternException.class, () -> pool.add("", Boolean.TRUE));
    }
}
