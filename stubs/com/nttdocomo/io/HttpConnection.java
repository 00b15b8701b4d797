// Stand-in for the phone runtime (i-appli): com.nttdocomo.io.HttpConnection.
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/** An HTTP request: set the method, write the body, connect, then read the reply. */
public interface HttpConnection extends Connection {
    void setRequestMethod(String method) throws IOException;

    OutputStream openOutputStream() throws IOException;

    void connect() throws IOException;

    int getResponseCode() throws IOException;

    String getHeaderField(String name) throws IOException;

    InputStream openInputStream() throws IOException;
}
