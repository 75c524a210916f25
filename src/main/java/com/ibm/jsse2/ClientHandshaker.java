/*
 * Drives the client side of a handshake, one handshake message at a time. newEmptyMessage builds
 * the ClientHello and picks a cached session to offer. processMessage checks the order of each
 * server message against lastMessageType and dispatches it. The server hello sets the version, the
 * suite and a resumed or new session. Certificate, key exchange and certificate request fill
 * serverKey, dhKeys, dhServerValue and certRequest, which sendClientFlight uses after
 * ServerHelloDone, so the certificate must come before the signed key exchange. In deferred
 * (engine) mode, handshakeState marks a flight as pending, and nextHandshakeStep sends it on the
 * next wrap.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;

import com.ibm.jsse2.HandshakeMessage.CertificateChain;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.DhServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.Finished;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.RsaServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;

/**
 * The client side of the handshake: hello (offering a cached session of the
 * same host and port), server certificate checked with the trust manager,
 * RSA or Diffie-Hellman key exchange, client certificate when asked for,
 * Finished both ways; or the short resumption of a cached session.
 * Run by an engine, the client's second flight waits for the next wrap.
 */
final class ClientHandshaker extends Handshaker {

    // handshakeState while a flight waits for the engine's next wrap
    private static final int FLIGHT_PENDING = 14;
    /**
     * The value of handshakeState while the client Finished of a resumed handshake waits for the
     * engine's next wrap.
     */
    private static final int FINISHED_PENDING = 20;

    /**
     * The highest enabled protocol, offered in the hello. The server's choice may not exceed it,
     * and it is passed to the RSA premaster message.
     */
    private ProtocolVersion helloVersion;

    /**
     * Set only when the cached session is resumable and its protocol and suite are still enabled.
     * Null means no session is offered for resumption.
     */
    private SessionImpl cachedSession;

    // the key of the server certificate, or the ephemeral RSA key it signed
    private PublicKey serverKey;

    /**
     * Our Diffie-Hellman key pair, built from the server's prime and generator. sendClientFlight
     * fails a non-RSA exchange if this is still null.
     */
    private DHKeyExchange dhKeys;

    /**
     * The server's Diffie-Hellman public value, which is combined with our private key in
     * sendClientFlight.
     */
    private BigInteger dhServerValue;

    /**
     * Non-null once the server asked for a client certificate. The client flight then starts with
     * a certificate chain, which may be empty.
     */
    private CertificateRequest certRequest;

    ClientHandshaker(ProtocolContext connection, HandshakeConfig context, ProtocolList protocols) {
        super(connection, context, protocols, false, true);
    }

    /**
     * The client random is kept so that the server key exchange signature can be checked against
     * both randoms.
     */
    HandshakeMessage newEmptyMessage() {
        helloVersion = enabledProtocols.max();
        ClientHello hello = new ClientHello(context.getSecureRandom(), helloVersion);
        // Cached client sessions are looked up by the peer host and port.
        SessionImpl cached = ((SessionCache) context.engineGetClientSessionContext())
                .findSessionByHost(alertSender.getPeerHost(), alertSender.getPort());
        // A cached session is offered only if it is resumable, its protocol is enabled and its
        // suite is enabled. If any check fails, a new session is negotiated.
        if (cached != null && cached.isResumable() && enabledProtocols.contains(cached.getProtocolVersion())
                && enabledCipherSuites.contains(cached.getCipherSuiteInfo())) {
            cachedSession = cached;
        }
        hello.sessionId = (cachedSession != null) ? cachedSession.getSessionId() : new SessionIdentifier(false, null);
        hello.cipherSuites = enabledCipherSuites;
        clientRandom = hello.random;
        return hello;
    }

