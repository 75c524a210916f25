package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk encryption of one direction of a connection: a stream cipher, or
 * a CBC block cipher with the record padding of SSL 3.0 or TLS 1.0.
 */
final class CipherSpec {

    // no encryption, before the first change_cipher_spec
    static final CipherSpec NULL = new CipherSpec(null, 0, ProtocolVersion.DEFAULT);

    private final Cipher cipher;

    // 0 for a stream cipher
    private final int blockSize;

    private final boolean tls;

    CipherSpec(Cipher cipher, int blockSize, ProtocolVersion version) {
        this.cipher = cipher;
        this.blockSize = blockSize;
        this.tls = version.id >= ProtocolVersion.TLS10.id;
    }

    static CipherSpec create(ProtocolVersion version, CipherSuite.BulkCipher bulk, byte[] key, byte[] iv,
            boolean encrypt) throws NoSuchAlgorithmException {
        if (bulk.keySize == 0) {
            return NULL;
        }
        Cipher cipher = JsseCryptoProviders.getCipherByName(bulk.name);
        int slash = bulk.name.indexOf('/');
        String algorithm = (slash < 0) ? bulk.name : bulk.name.substring(0, slash);
        try {
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm),
                    bulk.ivSize == 0 ? null : new IvParameterSpec(iv, 0, bulk.ivSize));
        } catch (GeneralSecurityException e) {
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(e.getMessage()).initCause(e);
        }
        return new CipherSpec(cipher, bulk.ivSize, version);
    }

    // length of len bytes once padded and encrypted
    int encryptedSize(int len) {
        return (blockSize == 0) ? len : len + blockSize - (len % blockSize);
    }

    /**
     * Returns the ciphertext of the bytes, padded first for a block cipher.
     */
    byte[] encrypt(byte[] b, int off, int len) {
        if (cipher == null) {
            byte[] copy = new byte[len];
            System.arraycopy(b, off, copy, 0, len);
            return copy;
        }
        byte[] data = new byte[encryptedSize(len)];
        System.arraycopy(b, off, data, 0, len);
        for (int i = len; i < data.length; i++) {
            data[i] = (byte) (data.length - len - 1);
        }
        return cipher.update(data);
    }

    /**
     * Decrypts the bytes in place and returns the length of the plaintext
     * without its padding.
     */
    int decrypt(byte[] b, int off, int len) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (blockSize != 0 && (len == 0 || len % blockSize != 0)) {
            throw new BadPaddingException("Ciphertext is not a whole number of blocks");
        }
        try {
            cipher.update(b, off, len, b, off);
        } catch (GeneralSecurityException e) {
            throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
        }
        if (blockSize == 0) {
            return len;
        }
        int padding = b[off + len - 1] & 0xff;
        if (padding + 1 > len || (!tls && padding >= blockSize)) {
            throw new BadPaddingException("Invalid padding length " + padding);
        }
        for (int i = len - padding - 1; tls && i < len - 1; i++) {
            if ((b[off + i] & 0xff) != padding) {
                throw new BadPaddingException("Invalid padding");
            }
        }
        return len - padding - 1;
    }
}
