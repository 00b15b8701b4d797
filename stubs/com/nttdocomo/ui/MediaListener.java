// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.MediaListener.
package com.nttdocomo.ui;

/** Receives presenter events: 1 playing, 2 stopped, 3 played to the end. */
public interface MediaListener {
    void mediaAction(MediaPresenter source, int type, int param);
}
