/* Small working replacement of outside code: an input stream over several ByteBuffers, read in turn, that advances their positions. */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferArrayInputStream extends InputStream
{
  private final ByteBuffer[] buffers;

  private int current;

  public ByteBufferArrayInputStream(ByteBuffer[] buffers)
  {
    this.buffers = buffers;
  }

  public int read()
  {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
  }

  public int read(byte[] b, int off, int len)
  {
    if (len == 0) {
      return 0;
    }
    while (current < buffers.length && !buffers[current].hasRemaining()) {
      current++;
    }
    if (current == buffers.length) {
      return -1;
    }
    int n = Math.min(len, buffers[current].remaining());
    buffers[current].get(b, off, n);
    return n;
  }

  public int available()
  {
    int n = 0;
    for (int i = current; i < buffers.length; i++) {
      n += buffers[i].remaining();
    }
    return n;
  }
}
