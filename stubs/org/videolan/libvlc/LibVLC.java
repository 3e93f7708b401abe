// Stand-in for the video player library's LibVLC (org.videolan.libvlc): there is no decoder, so
// nothing is drawn; playing a stream reports buffering then playing, and stop reports stopped.
package org.videolan.libvlc;

import android.view.Surface;

public class LibVLC {
    private boolean playing;

    // Nothing is drawn, so the surface and the activity state are not needed.
    public void eventVideoPlayerActivityCreated(boolean created) {
    }

    public void attachSurface(Surface surface, IVideoPlayer player) {
    }

    public void detachSurface() {
    }

    /**
     * Buffering and playing are both reported at once for any mrl, even one that cannot be opened;
     * libVLC reports them as the stream actually buffers and starts.
     */
    public void playMRL(String mrl) {
        playing = true;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerBuffering);
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
    }

    public void stop() {
        if (playing) {
            playing = false;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
        }
    }
}
