/* Stand-in for a hardware-token (PKCS#11) provider's type, which is a device and not rebuilt: an RSA private key held on a token. */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateKey;

public interface PKCS11RSAPrivateKey extends RSAPrivateKey
{
}
