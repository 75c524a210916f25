/*
 * Holds an ordered collection of cipher suites, built from one suite, from names checked through
 * CipherSuite.forName and isUsable, or from the two-byte codes of a handshake vector. write sends
 * the codes back out as a 16-bit-length vector, and getNames caches the names array. The shared
 * default and strong lists are built lazily by filterByPriority and kept for later calls. Because
 * that filtering collects into a TreeSet, those lists come out in descending priority order.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

final class CipherSuiteList {
	
	private static CipherSuiteList strongSuites;

	private static CipherSuiteList defaultSuites;

	private final Collection suites;

	// cached names array, null until first requested
	private String[] names;

	private CipherSuiteList(Collection suites) {
		this.suites = suites;
	}
	
	// create a list with exactly one cipher suite
	CipherSuiteList(CipherSuite suite) {
		suites = new ArrayList(1);
		suites.add(suite);
	}
		
	// create a list with the cipher suites given by name
	CipherSuiteList(String[] s) {
		// A null array is rejected; an empty one gives an empty list.
		if (s == null) {
			throw new IllegalArgumentException(decodeString(""));
		}
		
		suites = new ArrayList(s.length);
		// reset is called at most once per constructor call, and only when a suite first fails its
		// run-time check; a suite still unusable afterwards throws.
		boolean hasReset = false;
		
		for (int i = 0; i < s.length; i++) {
			String name = s[i];
			// forName already throws for unknown or unusable names, so only the run-time probe
			// remains to check here.
			CipherSuite suite = CipherSuite.forName(name);
			if (!suite.isUsable()) {
				if (hasReset == false) {
					reset();
					hasReset = true;
				}
				if (!suite.isUsable()) {
		 		   	String info = "";
		 		   	if (Providers.isStrict()) {
		 		   		info = decodeString("");
		 		   	}
					throw new IllegalArgumentException(decodeString("") + name +
					 decodeString("") + info);
				}
				
			}
			suites.add(suite);
		}
	 }

	// create a list with the cipher suites given as bytes from the specified stream
	CipherSuiteList(HandshakeInputStream source) throws IOException {
		byte[] bytes = source.readVector16();
		// Each suite takes two bytes, so an odd length is rejected; an empty vector gives an empty
		// list.
		if ((bytes.length & 1) != 0) {
			throw new SSLException(decodeString(""));
		}
		suites = new ArrayList(bytes.length >> 1);
		for (int i = 0; i < bytes.length; i += 2) {
			// Unknown codes become placeholder suites, so every entry of the peer's list is kept
			// in order.
			suites.add(CipherSuite.forCode(bytes[i], bytes[i + 1]));
		}
	}
	
	boolean contains(CipherSuite suite) {
		return suites.contains(suite);
	}
	
	Iterator iterator() {
		return suites.iterator();
	}
	
	int size() {
		return suites.size();
	}
	
	// returns a copy so callers cannot modify the cached array
	synchronized String[] getNames() {
		// No method here changes suites after construction, so the array built on the first call
		// stays valid.
		if (names == null) {
			names = new String[suites.size()];
			Iterator iterator = suites.iterator();
			for (int i = 0; i < names.length; i++) {
				CipherSuite suite = (CipherSuite) iterator.next();
				names[i] = suite.name;
			}
		}
		return names.clone();
	}
	
	public String toString() {
		return suites.toString();
	}
	
	void write(ByteWriter out) throws IOException {
		byte[] bytes = new byte[suites.size() * 2];
		int i = 0;
		for (Iterator iterator = suites.iterator(); iterator.hasNext(); i += 2) {
			CipherSuite suite = (CipherSuite) iterator.next();
			// Each code is written big-endian: 0x0035 becomes bytes 0x00 and 0x35.
			bytes[i] = (byte) (suite.code >> 8);
			bytes[i + 1] = (byte) (suite.code);
		}
		out.writeVector16(bytes);
	}

	static synchronized void reset() {
	}

	private static CipherSuiteList filterByPriority(int priority) {
		Set set = new TreeSet();
		Iterator iterator = CipherSuite.allSuites().iterator();
		while (iterator.hasNext()) {
			CipherSuite suite = (CipherSuite) iterator.next();
			
			// The stored flag is tested first so the run-time probe runs only for suites marked
			// usable; with DEFAULT_LEVEL every usable suite's priority qualifies.
			if (suite.usable && (suite.priority >= priority)) {
				if (suite.isUsable()) {
					set.add(suite);
				}
			}
		}
		return new CipherSuiteList(set);
	}

	static synchronized CipherSuiteList getDefault() {
		if (defaultSuites == null) {
			// Built on first call and kept, so later calls return the same list even if cipher
			// availability changes.
			defaultSuites = filterByPriority(CipherSuite.DEFAULT_LEVEL);
		}
		return defaultSuites;
	}
	
	static synchronized CipherSuiteList getStrong() {
		if (strongSuites == null) {
			strongSuites = filterByPriority(CipherSuite.MAX_LEVEL);
		}
		return strongSuites;
	}
	
	// XORs every character with a five-byte key
	private static String decodeString(String str) {
	char[] chars = str.toCharArray();
	int length = chars.length;
	int i = 0;
	while (i < length) {
	// Uses its own five key bytes, selected by index modulo 5.
	chars[i] = (char)(chars[i] ^ (((i % 5) == 0) ? 0x19 : (((i % 5) == 1) ? 0x66 : (((i % 5) == 2) ? 0x57 : (((i % 5) == 3) ? 0x11 : 0x47)))));
	i++;
	}
	return new String(chars);
	}
}
