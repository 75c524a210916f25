package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The part of an SSL 3.0 / TLS 1.0 handshake both sides share: the state of
 * the negotiation, reading handshake messages out of records, the key
 * derivation and the change to the new keys.
 */
abstract class Handshaker {

    // the connection: it sends the alerts and the records
    final ProtocolContext alertSender;

    final HandshakeConfig context;

    final JsseDebug debugStream = HandshakeMessage.DEBUG;

    final HandshakeHashes handshakeHashes = new HandshakeHashes();

    final HandshakeInputStream input = new HandshakeInputStream(handshakeHashes);

    final HandshakeOutputStream output;

    SessionImpl session;

    CipherSuite cipherSuite;

    CipherSuite.KeyExchange keyExchange;

    CipherSuiteList enabledCipherSuites;

    ProtocolList enabledProtocols;

    ProtocolVersion protocolVersion;

    HandshakeRandom clientRandom;

    HandshakeRandom serverRandom;

    boolean resuming;

    boolean enableNewSession = true;

    // the step of a handshake run with delegated tasks; -1 before the first
    int handshakeState = -1;

    // the type of the last handshake message handled
    byte lastMessageType;

    // whether slow steps are left to delegated tasks, as an engine wants
    boolean deferredMode;

    final Map deferredTasks = new HashMap();

    private final boolean isClient;

    private boolean started;

    private byte[] clientMacSecret, serverMacSecret, clientKey, serverKey, clientIv, serverIv;

    Handshaker(ProtocolContext connection, HandshakeConfig context, ProtocolList protocols,
            boolean clientAuth, boolean isClient) {
        this.alertSender = connection;
        this.context = context;
        this.enabledProtocols = protocols;
        this.isClient = isClient;
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.output = new HandshakeOutputStream(connection, handshakeHashes);
    }

    abstract void processMessage(byte type, int length) throws IOException;

    // the message that starts a handshake from this side
    abstract HandshakeMessage newEmptyMessage();

    // answers a warning alert received during the handshake
    abstract void handleWarning(byte alert) throws IOException;

    // takes the next step of a handshake run by an engine
    abstract ProtoSSLEngineResult.Status nextHandshakeStep() throws IOException;

    abstract ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException;

    /**
     * Handles the whole handshake messages the record completes.
     */
    void processRecord(InputRecord record) throws IOException {
        byte[] message;
        while ((message = record.nextHandshakeMessage()) != null) {
            input.setMessage(message);
            byte type = (byte) input.readUint8();
            processMessage(type, input.readUint24());
            input.skip(input.available());
            if (type == HandshakeMessage.TYPE_HELLO_REQUEST) {
                input.drop();
            } else {
                input.commit();
            }
        }
    }

    /**
     * Sends the message that starts a handshake. A hello request is left
     * unsent and out of the handshake hashes.
     */
    void kickstart() throws IOException {
        started = true;
        HandshakeMessage message = newEmptyMessage();
        message.writeMessage(output);
        if (message instanceof HandshakeMessage.HelloRequest) {
            handshakeHashes.reset();
        } else {
            output.flush();
        }
    }

    boolean isStarted() {
        return started || lastMessageType != 0;
    }

    boolean isDone() {
        return lastMessageType == HandshakeMessage.TYPE_FINISHED;
    }

    SessionImpl getSession() {
        return session;
    }

    void setEnableSessionCreation(boolean enable) {
        enableNewSession = enable;
    }

    void setEnabledProtocols(ProtocolList protocols) {
        enabledProtocols = protocols;
    }

