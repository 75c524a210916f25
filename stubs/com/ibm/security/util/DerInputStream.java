/* Small working replacement of outside code: a reader of DER values, backed by Bouncy Castle's ASN1InputStream. */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream
{
  private final ASN1InputStream in;

  public DerInputStream(byte[] data)
  {
    in = new ASN1InputStream(data);
  }

  /** Reads the next value, which must be an OCTET STRING, and returns its contents. */
  public byte[] getOctetString() throws IOException
  {
    ASN1Primitive obj = in.readObject();
    if (!(obj instanceof ASN1OctetString)) {
      throw new IOException("DER OCTET STRING expected");
    }
    return ((ASN1OctetString) obj).getOctets();
  }
}
