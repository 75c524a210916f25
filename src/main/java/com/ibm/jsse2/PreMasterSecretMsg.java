package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLKeyException;

/**
 * The RSA client key exchange: the 48-byte premaster secret, beginning with
 * the client's hello version, encrypted with the server's RSA key. TLS sends
 * it as a vector, SSL 3.0 as the bare message body.
 */
final class PreMasterSecretMsg extends HandshakeMessage {

    private static final String RSA = "RSA/ECB/PKCS1Padding";

    byte[] preMaster;

    private final byte[] encrypted;

    private final boolean tls;

    /**
     * Client side: makes a premaster secret for the hello version and
     * encrypts it with the server key.
     */
    PreMasterSecretMsg(ProtocolVersion protocolVersion, ProtocolVersion helloVersion, SecureRandom random,
            PublicKey serverKey) throws IOException {
        tls = protocolVersion.id >= ProtocolVersion.TLS10.id;
        preMaster = new byte[48];
        random.nextBytes(preMaster);
        preMaster[0] = (byte) helloVersion.major;
        preMaster[1] = (byte) helloVersion.minor;
        try {
            Cipher cipher = JsseCryptoProviders.getCipherByName(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, serverKey, random);
            encrypted = cipher.doFinal(preMaster);
        } catch (GeneralSecurityException e) {
            throw (SSLKeyException) new SSLKeyException("Cannot encrypt the premaster secret").initCause(e);
        }
    }

    /**
     * Server side: reads and decrypts the premaster secret. When decryption
     * or the version check fails, a random premaster secret is used instead,
     * so that the failure only shows when the Finished messages differ.
     */
    PreMasterSecretMsg(ProtocolVersion protocolVersion, ProtocolVersion helloVersion, SecureRandom random,
            HandshakeInputStream in, int messageLength, PrivateKey serverKey) throws IOException {
        tls = protocolVersion.id >= ProtocolVersion.TLS10.id;
        encrypted = tls ? in.readVector16() : in.readFully(messageLength);
        byte[] secret = null;
        try {
            Cipher cipher = JsseCryptoProviders.getCipher(RSA, serverKey);
            cipher.init(Cipher.DECRYPT_MODE, serverKey);
            secret = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            secret = null;
        }
        if (secret == null || secret.length != 48
                || (secret[0] & 0xff) != helloVersion.major || (secret[1] & 0xff) != helloVersion.minor) {
            secret = new byte[48];
            random.nextBytes(secret);
            secret[0] = (byte) helloVersion.major;
            secret[1] = (byte) helloVersion.minor;
        }
        preMaster = secret;
    }

    int messageType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    int bodyLength() {
        return tls ? 2 + encrypted.length : encrypted.length;
    }

    void writeBody(HandshakeOutputStream out) throws IOException {
        if (tls) {
            out.writeVector16(encrypted);
        } else {
            out.write(encrypted);
        }
    }

    void printBody(PrintStream out) throws IOException {
        out.println("RSA premaster secret, " + encrypted.length + " bytes encrypted");
    }
}
