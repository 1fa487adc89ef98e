// Stand-in for LibVLC's org.videolan.libvlc.MediaPlayer (LibVLC needs native libraries that cannot
// load here): play() opens the media over HTTP on a background thread and reports Opening, then
// Playing or EncounteredError, on the main thread; it keeps the time (running while playing),
// the pause state and the released state. Nothing is decoded or drawn.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Only Opening, Playing and EncounteredError are ever sent, each on the main thread, and none
 * after release(). Buffering and Stopped are never sent, and pause() sends nothing, while LibVLC
 * reports a Paused event. The event numbers also differ from LibVLC's. getTime() is a clock
 * started by setTime or play rather than a decoded position: after setTime(5000) and 2 s of
 * playing, it gives 7000.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Stopped = 4;
        public static final int EncounteredError = 5;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LibVLC libVLC;
    private EventListener listener;
    private Media media;
    private boolean opening, opened, playWanted, playing, released;
    private long time, playingSince;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** The display manager is not used here. */
    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void setMedia(Media media) {
        this.media = media;
        opening = opened = playing = false;
        time = 0;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (released || media == null) return;
        playWanted = true;
        if (opened) {
            startPlaying();
            return;
        }
        if (opening) return;
        opening = true;
        final Media m = media;
        final String userAgent = libVLC != null ? libVLC.httpUserAgent : null;
        send(Event.Opening);
        new Thread(() -> {
            final boolean ok = m.open(userAgent);
            mainHandler.post(() -> {
                if (released || media != m) return;
                opening = false;
                if (!ok) {
                    listen(Event.EncounteredError);
                    return;
                }
                opened = true;
                if (playWanted) startPlaying();
            });
        }).start();
    }

    public void pause() {
        playWanted = false;
        if (playing) {
            time = getTime();
            playing = false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return playing ? time + SystemClock.uptimeMillis() - playingSince : time;
    }

    public void setTime(long time) {
        this.time = Math.max(0, time);
        playingSince = SystemClock.uptimeMillis();
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        pause();
        released = true;
    }

    private void startPlaying() {
        if (!playing) {
            playing = true;
            playingSince = SystemClock.uptimeMillis();
        }
        send(Event.Playing);
    }

    private void send(final int type) {
        mainHandler.post(() -> listen(type));
    }

    private void listen(int type) {
        if (!released && listener != null) listener.onEvent(new Event(type));
    }
}
