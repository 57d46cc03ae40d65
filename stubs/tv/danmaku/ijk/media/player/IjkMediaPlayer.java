/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native player that no registry reachable here serves:
 * it plays by handing on to android.media.MediaPlayer, the device's own player.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer mp = new MediaPlayer();
    private final Map<String, Object> options = new LinkedHashMap<>();
    private Uri uri;

    /**
     * Options are only recorded under "category:name" and shown by getMediaInfo. ijkplayer applies
     * them to its native player.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    /**
     * This returns plain text, whereas ijkplayer returns a MediaInfo object.
     */
    public String getMediaInfo() {
        return "source: " + uri + ", options: " + options;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mp.setOnPreparedListener(m -> listener.onPrepared(this));
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mp.setOnCompletionListener(m -> listener.onCompletion(this));
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mp.setOnErrorListener((m, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mp.setOnSeekCompleteListener(m -> listener.onSeekComplete(this));
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mp.setOnInfoListener((m, what, extra) -> listener.onInfo(this, what, extra));
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        this.uri = uri;
        mp.setDataSource(context, uri);
    }

    public void setDisplay(SurfaceHolder holder) {
        mp.setDisplay(holder);
    }

    public void prepareAsync() {
        mp.prepareAsync();
    }

    public void start() {
        mp.start();
    }

    public void pause() {
        mp.pause();
    }

    public void stop() {
        mp.stop();
    }

    public void reset() {
        mp.reset();
    }

    public void release() {
        mp.release();
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public long getDuration() {
        return mp.getDuration();
    }

    public long getCurrentPosition() {
        return mp.getCurrentPosition();
    }

    public void seekTo(long msec) {
        mp.seekTo((int) msec);
    }

    public void setLooping(boolean looping) {
        mp.setLooping(looping);
    }

    public void setVolume(float left, float right) {
        mp.setVolume(left, right);
    }

    public void setSpeed(float speed) {
        mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public IjkTrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
        IjkTrackInfo[] result = new IjkTrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            result[i] = new IjkTrackInfo(tracks[i].getTrackType(), tracks[i].getLanguage());
        }
        return result;
    }

    public int getSelectedTrack(int trackType) {
        return mp.getSelectedTrack(trackType);
    }

    public void selectTrack(int track) {
        mp.selectTrack(track);
    }

    public void deselectTrack(int track) {
        mp.deselectTrack(track);
    }
}
