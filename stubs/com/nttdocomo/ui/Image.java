// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.Image, an ARGB BufferedImage.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

/** An image; its alpha (0-255) applies to every later draw of it. */
public abstract class Image {
    BufferedImage pixels;   // null once disposed
    int width;
    int height;
    int alpha = 255;
    boolean disposed;

    Image() {
    }

    /** A new image, filled white. */
    public static Image createImage(int w, int h) {
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("image size " + w + "x" + h);
        }
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = b.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return wrap(b);
    }

    static Image wrap(BufferedImage b) {
        Image img = new Plain();
        img.pixels = b;
        img.width = b.getWidth();
        img.height = b.getHeight();
        return img;
    }

    public Graphics getGraphics() {
        if (disposed) {
            throw new IllegalStateException("image disposed");
        }
        return Graphics.create(pixels, null);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setAlpha(int a) {
        alpha = a < 0 ? 0 : a > 255 ? 255 : a;
    }

    /** Later draws of a disposed image draw nothing. */
    public void dispose() {
        disposed = true;
        pixels = null;
    }

    // The ARGB pixels to draw, or null once disposed.
    BufferedImage pixels() {
        return pixels;
    }

    private static final class Plain extends Image {
    }
}
