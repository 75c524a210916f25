/*
 * Opens, reuses and tears down one HTTP connection, choosing between an explicit proxy, a system
 * proxy and a direct socket, then writes a request and parses the response status, keep-alive
 * terms and body framing. A caller obtains an instance through getConnection, which returns a
 * pooled connection from the static keepAliveCache when one exists for the URL, or else constructs
 * one whose constructor ends by calling connectSocket. After writeRequest, readResponse wraps the
 * socket input, parses the headers and may reconnect and resend the request once on failure.
 * finish then either hands the connection back to keepAliveCache through release or closes the
 * socket, depending on keepAliveCount and canKeepAlive.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HostPool;
import com.ibm.net.ssl.www2.protocol.https.MessageHeader;
import com.ibm.net.ssl.www2.protocol.https.PatternException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

public class HttpConnection extends HttpConnectionBase {

    protected boolean cached = false; //global flag used to check if a connection is cached
    private boolean released; //flag is used for synchronization of several threads, which try to cache the same connection.
    /**
     * Last header written by writeRequest; readResponse and parseResponse resend it on their
     * single reconnect, and a null value disables that retry.
     */
    MessageHeader requestHeader;
    /**
     * Limits reconnect-and-resend to one attempt per failure; it is cleared again once a response
     * body is wrapped for keep-alive, so a reused connection regains its retry.
     */
    boolean retried = false;
    /**
     * Host patterns built from the non-proxy system property, shared by all instances and rebuilt
     * under the class lock only when the property text changes from nonProxyHostsSpec.
     */
    private static HostPool nonProxyHosts;
    private static String nonProxyHostsSpec;
    private static final int HTTP_CONTINUE = 100;
    static final int DEFAULT_HTTP_PORT = 80;
    public static String proxyHost;
    public static int defaultPort;
    /**
     * Proxy chosen for this connection, either passed in or learned from a successful system-proxy
     * connect; connectSocket tries it first on any later reconnect.
     */
    private String cachedProxyHost = null;
    private int cachedProxyPort = -1;
    protected boolean direct;
    public boolean usingProxy = false;
    protected String address;
    protected int port;
    protected URL url;
    /**
     * One cache shared by every instance, keyed by URL; getConnection reads it and release writes
     * to it.
     */
    protected static KeepAliveCache keepAliveCache;
    private static boolean keepAliveEnabled;
    RequestBody body = null;
    /**
     * Set by parseResponse when the response framing allows reuse; connectSocket returns early
     * while it is true, and closeSocket clears it.
     */
    volatile boolean keepAlive = false;
    /**
     * Remaining requests allowed on this socket; -1 means the server gave no count. finish
     * decrements it before deciding: a value of 5 becomes 4 and the connection is pooled, while 1
     * becomes 0 and the socket is closed.
     */
    int keepAliveCount = -1;
    int keepAliveTimeout = 0;
    public boolean noKeepAlive = false;
    static {
        keepAliveCache = new KeepAliveCache();
        nonProxyHosts = null;
        nonProxyHostsSpec = null;
        defaultPort = DEFAULT_HTTP_PORT;

        // Reads the keep-alive switch inside doPrivileged so that the lookup does not depend on
        // the permissions of whatever code first loads the class.
        String keepAliveProperty = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decode(""));
            }

            private String decode(String s) {
                char[] chars = s.toCharArray();
                int i = 0;
                while (i < chars.length) {
                    int key;
                    switch (i % 5) {
                        case 0: key = 10; break;
                        case 1: key = 39; break;
                        case 2: key = 116; break;
                        case 3: key = 74; break;
                        default: key = 70; break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                }
                return new String(chars);
            }

        });
        // A missing property leaves keep-alive on; Boolean.valueOf yields true only for "true" in
        // any case, so any other value turns it off.
        if(keepAliveProperty != null)
            keepAliveEnabled = Boolean.valueOf(keepAliveProperty).booleanValue();
        else
            keepAliveEnabled = true;
    }

    public static synchronized void resetState() {
    }

    protected int getDefaultPort() {
        return DEFAULT_HTTP_PORT;
    }

    int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    private String getSystemProxyHost() {
        // Looks up a first proxy-host property and falls back to a second one when the first is
        // unset.
        String s = (String) AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                return System.getProperty(decode(""));
            }

            private String decode(String s) {
                char[] chars = s.toCharArray();
                int i = 0;
                while (i < chars.length) {
                    int key;
                    switch (i % 5) {
                        case 0: key = 114; break;
                        case 1: key = 76; break;
                        case 2: key = 37; break;
                        case 3: key = 114; break;
                        default: key = 94; break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                }
                return new String(chars);
            }

        });
        if(s == null)
            s = (String) AccessController.doPrivileged(new PrivilegedAction() {

                public Object run() {
                    return System.getProperty(decode(""));
                }

                private String decode(String s) {
                    char[] chars = s.toCharArray();
                    int i = 0;
                    while (i < chars.length) {
                        int key;
                        switch (i % 5) {
                            case 0: key = 57; break;
                            case 1: key = 115; break;
                            case 2: key = 119; break;
                            case 3: key = 72; break;
                            default: key = 63; break;
                        }
                        chars[i] = (char) (chars[i] ^ key);
                        i++;
                    }
                    return new String(chars);
                }

            });
        // An empty value counts as unset, so callers only ever see null or a non-empty host name.
        if(s != null && s.length() == 0)
            s = null;
        return s;
    }

    private int getSystemProxyPort() {
        // A one-element array lets the anonymous action store its result, because it cannot assign
        // to a local variable of the enclosing method.
        final int result[] = new int[1];
        result[0] = 0;
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                if(System.getProperty(decode("")) != null)
                    result[0] = Integer.getInteger(decode(""), 80).intValue();
                else
                    result[0] = Integer.getInteger(decode(""), 80).intValue();
                return null;
            }

            private String decode(String s) {
                char[] chars = s.toCharArray();
                int i = 0;
                while (i < chars.length) {
                    int key;
                    switch (i % 5) {
                        case 0: key = 84; break;
                        case 1: key = 27; break;
                        case 2: key = 21; break;
                        case 3: key = 120; break;
                        default: key = 63; break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                }
                return new String(chars);
            }

        });
        return result[0];
    }

    public boolean isKeepAliveAllowed() {
        return keepAliveEnabled;
    }

    private boolean isNonProxyHost(String s) {
        // Locks on the class because nonProxyHosts and nonProxyHostsSpec are static and shared by
        // all connections.
        synchronized(getClass()) {
            String spec = (String) AccessController.doPrivileged(new PrivilegedAction() {

                public Object run() {
                    return System.getProperty(decode(""));
                }

                private String decode(String s) {
                    char[] chars = s.toCharArray();
                    int i = 0;
                    while (i < chars.length) {
                        int key;
                        switch (i % 5) {
                            case 0: key = 8; break;
                            case 1: key = 49; break;
                            case 2: key = 62; break;
                            case 3: key = 91; break;
                            default: key = 2; break;
                        }
                        chars[i] = (char) (chars[i] ^ key);
                        i++;
                    }
                    return new String(chars);
                }

            });
            if(spec == null)
                nonProxyHosts = null;
            else
            if(!spec.equals(nonProxyHostsSpec)) {
                HostPool pool = new HostPool();
                StringTokenizer stringtokenizer = new StringTokenizer(spec, "", false);
                try {
                    // Patterns are lowercased as they are added, which matches connectSocket
                    // lowercasing the host before it calls this method.
                    for(; stringtokenizer.hasMoreTokens(); pool.add(stringtokenizer.nextToken().toLowerCase(), Boolean.TRUE));
                }
                catch(PatternException ex) {
                    System.err.println(decode("") + ex);
                }
                // The pool is installed even after a PatternException, so any patterns added
                // before the bad one still take effect.
                nonProxyHosts = pool;
            }
            nonProxyHostsSpec = spec;
        }
        if(nonProxyHosts == null)
            return false;
        // A host counts as non-proxied when the pool returns any value for it.
        return !(nonProxyHosts.match(s) == null);
    }

    protected HttpConnection()
    {
    }

    private HttpConnection(URL url)
        throws IOException
    {
        this(url, null, -1, false);
    }

    protected HttpConnection(URL url, boolean direct)
        throws IOException
    {
        this(url, null, -1, direct);
    }

    public HttpConnection(URL url, String proxyHost, int proxyPort)
        throws IOException
    {
        this(url, proxyHost, proxyPort, false);
    }

    /**
     * All public and protected constructors delegate here, so every new instance resolves its
     * address and opens a socket before it is returned.
     */
    private HttpConnection(URL url, String proxyHost, int proxyPort, boolean direct)
        throws IOException
    {
        this.direct = direct;
        if(!direct) {
            cachedProxyHost = proxyHost;
            // A negative proxy port means none was given, and getDefaultPort supplies 80.
            cachedProxyPort = proxyPort >= 0 ? proxyPort : getDefaultPort();
        }
        try {
            // Stores the resolved IP text for later security checks and direct connects; if the
            // name cannot be resolved, the raw host name is kept and resolution is retried at
            // connect time.
            address = InetAddress.getByName(url.getHost()).getHostAddress();
        }
        catch(UnknownHostException _ex) {
            address = url.getHost();
        }
        this.url = url;
        port = url.getPort();
        if(port == -1)
            port = getDefaultPort();
        // Constructing therefore opens the connection, and any connect IOException propagates out
        // of the constructor.
        connectSocket();
    }

    public static HttpConnection getConnection(URL url)
        throws IOException
    {
        return getConnection(url, true);
    }

    public static HttpConnection getConnection(URL url, boolean useCache)
        throws IOException
    {
        return getConnection(url, null, -1, useCache);
    }

    public static HttpConnection getConnection(URL url, String proxyHost, int proxyPort, boolean useCache)
        throws IOException
    {
        HttpConnection httpconnection = null;
        if(useCache) {
            // The cache is keyed only by URL, so on a hit the proxyHost and proxyPort arguments
            // are ignored.
            httpconnection = (HttpConnection)keepAliveCache.get(url, null);
            if(httpconnection != null)
                synchronized(httpconnection)
                {
                  // Marks the entry as reused and clears released under the connection's own lock,
                  // so that a later release may pool it again.
                  httpconnection.cached = true;
                  httpconnection.released = false;
                }
        }
        if(httpconnection == null)
            httpconnection = new HttpConnection(url, proxyHost, proxyPort);
        else
        {
            // A new connection is checked by connectSocket, but a pooled one skips that path, so
            // the connect permission is checked here against the new URL's host and port.
            SecurityManager securitymanager = System.getSecurityManager();
            if(securitymanager != null)
                securitymanager.checkConnect(url.getHost(), url.getPort());
            httpconnection.url = url;
        }
        return httpconnection;
    }

    /**
     * Called when a response has been consumed; it decides whether the socket is returned to the
     * pool or closed.
     */
    public void finish()
    {
      // With noKeepAlive set, the method returns without pooling and without closing the socket.
      if(noKeepAlive)
          return;
      --keepAliveCount;
      // checkError flushes the PrintStream and reports any write error it has absorbed, so a
      // connection whose request failed to write is closed rather than reused.
      if(keepAliveCount > 0 && canKeepAlive() && !printStream.checkError())
          release();
      else
            {
              closeSocket();
            }
    }

    /**
     * The released flag makes sure that when several threads call finish on the same connection,
     * it is put into the cache only once.
     */
    protected synchronized void release()
    {
      if (released) return;
      released = true;
      keepAliveCache.put(url, null, this);
    }

        public void removeFromCache()
        {
            // Closes the socket of whatever connection the cache returns for this URL, which may
            // be a different instance from this one.
            HttpConnection httpconnection = (HttpConnection)keepAliveCache.get(url, null);
            if(httpconnection != null)
                httpconnection.closeSocket();
        }


    /**
     * Opens the socket through the inherited createSocket and wraps its output in a PrintStream
     * using charset, with autoflush off so that writeRequest controls when bytes are sent.
     */
    public void connect(String host, int port) throws IOException {
        socket = createSocket(host, port);
        try
        {
            printStream = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, charset);
        }
        catch(UnsupportedEncodingException _ex)
        {
            // An unsupported charset is a setup error rather than a network failure, so it is
            // raised as InternalError instead of IOException.
            throw new InternalError(charset + decode(""));
        }
        // Disables Nagle's algorithm so that small request writes go out at once instead of
        // waiting to be batched.
        socket.setTcpNoDelay(true);
    }
        public boolean usesProxy()
        {
            return false;
        }

        public boolean isCached()
        {
            return cached;
        }

        public void resetSocket() throws IOException, UnknownHostException {
        }

        /*
         * @exception IOException if connection cannot be established.
         */
        private synchronized void connectPrivileged(final String host, final int port) throws IOException {

            // Runs connect with this class's own privileges; run can only throw IOException, so
            // the cast of the wrapped exception cannot fail.
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        connect(host, port);
                        return(null);
                    }
                });
            }
            catch (PrivilegedActionException e) {
                throw (IOException)e.getException();
            }

        }

        /*
         * @exception IOException if connection cannot be established.
         * @exception UnknownHostException if destination host doesn't exist
         */
        private void connectDirect(String host, int port) throws IOException,
                UnknownHostException {

            // Uses the base class's connect rather than this class's overridden one.
            super.connect(host, port);
        }

        private synchronized void connectDirectPrivileged(final String host, final int port)
                throws IOException
        {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run()
                        throws IOException
                    {
                        connectDirect(host, port);
                        return null;
                    }

                });
            }
            catch (PrivilegedActionException e) {
                throw (IOException)e.getException();
            }
        }

        /*
         * Returns true if the address is an IP literal.
         */
        private boolean isIpLiteral(String host) {
            // Null or empty input is rejected before charAt(0) could throw.
            if (host == null || host.length() == 0)
                return false;
            if (host.equalsIgnoreCase(decode(""))) {
                return true;
            }
            if (!Character.isDigit(host.charAt(0))) {
                // If the first character of the string isn't a digit it
                // cannot be an IP address.
                return false;
            }
            // Count the octets and make sure that each one is valid.
            char c;
            char[] s = host.toCharArray();
            int i = 0;
            // This is an IP literal if there are 4 octets, with values
            // between 0 and 255, and the first octet is 127.
            int octets = 0;
            boolean is1stOct = true;
            while (i < s.length) {
                c = s[i]; // c will contain the digit at the start of an octet
                if (c < '0' || c > '9') {
                    return false; // This is not a legal number or separator
                }
                int val = 0;
                // Accumulates decimal digits until a dot or the end of the string; a non-digit
                // anywhere inside a group rejects the host.
                while (c != '.') {
                    if (c < '0' || c > '9') {
                        return false; // e.g. 123@~^.89..456
                    }
                    val = (val * 10) + (c - '0');
                    if (++i >= s.length) {
                        break; // the end-of-string
                    }
                    // check for separate number
                    c = s[i];
                    continue;
                }
                // At this point we are at the end-of-string or a dot
                if (val > 255) {
                    return false;
                }
                if (is1stOct) {
                    is1stOct = false; // for next iteration
                    if (val != 127)
                        return false;
                }
                octets++;
                i++; // skip the dot
            }
            if (octets == 4 && !host.endsWith(""))
                return true;
            return false;
        }


        /**
         * Chooses a route in a fixed order: cached proxy first, then the system proxy, then a
         * direct connection; an IP-literal host never goes through a proxy.
         */
        protected synchronized void connectSocket() throws IOException {
            SecurityManager securitymanager = System.getSecurityManager();
            if(securitymanager != null)
                securitymanager.checkConnect(address, port);
            // A connection kept alive already has an open socket, so a reused connection skips
            // reconnecting after the security check.
            if(keepAlive) {
                return;
            }
            if(url.getHost() == null)
                throw new UnknownHostException(decode("") + url);
            String host = url.getHost().toLowerCase();
            boolean ipLiteral = isIpLiteral(host);
            // The protocol decides the connect routine: this branch uses the base class's connect,
            // while the code after it uses this class's connect, which also sets up printStream.
            if(!url.getProtocol().equals(decode("")) && !url.getProtocol().equals(decode(""))) {
                if(cachedProxyHost != null && !ipLiteral) {
                    connectDirectPrivileged(cachedProxyHost, cachedProxyPort);
                    usingProxy = true;
                    return;
                }
                String systemProxyHost = getSystemProxyHost();
                // The system proxy is skipped when the connection is direct, the host is an IP
                // literal, or either the lowercased host name or its resolved address is listed as
                // non-proxied.
                if(systemProxyHost != null && !direct && !ipLiteral && !isNonProxyHost(host) && !isNonProxyHost(address)) {
                    try {
                        int systemProxyPort = getSystemProxyPort();
                        // On success the proxy is remembered, so a retry through connectSocket
                        // goes straight to it; if connecting fails, the IOException is swallowed
                        // and a direct connection is tried instead.
                        connectDirectPrivileged(systemProxyHost, systemProxyPort);
                        cachedProxyHost = systemProxyHost;
                        cachedProxyPort = systemProxyPort;
                        usingProxy = true;
                        return;
                    }
                    catch(IOException _ex) { }
                }
                // Reached when no proxy applies or the system proxy could not be reached.
                super.connect(address, port);
                usingProxy = false;
                return;
            }
            if(cachedProxyHost != null && !ipLiteral) {
                connectPrivileged(cachedProxyHost, cachedProxyPort);
                usingProxy = true;
                return;
            }
            String systemProxyHost = getSystemProxyHost();
            // Same rules as the branch above, but it connects through connectPrivileged, so
            // printStream is created for the new socket.
            if(systemProxyHost != null && !direct && !ipLiteral && !isNonProxyHost(host) && !isNonProxyHost(address)) {
                try {
                    int systemProxyPort = getSystemProxyPort();
                    connectPrivileged(systemProxyHost, systemProxyPort);

                    cachedProxyHost = systemProxyHost;
                    cachedProxyPort = systemProxyPort;
                    usingProxy = true;
                    return;
                }
                catch(IOException _ex) { }
            }
            connect(address, port);
            usingProxy = false;
        }

    /**
     * A proxy needs the absolute URL as the request target, while a direct server gets only the
     * file part of the URL.
     */
    public String getRequestString()
        throws IOException
    {
        String s = url.getFile();
        if(s == null || s.length() == 0)
            s = "";
        if(usingProxy)
            s = url.toExternalForm();
        // A newline would end the request line early and let the rest of the URL be read as header
        // text, so such URLs are rejected.
        if(s.indexOf('\n') == -1)
            return s;
        else
            throw new MalformedURLException(decode(""));
    }

    public void writeRequest(MessageHeader header)
    {
        // Keeps the header so that a reconnect can resend it; bytes are sent only by the explicit
        // flush.
        requestHeader = header;
        requestHeader.print(printStream);
        printStream.flush();
    }

    public void writeRequest(MessageHeader header, RequestBody body) throws IOException {
      this.requestHeader = header;

      this.requestHeader.print(printStream);
      // The body is kept with the header so that the retry paths can resend the complete request.
      this.body = body;
      if(this.body != null)
        this.body.writeTo(printStream);
      printStream.flush();
    }


    /**
     * Wraps the socket input in a BufferedInputStream, because parseResponse depends on mark and
     * reset to peek at the first bytes.
     */
    public boolean readResponse(MessageHeader header, ResponseCache responseCache, HttpRequest httprequest)
        throws IOException
    {
        try {
            inputStream = socket.getInputStream();
            inputStream = new BufferedInputStream(inputStream);
            return parseResponse(header, responseCache, httprequest);
        }
        catch(SocketTimeoutException sockettimeoutexception) {
            // SocketTimeoutException is a subclass of IOException and is caught first, so a
            // timeout closes the socket and is rethrown without a retry.
            closeSocket();
            throw sockettimeoutexception;
        }
        catch(IOException _ex) {
            closeSocket();
            cached = false;
            // Other I/O failures reconnect and resend the stored request once, then read again by
            // recursion; with retried already set, the second failure is rethrown.
            if(!retried && requestHeader != null) {
                retried = true;
                connectSocket();
                if(usesProxy())
                    httprequest.onProxyReconnect();

                resetSocket();
                writeRequest(requestHeader, body);
                return readResponse(header, responseCache, httprequest);
            }
            throw _ex;
        }
    }

    /**
     * Returns the previous timeout so the caller can restore it afterwards.
     */
    public int setTimeout(int timeout) throws SocketException {
        int oldTimeout = socket.getSoTimeout();
        socket.setSoTimeout(timeout);
        return oldTimeout;
    }

        private boolean parseResponse(MessageHeader header, ResponseCache responseCache, HttpRequest httprequest)
            throws IOException
        {
            // Clears the keep-alive terms of any earlier response before this one is examined.
            keepAliveCount = -1;
            keepAliveTimeout = 0;

            byte firstBytes[] = new byte[8];
            int count = 0;
            boolean httpNotation;
            try {
                int bytesInBuffer = 0;

                // The mark limit of 10 covers the 8 bytes read ahead, so reset can rewind and
                // parseHeader sees the status line from its start.
                inputStream.mark(10);
                do
                {
                    if(bytesInBuffer >= 8)
                        break;
                    // Loops because a single read may return fewer bytes than asked; it stops
                    // after 8 bytes or when the stream ends, with bytesInBuffer holding the number
                    // actually read.
                    count = inputStream.read(firstBytes, bytesInBuffer, 8 - bytesInBuffer);
                    if(count < 0)
                        break;
                    bytesInBuffer += count;
                } while(true);

                String s = null;

                // the response starts with "HTTP/1."
                httpNotation = firstBytes[0] == 72 && firstBytes[1] == 84 && firstBytes[2] == 84 && firstBytes[3] == 80 && firstBytes[4] == 47 && firstBytes[5] == 49 && firstBytes[6] == 46;
                inputStream.reset();



                if (httpNotation) {

                header.parseHeader(inputStream);

                // Through a proxy a first header is tried for the connection directive; a second
                // header is used when that one is absent or when no proxy is used.
                if(usingProxy)
                    s = header.findValue(decode(""));
                if(s == null)
                    s = header.findValue(decode(""));
                    // A matching directive takes its limits from a further header, with defaults
                    // of 50 and 60 through a proxy or 5 and 5 otherwise. When the eighth byte is
                    // 48, keepAliveCount stays -1; otherwise it becomes 1 if a directive value was
                    // found and 5 if none was.
                    if(s != null && s.toLowerCase().equals(decode(""))) {
                        AuthChallenge keepAliveParams = new AuthChallenge(header.findValue(decode("")));
                        if (keepAliveParams != null) {
                            keepAliveCount = keepAliveParams.findInt(decode(""), usingProxy ? 50 : 5);
                            keepAliveTimeout = keepAliveParams.findInt(decode(""), usingProxy ? 60 : 5);
                        }
                    } else
                        if(firstBytes[7] == 48) ; else
                            if(s != null)
                                keepAliveCount = 1;
                            else
                                keepAliveCount = 5;
                }

                else {
                    // Fewer than 8 bytes means the stream ended before a status line arrived; the
                    // request is resent once on a new socket, and after that a SocketException is
                    // thrown.
                    if (bytesInBuffer != 8) {
                        if (!retried && requestHeader != null) {
                            retried = true;
                            cached = false; // this connection is new, not cached.
                            closeSocket();
                            connectSocket();
                            if(usesProxy())
                                httprequest.onProxyReconnect();

                            resetSocket();
                            writeRequest(requestHeader, body);
                            return readResponse(header, responseCache, httprequest);
                        }
                        throw new SocketException(decode(""));
                    }


                    // With 8 bytes but no HTTP prefix, a single header entry is set by hand and
                    // the stream is left where reset put it, so the body starts at its first byte.
                    header.set(decode(""), decode(""));
                }




            }
            catch(IOException _ex) {
                throw _ex;
            }

            int responseCode = -1;

            try {

                // Reads the status code from the status line: for "HTTP/1.1 200 OK", indexOf gives
                // 8, the loop moves past the space to 9, and substring(9, 12) yields "200". Any
                // parsing error leaves responseCode at -1.
                String statResponse = header.getValue(0);
                int codeStart = 0;
                codeStart = statResponse.indexOf(' ');
                while(statResponse.charAt(codeStart) == ' ')
                    codeStart++;
                responseCode = Integer.parseInt(statResponse.substring(codeStart, codeStart + 3));
            }
            catch(Exception _ex) { }
            // A 100 Continue is only an interim reply, so the headers are cleared and the next
            // response on the same stream is parsed by recursion.
            if(responseCode == HTTP_CONTINUE) {
                header.reset();
                return parseResponse(header, responseCache, httprequest);
            }
            int contentLength = -1;
            String transferEncoding = null;
            try {
                transferEncoding = header.findValue(decode(""));
            }
            catch(Exception _ex) { }
            // For chunked transfer, ChunkedInputStream takes over reading the body, the connection
            // is marked keep-alive, and keepAliveCount is raised to 1 if the server gave none.
            if(transferEncoding != null && transferEncoding.equalsIgnoreCase(decode(""))) {
                inputStream = new ChunkedInputStream(inputStream, this, header);
                if(keepAliveCount < 0)
                    keepAliveCount = 1;
                keepAlive = true;
                retried = false;
            }
            else {
                try {
                    contentLength = Integer.parseInt(header.findValue(decode("")));
                }
                catch(Exception _ex) { }
                // Without chunking, reuse requires more than one request remaining and a known
                // body end: a parsed Content-Length, or a 304 or 204 status, which carry no body.
                if(keepAliveCount > 1 && (contentLength >= 0 || responseCode == 304 || responseCode == 204)) {
                    keepAlive = true;
                }
                else if(keepAlive)
                    keepAlive = false;
            }
            // Only a body of known positive length is routed through the response cache; in every
            // other case the cache entry is discarded.
            if(contentLength > 0) {
                responseCache.setSource(url.getFile(), header.findValue(decode("")));
                responseCache.setRange(0, contentLength);
                // KeepAliveCacheStream also takes this connection, while CacheInputStream is used
                // when the connection will not be reused.
                if(canKeepAlive()) {
                    inputStream = new KeepAliveCacheStream(inputStream, responseCache, this);
                    retried = false;
                }
                else {
                    inputStream = new CacheInputStream(inputStream, responseCache);
                }
            }
            else {
                CacheSupport.cache.discard(responseCache);
            }

            // True only when the response began with the HTTP prefix.
            return httpNotation;
        }

        public synchronized InputStream getInputStream()
        {
            return inputStream;
        }

        public OutputStream getOutputStream()
        {
            return printStream;
        }

        public String toString()
        {
            return getClass().getName() + "" + url + "";
        }

        public final boolean canKeepAlive()
        {
            return isKeepAliveAllowed() && keepAlive;
        }

        protected void finalize()
            throws Throwable
        {
        }

        /**
         * Clearing keepAlive first makes canKeepAlive false and makes a later connectSocket open a
         * new socket; close errors, including a null socket, are ignored.
         */
        public void closeSocket() {
            try {
                keepAlive = false;
                socket.close();
            }
            catch(Exception _ex) { }
        }

        public String getProxyHostIfUsed()
        {
            // Returns null for a direct connection even if cachedProxyHost holds a value.
            if (!usingProxy) return null;
            return cachedProxyHost;
        }

          public int getProxyPort()
          {
            // Returns the stored port whether or not a proxy is in use, so it is -1 for a
            // connection that never had one.
            return cachedProxyPort;
          }


    // Decodes a string obfuscated with a repeating five-value XOR key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0: key = 26; break;
                case 1: key = 56; break;
                case 2: key = 32; break;
                case 3: key = 8; break;
                default: key = 110; break;
            }
            // Each character is XORed with a key that cycles through five values by position, so
            // the same routine applied to its own output gives back the input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
