package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider of the library: registers its SSL context for SSL 3.0 and
 * TLS 1.0 under the usual protocol names. Install it with
 * {@code Security.addProvider(new TlsProvider())} and ask for
 * {@code SSLContext.getInstance("TLS", provider)}.
 */
public final class TlsProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public TlsProvider() {
        super("SecurityTLS", "1.0", "SSL 3.0 and TLS 1.0 sockets, server sockets and engines");
        String[] names = { "TLS", "TLSv1", "SSL", "SSLv3" };
        for (int i = 0; i < names.length; i++) {
            putService(new Service(this, "SSLContext", names[i], HandshakeConfig.class.getName(), null, null) {
                public Object newInstance(Object parameter) {
                    return new HandshakeConfig();
                }
            });
        }
    }
}
