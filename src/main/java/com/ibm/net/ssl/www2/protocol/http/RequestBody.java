package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The body of a request; it may be written more than once, when the request
 * is sent again.
 */
public interface RequestBody {

    void writeTo(PrintStream out) throws IOException;
}
