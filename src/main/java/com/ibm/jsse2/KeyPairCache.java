/*
 * Hands out generated key pairs, keeping one cached pair per key size so repeated calls can reuse
 * it. Each slot holds a CachedKeyPair that counts its uses and expires after a fixed time. Once an
 * entry is expired or used up, the next request generates a new pair under the entry's lock and
 * replaces the slot. Providers whose name matches one constant are set up through a PKCS#11 RSA
 * parameter spec, with one retry on a second spec; other providers are set up by key size alone.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

final class KeyPairCache
{
	/**
	 * Caches keypairs for reuse, and invalidates them after an hour or
	 * 200 uses.
	 */
	private static class CachedKeyPair
	{
		private static final int MAX_USES = 200;
		private static final long LIFETIME_MILLIS = 60 * 60 * 1000; // 1 hr
		
		private KeyPair keyPair;
		private long expiresAt;
		private int useCount;
		
		/**
		 * Expiry is counted from construction. A placeholder made with a null pair is never valid.
		 */
		private CachedKeyPair(KeyPair keyPair)
		{
			this.keyPair = keyPair;
			expiresAt = System.currentTimeMillis() + LIFETIME_MILLIS;
		}
		
		private boolean isValid()
		{
			return (keyPair != null &&
					useCount < MAX_USES &&
					System.currentTimeMillis() < expiresAt);
		}
		
		/**
		 * An invalid entry drops its pair so it stays invalid. Valid takes succeed while useCount
		 * is 0 to 199, so exactly 200 takes succeed and the 201st returns null.
		 */
		private KeyPair take()
		{
			KeyPair keyPair;
			
			if (!isValid())
			{
				this.keyPair = null;
				
				keyPair = null;
			}
			else
			{
				useCount++;
				
				keyPair = this.keyPair;
			}
			
			return keyPair;
		}
	}
	
	private static final int SLOT_512 = 0;
	private static final int SLOT_1024 = 1;
	
	KeyPair getKeyPair(boolean shortKey, SecureRandom random)
	{
		int keySize;
		int slot;
		
	    // When shortKey is true the size is 512 and slot 0 is used. Otherwise the size is 1024 and
	    // slot 1 is used.
	    if (!shortKey)
	    {
	    	keySize = 1024;
	    	slot = SLOT_1024;
	    }
	    else
	    {
	    	keySize = 512;
	    	slot = SLOT_512;
	    }
	    
	    CachedKeyPair cached = slots[slot];
	    KeyPair keyPair;
	    
		// The lock is the slot's current entry. After it is replaced, later callers lock the new
		// entry.
		synchronized (cached)
		{	
			keyPair = cached.take();
	    	
	    	if (keyPair == null)
	    	{
				try
				{
					KeyPairGenerator kpg = JsseCryptoProviders.getKeyPairGenerator(decode(""));
					
					if (kpg.getProvider().getName().equals(decode("")))
					{
						PKCS11RSAKeyPairParameterSpec spec = new PKCS11RSAKeyPairParameterSpec(
							keySize, 
							null, 
							null, 
							null,
							Boolean.FALSE,
							Boolean.FALSE,
							Boolean.TRUE,
							Boolean.TRUE,
							Boolean.TRUE,
							null);
	
						try
						{
							kpg.initialize(spec, random);
							cached = new CachedKeyPair(kpg.genKeyPair());
						}
						catch (Exception e)
						{
							// Retry with another parameter spec
							spec = new PKCS11RSAKeyPairParameterSpec(
								keySize,
								decode(""),
								decode(""),
								decode(""),
								Boolean.FALSE,
								Boolean.TRUE,
								Boolean.TRUE,
								Boolean.TRUE,
								Boolean.TRUE,
								null);
	
							kpg.initialize(spec, random);
							cached = new CachedKeyPair(kpg.genKeyPair());
						}
					}
					else
					{
						try
						{
							// If generation fails here, cached stays the invalid entry, take
							// returns null, and the method returns null.
							kpg.initialize(keySize, random);
							cached = new CachedKeyPair(kpg.genKeyPair());
						}
						catch (Exception allowedToFail)
						{
							// Ignored
						}
					}

					// The take on the fresh entry counts as its first use.
					keyPair = cached.take();
					slots[slot] = cached;				    
				}
				catch (Exception e)
				{
					throw new RuntimeException(new StringBuffer()
						.append(decode(""))
						.append(e)
						.toString());
				}
			}
	    }

		return keyPair;
	}
	
	// Reverses the XOR obfuscation of string constants
	private static String decode(String s)
	{
		char[] c = s.toCharArray();
		int l = c.length;
		int j = 0;
		
		while (j < l)
		{
			int key;
			
			switch (j % 5)
			{
				case 0:
					key = 14;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 53;
					break;
				default:
					key = 112;
					break;
			}
			
			c[j] = (char)(c[j] ^ key);
			j++;
		}
		
		return new String(c);
	}

	/**
	 * Both slots start as placeholders with null pairs, so the first call for each size generates
	 * a pair. The cache belongs to each KeyPairCache instance.
	 */
	private final CachedKeyPair[] slots = new CachedKeyPair[]
	{
		new CachedKeyPair(null),
		new CachedKeyPair(null)
	};
}
