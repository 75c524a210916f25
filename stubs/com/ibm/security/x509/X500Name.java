/* Small working replacement of outside code: an X.500 distinguished name, parsed with Bouncy Castle's ASN.1 classes. */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class X500Name implements Principal
{
  public static final ObjectIdentifier commonName_oid = new ObjectIdentifier("2.5.4.3");

  private final org.bouncycastle.asn1.x500.X500Name name;

  /** @param encoded the DER encoding of the name */
  public X500Name(byte[] encoded) throws IOException
  {
    name = org.bouncycastle.asn1.x500.X500Name.getInstance(RFC4519Style.INSTANCE,
        ASN1Primitive.fromByteArray(encoded));
  }

  /** The value of the last (most specific) attribute of type {@code oid}, or null when there is none. */
  public DerValue findMostSpecificAttribute(ObjectIdentifier oid)
  {
    RDN[] rdns = name.getRDNs();
    for (int i = rdns.length - 1; i >= 0; i--) {
      AttributeTypeAndValue[] atvs = rdns[i].getTypesAndValues();
      for (int j = 0; j < atvs.length; j++) {
        if (atvs[j].getType().getId().equals(oid.toString())) {
          return new DerValue(atvs[j].getValue());
        }
      }
    }
    return null;
  }

  public String getName()
  {
    return name.toString();
  }
}