    void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        output.record.setVersion(version);
        alertSender.setProtocolVersion(version);
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchange = suite.keyExchange;
    }

    // whether a resumed session's suite may still be used
    boolean checkCipherSuite(CipherSuite suite) {
        return isCipherSuiteAllowed(suite, protocolVersion);
    }

    boolean isCipherSuiteAllowed(CipherSuite suite, ProtocolVersion version) {
        return enabledCipherSuites.contains(suite) && suite.isUsable() && suite.isAllowedFor(version)
                && enabledProtocols.contains(version);
    }

    void handleException(String message, GeneralSecurityException e) throws IOException {
        alertSender.fail(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, message, e);
    }

    private boolean isTls() {
        return protocolVersion.id >= ProtocolVersion.TLS10.id;
    }

    /**
     * Derives the master secret, keeps it with the session and derives the
     * keys from it.
     */
    void setPremasterSecret(byte[] preMaster) {
        byte[] master = new byte[48];
        MessageDigest md5 = HandshakeHashes.newDigest("MD5");
        MessageDigest sha = HandshakeHashes.newDigest("SHA-1");
        if (isTls()) {
            Prf.prf(md5, sha, preMaster, Prf.MASTER_LABEL, clientRandom.bytes, serverRandom.bytes, master);
        } else {
            Prf.ssl3(md5, sha, preMaster, clientRandom.bytes, serverRandom.bytes, master);
        }
        session.setMasterSecret(master);
        calculateKeys(session.getMasterSecret());
    }

    /**
     * Derives the MAC secrets, keys and IVs of both directions from the
     * master secret; export keys are expanded.
     */
    void calculateKeys(byte[] master) {
        CipherSuite.BulkCipher bulk = cipherSuite.bulkCipher;
        int macSize = cipherSuite.macAlg.size;
        int keySize = bulk.keySize;
        int expandedKeySize = bulk.expandedKeySize;
        int ivSize = bulk.ivSize;
        boolean export = expandedKeySize != keySize;
        MessageDigest md5 = HandshakeHashes.newDigest("MD5");
        MessageDigest sha = HandshakeHashes.newDigest("SHA-1");
        int blockIvSize = export ? 0 : ivSize;
        byte[] block = new byte[2 * (macSize + keySize + blockIvSize)];
        if (isTls()) {
            Prf.prf(md5, sha, master, Prf.KEY_LABEL, serverRandom.bytes, clientRandom.bytes, block);
        } else {
            Prf.ssl3(md5, sha, master, serverRandom.bytes, clientRandom.bytes, block);
        }
        int at = 0;
        clientMacSecret = part(block, at, macSize);
        serverMacSecret = part(block, at += macSize, macSize);
        clientKey = part(block, at += macSize, keySize);
        serverKey = part(block, at += keySize, keySize);
        clientIv = part(block, at += keySize, blockIvSize);
        serverIv = part(block, at + blockIvSize, blockIvSize);
        if (!export) {
            return;
        }
        byte[] cr = clientRandom.bytes;
        byte[] sr = serverRandom.bytes;
        if (isTls()) {
            byte[] ivBlock = new byte[2 * ivSize];
            clientKey = expand(md5, sha, clientKey, Prf.CLIENT_KEY_LABEL, expandedKeySize);
            serverKey = expand(md5, sha, serverKey, Prf.SERVER_KEY_LABEL, expandedKeySize);
            Prf.prf(md5, sha, new byte[0], Prf.IV_LABEL, cr, sr, ivBlock);
            clientIv = part(ivBlock, 0, ivSize);
            serverIv = part(ivBlock, ivSize, ivSize);
        } else {
            clientKey = part(md5.digest(Prf.concat(clientKey, cr, sr)), 0, expandedKeySize);
            serverKey = part(md5.digest(Prf.concat(serverKey, sr, cr)), 0, expandedKeySize);
            clientIv = part(md5.digest(Prf.concat(cr, sr, new byte[0])), 0, ivSize);
            serverIv = part(md5.digest(Prf.concat(sr, cr, new byte[0])), 0, ivSize);
        }
    }

    private byte[] expand(MessageDigest md5, MessageDigest sha, byte[] key, byte[] label, int size) {
        byte[] expanded = new byte[size];
        Prf.prf(md5, sha, key, label, clientRandom.bytes, serverRandom.bytes, expanded);
        return expanded;
    }

    private static byte[] part(byte[] b, int off, int len) {
        byte[] p = new byte[len];
        System.arraycopy(b, off, p, 0, len);
        return p;
    }

    CipherSpec newReadCipherSpec() throws NoSuchAlgorithmException {
        return cipherSuite.bulkCipher.createCipher(protocolVersion, isClient ? serverKey : clientKey,
                isClient ? serverIv : clientIv, false);
    }

    CipherState newReadCipherState() throws NoSuchAlgorithmException {
        return cipherSuite.macAlg.createEngine(protocolVersion, isClient ? serverMacSecret : clientMacSecret);
    }

    CipherSpec newWriteCipherSpec() throws NoSuchAlgorithmException {
        return cipherSuite.bulkCipher.createCipher(protocolVersion, isClient ? clientKey : serverKey,
                isClient ? clientIv : serverIv, true);
    }

    CipherState newWriteCipherState() throws NoSuchAlgorithmException {
        return cipherSuite.macAlg.createEngine(protocolVersion, isClient ? clientMacSecret : serverMacSecret);
    }

    /**
     * Sends what is pending, then change_cipher_spec, switches the write side
     * to the new keys and sends the message (a Finished) under them.
     */
    void sendMessage(HandshakeMessage message) throws IOException {
        output.flush();
        OutputRecord changeCipherSpec = new OutputRecord((byte) 20);
        changeCipherSpec.setVersion(protocolVersion);
        changeCipherSpec.write(1);
        alertSender.writeRecord(changeCipherSpec);
        alertSender.updateWriteCipher();
        message.writeMessage(output);
        output.flush();
    }

    // the first delegated task that has not run yet, or null
    Runnable pendingTask() {
        return firstTask(false);
    }

    // the first delegated task that has not run nor been handed out yet, now handed out; or null
    Runnable handOutTask() {
        return firstTask(true);
    }

    private DeferredTask firstTask(boolean handOut) {
        for (Iterator i = deferredTasks.values().iterator(); i.hasNext();) {
            DeferredTask task = (DeferredTask) i.next();
            if (task.getState() == 0 && !(handOut && task.handedOut)) {
                task.handedOut |= handOut;
                return task;
            }
        }
        return null;
    }

    // whether the task has run; the error of a failed one is thrown
    boolean isTaskDone(String key) throws IOException {
        DeferredTask task = (DeferredTask) deferredTasks.get(key);
        if (task != null && task.getState() == 2) {
            throw task.error;
        }
        return task != null && task.getState() == 1;
    }

    static String stateName(int state) {
        return (state == -1) ? "start" : "after message type " + state;
    }

    /**
     * The key calculation of a resumed session, run as a delegated task.
     */
    class SessionKeyFix extends DeferredTask {

        private final byte[] master;

        SessionKeyFix(byte[] master) {
            this.master = master;
        }

        public synchronized void run() {
            if (state == 0) {
                calculateKeys(master);
                state = 1;
            }
        }
    }
}
