/*
 * Models SSLv3 and TLS handshake messages as subclasses of one abstract base. Each message can be
 * built for sending or parsed from a HandshakeInputStream, and can then be measured, written and
 * printed. writeMessage frames any message as a type byte, a 24-bit body length and the body, so
 * each subclass must keep bodyLength consistent with what writeBody emits. Finished and
 * CertificateVerify derive their contents from the running MD5 and SHA handshake digests and the
 * master secret, branching on whether the version is TLS 1.0 or later. The two server key exchange
 * forms sign or verify the client and server nonces followed by the length-prefixed key
 * parameters.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Subclasses fill in the four abstract hooks, and writeMessage does the framing. The TYPE_
 * constants below are the values that the subclasses' messageType methods return.
 */
abstract class HandshakeMessage
        implements CipherSuiteConstants
{

    static final byte TYPE_HELLO_REQUEST = 0; 
    static final byte TYPE_CLIENT_HELLO = 1;
    static final byte TYPE_SERVER_HELLO = 2;
    static final byte TYPE_CERTIFICATE = 11;
    static final byte TYPE_SERVER_KEY_EXCHANGE = 12;
    static final byte TYPE_CERTIFICATE_REQUEST = 13; 
    static final byte TYPE_SERVER_HELLO_DONE = 14;
    static final byte TYPE_CERTIFICATE_VERIFY = 15;
    static final byte TYPE_CLIENT_KEY_EXCHANGE = 16;
    static final byte TYPE_FINISHED = 20; 

    /**
     * Shared by the printBody methods of the nested classes. It may be null, so every detail print
     * tests it before asking JsseDebug whether detail output is enabled.
     */
    static final JsseDebug DEBUG = JsseDebug.getInstance(decodeString(""));

    /**
     * Returns one of the TYPE_ codes, which writeMessage sends as the first byte of the framed
     * message.
     */
    abstract int messageType();

    /**
     * Counts only the body bytes that writeBody emits, not the 4-byte header. writeMessage sends
     * this number as the length field, so the two must agree exactly.
     */
    abstract int bodyLength();

    abstract void writeBody(HandshakeOutputStream s) throws IOException;

    abstract void printBody(PrintStream out) throws IOException;

    // prints the name of the message, then its body
    void print(PrintStream out) throws IOException {
        // Prints the runtime subclass's simple name, for example ClientHello, as a heading above
        // the subclass-specific body output.
        out.println(getClass().getSimpleName());
        printBody(out);
    }

    /**
     * Converts a BigInteger to a byte array in unsigned format as needed in
     * a handshake message.
     */
    static byte[] toUnsignedBytes(BigInteger x) {
        // toByteArray returns the minimal two's-complement form, which gains a leading zero byte
        // when a positive value's top bit is set. For 255 it gives 0x00 0xFF, and the copy below
        // keeps only 0xFF. Zero stays as the single byte 0x00 because the check needs more than
        // one byte.
        byte b[] = x.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            int n = b.length - 1;
            byte newarray[] = new byte[n];
            System.arraycopy(b, 1, newarray, 0, n);
            b = newarray;
        }
        return b;
    }

    // writes the message type, the 24-bit body length and the body
    public final void writeMessage(HandshakeOutputStream out) throws IOException
    {
        // The size check uses this value, but the header calls bodyLength again. The method must
        // therefore return the same number on both calls.
        int bodyLength = bodyLength(); 

        // A body longer than 0x1000000 bytes is rejected with an SSLException whose message
        // carries the type and length. This happens before any byte reaches the stream.
        if (bodyLength > 0x1000000) { 
            throw new SSLException (decodeString("") + messageType() + decodeString("") + bodyLength);
        }
        // Header order is one type byte and then the three-byte length, followed by the subclass's
        // body.
        out.write(messageType());
        out.writeUint24(bodyLength());
        writeBody(out);
    }

    /**
     * Carries the verify data that ties the handshake hashes to the master secret. A sender
     * computes it at construction, while a receiver parses it and later calls verify with its own
     * hashes and secret.
     */
    static final class Finished extends HandshakeMessage
    {
        /**
         * These role values select the sender bytes and PRF label inside getFinished. Any other
         * value makes getFinished throw a RuntimeException that includes the bad value.
         */
        static final int ROLE_CLIENT = 1;
        static final int ROLE_SERVER = 2;

        /**
         * The role's sender bytes are mixed into the digests only for versions below TLS 1.0; the
         * TLS path uses the Prf labels instead.
         */
        private static final byte[] CLIENT_SENDER = {};

        private static final byte[] SERVER_SENDER = {};

        /**
         * Holds 12 bytes for TLS 1.0 and later and 36 bytes for earlier versions. It is the whole
         * body, with no length prefix.
         */
        private byte[] verifyData;

        @Override
        int messageType() { return TYPE_FINISHED; }

        /**
         * The verify data reflects the handshake hashes as they stand at construction time.
         */
        Finished(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes,
                int sender, byte[] master) {
            verifyData = getFinished(protocolVersion, handshakeHashes, sender, master);
        }

        /*
         * Reads the verify data; its length depends on the protocol version.
         */
        Finished(ProtocolVersion protocolVersion, HandshakeInputStream s)
                throws IOException {
            // The body has no length field, so the version alone fixes the size. TLS 1.0 and later
            // use 12 bytes; earlier versions use 36, which is 16 bytes of MD5 plus 20 of SHA.
            verifyData = new byte[(protocolVersion.id >= ProtocolVersion.TLS10.id) ? 12 : 36];
            s.read(verifyData);
        }

        boolean verify(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes,
                int sender, byte[] master) {
            // Recomputes the expected data from the caller's hashes and compares it byte by byte.
            // A length mismatch also gives false, for example 12 bytes received against 36
            // expected.
            return Arrays.equals(getFinished(protocolVersion, handshakeHashes, sender, master), verifyData);
        }

        private static byte[] getFinished(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes,
                int sender, byte[] master) {
            byte[] sslSender;
            byte[] tlsLabel;
            // Client and server roles differ only in the sender bytes and the PRF label, so both
            // sides can compute either role's value.
            if (sender == ROLE_CLIENT) {
                sslSender = CLIENT_SENDER;
                tlsLabel = Prf.CLIENT_LABEL;
            } else if (sender == ROLE_SERVER) {
                sslSender = SERVER_SENDER;
                tlsLabel = Prf.SERVER_LABEL;
            } else {
                throw new RuntimeException(decodeString("") + sender);
            }

            // Both digests are finalized further down, and MessageDigest.digest resets the object
            // it is called on.
            MessageDigest md5Clone = handshakeHashes.getMd5();
            MessageDigest shaClone = handshakeHashes.getSha();

            int finishedLength = 36;
            byte[] finished;

            // Arguments are evaluated left to right, so md5Clone and shaClone are already digested
            // and reset when prf receives them. The PRF fills all 12 bytes from the master secret,
            // the label and the two handshake digests.
            if (protocolVersion.id >= ProtocolVersion.TLS10.id) {
                finishedLength = 12;
                finished = new byte[finishedLength];

                Prf.prf(md5Clone, shaClone, master,
                    tlsLabel, md5Clone.digest(), shaClone.digest(), finished);

                return finished;
            }

            // For earlier versions, each digest first absorbs the sender bytes. hashHandshake then
            // completes the inner hash with pad1 and leaves the outer hash loaded with master,
            // pad2 and the inner result.
            updateDigest(md5Clone, sslSender, CipherState.MD5_PAD1, CipherState.MD5_PAD2, master);
            updateDigest(shaClone, sslSender, CipherState.SHA_PAD1, CipherState.SHA_PAD2, master);

            // The 36-byte result holds MD5 output in bytes 0 to 15 and SHA output in bytes 16 to
            // 35.
            finished = new byte[finishedLength];

            try {
                // Each digest writes straight into its slice of the array. A DigestException, such
                // as for a slice shorter than the digest, is rethrown unchecked with the cause
                // attached.
                md5Clone.digest(finished, 0, 16);
                shaClone.digest(finished, 16, 20);
            } catch (DigestException e) {
                throw new RuntimeException(decodeString(""), e);
            }

            return finished;
        }

        /**
         * The sender bytes enter after the handshake messages the digest already holds, so they
         * become part of the inner hash input.
         */
        private static void updateDigest(MessageDigest md, byte[] sender, byte[] pad1, byte[] pad2, byte[] master) {
            md.update(sender);
            CertificateVerify.hashHandshake(md, pad1, pad2, master);
        }

        @Override
        int bodyLength() {
            // The body is the bare verify data, so its length depends on the version: 12 or 36
            // bytes.
            return verifyData.length;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            out.write(verifyData);
        }

        @Override
        void printBody(PrintStream out) throws IOException {
            // The heading line is always printed; the verify bytes appear only when debug detail
            // is enabled.
            out.println(decodeString(""));
            if (DEBUG != null && JsseDebug.isEnabled(decodeString(""))) {
                JsseDebug.printBytes(out, decodeString(""), verifyData);
                out.println(decodeString(""));
            }
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            // XORs each character with one of five keys, chosen by index modulo 5, and returns a
            // new string of the same length; an empty input yields an empty result. Inside a
            // nested class, an unqualified decodeString call resolves to that class's own method,
            // and every class has different keys, so the same non-empty input decodes differently
            // in each.
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                // Worked example: index 7 gives 7 % 5 = 2, so that character is XORed with 0x67,
                // and 'A' (0x41) at index 0 becomes 0x41 ^ 0x7a = 0x3b. Because XOR undoes itself,
                // a second pass restores the input.
                switch (index % 5) {
                case 0: key = 0x7a; break;
                case 1: key = 0x1c; break;
                case 2: key = 0x67; break;
                case 3: key = 0x4c; break;
                default: key = 0x55;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    /**
     * Signature over the handshake digests, used by the receiver to check that the sender holds
     * the private key matching a public key the receiver has. Signing and verifying both feed the
     * signer through updateSignedHash, so the two sides hash identical data.
     */
    static final class CertificateVerify extends HandshakeMessage
    {
        /**
         * Sent as a vector with a 16-bit length prefix.
         */
        private byte[] signature;

        @Override
        int messageType() { return TYPE_CERTIFICATE_VERIFY; }

        CertificateVerify(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, 
                PrivateKey key, byte[] masterSecret, SecureRandom random)
                throws GeneralSecurityException {
            // The steps run in a fixed order: choose the scheme from the key's algorithm,
            // initialise it with the key and random source, feed the hashes, then sign. The
            // handshake digests are finalized along the way.
            String keyAlgorithm = key.getAlgorithm();
            CombinedSignature sign = createSigner(protocolVersion, keyAlgorithm, key);
            sign.initSignWithRandom(key, random);
            updateSignedHash(sign, protocolVersion, handshakeHashes, keyAlgorithm, masterSecret);
            signature = sign.sign();
        }

        CertificateVerify(HandshakeInputStream s) throws IOException {
            // Only the signature bytes are read here. Checking them needs the hashes, the master
            // secret and a public key, which are supplied later to verifySignature.
            signature = s.readVector16();
        }

        boolean verifySignature(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, 
                PublicKey key, byte [] masterSecret) throws GeneralSecurityException {
            // Mirrors the signing constructor, with createVerifier chosen by the public key's
            // algorithm name, so both sides select the same scheme.
            String algorithmName = key.getAlgorithm();
            CombinedSignature verify = createVerifier(protocolVersion, algorithmName);
            verify.initVerify(key);
            updateSignedHash(verify, protocolVersion, handshakeHashes, algorithmName, masterSecret);
            return verify.verify(signature);
        }

        /**
         * Does the same as the overload above, but the caller supplies the MD5 and SHA digests
         * directly instead of through HandshakeHashes. Both digests are finalized or handed to the
         * verifier.
         */
        boolean verifySignature(ProtocolVersion protocolVersion, MessageDigest md5, MessageDigest sha, 
                PublicKey key, byte [] masterSecret) throws GeneralSecurityException {
            String algorithmName = key.getAlgorithm();
            CombinedSignature verify = createVerifier(protocolVersion, algorithmName);
            verify.initVerify(key);
            updateSignedHash(verify, protocolVersion, md5, sha, algorithmName, masterSecret);
            return verify.verify(signature);
        }

        /**
         * The key's algorithm name picks the scheme. The first recognised name always maps to one
         * scheme, while the second maps to different schemes for TLS 1.0 and later versus earlier
         * versions. Any other name raises a SignatureException that includes the name.
         */
        private static CombinedSignature createVerifier(ProtocolVersion protocolVersion,
        		String algorithm) throws GeneralSecurityException {
            CombinedSignature verify;
            if (algorithm.equals(decodeString(""))) {
                verify = new CombinedSignature(decodeString(""));
            } else if (algorithm.equals(decodeString(""))) {
            	if (protocolVersion.id >= ProtocolVersion.TLS10.id) {
            		verify = new CombinedSignature(decodeString(""));
            	} else {
                verify = new CombinedSignature(decodeString(""));
            	}
            } else {
            	throw new SignatureException(decodeString("") + algorithm);
            }
            return verify;
        }

        /**
         * Mirrors createVerifier, except that it also passes the private key to CombinedSignature.
         * Both must stay in step so that a signature made here verifies there.
         */
        private static CombinedSignature createSigner(ProtocolVersion protocolVersion,
                String algorithm, PrivateKey key) throws GeneralSecurityException {
            CombinedSignature sign;
            if (algorithm.equals(decodeString(""))) {
                sign = new CombinedSignature(key, decodeString(""));
            } else if (algorithm.equals(decodeString(""))) {
                if (protocolVersion.id >= ProtocolVersion.TLS10.id) {
                    sign = new CombinedSignature(key, decodeString(""));
                } else {
                    sign = new CombinedSignature(key, decodeString(""));
                }
            } else {
                throw new SignatureException(decodeString("") + algorithm);
            }
            return sign;
        }

        /**
         * For the first recognised algorithm, setDigests hands both digests to the signer, after
         * pad hashing for versions below TLS 1.0. For any other algorithm only SHA-derived bytes
         * reach the signer: the finished SHA handshake hash under TLS, or the SSLv3 outer-hash
         * input otherwise.
         */
        private static void updateSignedHash(CombinedSignature signer,
                ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes,
                String algorithm, byte [] masterSecret) throws SignatureException {
            MessageDigest md5Clone = handshakeHashes.getMd5();
            MessageDigest shaClone = handshakeHashes.getSha();
            boolean tls = protocolVersion.id >= ProtocolVersion.TLS10.id;
            byte [] temp;

            if (algorithm.equals(decodeString(""))) {
                // Before TLS 1.0, each digest is left holding the unfinished outer hash of the
                // SSLv3 construction, which the signer then completes.
                if (!tls) {
                    hashHandshake(md5Clone,
                        CipherState.MD5_PAD1, CipherState.MD5_PAD2,
                        masterSecret);
                    hashHandshake(shaClone,
                        CipherState.SHA_PAD1, CipherState.SHA_PAD2,
                        masterSecret);
                }
                signer.setDigests(md5Clone, shaClone);
            } else {
                if (tls) {
                    signer.updateBytes(shaClone.digest());
                } else {
                    // Finishes the inner hash over the handshake messages, master secret and pad1.
                    // The outer-hash input (master, pad2 and the inner hash) goes to the signer
                    // rather than to a digest.
                    shaClone.update(masterSecret);
                    shaClone.update(CipherState.SHA_PAD1);
                    temp = shaClone.digest();
                    signer.updateBytes(masterSecret);
                    signer.updateBytes(CipherState.SHA_PAD2);
                    signer.updateBytes(temp);
                }
            }
        }

        /**
         * Duplicates the method above but uses caller-supplied digests. Any change to one must be
         * mirrored in the other, or signatures from one path will not verify on the other.
         */
        private static void updateSignedHash(CombinedSignature signer,
                ProtocolVersion protocolVersion, MessageDigest md5Clone, 
                MessageDigest shaClone, String algorithm, byte [] masterSecret) throws SignatureException {
            boolean tls = protocolVersion.id >= ProtocolVersion.TLS10.id;
            byte [] temp;

            if (algorithm.equals(decodeString(""))) {
                if (!tls) {
                    hashHandshake(md5Clone,
                        CipherState.MD5_PAD1, CipherState.MD5_PAD2,
                        masterSecret);
                    hashHandshake(shaClone,
                        CipherState.SHA_PAD1, CipherState.SHA_PAD2,
                        masterSecret);
                }
                signer.setDigests(md5Clone, shaClone);
            } else {
                if (tls) {
                    signer.updateBytes(shaClone.digest());
                } else {
                    shaClone.update(masterSecret);
                    shaClone.update(CipherState.SHA_PAD1);
                    temp = shaClone.digest();
                    signer.updateBytes(masterSecret);
                    signer.updateBytes(CipherState.SHA_PAD2);
                    signer.updateBytes(temp);
                }
            }
        }

        // SSLv3-style inner and outer hashing of the handshake digest with
        // the master secret and the two pads; the outer hash is left unfinished.
        static void hashHandshake(MessageDigest digest,
                                    byte []   pad1,
                                    byte []   pad2,
                                    byte []   master)
        {
            // With handshake messages M, the first digest call yields H(M, master, pad1) and
            // resets the digest. The digest then holds master, pad2 and that result, and the
            // caller's final digest completes H(master, pad2, H(M, master, pad1)).
            digest.update(master);
            digest.update(pad1);
            byte[]  temp = digest.digest();

            digest.update(master);
            digest.update(pad2);
            digest.update(temp);
        }

        @Override
        int bodyLength()
        {
            // Two length bytes plus the signature, matching writeVector16.
            return 2 + signature.length;
        }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException {
            s.writeVector16(signature);
        }
        @Override
        void printBody(PrintStream out) throws IOException
        {
            // Prints a single fixed line; the signature bytes are not shown.
            out.println(decodeString(""));
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            // Uses the same XOR scheme as the other decoders with this class's own five keys; for
            // example, index 3 is XORed with 0x6.
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x27; break;
                case 1: key = 0x76; break;
                case 2: key = 0x63; break;
                case 3: key = 0x6; break;
                default: key = 0x2a;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    /**
     * Lists the acceptable certificate types and CA names. It is built from CA certificates and
     * the key exchange for sending, or parsed from the stream.
     */
    static final class CertificateRequest extends HandshakeMessage
    {
        // certificate_types
        static final int    CERT_TYPE_RSA_SIGN          = 1;
        /**
         * These codes fill the one-byte entries of certTypes, and printBody maps each known code
         * to a label.
         */
        static final int    CERT_TYPE_DSS_SIGN          = 2;
        static final int    CERT_TYPE_RSA_FIXED_DH      = 3;
        static final int    CERT_TYPE_DSS_FIXED_DH      = 4;
        static final int    CERT_TYPE_RSA_EPHEMERAL_DH  = 5;
        static final int    CERT_TYPE_DSS_EPHEMERAL_DH  = 6;

        /**
         * Preset type lists shared by every instance. certTypes references these arrays directly,
         * so changing it in place would change every request.
         */
        private static final byte[] RSA_DSS_CERT_TYPES = {
        	CERT_TYPE_RSA_SIGN, CERT_TYPE_DSS_SIGN};
        private static final byte[] DSS_CERT_TYPES = {CERT_TYPE_DSS_SIGN};
        private static final byte[] RSA_CERT_TYPES = {CERT_TYPE_RSA_SIGN};

        byte[] certTypes;
        DistinguishedName[] caNames;

        @Override
        int messageType()
                { return TYPE_CERTIFICATE_REQUEST; }

        CertificateRequest(X509Certificate[] ca, CipherSuite.KeyExchange keyExchange)
                throws IOException {
            // Creates one name per CA certificate from its subject principal, in array order. An
            // empty array gives an empty name list.
            caNames = new DistinguishedName[ca.length];
            for (int i = 0; i < ca.length; i++) {
                caNames[i] = new DistinguishedName(ca[i].getSubjectX500Principal());
            }

            // K_RSA and K_RSA_EXPORT request both RSA and DSS signing types, and K_DHE_RSA
            // requests RSA only. Every other key exchange requests DSS only.
            if ((keyExchange == K_RSA) || (keyExchange == K_RSA_EXPORT)) {
                certTypes = RSA_DSS_CERT_TYPES;
            } else if (keyExchange == K_DHE_RSA) {
                certTypes = RSA_CERT_TYPES;
            } else {
                certTypes = DSS_CERT_TYPES;
            }
        }

        CertificateRequest(HandshakeInputStream s) throws IOException {
        	// The types come first as a vector with an 8-bit length, followed by the 16-bit byte
        	// count of the whole name list.
        	certTypes = s.readVector8();
            int len = s.readUint16();
            ArrayList<DistinguishedName> v = new ArrayList<DistinguishedName>();
            // Each name consumes its own 2-byte length plus its encoding, and the loop stops once
            // fewer than 3 bytes remain. For example, with len 24 and names of 10 and 8 encoded
            // bytes, len goes 24 to 12 to 2; the loop ends and the leftover 2 is rejected. An
            // overrunning name drives len negative, which is rejected too.
            while (len >= 3) {
                DistinguishedName name = new DistinguishedName(s);
                v.add(name);
                len -= name.bodyLength();
            }
            if (len != 0) {
                throw new SSLProtocolException(
                    decodeString(""));
            }
            caNames = v.toArray(
                new DistinguishedName[v.size()]);
        }

        X500Principal[] getDistinguishedNames() throws IOException {
            // Converts the names in order. The first malformed encoding throws an
            // SSLProtocolException and no array is returned.
            X500Principal[] ret = new X500Principal[caNames.length];
            for (int i = 0; i < caNames.length; i++) {
                ret[i] = caNames[i].toPrincipal();
            }
            return ret;
        }

        @Override
        int bodyLength() {
            // The length is 1 byte for the types count, the types themselves, 2 bytes for the
            // names count, then each name's 2 + encoded bytes. With two types and one 20-byte name
            // this gives 1 + 2 + 2 + 22 = 27.
            int len = 1 + certTypes.length + 2;
            for (int i = 0; i < caNames.length; i++) {
                len += caNames[i].bodyLength();
            }
            return len;
        }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException {
        	// Sums bodyLength over all names; each value already counts that name's own 2-byte
        	// prefix, so the sum equals the bytes written in the loop below.
        	int cNamesLen = 0;
            for (int i = 0; i < caNames.length; i++) {
                cNamesLen += caNames[i].bodyLength();
            }

            s.writeVector8(certTypes);
            s.writeUint16(cNamesLen);

            for (int i = 0; i < caNames.length; i++) { 
                caNames[i].writeBody(s);
            }
        }

        @Override
        void printBody(PrintStream out) throws IOException {
            out.println(decodeString(""));
            if (DEBUG != null && JsseDebug.isEnabled(decodeString(""))) {
            	// A separator goes between type labels but not after the last one. Unknown codes
            	// print a prefix followed by the numeric value.
            	out.print(decodeString(""));
                for (int i = 0; i < certTypes.length; i++) {
                    switch (certTypes[i]) {
                    	case CERT_TYPE_RSA_SIGN:
                    		out.print(decodeString(""));
                    		break;
                        case CERT_TYPE_DSS_SIGN:
                            out.print(decodeString(""));
                            break;
                        case CERT_TYPE_RSA_FIXED_DH:
                            out.print(decodeString(""));
                            break;
                        case CERT_TYPE_DSS_FIXED_DH:
                            out.print(decodeString(""));
                            break;
                        case CERT_TYPE_RSA_EPHEMERAL_DH:
                            out.print(decodeString(""));
                            break;
                        case CERT_TYPE_DSS_EPHEMERAL_DH:
                            out.print(decodeString(""));
                            break;
                        default:
                            out.print(decodeString("") + certTypes[i]);
                            break;
                    }
                    if (i != certTypes.length - 1) {
                        out.print(decodeString(""));
                    }
                }
                out.println();

                // Print the names of the acceptable CAs
                out.println(decodeString(""));
                // Each CA name prints on its own line through DistinguishedName.printBody.
                for (int i = 0; i < caNames.length; i++) {
                    caNames[i].printBody(out);
                }
            }
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x4; break;
                case 1: key = 0x20; break;
                case 2: key = 0x72; break;
                case 3: key = 0x46; break;
                default: key = 0x24;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    /**
     * Holds a name as the raw encoded bytes that travel on the wire inside a vector with a 16-bit
     * length.
     */
    static final class DistinguishedName
    {
        byte[] encoded;

        DistinguishedName(HandshakeInputStream s) throws IOException {
        	encoded = s.readVector16();
        }

        DistinguishedName(X500Principal principal) {
            // Takes the principal's encoded form, so the bytes written are exactly what
            // X500Principal.getEncoded returned.
            encoded = principal.getEncoded();
        }

        X500Principal toPrincipal() throws IOException {
            try {
                // X500Principal rejects a bad encoding with IllegalArgumentException. That error
                // is rethrown as an SSLProtocolException carrying the original cause, so callers
                // see a checked protocol error.
                return new X500Principal(encoded);
            } catch (IllegalArgumentException e) {
                throw (SSLProtocolException)
                        new SSLProtocolException(e.getMessage()).initCause(e);
            }
        }

        int bodyLength() {
            // Two length bytes plus the encoding. CertificateRequest sums this value for both its
            // body length and its names-list length.
            return 2 + encoded.length;
        }

        void writeBody(HandshakeOutputStream s)
                throws IOException {
            s.writeVector16(encoded);
        }
        void printBody(PrintStream out) throws IOException {
            X500Principal p = new X500Principal(encoded);
            out.println("" + p.toString() + "");
        }
    }

    /**
     * Diffie-Hellman server parameters: prime, generator and public value. Each is stored as an
     * unsigned big-endian magnitude and sent with a 16-bit length, optionally followed by a
     * signature vector.
     */
    static final class DhServerKeyExchange extends ServerKeyExchange
    {
        private byte[] prime;
        private byte[] generator;
        private byte[] publicValue;
        private byte[] signature;
        /**
         * Set only by the reading constructors from the caller's flag. The sending constructors
         * leave it at its default of false.
         */
        private boolean signed;

        public BigInteger getPrime() {
            // The sign argument 1 makes the bytes a positive magnitude, so a single 0xFF byte
            // reads as 255, not -1.
            return new BigInteger(1, prime);
        }

        public BigInteger getGenerator() {
            return new BigInteger(1, generator);
        }

        public BigInteger getPublicValue() {
            return new BigInteger(1, publicValue);
        }

        public boolean isSigned() {
            return signed;
        }

        private void updateSignedParams(CombinedSignature signer, byte[] clntNonce,
                byte[] svrNonce) throws SignatureException {
            // The signed data is the client nonce, the server nonce, then each parameter preceded
            // by its 2-byte length, high byte first. A 256-byte prime, for example, is preceded by
            // 0x01 0x00. This matches the wire layout of the parameters.
            signer.updateBytes(clntNonce);
            signer.updateBytes(svrNonce);
            int tmp;
            tmp = prime.length;
            signer.updateByte((byte) (tmp >> 8));
            signer.updateByte((byte) (tmp & 0x0ff));
            signer.updateBytes(prime);
            tmp = generator.length;
            signer.updateByte((byte) (tmp >> 8));
            signer.updateByte((byte) (tmp & 0x0ff));
            signer.updateBytes(generator);
            tmp = publicValue.length;
            signer.updateByte((byte) (tmp >> 8));
            signer.updateByte((byte) (tmp & 0x0ff));
            signer.updateBytes(publicValue);
        }

        /**
         * In this unsigned form the signature stays null, so bodyLength and writeBody leave it
         * out.
         */
        DhServerKeyExchange(DHKeyExchange dhKeys) {
            setParams(dhKeys);
            signature = null;
        }

        DhServerKeyExchange(DHKeyExchange dhKeys, PrivateKey key, byte[] clntNonce,
                byte[] svrNonce, SecureRandom random) throws GeneralSecurityException {
            setParams(dhKeys);
            CombinedSignature signer;

            // Compares the private key's algorithm name ignoring case; a match selects one scheme
            // and any other name the alternative.
            if (key.getAlgorithm().equalsIgnoreCase(decodeString(""))) {
                signer = new CombinedSignature(key, decodeString(""));
            } else {
                signer = new CombinedSignature(key, decodeString(""));
            }

            // setParams has already filled the fields that updateSignedParams reads, and the
            // signer is initialised before any data is fed to it.
            signer.initSignWithRandom(key, random);
            updateSignedParams(signer, clntNonce, svrNonce);
            signature = signer.sign();
        }

        private void setParams(DHKeyExchange dhKeys) {
            // toUnsignedBytes drops BigInteger's sign byte, so only the magnitude goes on the
            // wire.
            prime = toUnsignedBytes(dhKeys.getPrime());
            generator = toUnsignedBytes(dhKeys.getBase());
            publicValue = toUnsignedBytes(dhKeys.getPublicValue());
        }

        /**
         * Reads the three parameters without a signature and records the caller's signed flag.
         */
        DhServerKeyExchange(HandshakeInputStream s, boolean signed)
                throws IOException {
            prime = s.readVector16();
            generator = s.readVector16();
            publicValue = s.readVector16();
            signature = null;
            this.signed = signed;
        }

        DhServerKeyExchange(HandshakeInputStream s, PublicKey key,
                byte[] clntNonce, byte[] svrNonce, int messageSize,
                boolean signed) throws IOException, GeneralSecurityException {
            // The parameters are read first because verification hashes them after the nonces.
            prime = s.readVector16();
            generator = s.readVector16();
            publicValue = s.readVector16();

            this.signed = signed;
            // The signature is read into a local variable, so the field keeps its default of null.
            // This instance's bodyLength and writeBody therefore report and write no signature.
            byte[] signature = s.readVector16();
            CombinedSignature verifier;
            // The scheme is chosen by the key's type, DSAPublicKey or RSAPublicKey. Any other type
            // raises an SSLKeyException before any verification.
            if (key instanceof DSAPublicKey) {
                verifier = new CombinedSignature(decodeString(""));
            } else if (key instanceof RSAPublicKey) {
                verifier = new CombinedSignature(decodeString(""));
            } else {
                throw new SSLKeyException(decodeString(""));
            }

            verifier.initVerify(key);
            updateSignedParams(verifier, clntNonce, svrNonce);
            // A mismatch throws an SSLKeyException, so construction completes only when the
            // signature verifies.
            if (!verifier.verify(signature)) {
                throw new SSLKeyException(decodeString(""));
            }
        }

        @Override
        int bodyLength() {
            // The three parameters each carry a 2-byte prefix. A 128-byte prime, 1-byte generator
            // and 128-byte public value give 2+128+2+1+2+128 = 263, plus 2 and the signature
            // length when signed.
            int len = 2 + prime.length + 2 + generator.length + 2 + publicValue.length;
            if (signature != null) {
                len += signature.length;
                len += 2;
            }
            return len;
        }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException {
            s.writeVector16(prime);
            s.writeVector16(generator);
            s.writeVector16(publicValue);

            if (signature != null) {
                s.writeVector16(signature);
            }
        }

        @Override
        void printBody(PrintStream out) throws IOException {
            out.println(decodeString(""));

            // With detail enabled, prints the three parameters and a line that differs depending
            // on whether a signature is present.
            if (DEBUG != null && JsseDebug.isEnabled(decodeString(""))) {
                JsseDebug.printBytes(out, decodeString(""), prime);
                JsseDebug.printBytes(out, decodeString(""), generator);
                JsseDebug.printBytes(out, decodeString(""), publicValue);

                if (signature == null) {
                    out.println(decodeString(""));
                } else {
                    out.println(decodeString(""));
                }
            }
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x70; break;
                case 1: key = 0x35; break;
                case 2: key = 0x62; break;
                case 3: key = 0x2a; break;
                default: key = 0x5a;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    /**
     * Temporary RSA public key, as modulus and exponent, sent with a signature over the nonces and
     * those two values. Unlike the DH form, this form always carries a signature.
     */
    static final class RsaServerKeyExchange extends ServerKeyExchange
    {
        private byte[] modulus;
        private byte[] exponent;
        /**
         * Created by either constructor and reused by verifySignature. The reading constructor
         * picks the scheme without a key, and verifySignature later binds the key with initVerify.
         */
        private CombinedSignature signer;
        private byte[] signature;

        private void updateSignedParams(byte[] clntNonce,
                byte[] svrNonce) throws SignatureException {
            // Uses the same layout as the DH form with two parameters. A 128-byte modulus, for
            // example, is preceded by 0x00 0x80.
            signer.updateBytes(clntNonce);
            signer.updateBytes(svrNonce);
            int tmp;
            tmp = modulus.length;
            signer.updateByte((byte) (tmp >> 8));
            signer.updateByte((byte) (tmp & 0x0ff));
            signer.updateBytes(modulus);
            tmp = exponent.length;
            signer.updateByte((byte) (tmp >> 8));
            signer.updateByte((byte) (tmp & 0x0ff));
            signer.updateBytes(exponent);
        }

        RsaServerKeyExchange(PublicKey ephemeralKey, PrivateKey privateKey,
                HandshakeRandom clntNonce, HandshakeRandom svrNonce,
                SecureRandom random) throws GeneralSecurityException {
            
            // The ephemeral key must be an RSAPublicKey; any other type fails here with a
            // ClassCastException.
            RSAPublicKey rsaKey = (RSAPublicKey) ephemeralKey;

            modulus = toUnsignedBytes(rsaKey.getModulus());
            exponent = toUnsignedBytes(rsaKey.getPublicExponent());
            // The private key's algorithm name, compared ignoring case, selects the signature
            // scheme.
            if (privateKey.getAlgorithm().equalsIgnoreCase(decodeString(""))) {
                signer = new CombinedSignature(privateKey, decodeString(""));
            } else {
                signer = new CombinedSignature(privateKey, decodeString(""));
            }
            signer.initSignWithRandom(privateKey, random);
            updateSignedParams(clntNonce.bytes, svrNonce.bytes);
            signature = signer.sign();
        }

        RsaServerKeyExchange(HandshakeInputStream s, PublicKey key, int messageSize) throws IOException,
                NoSuchAlgorithmException {
            // The scheme depends only on the key's type: DSAPublicKey selects one and every other
            // type the other. The key itself is bound only in verifySignature.
            if (key instanceof DSAPublicKey) {
                signer = new CombinedSignature(decodeString(""));
            } else {
                signer = new CombinedSignature(decodeString(""));
            }
            // Always reads three vectors, so a signature must be present.
            modulus = s.readVector16();
            exponent = s.readVector16();
            signature = s.readVector16();
        }

        PublicKey toPublicKey() {
            try {
                // Rebuilds the key from the two positive magnitudes using the provider from
                // Providers. Any failure, including an unavailable algorithm, becomes a
                // RuntimeException carrying the cause.
                KeyFactory kfac = KeyFactory.getInstance(decodeString(""), Providers.getProvider());
                RSAPublicKeySpec kspec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
                return kfac.generatePublic(kspec);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        boolean verifySignature(PublicKey serverKey, HandshakeRandom
                clientRand, HandshakeRandom serverRand) throws GeneralSecurityException {
            // Each call reinitialises the shared signer with the given key before feeding the
            // nonces and parameters in the same order the signer used.
            signer.initVerify(serverKey);
            updateSignedParams(clientRand.bytes, serverRand.bytes);
            return signer.verify(signature);
        }

        @Override
        int bodyLength() {
            // Six length bytes plus the modulus, exponent and signature.
            return 2 + modulus.length + 2 + exponent.length + 2 + signature.length;
        }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException {
            s.writeVector16(modulus);
            s.writeVector16(exponent);
            s.writeVector16(signature);
        }

        @Override
        void printBody(PrintStream out) throws IOException {
            out.println(decodeString(""));

            // Detail output shows the modulus and exponent but not the signature.
            if (DEBUG != null && JsseDebug.isEnabled(decodeString(""))) {
                JsseDebug.printBytes(out, decodeString(""), modulus);
                JsseDebug.printBytes(out, decodeString(""), exponent);
            }
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x3c; break;
                case 1: key = 0x40; break;
                case 2: key = 0x8; break;
                case 3: key = 0x68; break;
                default: key = 0x70;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    /*
     * Body is always empty.
     */
    static final class ServerHelloDone extends HandshakeMessage
    {
        /**
         * Type 14 with an empty body; the reading constructor consumes no bytes.
         */
        @Override
        int messageType() { return TYPE_SERVER_HELLO_DONE; }

        ServerHelloDone() { }

        ServerHelloDone(HandshakeInputStream s) { }

        @Override
        int bodyLength() { return 0; }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException { }
        @Override
        void printBody(PrintStream out) throws IOException {
            out.println(decodeString(""));
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x71; break;
                case 1: key = 0x7e; break;
                case 2: key = 0x78; break;
                case 3: key = 0x36; break;
                default: key = 0x66;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    // ephemeral RSA and ephemeral DH use the same basic idea
    abstract static class ServerKeyExchange extends HandshakeMessage
    {
        /**
         * Both the DH and RSA subclasses report type 12, so messageType alone does not tell them
         * apart.
         */
        @Override
        int messageType() { return TYPE_SERVER_KEY_EXCHANGE; }
    }

    /**
     * Certificate list: a 24-bit total length followed by each certificate's encoding, each in its
     * own vector with a 24-bit length, in array order.
     */
    static final class CertificateChain extends HandshakeMessage
    {
        private X509Certificate[]	certificates;

        @Override
        int messageType() { return TYPE_CERTIFICATE; }

        CertificateChain(X509Certificate[] certificates) {
            // Keeps the array as passed, and getCertificates returns that same reference.
            this.certificates = certificates;
        }

        CertificateChain(HandshakeInputStream s) throws IOException {
            // listLen counts the remaining bytes, including each entry's own 3-byte length.
            int listLen = s.readUint24();
            Vector<Certificate> v = new Vector<Certificate>(3);
            while (listLen > 0) {
                int certLen = s.readUint24();
                // An entry must fit in what remains after its own 3-byte length. For example,
                // listLen 100 with certLen 98 is rejected because only 97 bytes remain.
                if (certLen > listLen - 3) {
                    throw new SSLProtocolException(
                        decodeString(""));
                }
                byte[] cert = new byte[certLen];
                int j = 0;
                listLen -= (3 + certLen);
                // read may return fewer bytes than requested, so the loop repeats until the buffer
                // is full. A negative return means the stream ended early, which is rejected.
                while (j != certLen) {
                    int k = s.read(cert, j, certLen - j);
                    if (k < 0) {
                        throw new SSLProtocolException(
                            decodeString(""));
                    }
                    j += k;
                }
                try {
                    CertificateFactory cf;
                    // A parse failure is rethrown as an SSLProtocolException with the cause
                    // attached.
                    cf = CertificateFactory.getInstance(decodeString(""));
                    v.addElement(cf.generateCertificate
                        (new ByteArrayInputStream(cert)));
                } catch (CertificateException e) {
                    throw (SSLProtocolException)
                        new SSLProtocolException
                                (e.getMessage()).initCause(e);
                }
            }
            // Copies the parsed certificates in received order, casting each to X509Certificate.
            certificates = new X509Certificate[v.size()];
            for (int i = 0; i < certificates.length; i++) {
                certificates[i] = (X509Certificate)v.elementAt(i);
            }
        }

        @Override
        int bodyLength() {
            // The length is 3 bytes for the list length plus 3 + encoded length per certificate.
            // Two certificates of 500 and 700 bytes give 3 + 503 + 703 = 1209.
            int len = 3;
            try {
                for (int i = certificates.length - 1; i >= 0; i--) {
                    len += 3 + certificates[i].getEncoded().length;
                }
            } catch (CertificateException e) {
            }
            return len;
        }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException {
            try {
                // The list length written is bodyLength minus its own 3 bytes, followed by each
                // certificate's encoding as a vector with a 24-bit length.
                s.writeUint24(bodyLength() - 3);
                for (int i = 0; i < certificates.length; i++) {
                    s.writeVector24(certificates[i].getEncoded());
                }
            } catch (CertificateException e) {
                throw (SSLProtocolException)
                    new SSLProtocolException(e.getMessage()).initCause(e);
            }
        }

        @Override
        void printBody(PrintStream out) throws IOException {
            out.println(decodeString(""));

            if (DEBUG != null && JsseDebug.isEnabled(decodeString(""))) {
                for (int i = 0; i < certificates.length; i++) {
                    // Each certificate prints with its index, starting at 0.
                    out.println(decodeString("") + i + decodeString("")
                            + certificates[i]);
                }
                out.println(decodeString(""));
            }
        }

        public X509Certificate[] getCertificates() {
            return certificates;
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x19; break;
                case 1: key = 0x4a; break;
                case 2: key = 0x5b; break;
                case 3: key = 0x38; break;
                default: key = 0x17;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    static final class ServerHello extends HandshakeMessage
    {
        /**
         * These fields are filled by the reading constructor, or by the caller after the
         * no-argument constructor.
         */
        ProtocolVersion		protocolVersion;
        HandshakeRandom  	random;
        SessionIdentifier	sessionId;
        CipherSuite 		cipherSuite;
        byte			compressionMethod;

        @Override
        int messageType() { return TYPE_SERVER_HELLO; }

        /**
         * Leaves every field unset. All of them must be assigned before bodyLength, writeBody or
         * printBody is called.
         */
        ServerHello() { }

        ServerHello(HandshakeInputStream s) throws IOException {
            // Arguments are evaluated left to right, so the first byte read is the major version
            // and the second the minor.
            protocolVersion = ProtocolVersion.of(s.readUint8(), s.readUint8());
            random = new HandshakeRandom(s);
            sessionId = new SessionIdentifier(s.readVector8());

            // The two bytes form the suite code, high byte first, and CipherSuite.forCode maps
            // them to a suite.
            cipherSuite = CipherSuite.forCode(s.readUint8(), s.readUint8());
            compressionMethod = (byte)s.readUint8();
        }

        @Override
        int bodyLength() {
            // The length is 2 version bytes, 32 random bytes, 1 session-ID length byte, the
            // session ID, 2 suite bytes and 1 compression byte. A 32-byte session ID gives 70.
            return 32 + 2 + 1 + 2 + 1 + sessionId.length();
        }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException {
            s.writeUint8(protocolVersion.major);
            s.writeUint8(protocolVersion.minor);
            random.write(s);
            s.writeVector8(sessionId.getBytes());
            // Splits the suite code into its high and low bytes; a code of 0x1234, for example, is
            // written as 0x12 then 0x34.
            s.writeUint8(cipherSuite.code >> 8);
            s.writeUint8(cipherSuite.code & 0xff);
            s.writeUint8(compressionMethod);
        }

        @Override
        void printBody(PrintStream out) throws IOException {
            out.println(decodeString("") + protocolVersion);
            // The version is always printed; the random, session, suite and compression method
            // appear only with detail enabled.
            if (DEBUG != null && JsseDebug.isEnabled(decodeString(""))) {
                out.print(decodeString(""));
                random.print(out);
                out.print(decodeString(""));
                out.println(sessionId);
                out.println(decodeString("") + cipherSuite);
                out.println(decodeString("") + compressionMethod);
                out.println(decodeString(""));
            }
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x2f; break;
                case 1: key = 0x7e; break;
                case 2: key = 0x75; break;
                case 3: key = 0x28; break;
                default: key = 0x39;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    static final class ClientHello extends HandshakeMessage
    {
        ProtocolVersion  	protocolVersion;
        HandshakeRandom  	random;
        SessionIdentifier	sessionId;
        CipherSuiteList  	cipherSuites;
        byte[]			compressionMethods;

        /* only the null compression method */
        private static final byte[]  NULL_COMPRESSION = { 0 };

        @Override
        int messageType() { return TYPE_CLIENT_HELLO; }

        /**
         * Sets the version, a fresh random from the generator and the null compression method.
         * sessionId and cipherSuites stay null and must be assigned before bodyLength or
         * writeBody.
         */
        ClientHello(SecureRandom generator, 
                ProtocolVersion protocolVersion) {
            this.protocolVersion = protocolVersion;
            random = new HandshakeRandom(generator);
            // Every instance built this way shares the same one-element static array.
            compressionMethods = NULL_COMPRESSION;
        }

        @Override
        int bodyLength()
        {
            // Adds 2 bytes per suite plus the fixed fields and the session ID. Three suites and an
            // empty session ID give 32+2+1+2+6+1+1+0 = 45.
            return 32 + 2 + 1 + 2 + 2 * cipherSuites.size()
                + 1 + compressionMethods.length + sessionId.length();
        }

        ClientHello(HandshakeInputStream s) throws IOException {
            protocolVersion = ProtocolVersion.of(s.readUint8(), s.readUint8());
            random = new HandshakeRandom(s);
            sessionId = new SessionIdentifier (s.readVector8 ());
            // CipherSuiteList reads its own length-prefixed vector, and the compression-method
            // vector with an 8-bit length follows it.
            cipherSuites = new CipherSuiteList(s);
            compressionMethods = s.readVector8();
        }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException {
            s.writeUint8(protocolVersion.major);
            s.writeUint8(protocolVersion.minor);
            random.write(s);
            s.writeVector8(sessionId.getBytes());
            cipherSuites.write(s);
            s.writeVector8(compressionMethods);
        }

        @Override
        void printBody(PrintStream out)
                throws IOException {
            out.println(decodeString("") + protocolVersion);
            // Detail output adds the random, session ID, suite list and compression-method bytes
            // after the version line.
            if (DEBUG != null && JsseDebug.isEnabled(decodeString(""))) {
                out.print(decodeString(""));
                random.print(out);
                out.print(decodeString(""));
                out.println(sessionId);
                out.println(decodeString("") + cipherSuites);
                JsseDebug.printBytes(out, decodeString(""), compressionMethods);
                out.println(decodeString(""));
            }
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x16; break;
                case 1: key = 0x21; break;
                case 2: key = 0x28; break;
                case 3: key = 0x5f; break;
                default: key = 0x78;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    /**
     * Type 0 with an empty body; neither constructor reads or stores anything.
     */
    static final class HelloRequest extends HandshakeMessage
    {

        @Override
        int messageType() { return TYPE_HELLO_REQUEST; }

        HelloRequest() { }
        HelloRequest(HandshakeInputStream s) throws IOException { }

        @Override
        int bodyLength()
            { return 0; }

        @Override
        void writeBody(HandshakeOutputStream s) throws IOException { }

        @Override
        void printBody(PrintStream out) throws IOException {
            // Prints one fixed line, since there is no body to show.
            out.println(decodeString(""));
        }

        // Decodes an obfuscated string literal.
        private static String decodeString(String value) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                case 0: key = 0x6e; break;
                case 1: key = 0x72; break;
                case 2: key = 0x5a; break;
                case 3: key = 0x53; break;
                default: key = 0x5;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

    // Decodes an obfuscated string literal.
    private static String decodeString(String value) {
        // Used by the outer class's own members, such as the DEBUG initializer and the
        // writeMessage error text. Nested classes call their own same-named method, which shadows
        // this one.
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
            case 0: key = 0x60; break;
            case 1: key = 0x48; break;
            case 2: key = 0x64; break;
            case 3: key = 0x1d; break;
            default: key = 0x61;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }
}
