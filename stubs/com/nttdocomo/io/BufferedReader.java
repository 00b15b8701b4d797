// Stand-in for the phone runtime (i-appli): com.nttdocomo.io.BufferedReader.
package com.nttdocomo.io;

import java.io.Reader;

/** A buffered character reader. */
public class BufferedReader extends java.io.BufferedReader {
    public BufferedReader(Reader in) {
        super(in);
    }
}
