package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;

/**
 * One HTTP request, as the caller of the connection drives it: its URL and
 * method, the headers the authentication schemes set, and the NTLM message
 * sequence kept across its round trips.
 */
public abstract class HttpRequest {

    /** the <code>NTLMAuthSequence</code> of this request, once NTLM has begun */
    Object ntlmSequence;

    public abstract URL getURL();

    public abstract String getMethod();

    public abstract void setHeader(String name, String value);

    /**
     * Called when the connection has been made again through a proxy.
     */
    public abstract void onProxyReconnect() throws IOException;
}
