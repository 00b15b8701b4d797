// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.Graphics, drawing with Java2D.
package com.nttdocomo.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.reflect.Constructor;

/**
 * Draws into one surface (a canvas back buffer or an image). Colours are ARGB ints; alpha blends.
 * Coordinates are relative to the origin; the clip is kept in surface coordinates.
 */
public class Graphics {
    private final BufferedImage target;
    private final Canvas owner;          // the canvas whose back buffer this is, or null
    private int color = 0xFF000000;
    private Font font;
    private int originX;
    private int originY;
    private Rectangle clip;              // null: the whole surface
    private int flipMode;
    private int lockCount;
    private Ratio blend;                 // set by Graphics2.setRenderMode, null: normal

    Graphics(BufferedImage target, Canvas owner) {
        this.target = target;
        this.owner = owner;
        this.font = Font.getFont(0x200);
    }

    /** A copy sharing the surface, with the same state. */
    protected Graphics(Graphics src) {
        this.target = src.target;
        this.owner = src.owner;
        this.color = src.color;
        this.font = src.font;
        this.originX = src.originX;
        this.originY = src.originY;
        this.clip = src.clip == null ? null : new Rectangle(src.clip);
        this.flipMode = src.flipMode;
        this.blend = src.blend;
    }

    // Graphics handed out are the optional Graphics2, so callers may cast to it.
    private static Constructor<?> extended;

    static Graphics create(BufferedImage target, Canvas owner) {
        return extend(new Graphics(target, owner));
    }

    private static synchronized Graphics extend(Graphics g) {
        try {
            if (extended == null) {
                extended = Class.forName("com.nttdocomo.opt.ui.Graphics2").getDeclaredConstructor(Graphics.class);
                extended.setAccessible(true);
            }
            return (Graphics) extended.newInstance(g);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return g;
        }
    }

    // ---- colours

    public static int getColorOfRGB(int r, int g, int b) {
        return getColorOfRGB(r, g, b, 255);
    }

