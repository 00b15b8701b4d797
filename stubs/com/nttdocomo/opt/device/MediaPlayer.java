// Stand-in for the phone runtime (i-appli): com.nttdocomo.opt.device.MediaPlayer.
package com.nttdocomo.opt.device;

import com.nttdocomo.fs.File;

/** The phone's movie player: plays nothing and returns at once. */
public class MediaPlayer {
    private MediaPlayer() {
    }

    public static MediaPlayer getMediaPlayer() {
        return new MediaPlayer();
    }

    /** Returns 0 (played). */
    public int play(File file) {
        if (file == null) {
            throw new NullPointerException("file");
        }
        return 0;
    }
}
