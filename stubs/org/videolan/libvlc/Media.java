/* Stand-in for libVLC's Media: the source, its decoder choice and, once prepared, its duration. */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final LibVLC libVLC;
    final Uri uri;
    boolean hwDecoderEnabled;
    boolean hwDecoderForced;
    long duration = -1;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    /** The duration in ms once the media is prepared, -1 before. */
    public long getDuration() {
        return duration;
    }

    public void release() {
        // nothing native to free
    }
}
