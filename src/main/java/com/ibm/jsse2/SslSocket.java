package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * SSL socket layered over a TCP socket, either connected by itself or
 * wrapping an already connected socket.
 */

final class SslSocket extends AbstractSSLSocket implements ProtocolContext {

    // Socket states
    private static final int STATE_INIT = 0;            // nothing yet
    private static final int STATE_NEGOTIATE = 1;       // doing initial handshake
    private static final int STATE_ESTABLISHED = 2;     // can do application data
    private static final int STATE_RENEGOTIATE = 3;     // doing rehandshake
    private static final int STATE_ERROR = 4;           // socket error detected
    private static final int STATE_CLOSING = 5;         // waiting for other side
    private static final int STATE_CLOSED = 6;          // closed normally
    private static final int STATE_APP_CLOSED = 7;      // closed by close()

    static final byte CLIENT_AUTH_NONE = 0;
    static final byte CLIENT_AUTH_WANT = 1;
    static final byte CLIENT_AUTH_NEED = 2;

    // Socket Variables
    private int state;

    // set once a change_cipher_spec record has been read
    private boolean changeCipherSpecSeen;

    private SSLException pendingException;

    // none, want or need client authentication
    private byte clientAuth;

    private boolean serverMode;

    private CipherSuiteList cipherSuites;

    // this can change
    private boolean enableSessionCreation = true;

    private String hostName;

    private boolean autoClose = true;

    private Object handshakeLock;
    Object writeLock;
    private Object readLock;

    /* Cryptographic State */
    private CipherState readMac;
    private CipherState writeMac;
    private CipherSpec readCipher;
    private CipherSpec writeCipher;

    /* Context */
    private HandshakeConfig config;

    private SessionImpl session;
    private Handshaker handshaker;
    private HashMap listeners;

    // The underlying socket streams
    private InputStream rawInput;
    private OutputStream rawOutput;

    // The i/o layer with the real application data
    private AppInputStream input;
    private AppOutputStream output;

    private ProtocolList protocols;
    private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

    private static final JsseDebug debug = JsseDebug.getInstance(unscramble(""));

    /*
     * Client constructors.
     */

    SslSocket(HandshakeConfig config, String host, int port)
            throws IOException, UnknownHostException {
        this.hostName = host;
        initialize(config, false);
        connect(new InetSocketAddress(host, port), 0);
    }

    SslSocket(HandshakeConfig config, InetAddress address, int port)
            throws IOException, UnknownHostException {
        initialize(config, false);
        connect(new InetSocketAddress(address, port), 0);
    }

    SslSocket(HandshakeConfig config, String host, int port,
            InetAddress clientAddress, int clientPort)
            throws IOException, UnknownHostException {
        this.hostName = host;
        initialize(config, false);
        bind(new InetSocketAddress(clientAddress,clientPort));
        connect(new InetSocketAddress(host, port), 0);
    }

    SslSocket(HandshakeConfig config, InetAddress address, int port, InetAddress clientAddress, int clientPort)
            throws IOException, UnknownHostException {
        initialize(config, false);
        bind(new InetSocketAddress(clientAddress,clientPort));
        connect(new InetSocketAddress(address, port), 0);
    }

    /*
     * Socket with an explicit role, cipher suites, client authentication
     * mode, session creation flag and protocols.
     */
    SslSocket(HandshakeConfig config, boolean serverMode, CipherSuiteList suites,
            byte auth, boolean sessionCreation, ProtocolList protocols)
            throws IOException {

        clientAuth = auth;
        enableSessionCreation = sessionCreation;
        initialize(config, serverMode);
        cipherSuites = suites;
        this.protocols = protocols;
    }

    /*
     * Unconnected socket.
     */
    SslSocket(HandshakeConfig config) {
        initialize(config, false);
    }

    /*
     * Wraps an already connected socket in SSL framing.
     */
    SslSocket(HandshakeConfig config, Socket socket, String host, int port,
                  boolean autoClose) throws IOException {
        super(socket);
        if (!socket.isConnected()) {
            throw new SocketException(unscramble(""));
        }
        hostName = host;
        initialize(config, false);
        this.autoClose = autoClose;
        initStreams();
    }

