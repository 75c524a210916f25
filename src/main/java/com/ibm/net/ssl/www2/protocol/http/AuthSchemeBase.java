package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;

/**
 * One HTTP authentication scheme instance, for a server (<code>'s'</code>) or
 * a proxy (<code>'p'</code>), in a realm.
 */
abstract class AuthSchemeBase {

    /** <code>'s'</code> for a server, <code>'p'</code> for a proxy */
    char target;
    String authRealm;

    AuthSchemeBase(char target, char schemeChar, URL url, String authRealm) {
        this.target = target;
        this.authRealm = authRealm;
    }

    AuthSchemeBase(char target, char schemeChar, String host, int port, String authRealm) {
        this.target = target;
        this.authRealm = authRealm;
    }

    abstract boolean isProxyAuth();

    /** The name of the header that carries this scheme's credentials. */
    abstract String schemeName();

    abstract String buildRequestPath(URL url, String method);

    abstract boolean parseAuthInfo(String info);

    /** Answers the challenge by setting the credentials header on the request. */
    abstract boolean authenticateRequest(HttpRequest request, AuthChallenge challenge, String rawChallenge);

    /** Checks the server's authentication information after a success. */
    public abstract void checkAuthInfo(String info, String method, URL url) throws IOException;
}
