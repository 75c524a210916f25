/*
 * Adapts the provider engine to SSLEngine. Wrap and unwrap slice the caller's buffer arrays, call
 * the wrapped ProtoSSLEngine and split its single status into an engine status and a handshake
 * status. A result that names no handshake status falls back to getHandshakeStatus. That method
 * probes the wrapped engine with an empty unwrap, so converting a result can make one more engine
 * call. All other members forward unchanged.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * The provider's engine as a standard SSLEngine: the calls go to a
 * {@link ProtoSSLEngine}, whose results are told apart into the engine status
 * and the handshake status. No application data is wrapped while a
 * handshake runs.
 */
final class SslEngine extends SSLEngine {

    /**
     * The empty array is passed as the application data while handshaking and as both sides of the
     * status probe.
     */
    private static final ByteBuffer[] NONE = new ByteBuffer[0];

    private final ProtoSSLEngine engine;

    SslEngine(ProtoSSLEngine engine, String host, int port) {
        super(host, port);
        this.engine = engine;
    }

    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        // While handshaking, the sources are replaced by NONE, so the application bytes stay
        // untouched in srcs.
        ByteBuffer[] appData = engine.isHandshaking() ? NONE : part(srcs, offset, length);
        return result(engine.wrap(appData, new ByteBuffer[] { dst }));
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        // This is recorded before the call, so the check below sees the input as the caller passed
        // it.
        boolean nothingToRead = !src.hasRemaining();
        ByteBuffer[] appData = part(dsts, offset, length);
        // The wrapped unwrap moves each buffer's limit to the end of the data it received, so the
        // caller's limits are saved here to be put back.
        int[] limits = new int[appData.length];
        for (int i = 0; i < appData.length; i++) {
            limits[i] = appData[i].limit();
        }
        ProtoSSLEngineResult r = engine.unwrap(new ByteBuffer[] { src }, appData);
        // the data received ends at each buffer's limit: move the position there
        for (int i = 0; r != null && r.outBytesProduced() > 0 && i < appData.length; i++) {
            // For a buffer with position 0 and limit 100 that receives 20 bytes, the engine leaves
            // limit 20. This step restores limit 100 and sets position 20. When nothing is
            // produced, the buffers are left as the engine set them.
            int end = appData[i].limit();
            appData[i].limit(limits[i]);
            appData[i].position(end);
        }
        SSLEngineResult result = result(r);
        // An OK result on empty input becomes BUFFER_UNDERFLOW with zero counts but keeps its
        // handshake status, so a reading caller waits for more network bytes.
        if (nothingToRead && result.getStatus() == SSLEngineResult.Status.OK) {
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_UNDERFLOW, result.getHandshakeStatus(), 0, 0);
        }
        return result;
    }

    /**
     * Only the references are copied, so changes the engine makes to positions and limits reach
     * the caller's buffers.
     */
    private static ByteBuffer[] part(ByteBuffer[] buffers, int offset, int length) {
        ByteBuffer[] part = new ByteBuffer[length];
        System.arraycopy(buffers, offset, part, 0, length);
        return part;
    }

    private SSLEngineResult result(ProtoSSLEngineResult r) {
        // A null result reads as OK with nothing consumed or produced, plus the current handshake
        // status.
        if (r == null) {
            return new SSLEngineResult(SSLEngineResult.Status.OK, getHandshakeStatus(), 0, 0);
        }
        SSLEngineResult.Status status;
        // A null status counts as OK. The handshake values fall to the default branch, so the
        // engine status becomes OK and handshakeStatus supplies the handshake part.
        ProtoSSLEngineResult.Status told = (r.getStatus() == null) ? ProtoSSLEngineResult.Status.OK : r.getStatus();
        switch (told) {
        case CLOSED:
            status = SSLEngineResult.Status.CLOSED;
            break;
        case BUFFER_UNDERFLOW:
            status = SSLEngineResult.Status.BUFFER_UNDERFLOW;
            break;
        case BUFFER_OVERFLOW:
            status = SSLEngineResult.Status.BUFFER_OVERFLOW;
            break;
        default:
            status = SSLEngineResult.Status.OK;
        }
        SSLEngineResult.HandshakeStatus handshake = handshakeStatus(told);
        return new SSLEngineResult(status, handshake == null ? getHandshakeStatus() : handshake,
                r.inBytesConsumed(), r.outBytesProduced());
    }

    // the handshake status a result tells, or null when it tells none
    private static SSLEngineResult.HandshakeStatus handshakeStatus(ProtoSSLEngineResult.Status status) {
        switch (status) {
        case HS_NEED_TASK:
            return SSLEngineResult.HandshakeStatus.NEED_TASK;
        case HS_NEED_WRAP:
            return SSLEngineResult.HandshakeStatus.NEED_WRAP;
        case HS_NEED_UNWRAP:
            return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
        case HS_FINISHED:
            return SSLEngineResult.HandshakeStatus.FINISHED;
        default:
            return null;
        }
    }

    /**
     * While a handshake runs, an unwrap of no network data asks the engine
     * what its handshake needs next.
     */
    public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        if (!engine.isHandshaking()) {
            return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
        }
        try {
            SSLEngineResult.HandshakeStatus status = handshakeStatus(engine.unwrap(NONE, NONE).getStatus());
            // A probe status that names no handshake step, such as OK, is read as waiting for peer
            // data.
            return (status == null) ? SSLEngineResult.HandshakeStatus.NEED_UNWRAP : status;
        } catch (SSLException e) {
            return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
        }
    }

    public Runnable getDelegatedTask() {
        return engine.getDelegatedTask();
    }

    public void beginHandshake() {
        engine.beginHandshake();
    }

    public void closeInbound() {
        engine.closeInbound();
    }

    public boolean isInboundDone() {
        return engine.isInboundDone();
    }

    public void closeOutbound() {
        engine.closeOutbound();
    }

    public boolean isOutboundDone() {
        return engine.isOutboundDone();
    }

    public SSLSession getSession() {
        return engine.getSession();
    }

    public String[] getSupportedCipherSuites() {
        return engine.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
        return engine.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return engine.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
        engine.setEnabledProtocols(protocols);
    }

    public void setUseClientMode(boolean mode) {
        engine.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return engine.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
        engine.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return engine.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        engine.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return engine.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag) {
        engine.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return engine.getEnableSessionCreation();
    }
}
