// Stand-in for the platform's native NTLM support, which this machine lacks: a small working
// replacement that hands the NTLM messages to Apache httpclient's NTLMScheme and its engine.
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * The NTLM message sequence of one request: the negotiate message first, then
 * the authenticate message that answers the server's challenge.
 */
class NTLMAuthSequence {

    private NTLMScheme scheme = new NTLMScheme();
    private NTCredentials credentials;

    NTLMAuthSequence(String userName, String password, String domain) {
        credentials = new NTCredentials(userName, password, null, domain);
    }

    /**
     * Returns the next message as a base64 token: the negotiate message when
     * <code>challenge</code> is null, else the authenticate message answering
     * the server's base64 challenge token.
     */
    String getAuthHeader(String challenge) throws IOException {
        try {
            scheme.processChallenge(new BasicHeader("WWW-Authenticate",
                                                    challenge == null ? "NTLM" : "NTLM " + challenge));
            Header header = scheme.authenticate(credentials, new BasicHttpRequest("GET", "/"), null);
            String value = header.getValue();
            return value.substring(value.indexOf(' ') + 1);
        }
        catch (MalformedChallengeException e) {
            throw new IOException(e.getMessage(), e);
        }
        catch (AuthenticationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
