/*
 * Wraps an IjkMediaPlayer behind the IPlayer interface and sets its decoder, deinterlacing, seek
 * and network options once in the constructor, before any source is given. Callers then go through
 * setDataSource, prepareAsync and start, and the listener setters adapt the library callbacks so
 * that registered listeners receive this wrapper. setWebView keeps the page and starts a timer
 * that, while nothing plays and the app isn't paused, sends the page a sleep/wakeup event pair on
 * the main thread. The audio track methods translate between 1-based numbers counted among audio
 * tracks only and indices in the full track list.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IJKPlayer implements IPlayer {

    /**
     * Created with the object but given a task only by setWebView; release cancels it, and a
     * cancelled Timer rejects new tasks, so setWebView must not follow release.
     */
    private Timer reconnect = new Timer();
    private IjkMediaPlayer _mp = new IjkMediaPlayer();
    private WebView wv;
    /**
     * Set only by setDataSource, and dereferenced by isNetworkAvailable and by
     * getAudioTracksLanguages for untagged tracks, so those need a data source set first.
     */
    private Context _ctx;

    /**
     * mode goes straight in as the value of the mediacodec option; mode 2 leaves that option
     * unset.
     */
    public IJKPlayer(int mode) {
        // The MIME string is read here, once, so it must already hold the current type when the
        // player is built.
        if (MainActivity._mime.contains("stream")) {
            _mp.setLooping(true);
        }
        //hw decoding
        if (mode != 2)
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", mode);
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: main", "setRenderMode mode = " + mode);
        //deinterlacing
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vf0", "yadif");
        //media codec use for all formats
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        // reduce start time
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000);
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "auto_convert", 1);
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        //skip frames
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // Preparing doesn't begin playback on its own; start has to be called, usually from the
        // prepared callback.
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        // skip_loop_filter
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

        // Allow accurate seek
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);

        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "video");
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "android_version", Build.VERSION.SDK_INT);

        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10000000);
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 10);

        // Only logs; returning false reports the info event as not handled.
        _mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: main", "onInfo: what: " + what + ", extra: " + extra);
                return false;
            }
        });
    }

    /**
     * Speeds outside (0, 2] are ignored without notice, e.g. 0 or 2.5 leave the rate unchanged.
     */
    public void setSpeed(float speed) {
        if (speed > 0 && speed <= 2) {
            _mp.setSpeed(speed);
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setSpeed", Float.toString(speed));
        }
    }

    /**
     * Input is on a 0–100 scale mapped to the player's 0–1 gain: 50 becomes 0.5. Nothing clamps
     * it, so 150 passes 1.5.
     */
    public void setVolume(float volume) {
        float device_volume = volume / 100;
        _mp.setVolume(device_volume, device_volume);
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setVolume", Float.toString(device_volume));
    }

    /**
     * Unmuting restores full gain 1, not the level last set through setVolume.
     */
    public void setMute(boolean muteStatus) {
        if (_mp != null) {
            if (muteStatus) {
                _mp.setVolume(0, 0);
            } else {
                _mp.setVolume(1, 1);
            }
        }
    }


    public void pause() {
        _mp.pause();
    }

    /**
     * A failing start is logged and swallowed; the media info is logged either way.
     */
    public void start() {
        try {
            _mp.start();
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: start error", e.getMessage());
        }
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: start", String.valueOf(_mp.getMediaInfo()));
    }

    public void stop() {
        _mp.stop();
    }

    /**
     * The library's long millisecond value is narrowed by a cast, so a value past int range would
     * wrap.
     */
    public int getDuration() {
        return (int) _mp.getDuration();
    }

    public void seekTo(int msec) {
        _mp.seekTo(msec);
    }

    public int getCurrentPosition() {
        return (int) _mp.getCurrentPosition();
    }

    public void reset() {
        _mp.reset();
    }

    /**
     * After this the wrapper can't be reused, since both the player and the timer are shut down.
     */
    public void release() {
        _mp.release();
        reconnect.cancel();
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        // Captured so callbacks pass this wrapper as the IPlayer, not the inner library player.
        final IJKPlayer ip = this;
        _mp.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            public void onCompletion(IMediaPlayer mp) {
                listener.onCompleted(ip);
            }
        });
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        final IJKPlayer ip = this;
        _mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer mp) {
                listener.onPrepared(ip);
                // Track reselection runs after the caller's own prepared handling and only once a
                // page is attached.
                if (wv != null)
                    setAudioTracksLocale();
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        final IJKPlayer ip = this;
        _mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setOnErrorListener", "onError: (" + what + ", " + extra + ")");
                // The caller's return value is handed back to the library unchanged.
                return listener.onError(ip, what, extra);

            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        final IJKPlayer ip = this;
        _mp.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(IMediaPlayer mp) {
                listener.onSeekCompleted(ip);
            }
        });
    }

    public void setDisplay(SurfaceHolder sh) {
        _mp.setDisplay(sh);
    }

    /**
     * The context is kept even when the call below fails; errors are logged, not rethrown, despite
     * the throws clause.
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        _ctx = context;
        try {
            _mp.setDataSource(context, uri);
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setDataSource", e.getMessage());
        }
    }

    /**
     * Failures are logged here; on success the prepared listener fires later, off this call.
     */
    public void prepareAsync() {
        try {
            _mp.prepareAsync();
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: prepareAsync", e.getMessage());
        }
    }

    public IPlayer.PlayerType getType() {
        return IPlayer.PlayerType.IJK;
    }

    /**
     * True as soon as any reported network is CONNECTED; false when the service is missing or none
     * is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo info : netInfos) {
                if (info.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        }
        return false;
    }

    public void setWebView(WebView wv) {
        this.wv = wv;

        // periodically ask the page to restart playback when the player has stopped
        reconnect.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread every 3.5 s after a 3.5 s delay; the WebView is touched
                // only via the main looper. Each setWebView call schedules one more such task on
                // the same timer.
                if (!_mp.isPlaying() && !MainActivity.on_pause && !MainActivity._paused) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        reloadUrl();
                    });
                }
            }
        }, 3500L, 3500L);

    }

    private void reloadUrl() {
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: reloadUrl", "reloadUrl");
        // evaluateJavascript exists only from KitKat, so below it nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (wv != null) {
                wv.evaluateJavascript("javascript:(function() {stb.onEvent('sleep');})()", null);
                wv.evaluateJavascript("javascript:(function() {stb.onEvent('wakeup');})()", null);
            }
        }

    }

    /**
     * The locale is only logged; the first audio track is always chosen, whatever its language.
     */
    private void setAudioTracksLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setAudioTracksLocale()", "locale language: " + Locale.getDefault().getLanguage());
            try {
                //reselect audio track
                selectAudioTrack(1);

            } catch (Exception e) {
                Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setAudioTracksLocale()", "Error: " + e.getMessage());
            }
        }
    }

    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> langs = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            IjkTrackInfo[] track_info = _mp.getTrackInfo();
            for (int i = 0; i < track_info.length; i++) {
                if (track_info[i].getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    // Only the first space-separated word is kept. "und" tracks get the localized
                    // label plus the full-list index, so with [video, audio "und"] the name ends
                    // in 1, not 0. Below Jelly Bean the list holds one empty string.
                    if (track_info[i].getLanguage().split(" ")[0].toLowerCase().equals("und"))
                        langs.add(_ctx.getResources().getString(R.string.name_audio_language) + i);
                    else
                        langs.add(track_info[i].getLanguage().split(" ")[0]);
                    Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: getAudioLanguages()", "track info: " + track_info[i].getLanguage());
                }
            }
        } else {
            langs.add("");
        }
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: getAudioLanguages()", "languages: " + langs);
        return langs;
    }

    /**
     * The value is an index into the full track list, not a position among audio tracks.
     */
    public int getCurrentAudioTrack() {
        int track = _mp.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: getCurrentAudioTrack()", "current track index: " + track);
        return track;
    }

    /**
     * nextTrackNum counts audio tracks from 1; the current audio track is deselected before the
     * found one is selected.
     */
    public void selectAudioTrack(int nextTrackNum) {
        int track = findTrackIndexFor(nextTrackNum, IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        _mp.deselectTrack(_mp.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        _mp.selectTrack(track);
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: selectAudioTrack()", "select track: " + track + ", lang: " + _mp.getTrackInfo()[track].getLanguage());
    }

    /**
     * Counts only tracks of the given type: for [video, audio, audio] and trackIndex 2,
     * currentIndex reaches 2 at index 2, which is returned.
     */
    private int findTrackIndexFor(int trackIndex, int mediaTrackType) {
        IjkTrackInfo[] trackInfo = _mp.getTrackInfo();
        int currentIndex = 0;
        for (int index = 0; index < trackInfo.length; ++index) {
            IjkTrackInfo info = trackInfo[index];
            if (info.getTrackType() == mediaTrackType && ++currentIndex == trackIndex) {
                return index;
            }
        }
        // With no such track the currently selected one comes back, so selectAudioTrack reselects
        // the same track.
        return _mp.getSelectedTrack(mediaTrackType);
    }

    /**
     * Does nothing for this engine.
     */
    public void setSubtitles(Context context, int subtitleIndex) {
    }
}
