/* Small working replacement of outside code: the Netscape certificate-type extension (a BIT STRING of usage flags). */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension extends Extension
{
  public static final ObjectIdentifier NetscapeCertType_Id =
      new ObjectIdentifier("2.16.840.1.113730.1.1");

  /** Names of bits 0..7. */
  private static final List NAMES = Arrays.asList(new String[] {
      "ssl_client", "ssl_server", "s_mime", "object_signing", "reserved",
      "ssl_ca", "s_mime_ca", "object_signing_ca"});

  private final byte[] bits;

  /** @param bitString the bytes of the extension's BIT STRING, bit 0 first */
  public NetscapeCertTypeExtension(byte[] bitString)
  {
    bits = bitString.clone();
  }

  /** Whether the named certificate-type bit is set. */
  public Object get(String name) throws IOException
  {
    int bit = NAMES.indexOf(name);
    if (bit < 0) {
      throw new IOException("unknown Netscape certificate type: " + name);
    }
    return Boolean.valueOf(bit / 8 < bits.length && (bits[bit / 8] & (0x80 >>> (bit % 8))) != 0);
  }
}
