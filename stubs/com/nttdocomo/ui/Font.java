// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.Font on an AWT logical font.
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * A font of a fixed line height. The size is in bits 8-11 of the type: 1 small, 2 medium,
 * 3 large, 4 tiny. Metrics come from an image's Graphics2D, so no window is needed.
 */
public final class Font {
    private static final Map<Integer, Font> fonts = new HashMap<>();
    private static final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    private final java.awt.Font awt;
    private final FontMetrics metrics;
    private final int height;
    private final int ascent;

    private Font(int line) {
        // the largest "Dialog" (CJK-capable logical font) whose glyphs fit the line
        java.awt.Font f = null;
        FontMetrics fm = null;
        for (int size = line; size >= 6; size--) {
            f = new java.awt.Font("Dialog", java.awt.Font.PLAIN, size);
            fm = measure.getFontMetrics(f);
            if (fm.getAscent() + fm.getDescent() <= line) {
                break;
            }
        }
        awt = f;
        metrics = fm;
        height = line;
        int spare = line - fm.getAscent() - fm.getDescent();
        ascent = Math.min(line, fm.getAscent() + Math.max(spare, 0) / 2);
    }

    public static Font getFont(int type) {
        int line;
        switch ((type >> 8) & 0xF) {
            case 1: line = 16; break;   // small
            case 3: line = 24; break;   // large
            case 4: line = 12; break;   // tiny
            default: line = 20; break;  // medium
        }
        synchronized (fonts) {
            return fonts.computeIfAbsent(line, Font::new);
        }
    }

    java.awt.Font awt() {
        return awt;
    }

    public int getAscent() {
        return ascent;
    }

    public int getHeight() {
        return height;
    }

    public int stringWidth(String s) {
        return metrics.stringWidth(printable(s));
    }

    public int getBBoxWidth(String s) {
        return stringWidth(s);
    }

    /**
     * The absolute index where the line starting at off ends: as many characters as fit width,
     * at least one, and a newline ends the line (it is included).
     */
    public int getLineBreak(String text, int off, int len, int width) {
        int end = off + len;
        int i = off;
        while (i < end) {
            if (text.charAt(i) == '\n') {
                return i + 1;
            }
            if (metrics.stringWidth(printable(text.substring(off, i + 1))) > width) {
                break;
            }
            i++;
        }
        return i == off ? Math.min(off + 1, end) : i;
    }

    // Text without control characters (newlines are not drawn).
    static String printable(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = null;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isISOControl(s.charAt(i))) {
                if (b == null) {
                    b = new StringBuilder(s.substring(0, i));
                }
            } else if (b != null) {
                b.append(s.charAt(i));
            }
        }
        return b == null ? s : b.toString();
    }
}
