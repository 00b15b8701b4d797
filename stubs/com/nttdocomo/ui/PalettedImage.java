// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.PalettedImage, a GIF kept as indices.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A GIF drawn through a palette that can be swapped; the GIF's transparent index stays clear. */
public class PalettedImage extends Image {
    private final int[] indices;
    private final int transparent;     // -1: none
    private Palette palette;
    private Palette drawnPalette;
    private int drawnVersion;

    private PalettedImage(int w, int h, int[] indices, int transparent, Palette palette) {
        this.width = w;
        this.height = h;
        this.indices = indices;
        this.transparent = transparent;
        this.palette = palette;
        this.pixels = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    public static PalettedImage createPalettedImage(byte[] gif) {
        BufferedImage b;
        try {
            ImageIO.setUseCache(false);
            b = ImageIO.read(new ByteArrayInputStream(gif));
        } catch (IOException e) {
            throw new IllegalArgumentException("bad image data", e);
        }
        if (b == null || !(b.getColorModel() instanceof IndexColorModel)) {
            throw new IllegalArgumentException("not a paletted GIF");
        }
        IndexColorModel cm = (IndexColorModel) b.getColorModel();
        Palette p = new Palette(cm.getMapSize());
        for (int i = 0; i < cm.getMapSize(); i++) {
            p.setEntry(i, cm.getRGB(i) | 0xFF000000);
        }
        int w = b.getWidth();
        int h = b.getHeight();
        int[] idx = b.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
        return new PalettedImage(w, h, idx, cm.getTransparentPixel(), p);
    }

    public Palette getPalette() {
        return palette;
    }

    public void setPalette(Palette p) {
        if (p == null) {
            throw new NullPointerException("palette");
        }
        palette = p;
    }

    @Override
    public Graphics getGraphics() {
        throw new UnsupportedOperationException("paletted images are read-only");
    }

    @Override
    BufferedImage pixels() {
        if (disposed) {
            return null;
        }
        if (drawnPalette != palette || drawnVersion != palette.version) {
            int n = palette.getEntryCount();
            int[] argb = new int[indices.length];
            for (int i = 0; i < argb.length; i++) {
                int k = indices[i];
                argb[i] = (k == transparent || k >= n) ? 0 : (palette.getEntry(k) | 0xFF000000);
            }
            pixels.setRGB(0, 0, width, height, argb, 0, width);
            drawnPalette = palette;
            drawnVersion = palette.version;
        }
        return pixels;
    }
}
