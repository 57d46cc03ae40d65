/*
 * Stand-in for libVLC's IVLCVout, the video output of a MediaPlayer: it keeps the surface, the view and the
 * window size, shows the video on the surface's holder and reports the video's size to its callbacks.
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class IVLCVout {
    public interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    public interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    private final android.media.MediaPlayer mp;
    private final List<Callback> callbacks = new ArrayList<>();
    private Surface surface;
    private SurfaceHolder holder;
    private SurfaceView view;
    private int windowWidth;
    private int windowHeight;

    IVLCVout(android.media.MediaPlayer mp) {
        this.mp = mp;
        // This reports the visible size as equal to the full size, with a sample aspect ratio of
        // 1:1, and only to callbacks that also implement OnNewVideoLayoutListener. libVLC reports
        // the decoder's own visible size and aspect ratio.
        mp.setOnVideoSizeChangedListener((m, width, height) -> {
            for (Callback callback : new ArrayList<>(callbacks)) {
                if (callback instanceof OnNewVideoLayoutListener) {
                    ((OnNewVideoLayoutListener) callback).onNewVideoLayout(this, width, height, width, height, 1, 1);
                }
            }
        });
    }

    public void setVideoSurface(Surface surface, SurfaceHolder holder) {
        this.surface = surface;
        this.holder = holder;
    }

    public void setVideoView(SurfaceView view) {
        this.view = view;
    }

    /**
     * The size is only stored. Nothing in this stub uses it to size the output, unlike libVLC.
     */
    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void attachViews() {
        mp.setDisplay(holder);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSurfacesCreated(this);
        }
    }

    public void detachViews() {
        mp.setDisplay(null);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSurfacesDestroyed(this);
        }
    }
}