    /**
     * Message types must strictly increase and the first must be ServerHello, with HelloRequest
     * exempt. A second Certificate fails, for example, because its type equals lastMessageType.
     */
    void processMessage(byte type, int length) throws IOException {
        if (type != HandshakeMessage.TYPE_HELLO_REQUEST && (type <= lastMessageType
                || (lastMessageType == 0 && type != HandshakeMessage.TYPE_SERVER_HELLO))) {
            alertSender.failWithMessage(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, "Unexpected handshake message " + type);
        }
        switch (type) {
        case HandshakeMessage.TYPE_HELLO_REQUEST:
            // The HelloRequest body is read and discarded. A handshake is started only if none is
            // running. The early return leaves lastMessageType unchanged, so the request does not
            // affect the order check.
            new HelloRequest(input);
            if (!isStarted()) {
                kickstart();
            }
            return;
        case HandshakeMessage.TYPE_SERVER_HELLO:
            handleServerHello(new ServerHello(input));
            break;
        case HandshakeMessage.TYPE_CERTIFICATE:
            handleCertificate(new CertificateChain(input));
            break;
        case HandshakeMessage.TYPE_SERVER_KEY_EXCHANGE:
            handleServerKeyExchange(length);
            break;
        case HandshakeMessage.TYPE_CERTIFICATE_REQUEST:
            certRequest = new CertificateRequest(input);
            break;
        case HandshakeMessage.TYPE_SERVER_HELLO_DONE:
            new ServerHelloDone(input);
            // An engine sends the flight on its next wrap. Otherwise the read input is committed
            // before the flight is written.
            if (deferredMode) {
                handshakeState = FLIGHT_PENDING;
            } else {
                input.commit();
                sendClientFlight();
            }
            break;
        case HandshakeMessage.TYPE_FINISHED:
            handleFinished(new Finished(protocolVersion, input));
            // A deferred resumed handshake returns without recording the type. nextHandshakeStep
            // sets lastMessageType after it sends the client Finished.
            if (handshakeState == FINISHED_PENDING) {
                return;
            }
            break;
        default:
            alertSender.failWithMessage(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, "Unexpected handshake message " + type);
        }
        lastMessageType = type;
    }

