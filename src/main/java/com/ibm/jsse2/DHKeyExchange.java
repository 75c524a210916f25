/*
 * Holds fixed Diffie-Hellman group constants and runs one side of a key agreement over a chosen
 * prime and base. The static block parses the hex constants once at class load, and each instance
 * picks a prime/base pair from its constructor. initKeyPair must run before computeSecret, because
 * it sets paramSpec, random and privateKey, and computeSecret reads all three. computeSecret
 * checks the peer's public value against the prime, builds a public key from it, and returns the
 * raw agreed secret.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DHKeyExchange
{
	static final BigInteger dhPrime1;
	static final BigInteger dhBase1;
	
	static final BigInteger dhPrime2;
	static final BigInteger dhBase2;
	
	static final BigInteger dhPrime3;
	static final BigInteger dhBase3;
	
	static final BigInteger dhPrime512;
	static final BigInteger dhBase512;

	static final BigInteger dhPrime4;
	
    /**
     * Each constant is parsed as radix-16 text, so a bad constant makes class initialization
     * itself fail.
     */
    static
    {
        dhPrime1 = new BigInteger(decode(""), 16);
        dhBase1 = new BigInteger(decode(""), 16);

        dhPrime2 = new BigInteger(decode(""), 16);
        dhBase2 = new BigInteger(decode(""), 16);
        
        dhPrime3 = new BigInteger(decode(""), 16);
        dhBase3 = new BigInteger(decode(""), 16);
        
        dhPrime512 = new BigInteger(decode(""), 16);
        dhBase512 = new BigInteger(decode(""), 16);

        dhPrime4 = new BigInteger(decode(""), 16);
    }

	private BigInteger prime, base;
	private BigInteger publicValue;
	private DHParameterSpec paramSpec;
	private PrivateKey privateKey;
	private SecureRandom random;
	
	/**
	 * When shortKey is true the instance uses the 512-named pair. Otherwise it uses pair 1.
	 */
	DHKeyExchange(boolean shortKey)
	{
		if (shortKey)
		{
			prime = dhPrime512;
			base = dhBase512;
		}
		else
		{
			prime = dhPrime1;
			base = dhBase1;
		}
	}
	
	/**
	 * The values are stored without checks; computeSecret's range test later trusts this prime.
	 */
	DHKeyExchange(BigInteger prime, BigInteger base)
	{
        this.prime = prime;
        this.base = base;
	}
	
	BigInteger getPrime()
	{
		return prime;
	}
	
	BigInteger getBase()
	{
		return base;
	}
	
	void initKeyPair(SecureRandom random, int keySize)
	{
		this.random = random;

        // Only a request of exactly 512 is kept as given. For example, a request of 2048 with a
        // 1024-bit prime becomes 1024.
        if (keySize != 512)
        {
            keySize = prime.bitLength();
        }

        // The third argument is the private value length in bits. computeSecret reuses this spec
        // to initialize the agreement.
        this.paramSpec = new DHParameterSpec(prime, base, keySize);

        KeyPairGenerator kpg;

        try
        {
            kpg = JsseCryptoProviders.getKeyPairGenerator(decode(""));
            kpg.initialize(paramSpec, random);
        }            
        catch (Exception e)
        {
            // Only the cause's toString is appended to the message; the cause is not chained.
            throw new RuntimeException(new StringBuffer()
                .append(decode(""))
                .append(e)
                .toString());
        }

        KeyPair pair = kpg.generateKeyPair();

        // The public value Y is kept for getPublicValue, and the private key is kept for
        // computeSecret.
        publicValue = ((DHPublicKey)pair.getPublic()).getY();
        privateKey = (DHPrivateKey)pair.getPrivate();
	}
	
	BigInteger getPublicValue()
	{
		return publicValue;
	}
	
	byte[] computeSecret(BigInteger publicValue)
	{
		DHPublicKey peerPublicKey = null;
		
		// A null publicValue throws NullPointerException at the range test below, which none of
		// the catch clauses handles.
		DHPublicKeySpec keySpec = new DHPublicKeySpec(publicValue, prime, base);
		
		try
		{
			// Only values from 2 to p-2 are accepted. For example, with p = 23, the values 1 and
			// 22 are rejected, because they force a trivial shared secret.
			if (publicValue.compareTo(BigInteger.ONE) <= 0 ||
				publicValue.compareTo(prime.subtract(BigInteger.ONE)) >= 0)
			{
				throw new InvalidKeyException("Diffie-Hellman public value out of range");
			}
			
			// The key factory and the agreement come from the provider named by Providers, not
			// from JsseCryptoProviders as in initKeyPair.
			KeyFactory keyFactory = KeyFactory.getInstance(
				decode(""), 
				Providers.getProviderName());
			
			peerPublicKey = (DHPublicKey)keyFactory.generatePublic(keySpec);
			
			KeyAgreement keyAgree = KeyAgreement.getInstance(
				decode(""), 
				Providers.getProviderName());
			
			keyAgree.init(privateKey, paramSpec, random);
			// lastPhase is true because a two-party agreement needs only this single phase.
			keyAgree.doPhase(peerPublicKey, true);
			
			return keyAgree.generateSecret();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Each checked failure is turned into an unchecked RuntimeException. The out-of-range
			// rejection above arrives through the InvalidKeyException branch.
			throw new RuntimeException(new StringBuffer()
				.append(decode(""))
				.append(e)
				.toString());
		}
		catch (NoSuchProviderException e)
		{
			throw new RuntimeException(new StringBuffer()
				.append(decode(""))
				.append(Providers.getProviderName())
				.append(" ")
				.append(e)
				.toString());
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(new StringBuffer()
				.append(decode(""))
				.append(e)
				.toString());
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(new StringBuffer()
				.append(decode(""))
				.append(paramSpec)
				.append(" ")
				.append(e)
				.toString());
		}
		catch (InvalidKeySpecException e)
		{
			throw new RuntimeException(new StringBuffer()
				.append(decode(""))
				.append(e)
				.toString());
		}
		catch (IllegalStateException e)
		{
			throw new RuntimeException(new StringBuffer()
				.append(decode(""))
				.append(e)
				.toString());
		}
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
			
			// The key cycles with period five by position: index 7 gives 7 % 5 = 2, so key 97 is
			// used. XOR with the same key restores the input, and the length is unchanged.
			switch (j % 5)
			{
				case 0:
					key = 110;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 15;
					break;
				default:
					key = 83;
					break;
			}
			
			c[j] = (char)(c[j] ^ key);
			j++;
		}
		
		return new String(c);
	}
}
