// Stand-in for the phone runtime (i-appli): javax.microedition.io.Connection.
package javax.microedition.io;

import java.io.IOException;

/** What Connector.open returns. */
public interface Connection {
    void close() throws IOException;
}
