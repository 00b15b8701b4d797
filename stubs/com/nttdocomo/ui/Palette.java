// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.Palette.
package com.nttdocomo.ui;

/** Colour entries (ARGB ints, drawn opaque) for a PalettedImage. */
public class Palette {
    private final int[] entries;
    int version;   // bumped on every change, so images redraw

    public Palette(int count) {
        entries = new int[count];
    }

    public int getEntryCount() {
        return entries.length;
    }

    public int getEntry(int index) {
        return entries[index];
    }

    public void setEntry(int index, int color) {
        entries[index] = color;
        version++;
    }
}
