package game;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * Scratchpad URL-based read/write for persistent data.
 *
 * All record data is accessed via scratchpad:///0;pos=N URLs.
 */
public final class ScratchpadStorage {

    static {
        new ScratchpadStorage();
    }

    private ScratchpadStorage() {
    }

    // =========================================================================
    // Read
    // =========================================================================

    /**
     * Read record data via scratchpad://… URL at given offset.
     */
    public static byte[] readRecord(int address, int size) {
        // Returns a buffer of size bytes, or null on any failure. Reads go on until the buffer is
        // full; only bytes past the end of the stream stay zero.
        InputStream in = null;
        byte[] buf = null;
        try {
            buf = new byte[size];
            String url = "scratchpad:///0;pos=" + address;
            in = Connector.openInputStream(url);
            int n = 0, r = 0;
            while (n < size && (r = in.read(buf, n, size - n)) >= 0) {
                n += r;
            }
            in.close();
        } catch (Exception ex) {
            buf = null;
            // The stream is closed on a failed read as well.
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
        return buf;
    }

    // =========================================================================
    // Write
    // =========================================================================

    /**
     * Write record data via scratchpad://… URL at given offset.
     */
    public static boolean writeRecord(int offset, byte[] data) {
        // True only when both the write and the close complete; any exception gives false.
        OutputStream out = null;
        boolean success = false;
        try {
            String url = "scratchpad:///0;pos=" + offset;
            out = Connector.openOutputStream(url);
            out.write(data);
            out.close();
            success = true;
        } catch (Exception ex) {
            // The stream is closed on a failed write as well; the result stays false.
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Write a single byte value to the scratchpad record.
     */
    public static boolean writeByte(int offset, byte value) {
        // A one-byte write through writeRecord, with the same result rule.
        byte[] buf = new byte[1];
        buf[0] = value;
        return writeRecord(offset, buf);
    }
}
