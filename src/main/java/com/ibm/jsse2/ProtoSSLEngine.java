package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * The engine interface of the provider, modelled on SSLEngine: wrap and
 * unwrap report one status that also tells what the handshake needs next,
 * and unwrap leaves each destination buffer positioned at the start of the
 * data it received, with its limit at the end.
 */
abstract class ProtoSSLEngine {

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] appData, ByteBuffer[] networkData)
            throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] networkData, ByteBuffer[] appData)
            throws SSLException, ReadOnlyBufferException;

    public abstract Runnable getDelegatedTask();

    public abstract void beginHandshake();

    // true while a handshaker is at work
    public abstract boolean isHandshaking();

    public abstract void closeInbound();

    public abstract boolean isInboundDone();

    public abstract void closeOutbound();

    public abstract boolean isOutboundDone();

    public abstract SSLSession getSession();

    public abstract String[] getSupportedCipherSuites();

    public abstract String[] getEnabledCipherSuites();

    public abstract void setEnabledCipherSuites(String[] suites);

    public abstract String[] getSupportedProtocols();

    public abstract String[] getEnabledProtocols();

    public abstract void setEnabledProtocols(String[] protocols);

    public abstract void setUseClientMode(boolean mode);

    public abstract boolean getUseClientMode();

    public abstract void setNeedClientAuth(boolean need);

    public abstract boolean getNeedClientAuth();

    public abstract void setWantClientAuth(boolean want);

    public abstract boolean getWantClientAuth();

    public abstract void setEnableSessionCreation(boolean flag);

    public abstract boolean getEnableSessionCreation();
}
