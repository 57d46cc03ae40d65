/*
 * Wraps a LibVLC MediaPlayer behind the IPlayer interface so the app can drive VLC like any other
 * player. The caller hands over a SurfaceHolder through setDisplay, then setDataSource builds a
 * fresh LibVLC and MediaPlayer, attaches the surface and loads the media, and prepareAsync starts
 * playback. VLC events are turned into the IPlayer completion, seek, error and prepared callbacks,
 * while onNewVideoLayout resizes the SurfaceView to keep the video's aspect ratio. stop, reset and
 * release all tear everything down through releasePlayer, which also clears the holder, so
 * setDisplay must be called again before the next setDataSource.
 */
package ru.drarira.stblib.Players;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

import static ru.drarira.stblib.MainActivity.logPlayer;

/**
 * Acts as its own VLC output callback and layout listener, so vout layout changes reach setSize
 * directly.
 */
public class VLCPlayer implements IPlayer, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {

    private MediaPlayer _mp = null;
    private final Activity act;
    private final SurfaceView mSurface;
    private LibVLC libvlc = null;
    private SurfaceHolder holder;
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * 1 turns on hardware decoding for each new Media; any other value turns it off.
     */
    private int renderMode = 1;
    private SurfaceView mSubtitlesSurface = null;
    private OnCompletionListener _onComplete = null;
    private OnErrorListener _onError = null;
    private OnPreparedListener _onPrepared = null;
    private OnSeekCompleteListener _onSeeked = null;
    /**
     * Holds this so the anonymous EventListener can pass the player to the IPlayer listeners,
     * since this inside it means the listener.
     */
    private final IPlayer ip;
    private WebView wv;

    public VLCPlayer(SurfaceView surface, Activity act, int mode)
    {
        this.act = act;
        mSurface = surface;
        ip = this;
        renderMode = mode;
        mSubtitlesSurface = act.findViewById(R.id.surfaceView2);
    }

    /**
     * Volume saved by setMute(true) and restored on unmute; it starts at 0, so unmuting before any
     * mute sets the volume to 0.
     */
    private int current_volume;

