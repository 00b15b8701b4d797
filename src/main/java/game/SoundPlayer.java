/*
 * Wraps the platform's MediaPlayer and plays a file through it, ignoring both the play result and
 * any exception thrown.
 */
package game;

import com.nttdocomo.fs.File;
import com.nttdocomo.opt.device.MediaPlayer;

public final class SoundPlayer {
    private MediaPlayer player;

    public SoundPlayer() {
        this.player = MediaPlayer.getMediaPlayer();
    }

    public final void playFile(File f) {
        try {
            switch (this.player.play(f)) {
                case 97:
                case 98:
                    break;
            }
        } catch (Exception e) {}
    }
}
