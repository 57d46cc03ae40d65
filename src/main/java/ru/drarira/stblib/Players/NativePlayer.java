/*
 * Wraps an Android MediaPlayer behind the IPlayer interface and forwards its completion, error,
 * prepared and seek callbacks to the IPlayer listeners, passing this wrapper instead of the
 * MediaPlayer. Before playback, setDataSource must run first; it records the context and URI that
 * setSubtitles later reuses. After that, prepareAsync triggers onPrepared, which may switch the
 * audio track based on the device locale. When an error arrives while playback is not paused, a
 * shared Timer waits three seconds and then sends sleep and wakeup events to the page in the
 * attached WebView. Audio and subtitle selection turn a one-based per-type track number into an
 * index in the player's full track list.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;

public class NativePlayer implements IPlayer {
    private MediaPlayer _mp;
    private Context context;
    private Uri uri;

    private IPlayer.OnCompletionListener _onComplete = null;
    private IPlayer.OnErrorListener _onError = null;
    private IPlayer.OnPreparedListener _onPrepared = null;
    private IPlayer.OnSeekCompleteListener _onSeeked = null;
    private static Handler handler = new Handler();
    /**
     * One Timer for the player's lifetime; every qualifying error schedules another delayed reload
     * task on it.
     */
    private Timer reconnect = new Timer();
    private WebView wv;
    private TextView txtSubtitle;

    public NativePlayer() {
        _mp = new MediaPlayer();
        // Looping is decided once, from the MIME type that MainActivity holds when the player is
        // constructed; later changes to that value do not affect this instance.
        if (MainActivity._mime.contains("stream")) {
            _mp.setLooping(true);
        }

        // Captured so every callback hands listeners this wrapper instead of the raw MediaPlayer.
        final IPlayer ip = this;

        _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (null != _onComplete) {
                    _onComplete.onCompleted(ip);
                }
            }
        });

        _mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: NativePlayer", "onInfo: (" + what + ", " + extra + ")");
                // Returning false marks the info event as unhandled, so this listener only logs
                // it.
                return false;
            }
        });
        _mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: NativePlayer", "onError: (" + what + ", " + extra + ")");
                // A reload is scheduled when the player is not playing and neither MainActivity
                // pause flag is set, or when what equals 801 regardless of those flags.
                if ((!_mp.isPlaying() && !MainActivity.on_pause && !MainActivity._paused) || (what == 801)) {
                    reconnect.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's background thread, so reloadUrl is
                            // posted to the main looper, the thread a WebView must be called from.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(() -> { reloadUrl(); });
                        }
                    }, 3000);
                }
                if (null != _onError) {

                    // The listener's result goes back to MediaPlayer; a false result, or no
                    // listener at all, leads MediaPlayer to call the completion listener as well,
                    // so a reload and a completion can both happen for one error.
                    return _onError.onError(ip, what, extra);
                }
                return false;
            }
        });

        _mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (null != _onPrepared) {
                    _onPrepared.onPrepared(ip);
                    // The locale-based audio track is picked only when a prepared listener and a
                    // WebView are both set.
                    if (wv != null) {
                        setAudioTracksLocale(); //Устанавливаем язык аудиодорожки на локальный язык устройства
                    }
                }
            }
        });

        _mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                if (null != _onSeeked) {
                    _onSeeked.onSeekCompleted(ip);
                }
            }
        });
    }

    public void pause() {
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: NATPL", "pause()");
        if (_mp != null) {
            _mp.pause();
        }
    }

    public void start() {
        if (_mp != null) {
            _mp.start();
        }
    }

    public void stop() {
        if (_mp != null) {
            _mp.stop();
        }
    }

    public int getDuration() {
        if (_mp != null) {
            return _mp.getDuration();
        }
        // Zero is returned once release has cleared the player.
        return 0;
    }

    public void seekTo(int pos) {
        if (_mp != null) {
            _mp.seekTo(pos);
        }
    }

    public int getCurrentPosition() {
        if (_mp != null) {
            return _mp.getCurrentPosition();
        }
        return 0;
    }

    public void reset() {
        if (_mp != null) {
            _mp.reset();
        }
    }

    public void release() {
        if (_mp != null) {
            // After the reset and release, the field is set to null, so every later call on this
            // wrapper turns into a no-op, or returns 0 from the getters.
            _mp.reset();
            _mp.release();
            _mp = null;
        }
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
        _onComplete = listener;
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) {
        _onPrepared = listener;
    }

    public void setOnErrorListener(IPlayer.OnErrorListener listener) {
        _onError = listener;
    }

    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener listener) {
        _onSeeked = listener;
    }

    public void setDisplay(SurfaceHolder holder) {
        if (_mp != null) {
            _mp.setDisplay(holder);
        }
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: NATPL", "setDataSource:|" + uri.toString() + "|");
        // Kept for setSubtitles, which adds the same URI again as a timed-text source.
        this.context = context;
        this.uri = uri;
        if (_mp != null) {
            _mp.setDataSource(context, uri);
            // Lollipop and later take AudioAttributes carrying the legacy music stream type; older
            // versions set the stream type directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _mp.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
            } else {
                _mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            _mp.setScreenOnWhilePlaying(true);
        }
    }

    public void setSpeed(float speed) {
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Speeds from 0 to 2 inclusive are applied and any others are ignored without notice,
            // so 1.5 takes effect and 2.5 does nothing; below Android M the call does nothing.
            if (speed >= .0f && speed <= 2.0f)
            {
                _mp.setPlaybackParams(_mp.getPlaybackParams().setSpeed(speed));
            }
        }
    }

    public void setVolume(float volume) {
        if (_mp != null) {
            // Input is a percentage, so 50 becomes 0.5 on both channels.
            volume = volume / 100;
            _mp.setVolume(volume, volume);
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: Native: setVolume", String.valueOf(volume));
        }
    }
    
    public void setMute(boolean mute) {
        if (_mp != null) {
            if (mute) {
                _mp.setVolume(0f, 0f);
            } else {
                // Unmuting always restores full volume 1.0, not a level set earlier through
                // setVolume; setVolume(40) then mute and unmute leaves 1.0.
                _mp.setVolume(1f, 1f);
            }
        }
    }

    private void setAudioTracksLocale() {
        try {
            if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: setAudioTracksLocale()", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                // The index from findAudioTracksLocale is shifted up by one before selection; any
                // exception, such as an invalid track index, is only logged.
                _mp.selectTrack(findAudioTracksLocale(getAudioTracksLanguages()) + 1);
            }
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: setAudioTracksLocale()", "Error: " + e.getMessage());
        }
    }

    public void prepareAsync() {
        if (_mp != null) {
            _mp.prepareAsync();
        }
    }

    public PlayerType getType() {
        return PlayerType.Native;
    }

    public void setWebView(WebView value) {
        wv = value;
    }

    private void reloadUrl() {
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: NativePlayer", "reloadUrl");
        // evaluateJavascript needs KitKat; on older versions nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (wv != null) {
                // The page gets a sleep event and then a wakeup event, in that order, through its
                // stb object.
                wv.evaluateJavascript("javascript:(function() {stb.onEvent('sleep');})()", null);
                wv.evaluateJavascript("javascript:(function() {stb.onEvent('wakeup');})()", null);
            }
        }
    }

    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> langs = new ArrayList<String>();
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaPlayer.TrackInfo[] tracks = _mp.getTrackInfo();
            for (MediaPlayer.TrackInfo info : tracks) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    // Only the text before the first space is kept, so a language of "eng stereo"
                    // is listed as "eng".
                    langs.add(info.getLanguage().split(" ")[0]);
                    Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: getAudioLanguages()", "track info: " + info.getLanguage());
                }
            }
        } else langs.add("");
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: getAudioLanguages()", "languages: " + langs);
        return langs;
    }

    @Override
    public int getCurrentAudioTrack() {
        int index = 0;
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The result is an index in the player's full track list, not a per-type number; below
            // Lollipop, or after release, 0 is returned.
            index = _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: getCurrentAudioTrack()", "current track index: " + index);
        return index;
    }

    @Override
    public void selectAudioTrack(int index) {
        // The caller's one-based audio number is mapped to a position in the full track list.
        int indexRealTrack = findTrackIndexFor(index, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _mp.selectTrack(indexRealTrack);
            // The log reads the track array at the same index that was just selected.
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: selectAudioTrack()", "select track: " + indexRealTrack + ", lang: " + _mp.getTrackInfo()[indexRealTrack].getLanguage());
        }
    }

    /**
     * Find index track for TimedText or Audio
     * @param index -  current index track for timedtext or audio
     * @param mediaTrackType - MEDIA_TRACK_TYPE_SUBTITLE or MEDIA_TRACK_TYPE_AUDIO
     * @return real index for player
     */
    private int findTrackIndexFor(int index, int mediaTrackType) {
        // Returned as-is below Lollipop or after release.
        int indexRealTrack = 0;
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaPlayer.TrackInfo[] trackInfo = _mp.getTrackInfo();
            int currentTrack = 0;
            // compare count track of the given type and numbering track for player
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == mediaTrackType) {
                    currentTrack++;
                    // The counter rises before the comparison, so numbering is one-based: with
                    // tracks [video, audio, audio, timedtext], index 2 for audio matches at i=2,
                    // and index 0 can never match.
                    if (currentTrack == index) {
                        return i;
                    }
                }
            }
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: findTrackIndexFor", "not find index");
            // When no track of that type has the given number, the currently selected track of
            // that type is returned instead.
            indexRealTrack = _mp.getSelectedTrack(mediaTrackType);
        }
        return indexRealTrack;
    }

    @Override
    public void setSubtitles(Context context, int index) {
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Uses the URI stored by setDataSource; if that call failed or the source is
                // rejected, the error is only logged and track selection still goes ahead.
                _mp.addTimedTextSource(context, uri, "application/text-dvb_teletext");
            }catch (Exception e)
            {
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: setSubtitles", "error: " + e.getMessage());
            }
            int indexForSelectTrack = findTrackIndexFor(index, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            //log received subtitles
            _mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer mp, TimedText text) {
                    if (text != null) {
                        Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: onTimedText", "subtitle: " + text.getText());
                    } else {
                        Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: onTimedText", "subtitle: null");
                    }
                }
            });
            // A negative index, such as a missing selected track from the fallback, leaves the
            // subtitle selection unchanged.
            if (indexForSelectTrack < 0) {
                return;
            }
            _mp.selectTrack(indexForSelectTrack);
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: setSubtitles()", "select track: " + _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) + ", lang: " + _mp.getTrackInfo()[indexForSelectTrack].getLanguage());

            Logs.consoleLog(MainActivity.logPlayer, "NativePlayer: setSubtitles()", "TRACKINFO" + Arrays.toString(_mp.getTrackInfo()));
        }
    }
}
