// Stand-in for the phone runtime (i-appli): com.nttdocomo.device.StorageDevice.
package com.nttdocomo.device;

import com.nttdocomo.fs.DoJaAccessToken;
import com.nttdocomo.fs.Folder;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * The memory card "/ext0": a host folder named by the system property doja.ext0 (default
 * "ext0" in the working directory).
 */
public class StorageDevice {
    private final java.io.File dir;

    private StorageDevice(java.io.File dir) {
        this.dir = dir;
    }

    public static StorageDevice getInstance(String name) {
        if (!"/ext0".equals(name)) {
            throw new IllegalArgumentException("no device " + name);
        }
        return new StorageDevice(new java.io.File(System.getProperty("doja.ext0", "ext0")));
    }

    /** The card's folder; fails when the folder does not exist. */
    public Folder getFolder(DoJaAccessToken token) throws IOException {
        if (token == null) {
            throw new SecurityException("no access token");
        }
        if (!dir.isDirectory()) {
            throw new IOException("no memory card at " + dir);
        }
        try {
            // Folder's constructor is internal to the fs package
            Constructor<Folder> c = Folder.class.getDeclaredConstructor(java.io.File.class);
            c.setAccessible(true);
            return c.newInstance(dir);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
