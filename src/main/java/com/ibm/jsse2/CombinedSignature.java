/*
 * Signs or verifies data through a provider Signature in one of two modes, chosen once in a
 * constructor. In plain mode every update goes straight to the Signature. In combined mode the
 * data goes only to two message digests, and at sign or verify time their 16-byte and 20-byte
 * outputs are joined into one 36-byte block, which is all the Signature ever sees. Callers must
 * initialize, then update, then call sign or verify.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

final
class CombinedSignature {
    private MessageDigest md5Digest, sha1Digest;
    private Signature signature;
    /**
     * Set only by a constructor, and never cleared; it decides whether updates are buffered in the
     * digests or passed to the signature.
     */
    boolean combined = false;
    /**
     * True while neither digest holds data since its last reset or digest call, so resetDigests
     * can skip the reset calls.
     */
    private boolean digestsClean;

    CombinedSignature(String algorithm) throws NoSuchAlgorithmException {
	signature = JsseCryptoProviders.getSignatureByName(algorithm);

	// The plain-name constructor compares exactly, so case matters here; the key-based constructor
	// below ignores case.
	if (algorithm.equals(unscramble(""))) {
	    combined = true;

	    md5Digest = JsseCryptoProviders.getMessageDigest();
	    sha1Digest = JsseCryptoProviders.getDefaultMessageDigest();
	    digestsClean = true;
	}
    }

    CombinedSignature(PrivateKey key, String algorithm)
	    throws NoSuchAlgorithmException {
	signature = JsseCryptoProviders.getSignature(key, algorithm);

	if (key.getAlgorithm().equalsIgnoreCase(unscramble(""))) {
	    combined = true;

	    md5Digest = JsseCryptoProviders.getMessageDigest();
	    sha1Digest = JsseCryptoProviders.getDefaultMessageDigest();
	    digestsClean = true;
	}
    }

    /**
     * Data the given digests already hold ends up in the next block, unless initSign resets them
     * while digestsClean is false.
     */
    void setDigests(MessageDigest md5, MessageDigest sha1) {
	md5Digest = md5;
	sha1Digest = sha1;
    }

    private void resetDigests() {
	if (!digestsClean) {
	    md5Digest.reset();
	    sha1Digest.reset();

	    digestsClean = true;
	}
    }

    void initVerify(PublicKey key) throws InvalidKeyException {
	signature.initVerify(key);
    }

    void initSign(PrivateKey key) throws InvalidKeyException {
	// Clears digest data left from an earlier, unfinished use, so it cannot leak into this new
	// signature.
	if (combined) {
	    resetDigests();
	}

	signature.initSign(key);
    }

    void initSignWithRandom(PrivateKey key, SecureRandom r) throws InvalidKeyException {
	if (combined) {
	    resetDigests();
	}

	signature.initSign(key, r);
    }

    void updateByte(byte b) throws SignatureException {
	if (combined) {
	    digestsClean = false;

	    md5Digest.update(b);
	    sha1Digest.update(b);
	} else {
	    signature.update(b);
	}
    }

    void updateBytes(byte[] bytes) throws SignatureException {
	updateRange(bytes, 0, bytes.length);
    }

    void updateRange(byte[] bytes, int offset, int len) throws SignatureException {
	if (combined) {
	    digestsClean = false;

	    md5Digest.update(bytes, offset, len);
	    sha1Digest.update(bytes, offset, len);
	} else {
	    signature.update(bytes, offset, len);
	}

    }

    // Concatenates the MD5 and SHA-1 digests of the data.
    private byte[] finishDigests() throws DigestException {
	if (combined) {
	    // Layout: bytes 0 to 15 hold the first digest and bytes 16 to 35 the second; digest(buf,
	    // off, len) also resets each digest, which is why the flag turns true.
	    byte[] md = new byte[16 + 20];

	    md5Digest.digest(md, 0, 16);
	    sha1Digest.digest(md, 16, 20);
	    digestsClean = true;

	    return md;
	} else {
	    return null;
	}
    }

    byte[] sign() throws SignatureException {
	if (combined) {
	    try {
		byte[] md = finishDigests();
		signature.update(md);
	    } catch (GeneralSecurityException e) {
		throw (SignatureException) new SignatureException().initCause(
			e);
	    }
	}

	return signature.sign();
    }

    boolean verify(byte[] s) throws SignatureException {
	if (combined) {
	    try {
		byte[] md = finishDigests();
		signature.update(md);
	    } catch (GeneralSecurityException e) {
		throw (SignatureException) new SignatureException().initCause(
			e);
	    }
	}

	return signature.verify(s, 0, s.length);
    }

    boolean verifyRange(byte[] s, int offset, int len) throws SignatureException {
	if (combined) {
	    // The combined path verifies a whole array, so the range is copied first; for example,
	    // offset 4 and len 128 copy s[4] through s[131].
	    return verify(Arrays.copyOfRange(s, offset, offset + len));
	}
	return signature.verify(s, offset, len);
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String unscramble(String ss) {
	// XORs each character with one of five keys picked by its index modulo 5; for example, index 7
	// uses the index-2 key, 74.
	char[] a = ss.toCharArray();
	int j = 0;
	while (j < a.length) {
	    switch (j % 5) {
	    case 0:
		a[j] ^= 91;
		break;
	    case 1:
		a[j] ^= 84;
		break;
	    case 2:
		a[j] ^= 74;
		break;
	    case 3:
		a[j] ^= 75;
		break;
	    default:
		a[j] ^= 5;
		break;
	    }
	    j++;
	}
	return new String(a);
    }

}
