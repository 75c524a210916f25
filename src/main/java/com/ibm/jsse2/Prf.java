/*
 * Key derivation for SSL 3.0 and TLS 1.0 built on caller-supplied MD5 and SHA-1 digests. Both
 * derivations reset those digests and write exactly out.length bytes, so one pair of digests can
 * be passed to many calls in turn. The TLS function runs pHash twice, each round using hmac, and
 * the label constants become part of the seed.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

/**
 * Key derivation of SSL 3.0 and TLS 1.0: the TLS pseudo-random function
 * (P_MD5 xor P_SHA-1 over the two halves of the secret, RFC 2246 section 5)
 * with its labels, and the SSL 3.0 derivation.
 */
final class Prf {

    static final byte[] CLIENT_LABEL = ascii("client finished");

    static final byte[] SERVER_LABEL = ascii("server finished");

    static final byte[] MASTER_LABEL = ascii("master secret");

    static final byte[] KEY_LABEL = ascii("key expansion");

    static final byte[] CLIENT_KEY_LABEL = ascii("client write key");

    static final byte[] SERVER_KEY_LABEL = ascii("server write key");

    static final byte[] IV_LABEL = ascii("IV block");

    /**
     * 64 bytes is the block size of both MD5 and SHA-1, which HMAC pads the key to.
     */
    private static final int BLOCK = 64;

    private Prf() {
    }

    private static byte[] ascii(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    /**
     * Fills {@code out} with PRF(secret, label, seed1 + seed2).
     */
    static void prf(MessageDigest md5, MessageDigest sha, byte[] secret, byte[] label,
            byte[] seed1, byte[] seed2, byte[] out) {
        // Each half is rounded up, so an odd-length secret shares its middle byte: 5 bytes give
        // halves 0..2 and 2..4, while a 48-byte secret gives two 24-byte halves.
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);
        byte[] seed = concat(label, seed1, seed2);
        byte[] a = pHash(md5, s1, seed, out.length);
        byte[] b = pHash(sha, s2, seed, out.length);
        // Both streams are exactly out.length long, so the XOR covers every output byte.
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
    }

    // P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...
    private static byte[] pHash(MessageDigest md, byte[] secret, byte[] seed, int length) {
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int done = 0; done < length;) {
            // A starts as the seed, and each round replaces it with the HMAC of the previous A.
            a = hmac(md, secret, a, null);
            byte[] chunk = hmac(md, secret, a, seed);
            // The last chunk is truncated: 48 bytes take three SHA-1 chunks of 20, of which the
            // third gives only 8 bytes.
            int n = Math.min(chunk.length, length - done);
            System.arraycopy(chunk, 0, out, done, n);
            done += n;
        }
        return out;
    }

    /**
     * HMAC (RFC 2104) of data1 + data2 (data2 may be null) with the given digest.
     */
    static byte[] hmac(MessageDigest md, byte[] key, byte[] data1, byte[] data2) {
        md.reset();
        // A key longer than one block is first replaced by its digest; a shorter key is
        // zero-padded by the fresh array.
        if (key.length > BLOCK) {
            key = md.digest(key);
        }
        byte[] pad = new byte[BLOCK];
        System.arraycopy(key, 0, pad, 0, key.length);
        for (int i = 0; i < BLOCK; i++) {
            pad[i] ^= 0x36;
        }
        md.update(pad);
        md.update(data1);
        if (data2 != null) {
            md.update(data2);
        }
        byte[] inner = md.digest();
        for (int i = 0; i < BLOCK; i++) {
            // XORing with 0x36 ^ 0x5c turns the inner pad into the outer pad in place, with no
            // second copy of the key.
            pad[i] ^= 0x36 ^ 0x5c;
        }
        md.update(pad);
        return md.digest(inner);
    }

    /**
     * Fills {@code out} with the SSL 3.0 derivation:
     * MD5(secret + SHA("A" + secret + seed1 + seed2)) + MD5(secret + SHA("BB" + ...)) + ...
     */
    static void ssl3(MessageDigest md5, MessageDigest sha, byte[] secret,
            byte[] seed1, byte[] seed2, byte[] out) {
        md5.reset();
        sha.reset();
        for (int i = 0, done = 0; done < out.length; i++) {
            for (int j = 0; j <= i; j++) {
                // Round i writes i+1 copies of the letter 'A'+i: "A", then "BB", then "CCC".
                sha.update((byte) ('A' + i));
            }
            sha.update(secret);
            sha.update(seed1);
            sha.update(seed2);
            md5.update(secret);
            // digest resets both digests, so each round starts clean; each round yields 16 MD5
            // bytes, so 48 bytes take three rounds.
            byte[] chunk = md5.digest(sha.digest());
            int n = Math.min(chunk.length, out.length - done);
            System.arraycopy(chunk, 0, out, done, n);
            done += n;
        }
    }

    static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] r = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        System.arraycopy(c, 0, r, a.length + b.length, c.length);
        return r;
    }
}
