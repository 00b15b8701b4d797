// Stand-in for the phone runtime (i-appli): com.nttdocomo.fs.File, a host file.
package com.nttdocomo.fs;

import java.io.IOException;

/** A file on the memory card. */
public class File {
    private final java.io.File path;

    File(java.io.File path) {
        this.path = path;
    }

    public void delete() throws IOException {
        if (!path.delete()) {
            throw new IOException("cannot delete " + path);
        }
    }
}
