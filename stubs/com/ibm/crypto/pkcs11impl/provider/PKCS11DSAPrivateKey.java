/* Stand-in for a hardware-token (PKCS#11) provider's type, which is a device and not rebuilt: a DSA private key held on a token. */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.DSAPrivateKey;

public interface PKCS11DSAPrivateKey extends DSAPrivateKey
{
}
