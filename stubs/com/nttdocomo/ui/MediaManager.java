// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.MediaManager.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Makes media from bytes: images decode with ImageIO on use(); sounds are kept silent. */
public final class MediaManager {
    private MediaManager() {
    }

    public static MediaImage getImage(byte[] data) {
        return new Picture(data);
    }

    public static MediaSound getSound(byte[] data) {
        return new Sound(data);
    }

    private static final class Picture implements MediaImage {
        private final byte[] data;
        private Image image;

        Picture(byte[] data) {
            this.data = data;
        }

        @Override
        public void use() {
            if (image != null) {
                return;
            }
            BufferedImage b;
            try {
                ImageIO.setUseCache(false);
                b = ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException e) {
                throw new IllegalArgumentException("bad image data", e);
            }
            if (b == null) {
                throw new IllegalArgumentException("not a GIF or JPEG image");
            }
            BufferedImage argb = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = argb.createGraphics();
            g.drawImage(b, 0, 0, null);
            g.dispose();
            image = Image.wrap(argb);
        }

        @Override
        public Image getImage() {
            if (image == null) {
                throw new IllegalStateException("use() first");
            }
            return image;
        }

        @Override
        public void dispose() {
            if (image != null) {
                image.dispose();
                image = null;
            }
        }
    }

    private static final class Sound implements MediaSound {
        private final byte[] data;

        Sound(byte[] data) {
            this.data = data;
        }

        /**
         * Nothing is decoded or checked in this stub, so any bytes pass and no sound ever becomes
         * ready, unlike DoJa, where use() prepares the sound data for playing.
         */
        @Override
        public void use() {
        }

        @Override
        public void dispose() {
        }
    }
}
