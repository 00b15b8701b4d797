// Stand-in for the phone runtime (i-appli): javax.microedition.io.Connector with the
// resource:, scratchpad: and http: schemes.
package javax.microedition.io;

import com.nttdocomo.io.HttpConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * resource:///x/y reads the class path resource x/y. scratchpad:///0;pos=N reads or writes the
 * scratchpad file (system property doja.scratchpad, default scratchpad.bin) in place from offset
 * N; bytes never written read as 0. http:// goes through HttpURLConnection.
 */
public final class Connector {
    private static final long SCRATCHPAD_SIZE = 100 * 1024;   // readable length of the scratchpad

    private Connector() {
    }

    /** Only http(s) URLs; mode 1 read, 3 read-write; timeouts asks for a time limit. */
    public static Connection open(String url, int mode, boolean timeouts) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts flag sets fixed 30-second connect and read limits here; in CLDC it only
            // asks for timeout exceptions and leaves the period to the implementation.
            if (timeouts) {
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);
            }
            // Any mode is accepted and only bit 2 (write) is looked at, whereas CLDC throws
            // IllegalArgumentException for a mode other than READ, WRITE or READ_WRITE.
            c.setDoOutput((mode & 2) != 0);
            return new Http(c);
        }
        // Every other scheme, including the resource: and scratchpad: ones handled below, fails
        // here with a plain IOException, where CLDC throws its subclass
        // ConnectionNotFoundException for an unsupported protocol.
        throw new IOException("cannot open " + url);
    }

    public static InputStream openInputStream(String url) throws IOException {
        if (url.startsWith("resource:///")) {
            String name = url.substring("resource:///".length());
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = (cl != null ? cl : Connector.class.getClassLoader()).getResourceAsStream(name);
            if (in == null) {
                throw new IOException("no resource " + name);
            }
            // whole in memory: available() is the remainder and one read fills the buffer
            try (in) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
        if (url.startsWith("scratchpad:///")) {
            Pad pad = new Pad(url);
            return new PadInput(pad.file, pad.pos);
        }
        // http URLs are refused here although open accepts them; in CLDC openInputStream(name) is
        // open(name, READ) followed by opening that connection's input stream.
        throw new IOException("cannot read " + url);
    }

    public static OutputStream openOutputStream(String url) throws IOException {
        if (url.startsWith("scratchpad:///")) {
            Pad pad = new Pad(url);
            File parent = pad.file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            return new PadOutput(pad.file, pad.pos);
        }
        // http URLs are refused here too, while CLDC's openOutputStream(name) opens whatever
        // open(name, WRITE) can.
        throw new IOException("cannot write " + url);
    }

    // "scratchpad:///n;pos=N": scratchpad n (n > 0 gets the suffix .n) at offset N.
    private static final class Pad {
        final File file;
        final long pos;

        Pad(String url) throws IOException {
            String[] parts = url.substring("scratchpad:///".length()).split(";");
            long p = 0;
            int index;
            try {
                index = Integer.parseInt(parts[0].trim());
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].startsWith("pos=")) {
                        p = Long.parseLong(parts[i].substring(4).trim());
                    }
                }
            } catch (NumberFormatException e) {
                throw new IOException("bad scratchpad URL " + url);
            }
            if (index < 0 || p < 0) {
                throw new IOException("bad scratchpad URL " + url);
            }
            String path = System.getProperty("doja.scratchpad", "scratchpad.bin");
            file = new File(index == 0 ? path : path + "." + index);
            pos = p;
        }
    }

    private static final class PadInput extends InputStream {
        private final RandomAccessFile raf;   // null when the file does not exist yet
        private final long size;
        private long pos;

        PadInput(File file, long pos) throws IOException {
            this.raf = file.isFile() ? new RandomAccessFile(file, "r") : null;
            this.size = Math.max(SCRATCHPAD_SIZE, raf != null ? raf.length() : 0);
            this.pos = pos;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (pos >= size) {
                return -1;
            }
            int n = (int) Math.min(len, size - pos);
            int fromFile = 0;
            if (raf != null && pos < raf.length()) {
                fromFile = (int) Math.min(n, raf.length() - pos);
                raf.seek(pos);
                raf.readFully(b, off, fromFile);
            }
            java.util.Arrays.fill(b, off + fromFile, off + n, (byte) 0);
            pos += n;
            return n;
        }

        @Override
        public int available() {
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, size - pos));
        }

        @Override
        public void close() throws IOException {
            if (raf != null) {
                raf.close();
            }
        }
    }

    private static final class PadOutput extends OutputStream {
        private final RandomAccessFile raf;

        PadOutput(File file, long pos) throws IOException {
            raf = new RandomAccessFile(file, "rw");
            raf.seek(pos);
        }

        @Override
        public void write(int b) throws IOException {
            raf.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            raf.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            raf.close();
        }
    }

    private static final class Http implements HttpConnection {
        private final HttpURLConnection c;

        Http(HttpURLConnection c) {
            this.c = c;
        }

        @Override
        public void setRequestMethod(String method) throws IOException {
            c.setRequestMethod(method);
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            c.setDoOutput(true);
            return c.getOutputStream();
        }

        @Override
        public void connect() throws IOException {
            c.connect();
        }

        @Override
        public int getResponseCode() throws IOException {
            return c.getResponseCode();
        }

        @Override
        public String getHeaderField(String name) {
            return c.getHeaderField(name);
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return c.getInputStream();
        }

        @Override
        public void close() {
            c.disconnect();
        }
    }
}
