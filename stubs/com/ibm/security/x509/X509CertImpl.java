/* Small working replacement of outside code: an X.509 certificate with typed access to its extensions. */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate
{
  /**
   * Returns the extension with the given OID parsed, or null when the certificate does not have it.
   * The Netscape certificate-type extension is the one this replacement parses.
   */
  public Extension getExtension(ObjectIdentifier oid) throws IOException
  {
    byte[] value = getExtensionValue(oid.toString());
    if (value == null) {
      return null;
    }
    if (!oid.equals(NetscapeCertTypeExtension.NetscapeCertType_Id)) {
      throw new IOException("extension not supported: " + oid);
    }
    byte[] octets = new DerInputStream(value).getOctetString();
    return new NetscapeCertTypeExtension(new DerValue(octets).getUnalignedBitString().toByteArray());
  }
}
