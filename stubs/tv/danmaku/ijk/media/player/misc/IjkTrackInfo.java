/* Stand-in for ijkplayer's IjkTrackInfo: a track's type and language, as android.media.MediaPlayer reports them. */
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaPlayer;

public class IjkTrackInfo {
    public static final int MEDIA_TRACK_TYPE_AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;

    private final int trackType;
    private final String language;

    public IjkTrackInfo(int trackType, String language) {
        this.trackType = trackType;
        this.language = language;
    }

    public int getTrackType() {
        return trackType;
    }

    /**
     * Null is returned as is; ijkplayer gives "und".
     */
    public String getLanguage() {
        return language;
    }
}
