/* Small working replacement of outside code: one DER value, decoded with Bouncy Castle's ASN.1 classes. */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UniversalString;

public class DerValue
{
  private final ASN1Primitive value;

  public DerValue(byte[] encoded) throws IOException
  {
    value = ASN1Primitive.fromByteArray(encoded);
  }

  public DerValue(ASN1Encodable value)
  {
    this.value = value.toASN1Primitive();
  }

  /** The text of a string type (UTF8String, PrintableString, IA5String, T61String, BMPString, UniversalString, ...). */
  public String getAsString() throws IOException
  {
    if (value instanceof ASN1UniversalString) {
      return new String(((ASN1UniversalString) value).getOctets(), "UTF-32BE");
    }
    if (value instanceof ASN1String && !(value instanceof ASN1BitString)) {
      return ((ASN1String) value).getString();
    }
    throw new IOException("DER value is not a string type");
  }

  public BitArray getUnalignedBitString() throws IOException
  {
    if (!(value instanceof ASN1BitString)) {
      throw new IOException("DER value is not a BIT STRING");
    }
    return new BitArray(((ASN1BitString) value).getBytes());
  }
}
