/*
 * Keeps a static registry of cipher suites, filled once by the static initializer through register
 * and registerId and keyed by 16-bit wire code and, for usable suites only, by name. forName looks
 * a suite up by name and throws for names that are unknown or unusable. forCode never fails, and
 * builds an unusable placeholder for codes missing from the registry. Each usable suite combines a
 * KeyExchange, a BulkCipher and a MacAlg. Its usable flag comes from the enabled flag, both
 * components' allowed flags and, in strict mode, the strong flag, and isUsable also probes at run
 * time whether the bulk cipher can be created.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuiteConstants {
	
	// when set, a suite is only usable if it was registered as strong
	private static final boolean strictMode = Providers.isStrict();
	
	/**
	 * Priority thresholds for CipherSuiteList.filterByPriority: with 1 every usable suite here
	 * qualifies, and with 300 only suites of priority 300 or more do.
	 */
	final static int DEFAULT_LEVEL	= 1;
	final static int MAX_LEVEL	= 300;
	
	final static boolean ENABLED_DEFAULT = false;

	// map from Integer (16-bit code) to CipherSuite instance
	private final static Map byCode = new HashMap();
	
	// map from String (name) to usable CipherSuite instance
	private final static Map byName = new HashMap();
	
	final String name;
	
	// 16 bit suite identifier
	final int code;
	
	// higher values sort first
	final int priority;
	
	final KeyExchange keyExchange;
	
	final BulkCipher bulkCipher;
	
	// chosen from the suffix of the suite name
	final MacAlg macAlg;
	
	/**
	 * Copied from the bulk cipher, where only the constructor taking a separate expanded key size
	 * sets it true.
	 */
	final boolean exportable;
	
	// false for suites that cannot be selected by name
	final boolean usable;
	
	// create a usable Suite
	private CipherSuite(String name, int code, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean enabled, boolean strong) {
		this.name = name;
		this.code = code;
		this.priority = priority;
		this.keyExchange = keyExchange;
		this.bulkCipher = bulkCipher;
		this.exportable = bulkCipher.exportable;
		
		// The suffix tests run in order and the first match wins; a name matching none throws, and
		// since register runs from the static initializer that aborts class initialization.
		if (name.endsWith(decodeString(""))) {
        		macAlg = CipherSuiteConstants.M_MD5;
        	} else
        	if (name.endsWith(decodeString(""))) {
        		macAlg = CipherSuiteConstants.M_SHA;
        	} else
        	if (name.endsWith(decodeString(""))) {
        		macAlg = CipherSuiteConstants.M_NULL;
        	} else {
        		throw new IllegalArgumentException(decodeString("") + name);
        	}
		
		// The non-short-circuit & evaluates every operand. Example: enabled, both components
		// allowed, strong false gives usable only when strictMode is false.
		usable = enabled & keyExchange.allowed & bulkCipher.allowed & (strictMode ? strong : true);		
	}

	// create an unusable Suite
	private CipherSuite(String name, int code) {
		// keyExchange and bulkCipher stay null, so callers must test usable before touching them,
		// as isUsable does by short-circuit.
		this.name = name;
		this.code = code;
		macAlg = null;
		
		usable = false;
	
		priority = 0;
		keyExchange = null;
		bulkCipher = null;
		exportable = false;
		
	}

	boolean isUsable() {
		// The usable flag is fixed at construction; the second test adds the run-time probe, which
		// for AES-256 tries to create the cipher once and caches the answer.
		return (usable && (bulkCipher.isSupported()));
	}
	
	// the AES bulk ciphers are only allowed from ProtocolVersion.TLS10 on
	boolean isAllowedFor(ProtocolVersion version) {
		// Example: a version whose id is below TLS10's id gets true only if the bulk cipher is
		// neither AES variant, while TLS10 and later get true for every suite.
		return (version.id >= ProtocolVersion.TLS10.id) 
			|| ((bulkCipher != B_AES_128) && (bulkCipher != B_AES_256));
	}
	
	public int compareTo(Object o) {
		// Subtracting this priority from the other's puts higher priorities first: 950 against 940
		// gives -10, so the 950 suite sorts earlier.
		return ((CipherSuite) o).priority - priority;
	}
	
	public String toString() {
		return name;
	}

	static CipherSuite forName(String name) {
		if (name == null) {
			throw new IllegalArgumentException(decodeString(""));			
		}
		
		// A name with the tested prefix has its first three characters swapped for another prefix,
		// so both spellings reach the same entry.
		if (name.startsWith(decodeString(""))) {
			name = (decodeString("") + name.substring(3));
		}
		
		// register puts only usable suites in byName, so a miss and an unusable hit both fall
		// through to the exception.
		CipherSuite suite = (CipherSuite) byName.get(name);
		if (suite != null) {
			if (suite.usable) {
				return suite;
			}
		}
		
		String s = "";
	
		// In strict mode an extra note is appended to the error message.
		if (Providers.isStrict()) {
			s = decodeString("");
		}
		
		throw new IllegalArgumentException(decodeString("") + name + s);
	}

	static CipherSuite forCode(int b1, int b2) {
		// Masking undoes sign extension of byte arguments: bytes 0xC0 and 0x2F give code 0xC02F,
		// not a negative number.
		b1 &= 0xFF;
		b2 &= 0xFF;
		int code = (b1 << 8) | b2;
		CipherSuite suite = (CipherSuite) byCode.get(new Integer(code));
		// An unknown code is not an error: a new unusable suite named from the two hex bytes is
		// returned and added to neither map, so each call builds a fresh object.
		if (suite == null) {
			// Integer.toString drops leading zeros, so byte 0x05 gives "5".
			String n1 = Integer.toString(b1, 16);	// radix 16
			String n2 = Integer.toString(b2, 16);
			String name = (decodeString("") + n1 + decodeString("") + n2);
			return new CipherSuite(name, code);
		}
		return suite;
	}
	
	static Collection allSuites() {
		// Returns the values view of byName, which holds only usable suites.
		return byName.values();
	}
	
	private static void register(String name, int code, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean enabled, boolean strong) {
		CipherSuite suite = new CipherSuite(name, code, priority, keyExchange, bulkCipher, enabled, strong);
		// A duplicate code throws, which during the static initializer aborts class
		// initialization.
		if (byCode.put(new Integer(code), suite) != null) {
			throw new RuntimeException(decodeString("") + code + decodeString("")
				+ name);
		}
		// Unusable suites are findable only by code, never by name.
		if (suite.usable) {
			if (byName.put(name, suite) != null) {
				throw new RuntimeException(decodeString("") + code + decodeString("")
					+ name);
			}
		}
	}
	
	/**
	 * Known codes kept only in byCode, so forCode returns this named unusable entry and forName
	 * never finds it.
	 */
	private static void registerId(String name, int code) {
		CipherSuite suite = new CipherSuite(name, code);
		if (byCode.put(new Integer(code), suite) != null) {
			throw new RuntimeException(decodeString("") + code + decodeString("")
				+ name);
		}
	}
	
	static final class MacAlg {
		
		final String name;
		
		final int size;
		
		MacAlg(String name, int size) {
			this.name = name;
			this.size = size;
		}

		/**
		 * Passes this algorithm, the version and the byte array to a new CipherState.
		 */
		CipherState createEngine(ProtocolVersion version, byte[] b) throws NoSuchAlgorithmException {
			return new CipherState(this, version, b);
		}
		
		public String toString() {
			return name;
		}
		
	}
	
	static final class KeyExchange {
		
		final String name;
		/**
		 * Feeds the usable flag of each suite built with this key exchange.
		 */
		final boolean allowed;

		KeyExchange(String name, boolean allowed) {
			this.name = name;
			this.allowed = allowed;
		}
		
		public String toString() {
			return name;
		}
		
	}
	
	/**
	 * Holds key, expanded key and IV sizes; the four-argument constructor sets expandedKeySize to
	 * keySize and exportable to false, the five-argument one takes its own expanded size and sets
	 * exportable to true.
	 */
	static final class BulkCipher {
		
		final String name;
		final boolean allowed;
		
		final int keySize;
	
		final int expandedKeySize;
		
		final int ivSize;
		
		final boolean exportable;

		// remembers per cipher whether it could be created
		private final static Map cache = new HashMap(8);
		
		static synchronized void resetCache() {
		}
		
		BulkCipher(String name, int keySize, int expandedKeySize, int ivSize, boolean allowed) {
			this.name = name;
			this.keySize = keySize;
			this.ivSize = ivSize;
			this.allowed = allowed;
			this.expandedKeySize = expandedKeySize;
			exportable = true;
		}

		BulkCipher(String name, int keySize, int ivSize, boolean allowed) {
			this.name = name;
			this.keySize = keySize;
			this.ivSize = ivSize;
			this.allowed = allowed;
			expandedKeySize = keySize;
			exportable = false;
		}

		CipherSpec createCipher(ProtocolVersion version, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
			return CipherSpec.create(version, this, key, iv, encrypt);
		}
		
		/**
		 * Only B_AES_256 is probed; any other allowed cipher counts as supported without being
		 * created.
		 */
		boolean isSupported() {
			if (!allowed) {
				return false;
			}
			
			if (this == B_AES_256) {
				return checkAvailable(this);
			} else {
				return true;
			}
		}
		
		/**
		 * Synchronized so each cipher is probed once; success or NoSuchAlgorithmException is
		 * cached, while any other exception propagates and leaves the cache unset.
		 */
		private static synchronized boolean checkAvailable(BulkCipher cipher) {
				Boolean b = (Boolean) cache.get(cipher);
				if (b == null) {
					try {
						// Array sizes come from the cipher's expanded key size and IV size, and
						// the contents serve only the creation test.
						byte[] key = new byte[cipher.expandedKeySize];
						byte[] iv  = new byte[cipher.ivSize];
						cipher.createCipher(ProtocolVersion.DEFAULT, key, iv, true);
						b = Boolean.TRUE;
					} catch (NoSuchAlgorithmException e) {
						b = Boolean.FALSE;
					}
					cache.put(cipher, b);
				}
				return b.booleanValue();
		}
				
		public String toString() {
			return name;
		}
		
	}

	static {
		// Priority sets the sort order, and the two flags feed the usable computation; this first
		// entry is passed enabled false, so it is reachable only by code.
		register(decodeString(""), 0x0000, 1, K_NULL, B_NULL, false, false);

		register(decodeString(""), 0x0004, 950, K_RSA, B_RC4_128, true, false);
		register(decodeString(""), 0x0005, 940, K_RSA, B_RC4_128, true, false);
		register(decodeString(""), 0x002F, 930, K_RSA, B_AES_128, true, true);
		register(decodeString(""), 0x0035, 920, K_RSA, B_AES_256, true, true);
		register(decodeString(""), 0x0009, 850, K_RSA, B_DES, true, false);
		register(decodeString(""), 0xFEFE, 840, K_RSA, B_DES, true, false);
		register(decodeString(""), 0x000A, 830, K_RSA, B_3DES, true, true);
		register(decodeString(""), 0xFEFF, 820, K_RSA, B_3DES, true, true);
		
		register(decodeString(""), 0x0033, 790, K_DHE_RSA, B_AES_128, true, true);
		register(decodeString(""), 0x0039, 780, K_DHE_RSA, B_AES_256, true, true);
		register(decodeString(""), 0x0015, 760, K_DHE_RSA, B_DES, true, false);
		register(decodeString(""), 0x0016, 750, K_DHE_RSA, B_3DES, true, true);
		register(decodeString(""), 0x0032, 740, K_DHE_DSS, B_AES_128, true, true);
		register(decodeString(""), 0x0038, 730, K_DHE_DSS, B_AES_256, true, true);
		register(decodeString(""), 0x0066, 720, K_DHE_DSS, B_RC4_128, true, false);
		register(decodeString(""), 0x0012, 710, K_DHE_DSS, B_DES, true, false);
		register(decodeString(""), 0x0013, 700, K_DHE_DSS, B_3DES, true, true);
		
		register(decodeString(""), 0x0003, 690, K_RSA_EXPORT, B_RC4_40, true, false);
		register(decodeString(""), 0x0008, 680, K_RSA_EXPORT, B_DES_40, true, false);
		register(decodeString(""), 0x0006, 670, K_RSA_EXPORT, B_RC2_40, true, false);

		register(decodeString(""), 0x0014, 660, K_DHE_RSA, B_DES_40, true, false);
		register(decodeString(""), 0x0011, 650, K_DHE_DSS, B_DES_40, true, false);

		register(decodeString(""), 0x0001, 640, K_RSA, B_NULL, true, false);
		register(decodeString(""), 0x0002, 630, K_RSA, B_NULL, true, false);

		register(decodeString(""), 0x0034, 620, K_DH_ANON, B_AES_128, true, true);
		register(decodeString(""), 0x003A, 610, K_DH_ANON, B_AES_256, true, true);
		register(decodeString(""), 0x0018, 600, K_DH_ANON, B_RC4_128, true, false);
		register(decodeString(""), 0x001B, 590, K_DH_ANON, B_3DES, true, true);
		register(decodeString(""), 0x001A, 580, K_DH_ANON, B_DES, true, false);
		register(decodeString(""), 0x0017, 570, K_DH_ANON, B_RC4_40, true, false);
		register(decodeString(""), 0x0019, 560, K_DH_ANON, B_DES_40, true, false);

		//  register codes that are known but never selectable
		registerId(decodeString(""), 0x0007);
		registerId(decodeString(""), 0x000B);
		registerId(decodeString(""), 0x000C);
		registerId(decodeString(""), 0x000D);
		registerId(decodeString(""), 0x000E);
		registerId(decodeString(""), 0x000F);
		registerId(decodeString(""), 0x0010);
		registerId(decodeString(""), 0x001C);
		registerId(decodeString(""), 0x001D);
		registerId(decodeString(""), 0x0062);
		registerId(decodeString(""), 0x0063);
		registerId(decodeString(""), 0x0064);
		registerId(decodeString(""), 0x0065);
		registerId(decodeString(""), 0x001E);
		registerId(decodeString(""), 0x001F);
		registerId(decodeString(""), 0x0020);
		registerId(decodeString(""), 0x0021);
		registerId(decodeString(""), 0x0022);
		registerId(decodeString(""), 0x0023);
		registerId(decodeString(""), 0x0024);
		registerId(decodeString(""), 0x0025);
		registerId(decodeString(""), 0x0026);
		registerId(decodeString(""), 0x0027);
		registerId(decodeString(""), 0x0028);
		registerId(decodeString(""), 0x0029);
		registerId(decodeString(""), 0x002A);
		registerId(decodeString(""), 0x002B);
		registerId(decodeString(""), 0xFFE0);
		registerId(decodeString(""), 0xFFE1);
	}

	// XORs every character with a five-byte key
	private static String decodeString(String s)
	{
	// The key byte used is chosen by index modulo 5, and the output keeps the input's length.
	char[] chars = s.toCharArray();
	int length = chars.length;
	int i = 0;
	while (i < length)
	 {
	 chars[i] = (char)(chars[i] ^
	 ((i % 5 == 0) ? 0x3A :
	 ((i % 5 == 1) ? 0x41 :
	 ((i % 5 == 2) ? 0x79 :
	 ((i % 5 == 3) ? 0x6D : 0x66)))));
	 i++;
	 }
	return new String(chars); }
}