    /*
     * Common initialization of new SSL sockets.
     */
    private void initialize(HandshakeConfig config, boolean serverMode) {
        this.config = config;
        this.session = SessionImpl.nullSession;
        this.serverMode = serverMode;
        this.state = STATE_INIT;
        this.readCipher = CipherSpec.NULL;
        this.readMac = CipherState.NULL;
        this.writeCipher = CipherSpec.NULL;
        this.writeMac = CipherState.NULL;
        cipherSuites = CipherSuiteList.getStrong();
        protocols = new ProtocolList(config.protocols);

        // I/O initialization
        handshakeLock = new Object();
        writeLock = new Object();
        readLock = new Object();
        input = new AppInputStream(this);
        output = new AppOutputStream(this);
    }

    /*
    ** Socket.connect
    **
    ** Connects the plain socket and then sets up the SSL streams.
    ** Not allowed on a socket that wraps another one.
    */
    public void connect(SocketAddress endPoint,int timeout) throws IOException {
        if (wrappedSocket != this) {
            throw new SocketException(unscramble(""));
        }
        if (!(endPoint instanceof InetSocketAddress)) {
            throw new SocketException(unscramble(""));
        }

        super.connect(endPoint,timeout);
        initStreams();
    }

    /*
     *  Initialize the i/o streams after the socket is connected.
     */
    void initStreams() throws IOException
    {
        if (wrappedSocket == this) {
            rawInput = super.getInputStream();
            rawOutput = super.getOutputStream();
        } else {
            rawInput = wrappedSocket.getInputStream();
            rawOutput = wrappedSocket.getOutputStream();
        }
        createHandshaker();
    }

    /* ************************************************************ */

    /*
     * Handle synchronization for state change.
     */
    private synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    /*
     * Write a record.  Application data waits for the initial
     * handshake and fails once the socket is shut down.
     */
    public void writeRecord(OutputRecord r) throws IOException {

        /*
         * The loop is in case of HANDSHAKE being
         * entered as a side effect of writing some data. 
         */
        while (r.contentType() == 23) {    // application_data
            switch (getState()) {
             case STATE_NEGOTIATE:
                // do initial handshake; it may read but not user data
                startInitialHandshake();
                continue;

            case STATE_ESTABLISHED:
            case STATE_RENEGOTIATE:
                // ready to write application data
                break; 

            case STATE_ERROR:
                failWithMessage(ALERT_CLOSE_NOTIFY, 
                        unscramble(""));

            case STATE_CLOSING:
            case STATE_CLOSED:
            case STATE_APP_CLOSED:
                // output stream is dead
                if (pendingException != null) {
                    throw pendingException;
                }
                throw new SocketException(unscramble(""));
                
            default: 
                // protocol error
                throw new SSLProtocolException(unscramble(""));
            }
            break;
        }

        synchronized (writeLock) {
            if (!r.isEmpty()) {
                r.addMac(writeMac);
                r.encrypt(writeCipher);
                r.writeTo(rawOutput);
            }
        }
    }

    /*
     * Read records until application data arrives.
     */
    public void receiveRecord(InputRecord r) throws IOException {
        if (getState() == STATE_NEGOTIATE) {
            startInitialHandshake();
        }
        receiveRecords(r, true);
    }

