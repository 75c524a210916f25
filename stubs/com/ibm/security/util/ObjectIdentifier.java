/* Small working replacement of outside code (an OID value type); the OID syntax is checked by Bouncy Castle. */
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier
{
  private final String id;

  public ObjectIdentifier(String id)
  {
    this.id = new ASN1ObjectIdentifier(id).getId();
  }

  public boolean equals(Object obj)
  {
    return (obj instanceof ObjectIdentifier) && id.equals(((ObjectIdentifier) obj).id);
  }

  public int hashCode()
  {
    return id.hashCode();
  }

  /** The dotted form, e.g. 2.5.4.3. */
  public String toString()
  {
    return id;
  }
}
