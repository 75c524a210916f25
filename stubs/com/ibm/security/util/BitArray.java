/* Small working replacement of outside code: the bits of a DER BIT STRING (unused trailing bits are zero). */
package com.ibm.security.util;

public class BitArray
{
  private final byte[] bits;

  public BitArray(byte[] bits)
  {
    this.bits = bits.clone();
  }

  public byte[] toByteArray()
  {
    return bits.clone();
  }
}