    /**
     * The version must be enabled and no higher than helloVersion. Setting it before the suite
     * check lets isCipherSuiteAllowed judge the suite against the chosen version. Only compression
     * method 0 is accepted.
     */
    private void handleServerHello(ServerHello hello) throws IOException {
        ProtocolVersion version = hello.protocolVersion;
        if (!enabledProtocols.contains(version) || version.id > helloVersion.id) {
            alertSender.failWithMessage(AbstractSSLSocket.ALERT_PROTOCOL_VERSION, "Server chose " + version);
        }
        setProtocolVersion(version);
        serverRandom = hello.random;
        if (!isCipherSuiteAllowed(hello.cipherSuite, version) || hello.compressionMethod != 0) {
            alertSender.failWithMessage(AbstractSSLSocket.ALERT_ILLEGAL_PARAMETER, "Server chose " + hello.cipherSuite);
        }
        setCipherSuite(hello.cipherSuite);
        // The server resumes by echoing the cached id. The suite and version must then be the very
        // objects stored in the session, and the keys come from its master secret. The next
        // expected message is then Finished.
        if (cachedSession != null && hello.sessionId.equals(cachedSession.getSessionId())) {
            if (cachedSession.getCipherSuiteInfo() != cipherSuite || cachedSession.getProtocolVersion() != version) {
                alertSender.failWithMessage(AbstractSSLSocket.ALERT_ILLEGAL_PARAMETER, "Resumed session does not match");
            }
            resuming = true;
            session = cachedSession;
            calculateKeys(session.getMasterSecret());
        } else {
            // A new session is refused when new sessions are disabled.
            if (!enableNewSession) {
                alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, "New sessions are not allowed");
            }
            session = new SessionImpl(version, cipherSuite, hello.sessionId, alertSender.getPeerHost(),
                    alertSender.getPort());
        }
    }

    /**
     * Anonymous Diffie-Hellman must not send a certificate, and an empty chain is rejected. The
     * trust manager gets the key exchange name as the auth type. The leaf key is kept for the key
     * exchange.
     */
    private void handleCertificate(CertificateChain message) throws IOException {
        X509Certificate[] chain = message.getCertificates();
        if (keyExchange == KeyExchanges.DH_ANON || chain.length == 0) {
            alertSender.failWithMessage(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, "Unexpected server certificate");
        }
        try {
            context.getX509TrustManager().checkServerTrusted(chain, keyExchange.name);
        } catch (CertificateException e) {
            alertSender.failWithCause(AbstractSSLSocket.ALERT_CERTIFICATE_UNKNOWN, e);
        }
        session.setPeerCertificates(chain);
        serverKey = chain[0].getPublicKey();
    }

    /**
     * For RSA, the message carries an ephemeral key signed with the certificate key, and that key
     * then replaces serverKey for encrypting the premaster. Anonymous Diffie-Hellman is read
     * unsigned. The signed form is read with serverKey and both randoms.
     */
    private void handleServerKeyExchange(int length) throws IOException {
        try {
            if (keyExchange == KeyExchanges.RSA || keyExchange == KeyExchanges.RSA_EXPORT) {
                RsaServerKeyExchange message = new RsaServerKeyExchange(input, serverKey, length);
                if (!message.verifySignature(serverKey, clientRandom, serverRandom)) {
                    alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, "Bad signature on the server key exchange");
                }
                serverKey = message.toPublicKey();
            } else {
                DhServerKeyExchange message = (keyExchange == KeyExchanges.DH_ANON)
                        ? new DhServerKeyExchange(input, false)
                        : new DhServerKeyExchange(input, serverKey, clientRandom.bytes, serverRandom.bytes, length, true);
                dhKeys = new DHKeyExchange(message.getPrime(), message.getGenerator());
                dhKeys.initKeyPair(context.getSecureRandom(), 512);
                dhServerValue = message.getPublicValue();
            }
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException from reading or verifying the message goes to
            // handleException.
            handleException("Cannot verify the server key exchange", e);
        }
    }

    /**
     * Sends the client certificate when asked for, the key exchange, the
     * certificate verify when a certificate was sent, then change_cipher_spec
     * and Finished.
     */
    private void sendClientFlight() throws IOException {
        // This stays null unless a usable certificate and key were found, which means no
        // CertificateVerify is sent.
        PrivateKey signingKey = null;
        if (certRequest != null) {
            X509KeyManager keyManager = context.getX509KeyManager();
            // The requested certificate types are mapped to key type names. A socket is passed to
            // the key manager only when this connection is one.
            String alias = keyManager.chooseClientAlias(keyTypes(certRequest.certTypes),
                    certRequest.getDistinguishedNames(), (alertSender instanceof Socket) ? (Socket) alertSender : null);
            X509Certificate[] chain = (alias == null) ? null : keyManager.getCertificateChain(alias);
            signingKey = (alias == null) ? null : keyManager.getPrivateKey(alias);
            // If the alias, chain or key is missing, an empty chain is sent and nothing is signed.
            if (chain == null || chain.length == 0 || signingKey == null) {
                chain = new X509Certificate[0];
                signingKey = null;
            }
            session.setLocalCertificates(chain.length == 0 ? null : chain);
            new CertificateChain(chain).writeMessage(output);
        }
        byte[] preMaster;
        if (keyExchange == KeyExchanges.RSA || keyExchange == KeyExchanges.RSA_EXPORT) {
            // For RSA, the premaster is built with the negotiated version and helloVersion, then
            // encrypted with serverKey (possibly the ephemeral key).
            PreMasterSecretMsg message = new PreMasterSecretMsg(protocolVersion, helloVersion,
                    context.getSecureRandom(), serverKey);
            message.writeMessage(output);
            preMaster = message.preMaster;
        } else {
            if (dhKeys == null) {
                alertSender.failWithMessage(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, "No server key exchange");
            }
            // For Diffie-Hellman, our public value is sent and the shared secret is computed from
            // the server's value.
            new ClientKeyExchangeRaw(dhKeys.getPublicValue()).writeMessage(output);
            preMaster = dhKeys.computeSecret(dhServerValue);
        }
        // The master secret is derived here, and the local premaster copy is then zeroed.
        // CertificateVerify reads the master secret and hashes the key exchange already written,
        // so it must follow both steps.
        setPremasterSecret(preMaster);
        Arrays.fill(preMaster, (byte) 0);
        if (signingKey != null) {
            try {
                new CertificateVerify(protocolVersion, handshakeHashes, signingKey, session.getMasterSecret(),
                        context.getSecureRandom()).writeMessage(output);
            } catch (GeneralSecurityException e) {
                handleException("Cannot sign the certificate verify", e);
            }
        }
        sendFinished();
    }

    // change_cipher_spec, then the client's Finished over the handshake so far
    private void sendFinished() throws IOException {
        sendMessage(new Finished(protocolVersion, handshakeHashes, Finished.ROLE_CLIENT, session.getMasterSecret()));
    }

    /**
     * DSS_SIGN maps to "DSA" and every other byte maps to "RSA". For example, {DSS_SIGN, RSA_SIGN}
     * becomes {"DSA", "RSA"}.
     */
    private static String[] keyTypes(byte[] certTypes) {
        String[] types = new String[certTypes.length];
        for (int i = 0; i < certTypes.length; i++) {
            types[i] = (certTypes[i] == CertificateRequest.CERT_TYPE_DSS_SIGN) ? "DSA" : "RSA";
        }
        return types;
    }

    /**
     * The server Finished is checked with the server role. When resuming, the server finishes
     * first, so the client Finished is sent after it, or deferred to the next wrap for an engine.
     */
    private void handleFinished(Finished message) throws IOException {
        if (!message.verify(protocolVersion, handshakeHashes, Finished.ROLE_SERVER, session.getMasterSecret())) {
            alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, "Server Finished does not verify");
        }
        if (resuming) {
            input.commit();
            if (deferredMode) {
                handshakeState = FINISHED_PENDING;
                return;
            }
            sendFinished();
        }
        // Only new resumable sessions are put in the client cache. A resumed session is already
        // cached, so only its access time is updated.
        session.setLastAccessedTime(System.currentTimeMillis());
        if (!resuming && session.isResumable()) {
            ((SessionCache) context.engineGetClientSessionContext()).put(session);
        }
    }

    /**
     * Any warning alert during the handshake ends it with a protocol exception.
     */
    void handleWarning(byte alert) throws IOException {
        throw new SSLProtocolException("Unexpected alert during the handshake: " + AbstractSSLSocket.alertName(alert));
    }

    // the engine drains a flight one record a wrap, so it is told to wrap again
    ProtoSSLEngineResult.Status nextHandshakeStep() throws IOException {
        // The state is reset to -1 before sending, so the flight cannot be sent twice.
        if (handshakeState == FLIGHT_PENDING) {
            handshakeState = -1;
            sendClientFlight();
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        } else if (handshakeState == FINISHED_PENDING) {
            handshakeState = -1;
            sendFinished();
            session.setLastAccessedTime(System.currentTimeMillis());
            lastMessageType = HandshakeMessage.TYPE_FINISHED;
        }
        return getHandshakeStatus();
    }

    /**
     * The status is NEED_WRAP before the handshake starts or while a flight is pending. Otherwise
     * the client is waiting for server records.
     */
    ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
        if (isDone()) {
            return ProtoSSLEngineResult.Status.HS_FINISHED;
        }
        if (!isStarted() || handshakeState != -1) {
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }
}
