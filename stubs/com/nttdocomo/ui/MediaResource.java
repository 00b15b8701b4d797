// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.MediaResource.
package com.nttdocomo.ui;

/** Media data; use() makes it ready (decodes it), dispose() frees it. */
public interface MediaResource {
    void use();

    void dispose();
}
