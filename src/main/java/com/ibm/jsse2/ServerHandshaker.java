/*
 * Runs the server side of an SSL/TLS handshake. processMessage checks the order of each incoming
 * client message and dispatches it by type. handleClientHello negotiates the version, session
 * resumption and cipher suite, then writes the server's first flight, and the other handlers
 * process the client's Certificate, key exchange, CertificateVerify and Finished. Cipher-suite
 * selection stores server credentials and ephemeral RSA or DH keys in fields that the key-exchange
 * messages read later. When deferredMode is set, some steps become DeferredTask objects in
 * deferredTasks, and nextHandshakeStep and getHandshakeStatus move a numeric handshakeState
 * forward and tell the engine to run a task, wrap or unwrap.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.CipherSuite.KeyExchange;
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
import com.ibm.jsse2.HandshakeMessage.ServerKeyExchange;

/**
 * Fields used here but not declared here, such as input, output, session, protocolVersion,
 * cipherSuite, keyExchange, handshakeHashes, deferredTasks, handshakeState and lastMessageType,
 * are inherited and shared with the inner task classes below.
 */
final class ServerHandshaker
    extends Handshaker
{
    /**
     * Compared with SslSocket.CLIENT_AUTH_NONE, WANT and NEED. It decides whether a
     * CertificateRequest is written, whether a client Certificate message is expected, and how an
     * empty chain or a no-certificate warning is treated.
     */
    private byte clientAuthMode;
    /**
     * Set by chooseServerCredentials. When an RSA ServerKeyExchange is signed, it is replaced with
     * ephemeralPrivateKey, so the later ClientKeyExchange is decrypted with the ephemeral key and
     * not the certificate key.
     */
    private PrivateKey localPrivateKey;
    private X509Certificate localCertChain[];
    /**
     * Set to true only in the second pass of tryCipherSuite for RSA and RSA_EXPORT suites. When
     * true, handleClientHello and nextHandshakeStep send an RSA ServerKeyExchange carrying
     * ephemeralPublicKey.
     */
    private boolean ephemeralKeyUsed = false;
    private PublicKey ephemeralPublicKey;
    private PrivateKey ephemeralPrivateKey;
    /**
     * DH key pair for DHE and anonymous suites. Its public value goes into DhServerKeyExchange,
     * and decryptKeyExchange derives the premaster secret from it and the client's public value.
     */
    private DHKeyExchange ephemeralKeyGen;
    /**
     * Set after a client chain is recorded and cleared by handleCertificateVerify. handleFinished
     * reports a handshake failure if it is still true, so a client that sends a certificate must
     * send CertificateVerify before Finished.
     */
    private boolean clientCertReceived = false;
    /**
     * The version offered in the ClientHello, before it is clamped to ProtocolVersions.MAXIMUM. It
     * is passed to PreMasterSecretMsg together with the protocolVersion actually chosen.
     */
    private ProtocolVersion negotiatedVersion;
    /**
     * Holds CertVerifier and FinishedVerifier objects whose checks must wait until the pending key
     * exchange has set the master secret. nextHandshakeStep and getHandshakeStatus run each one
     * once and then remove it.
     */
    private HashMap deferredResults = new HashMap<>();

    final boolean alwaysTrue = true;
    final boolean alwaysFalse = false;

    ServerHandshaker(ProtocolContext protocolcontext, HandshakeConfig handshakeconfig, ProtocolList protocols, byte authMode)
    {
        // The boolean passed up is true for both WANT and NEED, so the base class only learns
        // whether client authentication is enabled at all.
        super(protocolcontext, handshakeconfig, protocols, authMode != SslSocket.CLIENT_AUTH_NONE, false);
        clientAuthMode = authMode;
    }

    /**
     * The new mode applies only to messages handled after the call. A CertificateRequest already
     * written, or a suite already chosen under NEED, is not revisited.
     */
    void setClientAuthMode(byte authMode)
    {
        clientAuthMode = authMode;
    }

    /**
     * Asks the context's ephemeral key manager for an RSA key pair, where the export flag selects
     * which kind. It returns false when none is available, so tryCipherSuite rejects the candidate
     * suite. The public half is cast to RSAPublicKey.
     */
    private boolean loadEphemeralKeyPair(boolean export)
    {
        KeyPair keypair = context.getEphemeralKeyManager().getKeyPair(export, context.getSecureRandom());
        if(keypair == null)
        {
            return false;
        } else
        {
            ephemeralPublicKey = (RSAPublicKey)keypair.getPublic();
            ephemeralPrivateKey = keypair.getPrivate();
            return true;
        }
    }

    /**
     * Creates a fresh DH generator for the candidate suite. tryCipherSuite clears ephemeralKeyGen
     * before each candidate, so only the generator of the accepted suite remains.
     */
    private void createEphemeralKeyGen(boolean export)
    {
        boolean nonExport = !export;
        // Example: for an exportable suite, export is true and nonExport is false, so the
        // constructor gets false and initKeyPair gets 512. For a non-exportable suite both become
        // true and 768.
        ephemeralKeyGen = new DHKeyExchange(nonExport);
        // Non-export suites get the larger group size
        ephemeralKeyGen.initKeyPair(context.getSecureRandom(), nonExport ? 768 : 512);
    }

    /**
     * Reads one client handshake message of the given type and length from input, updates the
     * handshake state, and records the type in lastMessageType for the order check and for
     * getHandshakeStatus.
     */
    void processMessage(byte type, int length)
        throws IOException
    {
        // Rejects a type number lower than the last one seen, with two exceptions: anything may
        // follow ClientKeyExchange, and CertificateVerify may come at any point. In TLS,
        // CertificateVerify (15) follows ClientKeyExchange (16) even though its number is lower. A
        // repeated ClientHello (1) after a Certificate (11) is rejected.
        if(lastMessageType > type && lastMessageType != HandshakeMessage.TYPE_CLIENT_KEY_EXCHANGE && type != HandshakeMessage.TYPE_CERTIFICATE_VERIFY)
            throw new SSLProtocolException((new StringBuffer()).append(decodeString("")).append(lastMessageType).append(decodeString("")).append(type).toString());
        switch(type)
        {
        case HandshakeMessage.TYPE_CLIENT_KEY_EXCHANGE:
            byte premasterSecret[];
            // For RSA suites the premaster secret is encrypted by the client, and
            // PreMasterSecretMsg decrypts it with localPrivateKey. That may already be the
            // ephemeral private key if an RSA ServerKeyExchange was sent.
            if(keyExchange == KeyExchanges.RSA || keyExchange == KeyExchanges.RSA_EXPORT)
            {
                PreMasterSecretMsg presecretmsg = new PreMasterSecretMsg(protocolVersion, negotiatedVersion, context.getSecureRandom(), input, length, localPrivateKey);
                premasterSecret = extractPremaster(presecretmsg);
            } else
            {
                // DH suites send a raw public value, and the premaster secret is computed from it
                // with the server's ephemeral DH key.
                premasterSecret = decryptKeyExchange(new ClientKeyExchangeRaw(input));
            }
            // In deferred mode the secret is not installed here but handed to a PendingKeyExchange
            // task. It is not zeroed here, because the task still needs the bytes and zeroes them
            // itself after use.
            if(deferredMode)
            {
                PendingKeyExchange pendingkeyexchange = new PendingKeyExchange(premasterSecret);
                deferredTasks.put(decodeString(""), pendingkeyexchange);
                if(JsseDebug.isEnabled(decodeString("")))
                    JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
            } else
            {
                // The master secret must be set before the array is wiped, since
                // setPremasterSecret reads the bytes and the fill then clears this copy.
                setPremasterSecret(premasterSecret);
                Arrays.fill(premasterSecret, (byte)0);
            }
            break;

        case HandshakeMessage.TYPE_CERTIFICATE:
            // A client Certificate is only expected when some client authentication mode is set.
            // Otherwise an unexpected-message alert is reported.
            if(clientAuthMode == SslSocket.CLIENT_AUTH_NONE)
                alertSender.failWithMessage(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, decodeString(""));
            handleClientCertificate(new CertificateChain(input));
            break;

        case HandshakeMessage.TYPE_CERTIFICATE_VERIFY:
            handleCertificateVerify(new CertificateVerify(input));
            break;

        case HandshakeMessage.TYPE_FINISHED:
            handleFinished(new Finished(protocolVersion, input));
            break;

        case HandshakeMessage.TYPE_CLIENT_HELLO:
            // The ClientHello is parsed from a marked position, then the stream is rewound and
            // skipped by the full declared length. The read position ends exactly after the
            // message, however many bytes the parser consumed.
            input.mark(length);
            ClientHello clienthello = new ClientHello(input);
            input.reset();
            input.skip(length);
            handleClientHello(clienthello);
            break;

        default:
            throw new SSLProtocolException((new StringBuffer()).append(decodeString("")).append(type).toString());
        }
        // lastMessageType only moves forward and never records CertificateVerify. Example: after
        // ClientKeyExchange (16) and then CertificateVerify (15), it stays at 16 until Finished
        // (20) arrives.
        if(lastMessageType < type && type != HandshakeMessage.TYPE_CERTIFICATE_VERIFY)
            lastMessageType = type;
    }

    /**
     * Negotiates version, randoms, session and cipher suite, then writes ServerHello and the rest
     * of the server flight. On resumption it writes ServerHello followed at once by Finished. In
     * deferred mode it may stop early and leave the rest to nextHandshakeStep.
     */
    private void handleClientHello(ClientHello clienthello)
        throws IOException
    {
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
            clienthello.print(System.out);
        // Commits the input read so far before the reply is built.
        input.commit();
        ServerHello serverhello = new ServerHello();
        negotiatedVersion = clienthello.protocolVersion;
        // A client below ProtocolVersions.MINIMUM is refused. One above MAXIMUM is answered with
        // MAXIMUM, while negotiatedVersion keeps the client's value.
        if(negotiatedVersion.id < ProtocolVersions.MINIMUM.id)
            throw new SSLHandshakeException((new StringBuffer()).append(decodeString("")).append(negotiatedVersion).append(decodeString("")).toString());
        ProtocolVersion protocolversion = negotiatedVersion.id > ProtocolVersions.MAXIMUM.id ? ProtocolVersions.MAXIMUM : negotiatedVersion;
        setProtocolVersion(protocolversion);
        serverhello.protocolVersion = protocolVersion;
        clientRandom = clienthello.random;
        serverRandom = new HandshakeRandom(context.getSecureRandom());
        serverhello.random = serverRandom;
        // session starts as null here, and only a cache hit that passes every check below sets it.
        // Otherwise a new session is created further down.
        session = null;
        // An empty session id means the client is not asking to resume, so the cache is not
        // searched.
        if(clienthello.sessionId.length() != 0)
        {
            SessionCache sessioncache = (SessionCache)context.engineGetServerSessionContext();
            SessionImpl sessionimpl = sessioncache.findSession(clienthello.sessionId.getBytes());
            if(sessionimpl != null)
            {
                // Resumption needs four things: the cached session is resumable, it has the same
                // protocol version, it has peer certificates if client authentication is on, and
                // its cipher suite is still allowed and offered again by the client.
                resuming = sessionimpl.isResumable();
                if(resuming && sessionimpl.getProtocolVersion() != protocolVersion)
                    resuming = false;
                if(resuming && clientAuthMode != SslSocket.CLIENT_AUTH_NONE)
                    try
                    {
                        // Only the exception matters here. getPeerCertificates throws
                        // SSLPeerUnverifiedException when the cached session has no client
                        // certificate, and such a session cannot be resumed while authentication
                        // is required.
                        sessionimpl.getPeerCertificates();
                    }
                    catch(SSLPeerUnverifiedException sslpeerunverifiedexception)
                    {
                        resuming = false;
                    }
                if(resuming)
                {
                    CipherSuite ciphersuite = sessionimpl.getCipherSuiteInfo();
                    // The cached suite must pass checkCipherSuite and also appear in this
                    // ClientHello's list. Otherwise a full handshake is done.
                    if(checkCipherSuite(ciphersuite) && clienthello.cipherSuites.contains(ciphersuite))
                        setCipherSuite(ciphersuite);
                    else
                        resuming = false;
                }
                if(resuming)
                {
                    session = sessionimpl;
                    if(debugStream != null && (JsseDebug.isEnabled(decodeString("")) || JsseDebug.isEnabled(decodeString(""))))
                        System.out.println((new StringBuffer()).append(decodeString("")).append(session).toString());
                }
            }
        }
        if(session == null)
        {
            // With new sessions disabled, a failed resumption ends the handshake with an
            // SSLException.
            if(!enableNewSession)
                throw new SSLException(decodeString(""));
            // Deferred mode does not choose a suite here. It queues a DeferredHello, sets
            // handshakeState 2 and returns without writing ServerHello. nextHandshakeStep writes
            // it once the task has chosen the suite and created the session.
            if(deferredMode)
            {
                DeferredHello deferredhello = new DeferredHello(clienthello, serverhello, protocolversion);
                deferredTasks.put(decodeString(""), deferredhello);
                handshakeState = 2;
                if(JsseDebug.isEnabled(decodeString("")))
                    JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
                return;
            }
            // selectCipherSuite must run before the session is created, because the SessionImpl
            // constructor takes the cipherSuite field that the selection sets.
            selectCipherSuite(clienthello, protocolversion);
            session = new SessionImpl(protocolVersion, cipherSuite, context.getSecureRandom(), alertSender.getPeerHost(), alertSender.getPort());
        }
        // The ServerHello carries the chosen suite and the session's id. For a resumed session
        // that is the client's id, which tells the client that resumption was accepted.
        serverhello.cipherSuite = cipherSuite;
        serverhello.sessionId = session.getSessionId();
        serverhello.compressionMethod = session.getState();
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
        {
            serverhello.print(System.out);
            System.out.println((new StringBuffer()).append(decodeString("")).append(session.getCipherSuiteInfo()).toString());
        }
        serverhello.writeMessage(output);
        // In a resumed handshake the server sends its Finished right after ServerHello, using the
        // cached master secret. No certificate, key exchange or CertificateRequest is sent.
        if(resuming)
        {
            if(deferredMode)
            {
                // In deferred resumption, key calculation from the cached master secret becomes a
                // SessionKeyFix task, and state 3 lets nextHandshakeStep flush and later send
                // Finished.
                SessionKeyFix sessionkeyfix = new SessionKeyFix(session.getMasterSecret());
                deferredTasks.put(decodeString(""), sessionkeyfix);
                handshakeState = 3;
                if(JsseDebug.isEnabled(decodeString("")))
                    JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
                return;
            }
            calculateKeys(session.getMasterSecret());
            sendFinished(true);
            return;
        }
        // Non-anonymous suites must have a certificate chain from tryCipherSuite, and anonymous DH
        // must have none. A mismatch raises a RuntimeException and not an alert.
        if(keyExchange != KeyExchanges.DH_ANON)
        {
            if(localCertChain == null)
                throw new RuntimeException(decodeString(""));
            CertificateChain certificatechain = new CertificateChain(localCertChain);
            session.setLocalCertificates(localCertChain);
            if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
                certificatechain.print(System.out);
            certificatechain.writeMessage(output);
        } else
        if(localCertChain != null)
            throw new RuntimeException(decodeString(""));
        ServerKeyExchange serverkeyexchange;
        // A plain RSA suite sends ServerKeyExchange only when tryCipherSuite chose an ephemeral
        // key. The message is signed with the certificate key first, and only then is
        // localPrivateKey switched to the ephemeral private key, so the order of these two lines
        // matters.
        if(keyExchange == KeyExchanges.RSA)
        {
            if(!ephemeralKeyUsed)
            {
                serverkeyexchange = null;
            } else
            {
                try
                {
                    serverkeyexchange = new RsaServerKeyExchange(ephemeralPublicKey, localPrivateKey, clientRandom, serverRandom, context.getSecureRandom());
                    localPrivateKey = ephemeralPrivateKey;
                }
                catch(GeneralSecurityException generalsecurityexception)
                {
                    // handleException handles the signing failure, and the null result means no
                    // ServerKeyExchange is written.
                    handleException(decodeString(""), generalsecurityexception);
                    serverkeyexchange = null;
                }
            }
        } else
        if(keyExchange == KeyExchanges.RSA_EXPORT)
        {
            // Example for RSA_EXPORT: a 512-bit certificate modulus with no ephemeral key sends no
            // ServerKeyExchange. A 1024-bit modulus falls into the else branch and sends the
            // ephemeral key signed by the certificate key.
            PublicKey publickey = localCertChain[0].getPublicKey();
            if(!ephemeralKeyUsed && ((RSAPublicKey)publickey).getModulus().bitLength() <= 512)
            {
                serverkeyexchange = null;
            } else
            {
                try
                {
                    serverkeyexchange = new RsaServerKeyExchange(ephemeralPublicKey, localPrivateKey, clientRandom, serverRandom, context.getSecureRandom());
                    localPrivateKey = ephemeralPrivateKey;
                }
                catch(GeneralSecurityException generalsecurityexception)
                {
                    handleException(decodeString(""), generalsecurityexception);
                    serverkeyexchange = null;
                }
            }
        } else
        if(keyExchange == KeyExchanges.DHE_DSS || keyExchange == KeyExchanges.DHE_RSA)
        {
            try
            {
                // DHE suites sign the DH parameters and public value with the certificate's
                // private key, together with both hello randoms.
                serverkeyexchange = new DhServerKeyExchange(ephemeralKeyGen, localPrivateKey, clientRandom.bytes, serverRandom.bytes, context.getSecureRandom());
            }
            catch(GeneralSecurityException generalsecurityexception)
            {
                handleException(decodeString(""), generalsecurityexception);
                serverkeyexchange = null;
            }
        } else
        if(keyExchange == KeyExchanges.DH_ANON)
            serverkeyexchange = new DhServerKeyExchange(ephemeralKeyGen);
        else
            throw new RuntimeException((new StringBuffer()).append(decodeString("")).append(keyExchange).toString());
        // A null message means that no ServerKeyExchange is needed for this suite, or that signing
        // failed and was already passed to handleException.
        if(serverkeyexchange != null)
        {
            if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
                serverkeyexchange.print(System.out);
            serverkeyexchange.writeMessage(output);
        }
        // A CertificateRequest is written only when client authentication is on and the suite is
        // not anonymous. It lists the trust manager's accepted issuers.
        if(clientAuthMode != SslSocket.CLIENT_AUTH_NONE && keyExchange != KeyExchanges.DH_ANON)
        {
            X509TrustManager x509trustmanager = context.getX509TrustManager();
            X509Certificate ax509certificate[] = x509trustmanager.getAcceptedIssuers();
            CertificateRequest certificaterequest = new CertificateRequest(ax509certificate, keyExchange);
            if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
                certificaterequest.print(System.out);
            certificaterequest.writeMessage(output);
        }
        // ServerHelloDone ends the flight. The flush sends everything written since ServerHello.
        ServerHelloDone serverhellodone = new ServerHelloDone();
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
            serverhellodone.print(System.out);
        serverhellodone.writeMessage(output);
        output.flush();
    }

    /**
     * Goes through the client's suites in the client's order, up to twice, and keeps the first one
     * that tryCipherSuite accepts.
     */
    private void selectCipherSuite(ClientHello clienthello, ProtocolVersion protocolversion)
        throws IOException
    {
        // First pass prefers certificate based suites, second pass falls back to ephemeral keys
        boolean firstPass = true;
        // i only counts the two passes, while firstPass tells tryCipherSuite which rules to apply.
        for(int i = 0; i <= 1; i++)
        {
            Iterator iterator = clienthello.cipherSuites.iterator();
            while(iterator.hasNext()) 
            {
                CipherSuite ciphersuite = (CipherSuite)iterator.next();
                // A suite is tried only if it is allowed for the version, and under
                // CLIENT_AUTH_NEED anonymous DH is skipped because it cannot carry a client
                // certificate. Example: an offer of [DH_ANON suite, RSA suite] with NEED goes
                // straight to the RSA suite.
                if(isCipherSuiteAllowed(ciphersuite, protocolversion) && (clientAuthMode != SslSocket.CLIENT_AUTH_NEED || ciphersuite.keyExchange != KeyExchanges.DH_ANON) && tryCipherSuite(ciphersuite, firstPass))
                    return;
            }
            firstPass = false;
        }

        // If neither pass accepts any suite, a handshake-failure alert is reported.
        alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
    }

    /**
     * Tries to prepare server keys for one candidate suite. On success it calls setCipherSuite and
     * returns true; on false the caller moves to the next candidate.
     */
    boolean tryCipherSuite(CipherSuite ciphersuite, boolean firstPass)
    {
        // During resumption the suite comes from the cached session, so no credentials are loaded.
        if(resuming)
            return true;
        KeyExchange keyexchange = ciphersuite.keyExchange;
        // Clears whatever a rejected earlier candidate loaded, so a failed check never leaves that
        // candidate's keys in place for the next suite.
        localPrivateKey = null;
        localCertChain = null;
        ephemeralKeyGen = null;
        ephemeralPublicKey = null;
        ephemeralPrivateKey = null;
        if(firstPass)
        {
            // First pass: the RSA-based exchanges need RSA server credentials from the key manager
            // before anything else.
            if(keyexchange == KeyExchanges.RSA || keyexchange == KeyExchanges.RSA_EXPORT || keyexchange == KeyExchanges.DHE_RSA)
            {
                if(!chooseServerCredentials(decodeString("")))
                    return false;
                if(keyexchange == KeyExchanges.RSA_EXPORT)
                {
                    PublicKey publickey = localCertChain[0].getPublicKey();
                    if(publickey instanceof RSAPublicKey)
                    {
                        // RSA_EXPORT can use the certificate key directly only if its modulus is
                        // at most 512 bits. Example: a 2048-bit certificate needs an ephemeral
                        // pair from loadEphemeralKeyPair, and the suite is rejected if none
                        // exists. A non-RSA certificate key is always rejected.
                        if(((RSAPublicKey)publickey).getModulus().bitLength() > 512 && !loadEphemeralKeyPair(ciphersuite.exportable))
                            return false;
                    } else
                    {
                        return false;
                    }
                } else
                if(keyexchange == KeyExchanges.DHE_RSA)
                    createEphemeralKeyGen(ciphersuite.exportable);
            } else
            if(keyexchange == KeyExchanges.DHE_DSS)
            {
                // DHE_DSS needs certificate credentials of its own key type, plus a DH generator
                // for the exchange.
                if(!chooseServerCredentials(decodeString("")))
                    return false;
                createEphemeralKeyGen(ciphersuite.exportable);
            } else
            if(keyexchange == KeyExchanges.DH_ANON)
                createEphemeralKeyGen(ciphersuite.exportable);
            else
                throw new RuntimeException((new StringBuffer()).append(decodeString("")).append(ciphersuite).toString());
        } else
        {
            // Second pass: only RSA, RSA_EXPORT and anonymous DH are tried, and DHE suites are
            // rejected outright.
            if(keyexchange == KeyExchanges.RSA || keyexchange == KeyExchanges.RSA_EXPORT || keyexchange == KeyExchanges.DH_ANON)
            {
                if(keyexchange == KeyExchanges.DH_ANON)
                {
                    createEphemeralKeyGen(ciphersuite.exportable);
                } else
                {
                    // Here RSA suites need both certificate credentials and an ephemeral RSA pair.
                    // Setting ephemeralKeyUsed makes the key-exchange code send that ephemeral
                    // key.
                    if(!chooseServerCredentials(decodeString("")))
                        return false;
                    if(!loadEphemeralKeyPair(ciphersuite.exportable))
                        return false;
                    ephemeralKeyUsed = true;
                }
            } else
            {
                return false;
            }
        }
        // setCipherSuite is called only after every required key is in place, so the suite and the
        // key fields always match when true is returned.
        setCipherSuite(ciphersuite);
        return true;
    }

    /**
     * Picks a key-manager alias of the given key type and stores its key and chain only if all
     * checks pass. On any failure the fields keep the nulls set by tryCipherSuite.
     */
    private boolean chooseServerCredentials(String keyType)
    {
        X509KeyManager x509keymanager = context.getX509KeyManager();
        // chooseServerAlias gets no issuer list and no socket, so the key manager chooses on key
        // type alone.
        String alias = x509keymanager.chooseServerAlias(keyType, null, null);
        if(alias == null)
            return false;
        PrivateKey privatekey = x509keymanager.getPrivateKey(alias);
        if(privatekey == null)
            return false;
        X509Certificate ax509certificate[] = x509keymanager.getCertificateChain(alias);
        if(ax509certificate == null || ax509certificate.length == 0)
            return false;
        PublicKey publickey = ax509certificate[0].getPublicKey();
        // Both the private key and the first certificate's public key must report exactly the
        // requested algorithm name. Otherwise the alias is refused.
        if(privatekey.getAlgorithm().equals(keyType) && publickey.getAlgorithm().equals(keyType))
        {
            localPrivateKey = privatekey;
            localCertChain = ax509certificate;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Computes the DH premaster secret from the client's public value. It depends on
     * ephemeralKeyGen, which tryCipherSuite creates only for DH suites.
     */
    private byte[] decryptKeyExchange(ClientKeyExchangeRaw clientkeyexchangeraw)
        throws IOException
    {
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
            clientkeyexchangeraw.print(System.out);
        return ephemeralKeyGen.computeSecret(clientkeyexchangeraw.getPublicValue());
    }

    /**
     * Checks the client's signature over the handshake hashes with the public key of the first
     * certificate in the session's peer chain. The check is postponed when the master secret is
     * not ready yet.
     */
    private void handleCertificateVerify(CertificateVerify certificateverify)
        throws IOException
    {
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
            certificateverify.print(System.out);
        try
        {
            // The key comes from the session's peer chain, stored by handleClientCertificate. With
            // no chain, getPeerCertificates throws SSLPeerUnverifiedException, an IOException,
            // which leaves this method.
            PublicKey publickey = session.getPeerCertificates()[0].getPublicKey();
            if(deferredMode)
            {
                PendingKeyExchange pendingkeyexchange = (PendingKeyExchange)deferredTasks.get(decodeString(""));
                // Verification is postponed while the premaster secret is still being processed
                if(pendingkeyexchange.getState() == 0)
                {
                    CertVerifier certverifier = new CertVerifier(certificateverify, handshakeHashes, publickey);
                    deferredResults.put(decodeString(""), certverifier);
                    if(JsseDebug.isEnabled(decodeString("")))
                        JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
                } else
                if(!certificateverify.verifySignature(protocolVersion, handshakeHashes, publickey, session.getMasterSecret()))
                    alertSender.failWithMessage(AbstractSSLSocket.ALERT_BAD_CERTIFICATE, decodeString(""));
            } else
            if(!certificateverify.verifySignature(protocolVersion, handshakeHashes, publickey, session.getMasterSecret()))
                alertSender.failWithMessage(AbstractSSLSocket.ALERT_BAD_CERTIFICATE, decodeString(""));
        }
        catch(GeneralSecurityException generalsecurityexception)
        {
            // A signature error raised by the security provider is reported as a bad-certificate
            // alert.
            alertSender.fail(AbstractSSLSocket.ALERT_BAD_CERTIFICATE, decodeString(""), generalsecurityexception);
        }
        // Cleared even when the check was only queued. That lets handleFinished accept the
        // Finished, and the queued result is still checked before the server's Finished is sent.
        clientCertReceived = false;
    }

    /**
     * Checks the client's Finished and, in a full handshake, answers with the server's Finished
     * and caches the session. Deferred mode may postpone both and hand them to nextHandshakeStep.
     */
    private void handleFinished(Finished finished)
        throws IOException
    {
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
            finished.print(System.out);
        // Under NEED, a handshake with no client certificate is stopped here by the
        // SSLPeerUnverifiedException that getPeerCertificates throws, the same exception
        // handleClientHello catches.
        if(clientAuthMode == SslSocket.CLIENT_AUTH_NEED)
            session.getPeerCertificates();
        // Still true means a Certificate arrived without a CertificateVerify.
        if(clientCertReceived)
            alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
        if(session.getMasterSecret() != null)
        {
            if(!finished.verify(protocolVersion, handshakeHashes, Finished.ROLE_CLIENT, session.getMasterSecret()))
                alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
            // In deferred mode with a verified Finished, a resumed handshake is complete (state
            // 20) because the server's Finished went out earlier. A full one goes to state 19,
            // where nextHandshakeStep sends the server's Finished.
            if(deferredMode)
            {
                if(resuming)
                {
                    handshakeState = 20;
                    session.setLastAccessedTime(System.currentTimeMillis());
                } else
                {
                    handshakeState = 19;
                }
                return;
            }
        } else
        if(!deferredMode)
        {
            alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
        } else
        {
            FinishedVerifier finishedverifier = new FinishedVerifier(finished);
            deferredResults.put(decodeString(""), finishedverifier);
            handshakeState = 19;
            if(JsseDebug.isEnabled(decodeString("")))
                JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
            return;
        }
        // Only a full handshake answers with the server's Finished here. A resumed one sent it
        // straight after ServerHello.
        if(!resuming)
        {
            input.commit();
            sendFinished(false);
        }
        session.setLastAccessedTime(System.currentTimeMillis());
        // Only new, resumable sessions go into the server cache. A resumed session is already
        // there.
        if(!resuming && session.isResumable())
        {
            SessionCache sessioncache = (SessionCache)context.engineGetServerSessionContext();
            sessioncache.put(session);
            if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
                System.out.println((new StringBuffer()).append(decodeString("")).append(session).toString());
        } else
        if(!resuming && debugStream != null && JsseDebug.isEnabled(decodeString("")))
            System.out.println((new StringBuffer()).append(decodeString("")).append(session).toString());
    }

    /**
     * Sends the server's Finished, computed over the current handshake hashes and the master
     * secret. flag is true on the resumption paths.
     */
    private void sendFinished(boolean flag)
        throws IOException
    {
        // Flushes the rest of the flight first, so Finished goes out after the messages it covers.
        output.flush();
        Finished finished = new Finished(protocolVersion, handshakeHashes, Finished.ROLE_SERVER, session.getMasterSecret());
        sendMessage(finished);
        // lastMessageType becomes Finished unless this is a resumed handshake called with flag
        // true. In that case it keeps its value while the client's Finished is still due.
        if(!flag || !resuming)
            lastMessageType = HandshakeMessage.TYPE_FINISHED;
    }

    /**
     * The server's empty handshake message is HelloRequest, the TLS message that asks the client
     * to start a new handshake.
     */
    HandshakeMessage newEmptyMessage()
    {
        return new HelloRequest();
    }

    /**
     * Handles a warning alert from the client. Only a no-certificate warning can be tolerated, and
     * every other warning ends in an SSLProtocolException.
     */
    void handleWarning(byte alert)
        throws SSLProtocolException, IOException
    {
        String s = AbstractSSLSocket.alertName(alert);
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
            System.out.println((new StringBuffer()).append(decodeString("")).append(s).toString());
        // A missing client certificate is tolerated when client authentication is only requested
        if(alert == AbstractSSLSocket.ALERT_NO_CERTIFICATE)
        {
            // WANT ignores the missing certificate and the handshake goes on. NEED reports a
            // handshake failure, and NONE falls through to the exception below.
            if(clientAuthMode == SslSocket.CLIENT_AUTH_WANT)
                return;
            if(clientAuthMode == SslSocket.CLIENT_AUTH_NEED)
                alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
        }
        throw new SSLProtocolException((new StringBuffer()).append(decodeString("")).append(s).toString());
    }

    /**
     * Returns the premaster bytes held by the parsed message itself. processMessage or the
     * PendingKeyExchange task zeroes them after use.
     */
    private byte[] extractPremaster(PreMasterSecretMsg presecretmsg)
        throws IOException
    {
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
            presecretmsg.print(System.out);
        return presecretmsg.preMaster;
    }

    /**
     * Validates the client's chain against the trust manager and records it in the session, or
     * queues that check as a ClientCertCheck task in deferred mode.
     */
    private void handleClientCertificate(CertificateChain certificatechain)
        throws IOException
    {
        if(debugStream != null && JsseDebug.isEnabled(decodeString("")))
            certificatechain.print(System.out);
        X509Certificate ax509certificate[] = certificatechain.getCertificates();
        // An empty chain is accepted only under WANT. The early return leaves clientCertReceived
        // false and stores no peer certificates, so no CertificateVerify is then required.
        if(ax509certificate.length == 0)
            if(clientAuthMode == SslSocket.CLIENT_AUTH_WANT)
                return;
            else
                alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
        // In deferred mode the trust check runs later as a task. The chain is recorded in the
        // session and clientCertReceived is set right away, before that check has run.
        if(deferredMode)
        {
            ClientCertCheck clientcertcheck = new ClientCertCheck(ax509certificate);
            deferredTasks.put(decodeString(""), clientcertcheck);
            if(JsseDebug.isEnabled(decodeString("")))
                JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
        } else
        {
            X509TrustManager x509trustmanager = context.getX509TrustManager();
            try
            {
                PublicKey publickey = ax509certificate[0].getPublicKey();
                String s;
                // The auth-type string for checkClientTrusted is chosen from the class of the leaf
                // certificate's key: one value for RSA, one for DSA, and one for any other key.
                if(publickey instanceof RSAPublicKey)
                    s = decodeString("");
                else
                if(publickey instanceof DSAPublicKey)
                    s = decodeString("");
                else
                    s = decodeString("");
                x509trustmanager.checkClientTrusted(ax509certificate, s);
            }
            catch(CertificateException certificateexception)
            {
                // The exception text picks the alert: matches for expiry give certificate-expired,
                // a match for revocation gives certificate-revoked, and anything else, including a
                // null message, ends with certificate-unknown.
                String message = certificateexception.getMessage();
                if(message != null)
                {
                    if(message.indexOf(decodeString("")) != -1 || message.indexOf(decodeString("")) != -1)
                        alertSender.failWithCause(AbstractSSLSocket.ALERT_CERTIFICATE_EXPIRED, certificateexception);
                    if(message.indexOf(decodeString("")) != -1)
                        alertSender.failWithCause(AbstractSSLSocket.ALERT_CERTIFICATE_REVOKED, certificateexception);
                }
                alertSender.failWithCause(AbstractSSLSocket.ALERT_CERTIFICATE_UNKNOWN, certificateexception);
            }
        }
        clientCertReceived = true;
        session.setPeerCertificates(ax509certificate);
    }

    /**
     * Moves the deferred-mode state machine forward by one or more steps and returns the status
     * the engine should act on next. The labeled blocks let a state start partway through the
     * flight: break sendCertificates goes to writing the certificate and key exchange, and break
     * sendHelloDone goes to CertificateRequest and ServerHelloDone.
     */
    ProtoSSLEngineResult.Status nextHandshakeStep()
        throws IOException
    {
        ProtoSSLEngineResult.Status status = null;
sendHelloDone:
        {
sendCertificates:
            {
                switch(handshakeState)
                {
                // State 2 waits for the DeferredHello task. When it is done, the ServerHello kept
                // by the task gets the chosen suite and session, is written, and the state moves
                // to 11 to go on with certificates in this same call.
                case 2:
                    if(isTaskDone(decodeString("")))
                    {
                        DeferredHello deferredhello = (DeferredHello)deferredTasks.get(decodeString(""));
                        ServerHello serverhello = deferredhello.getServerHello();
                        serverhello.cipherSuite = cipherSuite;
                        serverhello.sessionId = session.getSessionId();
                        serverhello.compressionMethod = session.getState();
                        if(JsseDebug.isEnabled(decodeString("")))
                        {
                            JsseDebug.printLabeled(JsseDebug.marker, decodeString(""));
                            serverhello.print(System.out);
                        }
                        serverhello.writeMessage(output);
                        handshakeState = 11;
                        break sendCertificates;
                    }
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;

                // State 3 is deferred resumption. It flushes ServerHello and moves to 18. Example:
                // if the SessionKeyFix task is already done, NEED_WRAP is returned and the next
                // call, in state 18, sends Finished.
                case 3:
                    output.flush();
                    handshakeState = 18;
                    if(isTaskDone(decodeString("")))
                        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;

                case 11:
                    break sendCertificates;

                case 12:
                    break sendHelloDone;

                // State 14 with a pending task falls through to the code after the switch, which
                // waits for the deferred key calculation. With no pending task, more client
                // messages are needed.
                case 14:
                    if(pendingTask() != null)
                        break;
                    return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

                case 18:
                    break;

                // State 19 sends the server's Finished in a full handshake, but only after any
                // queued CertificateVerify and Finished checks have passed. A resumed handshake
                // instead waits for the client's Finished.
                case 19:
                {
                    if(resuming)
                        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    if(pendingTask() != null)
                        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    // A queued CertVerifier is run once and removed before the FinishedVerifier,
                    // so a bad client signature is reported before the Finished check.
                    Object obj = deferredResults.get(decodeString(""));
                    boolean flag;
                    if(obj != null)
                    {
                        flag = ((CertVerifier)obj).verify();
                        deferredResults.remove(decodeString(""));
                        if(!flag)
                            alertSender.failWithMessage(AbstractSSLSocket.ALERT_BAD_CERTIFICATE, decodeString(""));
                    }
                    obj = deferredResults.get(decodeString(""));
                    if(obj != null)
                    {
                        flag = ((FinishedVerifier)obj).verify();
                        deferredResults.remove(decodeString(""));
                        if(!flag)
                            alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
                    }
                    // From here the steps match the end of handleFinished: commit input, send
                    // Finished, then stamp the session and cache it if it is new and resumable.
                    input.commit();
                    sendFinished(false);
                    session.setLastAccessedTime(System.currentTimeMillis());
                    if(!resuming && session.isResumable())
                    {
                        SessionCache sessioncache = (SessionCache)context.engineGetServerSessionContext();
                        sessioncache.put(session);
                        if(JsseDebug.isEnabled(decodeString("")))
                            JsseDebug.printlnLabeled(JsseDebug.marker, (new StringBuffer()).append(decodeString("")).append(session).toString());
                    } else
                    if(!resuming && JsseDebug.isEnabled(decodeString("")))
                        JsseDebug.printlnLabeled(JsseDebug.marker, (new StringBuffer()).append(decodeString("")).append(session).toString());
                    status = ProtoSSLEngineResult.Status.HS_FINISHED;
                    handshakeState = 20;
                    return status;
                }

                // Any other state has no step to take here and returns the null initial status.
                default:
                    return status;
                }
                // Waits for the deferred key calculation before sending Finished
                DeferredTask deferredtask = (DeferredTask)deferredTasks.get(decodeString(""));
                // State 0 means the deferred key calculation has not finished, so the engine must
                // run tasks before Finished can be computed. After sending, the state moves to 19.
                if(deferredtask.getState() == 0)
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                sendFinished(true);
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                handshakeState = 19;
                return status;
            }
            // Writes the certificate chain and optional ServerKeyExchange with the same rules as
            // handleClientHello, including switching localPrivateKey to the ephemeral key after an
            // RSA ServerKeyExchange is signed.
            if(keyExchange != KeyExchanges.DH_ANON)
            {
                if(localCertChain == null)
                    throw new RuntimeException(decodeString(""));
                CertificateChain certificatechain = new CertificateChain(localCertChain);
                session.setLocalCertificates(localCertChain);
                if(JsseDebug.isEnabled(decodeString("")))
                {
                    JsseDebug.printLabeled(JsseDebug.marker, decodeString(""));
                    certificatechain.print(System.out);
                }
                certificatechain.writeMessage(output);
            } else
            if(localCertChain != null)
                throw new RuntimeException(decodeString(""));
            ServerKeyExchange serverkeyexchange;
            if(keyExchange == KeyExchanges.RSA)
            {
                if(!ephemeralKeyUsed)
                {
                    serverkeyexchange = null;
                } else
                {
                    try
                    {
                        serverkeyexchange = new RsaServerKeyExchange(ephemeralPublicKey, localPrivateKey, clientRandom, serverRandom, context.getSecureRandom());
                        localPrivateKey = ephemeralPrivateKey;
                    }
                    catch(GeneralSecurityException generalsecurityexception)
                    {
                        handleException(decodeString(""), generalsecurityexception);
                        serverkeyexchange = null;
                    }
                }
            } else
            if(keyExchange == KeyExchanges.RSA_EXPORT)
            {
                PublicKey publickey = localCertChain[0].getPublicKey();
                if(!ephemeralKeyUsed && ((RSAPublicKey)publickey).getModulus().bitLength() <= 512)
                {
                    serverkeyexchange = null;
                } else
                {
                    try
                    {
                        serverkeyexchange = new RsaServerKeyExchange(ephemeralPublicKey, localPrivateKey, clientRandom, serverRandom, context.getSecureRandom());
                        localPrivateKey = ephemeralPrivateKey;
                    }
                    catch(GeneralSecurityException generalsecurityexception)
                    {
                        handleException(decodeString(""), generalsecurityexception);
                        serverkeyexchange = null;
                    }
                }
            } else
            if(keyExchange == KeyExchanges.DHE_DSS || keyExchange == KeyExchanges.DHE_RSA)
            {
                try
                {
                    serverkeyexchange = new DhServerKeyExchange(ephemeralKeyGen, localPrivateKey, clientRandom.bytes, serverRandom.bytes, context.getSecureRandom());
                }
                catch(GeneralSecurityException generalsecurityexception)
                {
                    handleException(decodeString(""), generalsecurityexception);
                    serverkeyexchange = null;
                }
            } else
            if(keyExchange == KeyExchanges.DH_ANON)
                serverkeyexchange = new DhServerKeyExchange(ephemeralKeyGen);
            else
                throw new RuntimeException((new StringBuffer()).append(decodeString("")).append(keyExchange).toString());
            if(serverkeyexchange != null)
            {
                if(JsseDebug.isEnabled(decodeString("")))
                {
                    JsseDebug.printLabeled(JsseDebug.marker, decodeString(""));
                    serverkeyexchange.print(System.out);
                }
                serverkeyexchange.writeMessage(output);
            }
            // State 12 is set before the CertificateRequest step. If the issuer-loading task is
            // not ready and NEED_TASK is returned, the next call resumes at case 12 and does not
            // write the certificates again.
            handshakeState = 12;
        }
        if(clientAuthMode != SslSocket.CLIENT_AUTH_NONE && keyExchange != KeyExchanges.DH_ANON)
        {
            DeferredTask deferredtask = (DeferredTask)deferredTasks.get(decodeString(""));
            // The TrustedIssuersLoader was queued by DeferredHello when client authentication is
            // on. Only state 1 means the accepted issuers are loaded.
            if(deferredtask.getState() != 1)
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            TrustedIssuersLoader trustedissuersloader = (TrustedIssuersLoader)deferredtask;
            X509Certificate ax509certificate[] = trustedissuersloader.getAcceptedIssuers();
            CertificateRequest certificaterequest = new CertificateRequest(ax509certificate, keyExchange);
            if(JsseDebug.isEnabled(decodeString("")))
            {
                JsseDebug.printLabeled(JsseDebug.marker, decodeString(""));
                certificaterequest.print(System.out);
            }
            certificaterequest.writeMessage(output);
        }
        ServerHelloDone serverhellodone = new ServerHelloDone();
        if(JsseDebug.isEnabled(decodeString("")))
        {
            JsseDebug.printLabeled(JsseDebug.marker, decodeString(""));
            serverhellodone.print(System.out);
        }
        serverhellodone.writeMessage(output);
        output.flush();
        // State 14 means the server flight is complete and the handshake waits for the client's
        // messages.
        handshakeState = 14;
        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        return status;
    }

    /**
     * Reports what the engine must do next without advancing the handshake, except that in states
     * 14 and 19 it runs a queued verifier once and removes it.
     */
    ProtoSSLEngineResult.Status getHandshakeStatus()
        throws IOException
    {
        ProtoSSLEngineResult.Status status;
        // Before the handshake starts, the server must first read a ClientHello.
        if(!isStarted())
        {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        } else
        {
            switch(handshakeState)
            {
            case 14:
                if(pendingTask() != null)
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    break;
                }
                // Example: in state 14 with lastMessageType equal to ClientKeyExchange and no
                // pending task, the result is NEED_UNWRAP, because the client's Finished is still
                // to come.
                status = lastMessageType == HandshakeMessage.TYPE_CLIENT_HELLO || lastMessageType == HandshakeMessage.TYPE_CERTIFICATE || lastMessageType == HandshakeMessage.TYPE_CLIENT_KEY_EXCHANGE ? ProtoSSLEngineResult.Status.HS_NEED_UNWRAP : ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                if(lastMessageType == HandshakeMessage.TYPE_CERTIFICATE_VERIFY)
                {
                    Object obj = deferredResults.get(decodeString(""));
                    if(obj != null)
                    {
                        boolean flag = ((CertVerifier)obj).verify();
                        deferredResults.remove(decodeString(""));
                        if(!flag)
                            alertSender.failWithMessage(AbstractSSLSocket.ALERT_BAD_CERTIFICATE, decodeString(""));
                    }
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                }
                break;

            // State 19 runs a queued FinishedVerifier before returning NEED_WRAP, so the server's
            // Finished is never requested after a client Finished that fails the check.
            case 19:
                if(pendingTask() != null)
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    break;
                }
                if(resuming)
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                }
                Object obj = deferredResults.get(decodeString(""));
                if(obj != null)
                {
                    boolean flag = ((FinishedVerifier)obj).verify();
                    deferredResults.remove(decodeString(""));
                    if(!flag)
                        alertSender.failWithMessage(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
                }
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            case 20:
                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                break;

            case -1: 
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            // States 12, 2 and 11 still have server messages to write, unless a task must run
            // first.
            case 12:
            case 2:
            case 11:
                if(pendingTask() != null)
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                else
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            case 3:
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            case 18:
                if(pendingTask() != null)
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                else
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            default:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            }
        }
        if(JsseDebug.isEnabled(decodeString("")))
            JsseDebug.printlnLabeled(JsseDebug.marker, (new StringBuffer()).append(decodeString("")).append(status).append(decodeString("")).append(stateName(handshakeState)).toString());
        return status;
    }

    /**
     * Static entry point that lets DeferredHello run the private selectCipherSuite of the outer
     * handshaker.
     */
    static void runClientHello(ServerHandshaker serverhandshaker, ClientHello clienthello, ProtocolVersion protocolversion)
        throws IOException
    {
        serverhandshaker.selectCipherSuite(clienthello, protocolversion);
    }

    /**
     * Static accessor that lets DeferredHello read the private clientAuthMode.
     */
    static byte getClientAuthMode(ServerHandshaker serverhandshaker)
    {
        return serverhandshaker.clientAuthMode;
    }

    // Reverses the XOR obfuscation of string literals with a five-value rolling key
    private static String decodeString(String s)
    {
        // Each character is XORed with one of five fixed keys, picked by index modulo 5. Example:
        // index 7 gives 7 % 5 = 2, so the key is 48. XOR is its own inverse, so applying the
        // method twice returns the input.
        char ac[] = s.toCharArray();
        int length = ac.length;
        int index = 0;
        while (index < length)
        {
            int key;
            switch(index % 5)
            {
            case 0:
                key = 73;
                break;

            case 1:
                key = 49;
                break;

            case 2:
                key = 48;
                break;

            case 3:
                key = 41;
                break;

            default:
                key = 80;
                break;
            }
            ac[index] = (char)(ac[index] ^ key);
            index++;
        }
        return new String(ac);
    }

    /**
     * Holds the client's Finished until the master secret exists. verify reads protocolVersion,
     * handshakeHashes and the session's master secret only when it is called.
     */
    class FinishedVerifier
    {

        private Finished finishedMsg;
        static final String KEY = "";

        FinishedVerifier(Finished finished)
        {
            finishedMsg = finished;
        }

        boolean verify()
        {
            return finishedMsg.verify(protocolVersion, handshakeHashes, Finished.ROLE_CLIENT, session.getMasterSecret());
        }
    }


    /**
     * Holds a CertificateVerify until the master secret exists. The MD5 and SHA digests are taken
     * from handshakeHashes at construction, not when verify runs.
     */
    class CertVerifier
    {

        private CertificateVerify certVerifyMsg;
        private MessageDigest md5Digest;
        private MessageDigest sha1Digest;
        private PublicKey peerKey;
        static final String KEY = "";

        CertVerifier(CertificateVerify certificateverify, HandshakeHashes handshakehashes, PublicKey publickey)
        {
            certVerifyMsg = certificateverify;
            peerKey = publickey;
            md5Digest = handshakehashes.getMd5();
            sha1Digest = handshakehashes.getSha();
        }

        /**
         * A provider error during the check counts as a failed signature. The caller then reports
         * a bad-certificate alert.
         */
        boolean verify()
        {
            try
            {
                return certVerifyMsg.verifySignature(protocolVersion, md5Digest, sha1Digest, peerKey, session.getMasterSecret());
            }
            catch(GeneralSecurityException generalsecurityexception)
            {
                return false;
            }
        }
    }


    /**
     * Task that installs the premaster secret. handleCertificateVerify and nextHandshakeStep read
     * its state to know whether the master secret is set.
     */
    class PendingKeyExchange extends DeferredTask
        implements Runnable
    {

        byte premasterSecret[];
        static final String KEY = "";

        public PendingKeyExchange(byte secret[])
        {
            premasterSecret = secret;
        }

        /**
         * Runs at most once: state 0 leads to installing the secret, wiping the bytes and setting
         * state 1, and any later call does nothing. synchronized keeps two runners from installing
         * the secret twice.
         */
        public synchronized void run()
        {
            if(state == 0)
            {
                ServerHandshaker.this.setPremasterSecret(premasterSecret);
                Arrays.fill(premasterSecret, (byte)0);
                state = 1;
                if(JsseDebug.isEnabled(decodeString("")))
                    JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
            }
        }

        /**
         * Uses the same index-modulo-5 XOR scheme as the outer class, with its own five keys.
         */
        private static String decodeString(String s)
        {
            char ac[] = s.toCharArray();
            int length = ac.length;
            int index = 0;
            while (index < length)
            {
                int key;
                switch(index % 5)
                {
                case 0:
                    key = 61;
                    break;

                case 1:
                    key = 107;
                    break;

                case 2:
                    key = 19;
                    break;

                case 3:
                    key = 62;
                    break;

                default:
                    key = 70;
                    break;
                }
                ac[index] = (char)(ac[index] ^ key);
                index++;
            }
            return new String(ac);
        }
    }


    /**
     * Task that runs the client-chain trust check that handleClientCertificate postponed in
     * deferred mode.
     */
    class ClientCertCheck extends DeferredTask
        implements Runnable
    {

        private X509Certificate certChain[];
        static final String KEY = "";

        public ClientCertCheck(X509Certificate ax509certificate[])
        {
            certChain = ax509certificate;
        }

        /**
         * Success sets state 1. Failure reports the alert matching the exception text, ignores any
         * IOException from that, and sets state 2 with error holding an IOException whose cause is
         * the CertificateException.
         */
        public synchronized void run()
        {
            if(state == 0)
            {
                X509TrustManager x509trustmanager = ServerHandshaker.this.context.getX509TrustManager();
                try
                {
                    PublicKey publickey = certChain[0].getPublicKey();
                    String s;
                    // Picks the auth-type string by key class in the same way as
                    // handleClientCertificate.
                    if(publickey instanceof RSAPublicKey)
                        s = decodeString("");
                    else
                    if(publickey instanceof DSAPublicKey)
                        s = decodeString("");
                    else
                        s = decodeString("");
                    x509trustmanager.checkClientTrusted(certChain, s);
                    state = 1;
                    if(JsseDebug.isEnabled(decodeString("")))
                        JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
                }
                catch(CertificateException certificateexception)
                {
                    if(JsseDebug.isEnabled(decodeString("")))
                    {
                        JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
                        JsseDebug.printlnLabeled(JsseDebug.marker, certificateexception.toString());
                    }
                    try
                    {
                        String message = certificateexception.getMessage();
                        if(message != null)
                        {
                            if(message.indexOf(decodeString("")) != -1 || message.indexOf(decodeString("")) != -1)
                                ServerHandshaker.this.alertSender.failWithCause(AbstractSSLSocket.ALERT_CERTIFICATE_EXPIRED, certificateexception);
                            if(message.indexOf(decodeString("")) != -1)
                                ServerHandshaker.this.alertSender.failWithCause(AbstractSSLSocket.ALERT_CERTIFICATE_REVOKED, certificateexception);
                        }
                        ServerHandshaker.this.alertSender.failWithCause(AbstractSSLSocket.ALERT_CERTIFICATE_UNKNOWN, certificateexception);
                    }
                    catch(IOException ioexception) { }
                    state = 2;
                    error = (IOException)(new IOException(certificateexception.getMessage())).initCause(certificateexception);
                }
            }
        }

        /**
         * Same XOR scheme with this class's own five keys.
         */
        private static String decodeString(String s)
        {
            char ac[] = s.toCharArray();
            int length = ac.length;
            int index = 0;
            while (index < length)
            {
                int key;
                switch(index % 5)
                {
                case 0:
                    key = 36;
                    break;

                case 1:
                    key = 71;
                    break;

                case 2:
                    key = 88;
                    break;

                case 3:
                    key = 12;
                    break;

                default:
                    key = 32;
                    break;
                }
                ac[index] = (char)(ac[index] ^ key);
                index++;
            }
            return new String(ac);
        }
    }


    /**
     * Task that fetches the trust manager's accepted issuers, which nextHandshakeStep puts into
     * the CertificateRequest.
     */
    class TrustedIssuersLoader extends DeferredTask
        implements Runnable
    {

        private X509Certificate acceptedIssuers[];
        static final String KEY = "";

        /**
         * Fetches the issuers once and sets state 1. The null guard covers only the debug loop,
         * and a null array is passed unchanged to the CertificateRequest.
         */
        public synchronized void run()
        {
            if(state == 0)
            {
                acceptedIssuers = ServerHandshaker.this.context.getX509TrustManager().getAcceptedIssuers();
                state = 1;
                if(JsseDebug.isEnabled(decodeString("")))
                {
                    JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
                    if(acceptedIssuers != null)
                    {
                        for(int i = 0; i < acceptedIssuers.length; i++)
                            JsseDebug.printlnLabeled(JsseDebug.marker, (new StringBuffer()).append(decodeString("")).append(acceptedIssuers[i].getIssuerDN().toString()).append(decodeString("")).append(acceptedIssuers[i].getSerialNumber()).append(decodeString("")).append(acceptedIssuers[i].getSubjectDN().toString()).toString());

                    }
                }
            }
        }

        /**
         * Valid only after run has set state 1, which nextHandshakeStep checks before calling it.
         */
        public X509Certificate[] getAcceptedIssuers()
        {
            return acceptedIssuers;
        }

        /**
         * Same XOR scheme with this class's own five keys.
         */
        private static String decodeString(String s)
        {
            char ac[] = s.toCharArray();
            int length = ac.length;
            int index = 0;
            while (index < length)
            {
                int key;
                switch(index % 5)
                {
                case 0:
                    key = 78;
                    break;

                case 1:
                    key = 112;
                    break;

                case 2:
                    key = 53;
                    break;

                case 3:
                    key = 110;
                    break;

                default:
                    key = 68;
                    break;
                }
                ac[index] = (char)(ac[index] ^ key);
                index++;
            }
            return new String(ac);
        }
    }


    /**
     * Task that chooses the cipher suite and creates the new session for a deferred ClientHello,
     * then queues the issuer loader if a CertificateRequest will be needed.
     */
    class DeferredHello extends DeferredTask
        implements Runnable
    {

        private ClientHello clientHello;
        private ServerHello serverHello;
        private ProtocolVersion version;
        static final String KEY = "";

        DeferredHello(ClientHello clienthello, ServerHello serverhello, ProtocolVersion protocolversion)
        {
            clientHello = clienthello;
            serverHello = serverhello;
            version = protocolversion;
        }

        /**
         * On success the session is built from the suite selectCipherSuite has just set, so the
         * order of these two steps matters. An IOException, such as from the handshake-failure
         * path in selectCipherSuite, is stored in error with state 2.
         */
        public synchronized void run()
        {
            if(state == 0)
                try
                {
                    ServerHandshaker.runClientHello(ServerHandshaker.this, clientHello, version);
                    ServerHandshaker.this.session = new SessionImpl(ServerHandshaker.this.protocolVersion, ServerHandshaker.this.cipherSuite, ServerHandshaker.this.context.getSecureRandom(), ServerHandshaker.this.alertSender.getPeerHost(), ServerHandshaker.this.alertSender.getPort());
                    state = 1;
                    // The auth mode is compared with 0 here instead of a named constant, and the
                    // TrustedIssuersLoader is queued only for non-anonymous suites, the same case
                    // in which nextHandshakeStep waits for it.
                    if(ServerHandshaker.getClientAuthMode(ServerHandshaker.this) != 0 && ServerHandshaker.this.keyExchange != KeyExchanges.DH_ANON)
                    {
                        TrustedIssuersLoader trustedissuersloader = new TrustedIssuersLoader();
                        ServerHandshaker.this.deferredTasks.put(decodeString(""), trustedissuersloader);
                        if(JsseDebug.isEnabled(decodeString("")))
                            JsseDebug.printlnLabeled(JsseDebug.marker, decodeString(""));
                    }
                    if(JsseDebug.isEnabled(decodeString("")))
                        JsseDebug.printlnLabeled(JsseDebug.marker, (new StringBuffer()).append(decodeString("")).append(ServerHandshaker.this.cipherSuite.toString()).toString());
                }
                catch(IOException ioexception)
                {
                    error = ioexception;
                    state = 2;
                    if(JsseDebug.isEnabled(decodeString("")))
                    {
                        JsseDebug.printLabeled(JsseDebug.marker, decodeString(""));
                        ioexception.printStackTrace();
                    }
                }
        }

        /**
         * Returns the ServerHello created in handleClientHello. It still lacks the suite, session
         * id and compression fields, which nextHandshakeStep fills in before writing it.
         */
        public ServerHello getServerHello()
        {
            return serverHello;
        }

        /**
         * Same XOR scheme with this class's own five keys.
         */
        private static String decodeString(String s)
        {
            char ac[] = s.toCharArray();
            int length = ac.length;
            int index = 0;
            while (index < length)
            {
                int key;
                switch(index % 5)
                {
                case 0:
                    key = 71;
                    break;

                case 1:
                    key = 5;
                    break;

                case 2:
                    key = 89;
                    break;

                case 3:
                    key = 108;
                    break;

                default:
                    key = 35;
                    break;
                }
                ac[index] = (char)(ac[index] ^ key);
                index++;
            }
            return new String(ac);
        }
    }

}
