// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.MediaPresenter.
package com.nttdocomo.ui;

/** Something that plays a media resource and reports to a MediaListener. */
public interface MediaPresenter {
    MediaResource getMediaResource();

    void setMediaListener(MediaListener listener);

    void stop();
}