    public static int getColorOfRGB(int r, int g, int b, int a) {
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /** Only name 0 (black) is used. */
    public static int getColorOfName(int name) {
        if (name != 0) {
            throw new IllegalArgumentException("colour name " + name);
        }
        return 0xFF000000;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    // ---- state

    public void setColor(int c) {
        color = c;
    }

    public void setFont(Font f) {
        if (f != null) {
            font = f;
        }
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /** Intersects the clip with the rectangle (origin-relative). */
    public void clipRect(int x, int y, int w, int h) {
        Rectangle r = new Rectangle(x + originX, y + originY, Math.max(w, 0), Math.max(h, 0));
        Rectangle base = clip != null ? clip : new Rectangle(0, 0, target.getWidth(), target.getHeight());
        Rectangle c = base.intersection(r);
        clip = c.isEmpty() ? new Rectangle(0, 0, 0, 0) : c;
    }

    public void clearClip() {
        clip = null;
    }

    /** 0 none, 1 horizontal, 2 vertical, 3 rotate 180, 4 left, 5 right, 6/7 mirrored left/right. */
    public void setFlipMode(int mode) {
        flipMode = mode;
    }

    /** Used by Graphics2.setRenderMode: mode 1 mixes src*srcRatio + dst*dstRatio (of 255). */
    protected final void setBlend(int mode, int srcRatio, int dstRatio) {
        blend = mode == 1 ? new Ratio(srcRatio, dstRatio, 255) : null;
    }

    public Graphics copy() {
        return extend(new Graphics(this));
    }

    public void lock() {
        lockCount++;
    }

    /** Ends a lock; a canvas shows its frame when forced or when the last lock ends. */
    public void unlock(boolean forced) {
        if (lockCount > 0) {
            lockCount--;
        }
        if (owner != null && (forced || lockCount == 0)) {
            owner.present();
        }
    }

    // ---- shapes and text

    private Graphics2D begin() {
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        if (clip != null) {
            g.setClip(clip);
        }
        g.translate(originX, originY);
        if (blend != null) {
            g.setComposite(blend);
        }
        g.setColor(new Color(color, true));
        return g;
    }

    public void fillRect(int x, int y, int w, int h) {
        Graphics2D g = begin();
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /** Outline covering w+1 by h+1 pixels. */
    public void drawRect(int x, int y, int w, int h) {
        Graphics2D g = begin();
        g.drawRect(x, y, w, h);
        g.dispose();
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        Graphics2D g = begin();
        g.drawLine(x1, y1, x2, y2);
        g.dispose();
    }

    /** y is the baseline. */
    public void drawString(String s, int x, int y) {
        String t = Font.printable(s);
        if (t.isEmpty()) {
            return;
        }
        Graphics2D g = begin();
        g.setFont(font.awt());
        g.drawString(t, x, y);
        g.dispose();
    }

    /** Fills with the canvas background colour (white for images), replacing what is there. */
    public void clearRect(int x, int y, int w, int h) {
        Graphics2D g = begin();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(owner != null ? owner.getBackground() : 0xFFFFFFFF, true));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    // ---- pixels

    public void getPixels(int x, int y, int w, int h, int[] pixels, int off) {
        target.getRGB(x + originX, y + originY, w, h, pixels, off, w);
    }

    public void setPixels(int x, int y, int w, int h, int[] pixels, int off) {
        target.setRGB(x + originX, y + originY, w, h, pixels, off, w);
    }

    // ---- images

    public void drawImage(Image img, int x, int y) {
        drawImage(img, x, y, 0, 0, img.getWidth(), img.getHeight());
    }

    /** Draws the source rectangle (sx, sy, w, h) at (dx, dy). */
    public void drawImage(Image img, int dx, int dy, int sx, int sy, int w, int h) {
        blit(img, AffineTransform.getTranslateInstance(dx, dy), sx, sy, w, h);
    }

    /** m = {m00, m01, m02, m10, m11, m12} in 4096ths. */
    public void drawImage(Image img, int[] m) {
        drawImage(img, m, 0, 0, img.getWidth(), img.getHeight());
    }

    public void drawImage(Image img, int[] m, int sx, int sy, int w, int h) {
        AffineTransform t = new AffineTransform(m[0] / 4096.0, m[3] / 4096.0, m[1] / 4096.0,
                m[4] / 4096.0, m[2] / 4096.0, m[5] / 4096.0);
        blit(img, t, sx, sy, w, h);
    }

    private void blit(Image img, AffineTransform place, int sx, int sy, int w, int h) {
        BufferedImage src = img.pixels();
        if (src == null) {
            return; // disposed
        }
        int x0 = Math.max(sx, 0);
        int y0 = Math.max(sy, 0);
        int x1 = Math.min(sx + w, src.getWidth());
        int y1 = Math.min(sy + h, src.getHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        AffineTransform t = new AffineTransform(place);
        t.concatenate(flip(flipMode, w, h));
        t.translate(x0 - sx, y0 - sy);
        Graphics2D g = begin();
        int a = img.alpha;
        if (blend != null) {
            g.setComposite(new Ratio(blend.src, blend.dst, a));
        } else if (a < 255) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a / 255f));
        }
        g.drawImage(src.getSubimage(x0, y0, x1 - x0, y1 - y0), t, null);
        g.dispose();
    }

    // The flip or rotation inside a w by h box anchored at its top left.
    private static AffineTransform flip(int mode, int w, int h) {
        switch (mode) {
            case 1: return new AffineTransform(-1, 0, 0, 1, w, 0);
            case 2: return new AffineTransform(1, 0, 0, -1, 0, h);
            case 3: return new AffineTransform(-1, 0, 0, -1, w, h);
            case 4: return new AffineTransform(0, -1, 1, 0, 0, w);   // (u,v) -> (v, w-u)
            case 5: return new AffineTransform(0, 1, -1, 0, h, 0);   // (u,v) -> (h-v, u)
            case 6: return new AffineTransform(0, 1, 1, 0, 0, 0);    // (u,v) -> (v, u)
            case 7: return new AffineTransform(0, -1, -1, 0, h, w);  // (u,v) -> (h-v, w-u)
            default: return new AffineTransform();
        }
    }

    // Mix of source and destination by ratios out of 255, weighted by source alpha.
    private static final class Ratio implements Composite, CompositeContext {
        final int src;
        final int dst;
        final int alpha;
        private ColorModel srcModel;
        private ColorModel dstModel;

        Ratio(int src, int dst, int alpha) {
            this.src = clamp(src);
            this.dst = clamp(dst);
            this.alpha = clamp(alpha);
        }

        @Override
        public CompositeContext createContext(ColorModel s, ColorModel d, RenderingHints hints) {
            Ratio r = new Ratio(src, dst, alpha);
            r.srcModel = s;
            r.dstModel = d;
            return r;
        }

        @Override
        public void compose(Raster s, Raster dIn, WritableRaster dOut) {
            int w = Math.min(s.getWidth(), dIn.getWidth());
            int h = Math.min(s.getHeight(), dIn.getHeight());
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sp = srcModel.getRGB(s.getDataElements(s.getMinX() + x, s.getMinY() + y, null));
                    int dp = dstModel.getRGB(dIn.getDataElements(dIn.getMinX() + x, dIn.getMinY() + y, null));
                    int a = (sp >>> 24) * alpha / 255;
                    int out = 0;
                    for (int shift = 0; shift < 24; shift += 8) {
                        int sc = (sp >> shift) & 255;
                        int dc = (dp >> shift) & 255;
                        int mix = Math.min(255, (sc * src + dc * dst) / 255);
                        out |= (dc + (mix - dc) * a / 255) << shift;
                    }
                    int da = dp >>> 24;
                    out |= (da + (255 - da) * a / 255) << 24;
                    dOut.setDataElements(dOut.getMinX() + x, dOut.getMinY() + y, dstModel.getDataElements(out, null));
                }
            }
        }

        @Override
        public void dispose() {
        }
    }
}