    private void receiveRecords(InputRecord r, boolean needAppData)
            throws IOException {
        synchronized (readLock) {

            int s;

            while (true) {
                
                s = getState();
                if (s == STATE_CLOSED ||
                    s == STATE_ERROR ||
                    s == STATE_APP_CLOSED) {
                    r.close();
                    return;
                }

                /* Read the next record. */
                try {
                    r.setAppDataValid(false);
                    r.readRecord(rawInput, rawOutput);

                } catch (SSLProtocolException e) {
                    try {
                        failWithCause(ALERT_UNEXPECTED_MESSAGE, e);
                    } catch (IOException x) {
                        // ignore
                    }
                    throw e;

                } catch (EOFException e) {
                    boolean handshaking = (getState() <= STATE_NEGOTIATE);
                    boolean rethrow = requireCloseNotify || handshaking;
          
                    if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
                        System.out.println(
                            threadName() + unscramble("") +
                            (rethrow ? unscramble("") : unscramble("")));
                    }

                    if (rethrow) {
                        SSLException x;

                        if (handshaking) {
                            x = new SSLHandshakeException(
                                    unscramble(""));
                        } else {
                            x = new SSLProtocolException(
                                    unscramble(""));
                        }
                        x.initCause(e);
                        throw x;
                    }
                    closeImpl(false);
                    continue;
                }

                try {
                    r.decrypt(readCipher);
                } catch (BadPaddingException e) {
                    // still run the integrity check before failing
                    r.checkMac(readMac);

                    byte fatalAlert = (r.contentType() ==
                            22 ?
                                ALERT_HANDSHAKE_FAILURE :
                                ALERT_BAD_RECORD_MAC);

                    fail(fatalAlert,
                            unscramble(""), e);
                }
   
                /* Check the record's integrity. */
                if (!r.checkMac(readMac)) {
                    if (r.contentType() == 22) {
                        failWithMessage(ALERT_HANDSHAKE_FAILURE
                                ,
                                unscramble(""));
                    } else {
                        failWithMessage(ALERT_BAD_RECORD_MAC
                                ,
                                unscramble(""));
                    }
                }

                // synchronize on "this" since we're changing state
                synchronized (this) {

                    switch (r.contentType()) {
                    case 20:    // change_cipher_spec
                        /*
                         * Start decrypting incoming data with the
                         * cipher spec negotiated by the handshaker.
                         */
                        if (((state != STATE_NEGOTIATE) && (state != STATE_RENEGOTIATE))
                            || (r.available() != 1) || (r.read() != 1))
                            failWithMessage(ALERT_UNEXPECTED_MESSAGE,
                                    
                                    unscramble("") + state);

                        updateReadCipher();
                        changeCipherSpecSeen = true;
                        break;
          
                    case 21:    // alert
                        /*
                         * In the case of a closure in the middle of
                         * data transfer, this will throw an
                         * exception ...
                         */
                        processAlert(r);
                        break;

                    case 22:    // handshake
                        createHandshaker();

                        changeCipherSpecSeen = false;
                        handshaker.processRecord(r);

                        if (handshaker.isDone()) {

                            session = handshaker.getSession();
                            
                            handshaker = null;
                            state = STATE_ESTABLISHED;

                            if (listeners != null) {
                                HandshakeCompletedEvent event
                                        = new HandshakeCompletedEvent(
                                                this,
                                                session);

                                new HandshakeNotifier(
                                        new HashMap(listeners).entrySet(),
                                        event).start();
                            }
                        }
                        if (!needAppData && (state == STATE_ESTABLISHED)) {
                            /*
                             * Return back to caller once the initial
                             * handshake has finished.
                             */
                            return;
                        }
                        break;

                    case 23:    // application_data
                        if ((state != STATE_ESTABLISHED) && (state != STATE_RENEGOTIATE) &&
                                (state != STATE_CLOSING)) {
                            throw new SSLProtocolException(
                                    unscramble("") +
                                    state);
                        } else if (changeCipherSpecSeen) {
                            throw new SSLProtocolException(
                                    unscramble(""));
                        }
                        if (!needAppData) {
                            throw new SSLException(
                                    unscramble(""));
                        }

                        r.setAppDataValid(true);
                        return;

                    default:
                        /*
                         * Unknown record types are ignored; log them.
                         */
                        if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
                            System.out.println(
                                    threadName() +
                                    unscramble("") +
                                    r.contentType());
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the application data input stream of this socket.
     *
     * @return an input stream for reading bytes from this socket.
     */
    public AppInputStream getInput() {
        return input;
    }

    ServerHandshaker getHandshaker() 
        throws SSLException
    {
        createHandshaker();
        return (ServerHandshaker)handshaker;
    }

    /*
     * Creates a handshaker for the initial handshake or a rehandshake;
     * keeps the current one while a handshake is under way.
     */
    private void createHandshaker() {
        switch (state) {
        case STATE_INIT:
        case STATE_ESTABLISHED:
            if (state == STATE_INIT) {
                state = STATE_NEGOTIATE;
            } else {
                state = STATE_RENEGOTIATE;
            }

            if (serverMode) {
                handshaker = new ServerHandshaker(this, config, protocols, clientAuth);
            } else {
                handshaker = new ClientHandshaker(this, config, protocols);
            }
            handshaker.enabledCipherSuites = cipherSuites;
            handshaker.setEnableSessionCreation(enableSessionCreation);

            if (state == STATE_RENEGOTIATE) {
                handshaker.output.record.setVersion(protocolVersion);
            }
            break;

        case STATE_NEGOTIATE:
        case STATE_RENEGOTIATE:
            break;

        default:
            throw new IllegalStateException(unscramble(""));
        }
    }

    /*
     * Runs the initial handshake.
     */
    private void startInitialHandshake() throws IOException {
        synchronized (handshakeLock) {

            if (getState() == STATE_NEGOTIATE) {
                InputRecord r = new InputRecord();
                r.setHandshakeState(input.record.getHandshakeState());
                r.setRecordVersion(input.record.getRecordVersion());
                r.prepare();

                runHandshake();

                /*
                 * Then we process the data and try to obtain a handshake
                 * message.
                 */
                receiveRecords(r, false);
            }
        }
    }

    /**
     * Starts an SSL handshake on this connection, either the initial
     * one or a rehandshake.
     *
     * @exception IOException if the handshake cannot be started or fails.
     */
    public void startHandshake() throws IOException {
        checkHandshakeAllowed();
        try {
            if (getState() == STATE_NEGOTIATE) {
                startInitialHandshake();
            } else {
                runHandshake();
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    private synchronized void runHandshake() throws IOException {
        switch (state) {
        case STATE_INIT:
            throw new SocketException(unscramble(""));

        case STATE_NEGOTIATE:
            break;
	
        case STATE_ESTABLISHED:
            createHandshaker();
            break;

        case STATE_RENEGOTIATE:
            return;

        default:
            throw new SocketException(unscramble(""));
        }
    

        /*
         * Nothing to do if the handshaker has already started.
         */
        if (handshaker.isStarted()) {
            return;
        }

        if (handshaker instanceof ClientHandshaker) {
           /*
            * Kickstart a client handshake.
            */
            handshaker.kickstart();
        } else {
            /*
             * A server only starts a rehandshake here.
             */
             if (state != STATE_NEGOTIATE) {
                handshaker.kickstart();
                handshaker.output.flush();
            }
        }

    }

    /* ************************************************************ */

    /**
     * Returns true once close() has been called.
     */
    public boolean isClosed() {
        return (getState() == STATE_APP_CLOSED);
    }
    
    /*
     * Returns true if the connection has been shut down without a pending
     * exception, false while it is handshaking, usable or closing; throws
     * if the socket is not connected, is closed or has failed.
     */
    public boolean isEstablished() throws IOException {
        switch (getState()) {
        case STATE_INIT:
            throw new SocketException(unscramble(""));

        case STATE_APP_CLOSED:
            throw new SocketException(unscramble(""));

        case STATE_NEGOTIATE:
        case STATE_ESTABLISHED:
        case STATE_RENEGOTIATE:
        case STATE_CLOSING:
            return false;

        default:
            if (pendingException == null) {
                return true;
            } 

            IOException x = new SSLException(
                    unscramble("") + 
                    pendingException);

            x.initCause(pendingException);
            throw x;
        }
    }

    public void checkHandshakeAllowed() throws IOException {
        if (isEstablished() || getState() == STATE_CLOSING) {
            throw new SocketException(unscramble(""));
        }
    }

    private void closeSocket() throws IOException {
        if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
            System.out.println(threadName()
                    + unscramble(""));
        }
        if (wrappedSocket == this) {
            super.close();
        } else {
            wrappedSocket.close();
        }
    }

    /**
     * Closes the connection, first sending close_notify to the peer
     * when the connection is still usable.  If closing was already under
     * way, waits until the connection is closed.
     *
     * @exception IOException if an I/O error occurs.
     */
    public void close() throws IOException {
        if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
            System.out.println(threadName() 
                    + unscramble(""));
        }
        closeImpl(true);
        setState(STATE_APP_CLOSED);
    }

    /*
     * Clean closing of the socket.  A wrapped socket is only closed when
     * autoClose is set; otherwise the remaining records may be drained.
     */
    private void closeImpl(boolean waitCloseNotify) throws IOException {
        if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
            System.out.println(threadName() 
                    + unscramble("") + waitCloseNotify + 
                    "");
        }


        int s = getState();
        try {
            switch (s) {
            case STATE_INIT:
            case STATE_APP_CLOSED:
            case STATE_CLOSED:
                // Socket already closed.
                return;

            case STATE_ERROR:
                // connection is broken
                closeSocket();
                return;

            default:
                break;
            }

            /*
             * Notify the remote peer that we're closing, unless that
             * has already been done.
             */ 
            synchronized (this) {
                s = getState();
                if (s == STATE_CLOSED || s == STATE_ERROR || s == STATE_APP_CLOSED) {
                    return;
                }
                if (s != STATE_CLOSING) {
                    sendWarning((byte) 0);    // close_notify
                    state = STATE_CLOSING;
                }
            }
            /*
             * If we're already closing, wait for the connection to be
             * closed when asked to.
             */
            if (s == STATE_CLOSING) {
                if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
                    System.out.println(threadName() 
                            + unscramble("")
                            + getState());
                }

                if (!waitCloseNotify) {
                    return;
                }

                synchronized (this) {
                    /*
                     * Wait for the connection state to change to
                     * STATE_CLOSED or STATE_APP_CLOSED.
                     */
                    while (state < STATE_CLOSED) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // keep waiting
                        }
                    }
                }
                if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
                    System.out.println(threadName()
                            + unscramble("")
                            + getState());
                }
                return;
            }

            if (wrappedSocket == this) {
                super.close();
            } else {
                /*
                 * Close the wrapped socket only if our autoClose flag
                 * is on; otherwise drain the remaining records if asked
                 * to wait.
                 */
                if (autoClose) {
                    wrappedSocket.close();
                } else if (waitCloseNotify) {
                    drainRecords(false);
                }
            }

        } finally {
            // always dispose the connection
            synchronized (this) {
                state = (state == STATE_APP_CLOSED) ?
                    STATE_APP_CLOSED : STATE_CLOSED;
                notifyAll();
            }
        }
    }


