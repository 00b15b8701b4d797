// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.MediaImage.
package com.nttdocomo.ui;

/** A GIF or JPEG; getImage() works after use(). */
public interface MediaImage extends MediaResource {
    Image getImage();
}
