// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.AudioPresenter, silent.
package com.nttdocomo.ui;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays nothing, but reports as a player would, on another thread after the call has returned:
 * play() gives 1 (playing) and, a short while later, 3 (ended); stop() gives 2 (stopped).
 */
public class AudioPresenter implements MediaPresenter {
    private static final int PLAYING = 1;
    private static final int STOPPED = 2;
    private static final int COMPLETE = 3;
    private static final long DELAY_MS = 20;      // events come after the call returns
    private static final long LENGTH_MS = 500;    // how long every sound "plays"

    // One thread for all events keeps them in order.
    private static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "media-events");
        t.setDaemon(true);
        return t;
    });

    private final int[] attributes = new int[16];
    private MediaListener listener;
    private MediaSound sound;
    private int playCount;      // bumped by play/pause/stop, so a stale end event is dropped
    private boolean playing;

    protected AudioPresenter() {
    }

    /** A new presenter each call. */
    public static AudioPresenter getAudioPresenter() {
        return new AudioPresenter();
    }

    @Override
    public synchronized void setMediaListener(MediaListener l) {
        listener = l;
    }

    public synchronized void setSound(MediaSound s) {
        sound = s;
    }

    /** The sound last set, or null. */
    @Override
    public synchronized MediaResource getMediaResource() {
        return sound;
    }

    /** Starts "playing" from the given position (ignored). */
    public synchronized void play(int position) {
        if (sound == null) {
            throw new IllegalStateException("no sound set");
        }
        int run = ++playCount;
        playing = true;
        send(PLAYING, DELAY_MS);
        events.schedule(() -> {
            synchronized (this) {
                if (run != playCount || !playing) {
                    return;
                }
                playing = false;
            }
            deliver(COMPLETE);
        }, LENGTH_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void pause() {
        playCount++;
        playing = false;
    }

    @Override
    public synchronized void stop() {
        playCount++;
        playing = false;
        send(STOPPED, DELAY_MS);
    }

    /** Attribute 4 is the volume; values are only recorded. */
    public synchronized void setAttribute(int attr, int value) {
        if (attr >= 0 && attr < attributes.length) {
            attributes[attr] = value;
        }
    }

    private void send(int type, long delay) {
        events.schedule(() -> deliver(type), delay, TimeUnit.MILLISECONDS);
    }

    private void deliver(int type) {
        MediaListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.mediaAction(this, type, 0);
        }
    }
}