    private void CreatePlayer(Context context, Uri source) {

        // Any earlier LibVLC instance is torn down first, so only one player exists per VLCPlayer.
        releasePlayer();

        try {

            ArrayList<String> options = new ArrayList<>();

            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");
            options.add("--http-reconnect");
            options.add("--rtsp-tcp");
            options.add("--rtsp-http");
            options.add("--rtsp-mcast");
            options.add("--network-caching=150");
            options.add("--clock-jitter=0");
            options.add("--clock-synchro=0");
            options.add("--verbose=2");
            options.add("--drop-late-frames");
            options.add("--skip-frames");
            options.add("--repeat");
            options.add("--file-caching=2000");

            // Sources whose MIME string contains "stream" also get --input-repeat=2 on top of the
            // options above.
            if(MainActivity._mime.contains("stream"))
            {
                Logs.consoleLog(logPlayer, "VLCPlayer: LOG_VLC", "LOOP");
                options.add("--input-repeat=2");
            }

            libvlc = new LibVLC(context, options);

            // Needs the holder from setDisplay; if it is null the exception is caught below, the
            // error is logged and no MediaPlayer is created.
            holder.setKeepScreenOn(true);

            _mp = new MediaPlayer(libvlc);

            final IVLCVout vout = _mp.getVLCVout();
            // Views are detached before the window size, surface and callback are set, and
            // attached only after the callback is registered.
            vout.detachViews();

            // The window size comes from the decor view, which reports 0 x 0 if it has not been
            // laid out yet.
            vout.setWindowSize(act.getWindow().getDecorView().getWidth(), act.getWindow().getDecorView().getHeight());
            vout.setVideoSurface(holder.getSurface(), holder);
            vout.setVideoView(mSurface);
            vout.addCallback(this);
            vout.attachViews();

            Media m = new Media(libvlc, source);

            if(renderMode == 1)
                m.setHWDecoderEnabled(true, false);
            else
                m.setHWDecoderEnabled(false, true);

            Logs.consoleLog(logPlayer, "VLCPlayer: LOG_VLC", "setRenderMode: mode = " + renderMode);

            _mp.setMedia(m);

            // Only this local Media handle is released, once it has been handed to the player with
            // setMedia.
            m.release();

            _mp.setAspectRatio("16:9");

            // Maps VLC events onto the IPlayer listeners: EndReached means completion,
            // SeekableChanged means seek complete, EncounteredError means error with codes 0 and
            // 0, and Vout is used as the prepared signal; ESAdded picks an audio track when a
            // WebView is set.
            _mp.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    if (event.type == MediaPlayer.Event.ESAdded)
                    {
                        Logs.consoleLog(logPlayer, "VLCPlayer: VLC", "onEvent: ESAdded");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && wv != null) {
                            setAudioTracksLocale();
                        }
                    }
                    if (event.type == MediaPlayer.Event.EndReached)
                    {
                        Logs.consoleLog(logPlayer, "VLCPlayer: VLC", "onEvent: EndReached");

                        if (_onComplete != null)
                            _onComplete.onCompleted(ip);
                    }
                    if (event.type == MediaPlayer.Event.SeekableChanged) {
                        Logs.consoleLog(logPlayer, "VLCPlayer: VLC", "onEvent: SeekableChanged");

                        if (_onSeeked != null)
                            _onSeeked.onSeekCompleted(ip);
                    }
                    if (event.type == MediaPlayer.Event.EncounteredError) {
                        Logs.consoleLog(logPlayer, "VLCPlayer: VLC", "onEvent: EncounteredError");

                        if (_onError != null)
                            _onError.onError(ip, 0, 0);
                    }
                    if (event.type == MediaPlayer.Event.Vout) {
                        Logs.consoleLog(logPlayer, "VLCPlayer: VLC", "onEvent: Vout (onPrepared)");

                        if (_onPrepared != null)
                            _onPrepared.onPrepared(ip);
                    }
                }
            });

            Logs.consoleLog(logPlayer, "VLCPlayer: LOG_VLC", "Player is created!");
        } catch (Exception ex) {
            Logs.consoleLog(logPlayer, "VLCPlayer: LOG_VLC", "Error: " + ex.getMessage());
        }
    }

    @Override
    public void setSpeed(float speed) {

        // Rates outside 0 to 2 are ignored without notice.
        if (_mp != null && speed >= 0 && speed <= 2) {

            _mp.setRate(speed);
        }

    }

    @Override
    public void setVolume(float volume) {
        if (_mp != null)
            _mp.setVolume((int) volume);
    }

    @Override
    public void setMute(boolean mute) {
        if (_mp != null) {
            if (mute) {
                // The volume is only saved when it is not already 0, so muting twice does not
                // overwrite the saved value with 0.
                if (_mp.getVolume() != 0) {
                    current_volume = _mp.getVolume();
                    _mp.setVolume(0);
                }
            }
            else
                _mp.setVolume(current_volume);
        }
    }

    /**
     * Fits the video into the window while keeping its aspect ratio, and sets the surface buffer
     * to the native video size.
     */
    private void setSize(int width, int height) {

        mVideoWidth = width;
        mVideoHeight = height;
        // Sizes with a product of 1 or less, such as 0 x 0, are stored but skip the layout.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if ((holder == null) || (mSurface == null))
            return;

        // get screen size
        int w = act.getWindow().getDecorView().getWidth();
        int h = act.getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps width and height when they disagree with the reported orientation, e.g. 1920 x
        // 1080 in portrait becomes 1080 x 1920.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // For a 1920 x 1080 screen (AR 1.78) and a 2.35 video, the screen is narrower, so h = 1920
        // / 2.35 = 817; for a 4:3 video (AR 1.33), w = 1080 * 1.33 = 1440.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    private void releasePlayer() {

        // libvlc is the marker for a live player; once it is null, repeated stop, reset or release
        // calls do nothing.
        if (libvlc == null)
            return;

        // Stops playback and detaches the views before the MediaPlayer is released, and the
        // MediaPlayer is released before the LibVLC instance that created it.
        _mp.stop();

        final IVLCVout vout = _mp.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        holder = null;
        _mp.release();
        _mp = null;
        libvlc.release();
        libvlc = null;

        // Clears the stored video size so a later layout starts from nothing.
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    @Override
    public void pause() {
        if (_mp != null)
            _mp.pause();
        Logs.consoleLog(logPlayer, "VLCPlayer: VLC", "pause()");
    }

    @Override
    public void start() {
        if (_mp != null)
            _mp.play();
        Logs.consoleLog(logPlayer, "VLCPlayer: VLC", "start()");
    }

    @Override
    public void stop() {
        releasePlayer();
    }

    @Override
    public int getDuration() {
        // The media duration in milliseconds is cast to int; without a player it is 0.
        return _mp != null ? (int) _mp.getMedia().getDuration() : 0;
    }

    @Override
    public void seekTo(int time) {
        if (_mp != null)
            _mp.setTime(time);
    }

    @Override
    public int getCurrentPosition() {
        return _mp != null ? (int) _mp.getTime() : 0;
    }

    @Override
    public void reset() {
        releasePlayer();
    }

    @Override
    public void release() {
        releasePlayer();
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener completionListener) {
        _onComplete = completionListener;
    }

    /**
     * Sends 'sleep' and then 'wakeup' to the page's stb object; evaluateJavascript needs KitKat or
     * later and a WebView set via setWebView.
     */
    private void reloadUrl()
    {
        Logs.consoleLog(logPlayer, "VLCPlayer: VLCPlayer", "reloadUrl");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && wv != null) {
            wv.evaluateJavascript("javascript:(function() {" +
                    "stb.onEvent('sleep');" +
                    "})()", null);
            wv.evaluateJavascript("javascript:(function() {" +
                    "stb.onEvent('wakeup');" +
                    "})()", null);
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        _onPrepared = preparedListener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener errListener) {
        _onError = errListener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener seekListener) {
        _onSeeked = seekListener;
    }

    @Override
    public void setDisplay(SurfaceHolder h) {
        holder = h;
    }

    @Override
    public void setDataSource(Context context, Uri source) throws IOException {
        Logs.consoleLog(logPlayer, "VLCPlayer: LOG_VLC", "setDataSource:|" + source.toString() + "|");
        CreatePlayer(context, source);
    }

    @Override
    public void prepareAsync() {
        // Starts playback at once, since VLC has no separate prepare step; onPrepared fires later
        // on the Vout event, and this needs a player built by setDataSource.
        _mp.play();
        Logs.consoleLog(logPlayer, "VLCPlayer: LOG_VLC", "prepareAsync");
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Zero-sized layouts are ignored so the current view size is kept.
        if (width * height == 0)
            return;

        // store video size
        mVideoWidth = width;
        mVideoHeight = height;

        Logs.consoleLog(logPlayer, "VLCPlayer: LOG_VLC", "width: " + width + "height: " + height);

        setSize(mVideoWidth, mVideoHeight);

    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    @Override
    public PlayerType getType() {
        return PlayerType.VLC;
    }

    @Override
    public void setWebView(WebView webView) {
        wv = webView;
    }

    private void setAudioTracksLocale() {
        // pick the audio track matching the system language
        try {
            // Errors while picking a track are logged and the current track is left as it was.
            if (_mp != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Logs.consoleLog(logPlayer, "VLCPlayer: setAudioTracksLocale()", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());

                    // the "Disable" track is skipped in the language list, hence the +1
                    _mp.setAudioTrack(findAudioTracksLocale(getAudioTracksLanguages()) + 1);
                }
            }
        } catch(Exception ex) {
            Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: setAudioTracksLocale()", "Error: " + ex.getMessage());
        }
    }

    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> names = new ArrayList<>();
        if (_mp == null)
            return names;
        // Names are read as name[language], so "Track 1 [English]" gives "English", a name with no
        // ']' is kept whole, and the "Disable" entry is skipped.
        for (MediaPlayer.TrackDescription desc: _mp.getAudioTracks()) {
            //A general rule for track description: name[language]
            if (!desc.name.equals("Disable")) {
                int end = desc.name.indexOf(']');
                // With a ']' but no '[', indexOf('[') + 1 is 0, so the text from the start up to
                // ']' is used.
                names.add(end < 0 ? desc.name : desc.name.substring(desc.name.indexOf('[')+1, end));
            }
        }
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: getAudioLanguages()", "languages: " + names);
        return names;
    }

    @Override
    public int getCurrentAudioTrack() {
        // Returns the track id VLC reports, or 0 when no player exists.
        int trackIndex = _mp != null ? _mp.getAudioTrack() : 0;
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: getCurrentAudioTrack()", "current track index: " + trackIndex);
        return trackIndex;
    }

    @Override
    public void selectAudioTrack(int trackIndex) {
        if (_mp == null)
            return;

        // Any index past the last track, e.g. 5 when there are 3 tracks, falls back to 1.
        if(trackIndex > _mp.getAudioTracksCount() - 1)
            trackIndex = 1;

        _mp.setAudioTrack(trackIndex);
        // The same index is used as the id for setAudioTrack and as the position in the
        // getAudioTracks array for the log line.
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: selectAudioTrack()", "select track: " + trackIndex + ", lang: " + _mp.getAudioTracks()[trackIndex].name);
    }

    @Override
    public void setSubtitles(Context context, int trackIndex) {
        if (_mp == null)
            return;

        // Only the current subtitle track, delay and track count are logged; trackIndex and
        // context are not used here.
        Logs.consoleLog(logPlayer, "VLCPlayer: setSubtitles()", "getSpuTrack: " + _mp.getSpuTrack());
        Logs.consoleLog(logPlayer, "VLCPlayer: setSubtitles()", "getSpuDelay: " + _mp.getSpuDelay());
        Logs.consoleLog(logPlayer, "VLCPlayer: setSubtitles()", "getSpuTracksCount: " + _mp.getSpuTracksCount());

        _mp.getSpuTracks();
    }

}