    /*
     * Reads records until the socket is closed or has failed.
     */
    public void drainRecords(boolean rethrow) throws IOException {
        if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
            System.out.println(threadName() 
                + unscramble("") + getState());
        }
        try {
            int s;
            InputRecord r = new InputRecord();
            
            while (true) {
                s = getState();
                if (s==STATE_CLOSED 
                    || s==STATE_ERROR 
                    || s==STATE_APP_CLOSED ) {
                    break;
                }
                 
                receiveRecords(r, true);
            }
            
        } catch (IOException x) {
            if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
                System.out.println(threadName() 
                        + unscramble("") + x);
            }
            if (rethrow) {
                throw x;
            }
        }
    }

    /*
     * Process an exception that has occurred.  May have been a
     * synchronous event, or a flagged asynchronous one.
     *
     */
    public synchronized void handleException(Exception ex)
            throws IOException {

        if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
            System.out.println(threadName() 
                    + unscramble("") + ex.toString());
        }

        /*
         * If it's an InterruptedIOException, we should throw it
         * directly ... and it should not cause this connection to
         * become unusable.
         */
        if (ex instanceof InterruptedIOException) {
            throw (IOException) ex;
        }
        /*
         * If some exception has previously occurred, pass up
         * this one without failing again.
         */
        if (pendingException != null) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            } else {
                throw createSSLException(ALERT_INTERNAL_ERROR, ex,
                                         unscramble(""));
            }
        }

        boolean isSSLException = (ex instanceof SSLException);
        if (!isSSLException && (ex instanceof IOException)) {
            /*
             * If it's an I/O exception, fail the connection and pass it up.
             */
            try {
                failWithCause(ALERT_UNEXPECTED_MESSAGE, ex);
            } catch (IOException e) {
                // ignore
            }
            throw (IOException) ex;
        }

        /*
         * Otherwise fail with a fatal alert chosen by exception type.
         */
        int alertType;

        if (isSSLException) {
            if (ex instanceof SSLHandshakeException) {
                alertType = 40;    // handshake_failure
            } else {
                alertType = 10;    // unexpected_message
            }
        } else {
            alertType = 80;        // internal_error
        }

        failWithCause((byte) alertType, ex);
    }

    /**
     * Sends a warning alert, without closing the connection.
     */

    public void sendWarning(byte description) {
        sendAlert(ALERT_WARNING, description);
    }

    /**
     * Causes the connection to fail with an alert and a message.
     */

    public synchronized void failWithMessage(byte alert, String s)
            throws IOException {
        fail(alert, s, null);

    }

    /**
     * Causes connection to fail with an alert and the cause
     * of failing.
     */

    public synchronized void failWithCause(byte alert, Throwable cause)
            throws IOException {
        fail(alert, null, cause);
    }

    /**
     * Sends a fatal alert, unless an exception is already pending,
     * and closes the socket.
     *
     * <B>On return, the connection is closed and you will not be able to
     * send or receive any more data.</B>
     */

    public synchronized void fail(byte alertID, String s, Throwable cause)
            throws IOException {

        if (input != null && input.record != null) {
            input.record.close();
        }

        session.invalidate();

        /*
         * Send an error notification to the peer.
         */
        int oldState = state;
        state = STATE_ERROR;
          
        if (pendingException == null) {

            /*
             * Purge any input buffered during the initial handshake.
             */
            if (oldState == STATE_NEGOTIATE) {
                rawInput.skip(rawInput.available());
            }

            sendAlert((byte) 2, alertID);    // fatal

            if (cause instanceof SSLException) {
                pendingException = (SSLException) cause;
            } else {
                pendingException = createSSLException(alertID, cause, s);
            }
        }

        closeSocket();
        state = (oldState == STATE_APP_CLOSED) ?
            STATE_APP_CLOSED : STATE_CLOSED;
        throw pendingException;
    }

    /*
     * Process a received alert.
     */
    private void processAlert(InputRecord r) throws IOException {

        byte level = (byte) r.read();
        byte description = (byte) r.read();

        if (description == -1) {
            // check for short message
            failWithMessage(ALERT_ILLEGAL_PARAMETER,
                    unscramble(""));
        }

        if (debug != null && (JsseDebug.isEnabled(unscramble(""))
                || JsseDebug.isEnabled(unscramble("")))) {
            synchronized (System.out) {
                System.out.print(threadName());
                System.out.print(unscramble("") +
                        protocolVersion + unscramble(""));

                if (level == ALERT_FATAL) {
                    System.out.print(unscramble(""));
                } else if (level == ALERT_WARNING) {
                    System.out.print(unscramble(""));
                } else {
                    System.out.print(unscramble("") +
                            (0x0ff & level) + unscramble(""));
                }
                System.out.println(
                        alertName(description));
            }

        }

        /*
         * we've received a warning or a fatal error.
         */
        if (level == ALERT_WARNING) {
            /* only closure is handled this way */
            if (description == ALERT_CLOSE_NOTIFY) {
                /* Other peer reflects notify, we're both closing */
                if (state == STATE_NEGOTIATE) {
                    failWithMessage(ALERT_UNEXPECTED_MESSAGE,
                            unscramble(""));
                } else {
                    closeImpl(false);
                }
            } else if (handshaker != null) {
                handshaker.handleWarning(description);
            }

        } else {
            /*
             * Any other alert level fails the connection.
             */

            String s = unscramble("") +
                    alertName(description);

            if (pendingException == null) {
                /* if we have not yet seen an error, report this one */
                pendingException = newSSLException(description, s);
            }
            failWithMessage(ALERT_UNEXPECTED_MESSAGE, s);
        }
    }

    /*
     * Sends an alert unless the socket is already closed; write
     * errors are only logged.
     */
    private void sendAlert(byte level, byte description) {
        if (state >= STATE_CLOSED) {
            return;
        }

        /*
         * Compose the alert.
         */
        OutputRecord r = new OutputRecord((byte) 21);
        r.setVersion(protocolVersion);

        /*
         * Write the alert and flag what's happening.
         */
        boolean logit = (debug != null)
                && JsseDebug.isEnabled(unscramble(""));

        if (logit) {
            synchronized (System.out) {
                System.out.print(threadName());
                System.out.print(unscramble("") +
                        protocolVersion + unscramble(""));

                if (level == ALERT_FATAL) {
                    System.out.print(unscramble(""));
                } else if (level == ALERT_WARNING) {
                    System.out.print(unscramble(""));
                } else {
                    System.out.print(unscramble("") +
                            (0x0ff & level) + unscramble(""));
                }
                System.out.println(unscramble("") +
                        alertName(description));
            }
        }

        r.write(level);
        r.write(description);

        try {
            writeRecord(r);

        } catch (IOException e) {
            if (logit) {
                System.out.println(threadName() +
                        unscramble("") + e);
            }
        }
    }

    // switch from reading "old" encrypted data to "new" encrypted data.
    // this is triggered by processing the ChangeCipherSpec message

    private void updateReadCipher() throws SSLException {
        if (state == STATE_NEGOTIATE || state == STATE_RENEGOTIATE) {
            try {
                readCipher = handshaker.newReadCipherSpec();
                readMac = handshaker.newReadCipherState();
            } catch (NoSuchAlgorithmException e) {
                throw (SSLException) new SSLException(
                    unscramble("")).initCause(e);
            }
        } else {
            throw new SSLProtocolException(unscramble(""));
        }
    }

    public void updateWriteCipher() throws SSLException {
    
        if (state == STATE_NEGOTIATE || state == STATE_RENEGOTIATE) {
            try {
                writeCipher = handshaker.newWriteCipherSpec();
                writeMac = handshaker.newWriteCipherState();
            } catch (NoSuchAlgorithmException e) {
                throw (SSLException) new SSLException(
                    unscramble("")).initCause(e);
           }
        } else {
            throw new SSLProtocolException(unscramble(""));
        }
    }

    public synchronized void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
        output.record.setVersion(protocolVersion);
    }
    
    public synchronized String getPeerHost() {
        if (hostName == null) {
            hostName = getInetAddress().getHostName();
        }
        return hostName;
    }

    /**
     * Returns the application data input stream of this socket.
     *
     * @return An InputStream to read from the socket.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException(unscramble(""));
        }

        if (state == STATE_INIT) {
            throw new SocketException(unscramble(""));
        }

        return input;
    }

    /**
     * Returns the application data output stream of this socket.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException(unscramble(""));
        }

        if (state == STATE_INIT) {
            throw new SocketException(unscramble(""));
        }

        return output;
    }

    /*
     * Get the SSL session, running the initial handshake first if it
     * has not been done yet.
     */
    public SSLSession getSession() {

        if (getState() == STATE_NEGOTIATE) {
            try {
                startHandshake();
            } catch (IOException e) {
                if (debug != null
                        && JsseDebug.isEnabled(unscramble(""))) {
                    System.out.println(threadName()
                            + unscramble("") +
                            e);
                }
            }
        }

        synchronized (this) {
            return session;
        }
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.setEnableSessionCreation(enableSessionCreation);
        }
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    public synchronized void setNeedClientAuth(boolean flag) {
        clientAuth = (flag ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE);

        if (handshaker != null
                && (handshaker instanceof ServerHandshaker)
                && !handshaker.isStarted()) {
            ((ServerHandshaker) handshaker).setClientAuthMode(
                    clientAuth);
        }
    }

    public synchronized boolean getNeedClientAuth() {
        return (clientAuth == CLIENT_AUTH_NEED ? true : false);
    }

    public synchronized void setWantClientAuth(boolean flag) {
        clientAuth = (flag ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE);

        if (handshaker != null
                && (handshaker instanceof ServerHandshaker)
                && !handshaker.isStarted()) {
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuth);
        }
    }

    public synchronized boolean getWantClientAuth() {
        return (clientAuth == CLIENT_AUTH_WANT ? true : false);
    }

    public synchronized void setUseClientMode(boolean flag) {
        /*
         * The role can only change before the handshake has started;
         * a handshaker that has not started yet is recreated.
         */
        switch (state) {
        case STATE_INIT:
            serverMode = !flag;
            break;

        case STATE_NEGOTIATE:
	
            if (handshaker != null && !handshaker.isStarted()) {
                serverMode = !flag;
                state = STATE_INIT;
                createHandshaker();
                break;
            }
            // a started handshake keeps its role: fall through

        default:
            if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
                System.out.println(threadName()
                    + unscramble("") + 
                    state);
            }
            throw new IllegalArgumentException(unscramble(""));
        }
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    public String[] getSupportedCipherSuites() {
        CipherSuiteList.reset();
        return CipherSuiteList.getDefault().getNames();
    }

    public synchronized void setEnabledCipherSuites(String[] suites) {
        cipherSuites = new CipherSuiteList(suites);
        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.enabledCipherSuites = cipherSuites;
        }
    }

    public synchronized String[] getEnabledCipherSuites() {
        return cipherSuites.getNames();
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().getProtocolNames();
    }

    public synchronized void setEnabledProtocols(String[] names) {
        protocols = new ProtocolList(names);
        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.setEnabledProtocols(protocols);
        }
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.getProtocolNames();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        if (debug != null && JsseDebug.isEnabled(unscramble(""))) {
            System.out.println(threadName()
                    + unscramble("") +
                    timeout + unscramble(""));
        }
        if (wrappedSocket == this) {
            super.setSoTimeout(timeout);
        } else {
            wrappedSocket.setSoTimeout(timeout);
        }
    }

    public synchronized void addHandshakeCompletedListener(
                  HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(unscramble(""));
        }

        if (listeners == null) {
            listeners = new HashMap(4);
        }
        listeners.put(listener, AccessController.getContext());
    }

    public synchronized void removeHandshakeCompletedListener(
                   HandshakeCompletedListener listener) {
        if (listeners == null) {
            throw new IllegalArgumentException(unscramble(""));
        }

        if (listeners.remove(listener) == null) {
            throw new IllegalArgumentException(unscramble(""));
        } else if (listeners.isEmpty()) {
            listeners = null;
        }
    }

    /*
     * We allocate a separate thread to deliver handshake completion
     * events.  This ensures that the notifications don't block the
     * protocol state machine.
     */
    private static class HandshakeNotifier extends Thread {
       private Set listeners;
       private HandshakeCompletedEvent event;

       HandshakeNotifier(Set listeners, HandshakeCompletedEvent event) {
           super(unscrambleNotifier(""));
           this.listeners = listeners;
           this.event = event;
       }

       public void run() {

           Iterator iter = listeners.iterator();
           while (iter.hasNext()) {
               Map.Entry entry = (Map.Entry) iter.next();

               final HandshakeCompletedListener listener = 
                   (HandshakeCompletedListener) entry.getKey();

               AccessControlContext acc = 
                   (AccessControlContext) entry.getValue();

               AccessController.doPrivileged( 
                   new PrivilegedAction() {
                       public Object run() { 
                           listener.handshakeCompleted(event); 
                           return null; 
                       }
                   }, acc);
           }
       }

       // Decodes a string constant of this class.
       private static String unscrambleNotifier(String s) {
           char[] chars = s.toCharArray();
           int i = 0;
           while (i < chars.length) {
               chars[i] ^= "\027\016is\006".charAt(i % 5);
               i++;
           }
           return new String(chars);
       }
    }

    private static String threadName() {
        return Thread.currentThread().getName();
    }

    public String toString() {
        StringBuffer retval = new StringBuffer(80);
        retval.append(Integer.toHexString(hashCode()));
        retval.append("");
        retval.append(session.getCipherSuite());
        retval.append(unscramble(""));
        if (wrappedSocket == this) {
            retval.append(super.toString());
        } else {
            retval.append(wrappedSocket.toString());
        }
        retval.append("");
        return retval.toString();
    }

    public Object getWriteLock() {
        return writeLock;
    }   

    public String getRemoteAddress() {
        return getInetAddress().getHostAddress();
    }

    // Decodes a string constant of this class.
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= "9|+z\032".charAt(i % 5);
            i++;
        }
        return new String(chars);
    }


}
