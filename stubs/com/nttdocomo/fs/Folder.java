// Stand-in for the phone runtime (i-appli): com.nttdocomo.fs.Folder, a host directory.
package com.nttdocomo.fs;

import java.io.FileNotFoundException;

/** A folder on the memory card. */
public class Folder {
    private final java.io.File dir;

    Folder(java.io.File dir) {
        this.dir = dir;
    }

    /** The named file; fails when it does not exist. */
    public File getFile(String name) throws FileNotFoundException {
        java.io.File f = new java.io.File(dir, name);
        if (!f.isFile()) {
            throw new FileNotFoundException(f.getPath());
        }
        return new File(f);
    }
}
