/* Stand-in for a hardware-token (PKCS#11) provider's type, which is a device and not rebuilt: the key size and token
   attributes of an RSA key pair to generate, handed to the token's key pair generator. */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec
{
  public final int keySize;
  public final String label;
  public final String id;
  public final String subject;
  public final Boolean token;
  public final Boolean privateKey;
  public final Boolean sensitive;
  public final Boolean sign;
  public final Boolean decrypt;
  public final Object attributes;

  public PKCS11RSAKeyPairParameterSpec(int keySize, String label, String id, String subject, Boolean token,
      Boolean privateKey, Boolean sensitive, Boolean sign, Boolean decrypt, Object attributes)
  {
    this.keySize = keySize;
    this.label = label;
    this.id = id;
    this.subject = subject;
    this.token = token;
    this.privateKey = privateKey;
    this.sensitive = sensitive;
    this.sign = sign;
    this.decrypt = decrypt;
    this.attributes = attributes;
  }
}
