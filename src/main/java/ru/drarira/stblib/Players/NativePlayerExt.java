/*
 * Implements IPlayer on top of MediaPlayerExt, forwarding most calls straight to it without null
 * checks. The completion, error, prepared and seek bridges are installed in setDataSource, not the
 * constructor, so a listener registered through the setters only fires for sources set after that
 * call. A server-died error makes the attached WebView page call stb.play again with the same URI.
 * Audio track selection uses a one-based per-type number, matching NativePlayer; setSubtitles has
 * no body.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.Players.MediaPlayerExt.MediaPlayerExt;

public class NativePlayerExt implements IPlayer {
    private MediaPlayerExt _mp;
    private IPlayer.OnCompletionListener _onComplete = null;
    private IPlayer.OnErrorListener _onError = null;
    private IPlayer.OnPreparedListener _onPrepared = null;
    private IPlayer.OnSeekCompleteListener _onSeeked = null;
    private static Handler handler = new Handler();
    private Timer reconnect = new Timer();
    private WebView wv;

    public NativePlayerExt() {
        // No callbacks are attached yet; setDataSource installs them.
        _mp = new MediaPlayerExt();
    }

    public void pause() {
        _mp.pause();
    }

    public void start() {
        _mp.start();
    }

    public void stop() {
        _mp.stop();
    }

    public int getDuration() {
        return _mp.getDuration();
    }

    public void seekTo(int pos) {
        _mp.seekTo(pos);
    }

    public int getCurrentPosition() {
        return _mp.getCurrentPosition();
    }

    public void reset() {
        _mp.reset();
    }

    public void release() {
        // The field is kept after release, so later calls still reach the released instance.
        _mp.release();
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
        _mp.setDisplay(holder);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        // Looping depends on the MIME type that MainActivity holds each time a source is set.
        if (MainActivity._mime.contains("stream")) {
            _mp.setLooping(true);
        }
        final IPlayer ip = this;

        // Each setDataSource call installs new bridge listeners, replacing the earlier ones.
        _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (null != _onComplete) {
                    _onComplete.onCompleted(ip);
                }
            }
        });
        _mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Only a server-died error whose extra code is not an I/O error asks the page to
                // replay; for every error, the log and the listener call still happen.
                if (extra != MediaPlayer.MEDIA_ERROR_IO && what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: NATPL", "Error 100: release player and instantiate a new one");
                    // uri is the parameter of this setDataSource call, captured by the callback.
                    String js = "javascript:(function() { stb.play('" + uri + "'); })()";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The JavaScript result is only logged; below KitKat nothing is sent.
                        wv.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: JSLOG", s);
                            }
                        });
                    }
                }
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: NativePlayer", "onError: (" + what + ", " + extra + ")");

                if (null != _onError) {

                    // As in NativePlayer, a false result or a missing listener lets MediaPlayer go
                    // on to its completion callback.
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
                    // The audio track is matched to the locale only when a prepared listener and a
                    // WebView are both present.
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

        Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: EXT", "setDataSource:|" + uri.toString() + "|");
        _mp.setDataSource(context, uri);
        // Here the legacy stream type is set on every API level, without the AudioAttributes
        // branch.
        _mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _mp.setScreenOnWhilePlaying(true);

    }

    public void prepareAsync() {
        _mp.prepareAsync();

    }

    public PlayerType getType() {
        return PlayerType.EXT;
    }

    public void setWebView(WebView value) {
        wv = value;
    }


    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> langs = new ArrayList<String>();
        // Below Jelly Bean, the list holds a single empty entry; otherwise it has one entry per
        // audio track, keeping the text before the first space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaPlayer.TrackInfo[] tracks = _mp.getTrackInfo();
            for (MediaPlayer.TrackInfo info : tracks) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    langs.add(info.getLanguage().split(" ")[0]);
                    Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: getAudioLanguages()", "track info: " + info.getLanguage());
                }
            }
        } else langs.add("");
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: getAudioLanguages()", "languages: " + langs);
        return langs;
    }

    public void setSpeed(float speed) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Speeds outside 0 to 2 inclusive, or any call below Android M, are ignored.
            if (speed >= .0f && speed <= 2.0f) {
                _mp.setPlaybackParams(_mp.getPlaybackParams().setSpeed(speed));
            }
        }
    }
    @Override
    public void setSubtitles(Context context, int trackIndex) {

    }
    
    public void setVolume(float volume) {
        // Takes a percentage: 75 becomes 0.75 for both channels.
        volume = volume / 100;
        _mp.setVolume(volume, volume);

    }
    
    public void setMute(boolean mute) {
        if (_mp != null) {
            if (mute) {
                _mp.setVolume(0f, 0f);
            } else {
                // Unmuting sets full volume 1.0, not the last value passed to setVolume.
                _mp.setVolume(1f, 1f);
            }
        }
    }



    private void setAudioTracksLocale() {
        try {
            if(_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: setAudioTracksLocale()", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                // One is added to the locale index before selecting; exceptions are logged and
                // swallowed.
                _mp.selectTrack(findAudioTracksLocale(getAudioTracksLanguages()) + 1);
            }
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: setAudioTracksLocale()","Error: " +e.getMessage());
        }
    }

    @Override
    public int getCurrentAudioTrack() {
        int index = 0;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Gives a position in the full track list; 0 below Lollipop.
            index = _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: getCurrentAudioTrack()", "current track index: "  + index);
        return index;
    }

    @Override
    public void selectAudioTrack(int indexTrack) {
        // Maps the one-based audio number to a full-list index before selecting it.
        int indexRealTrack = findTrackIndexFor(indexTrack, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _mp.selectTrack(indexRealTrack);
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: selectAudioTrack()", "select track: " + indexRealTrack + ", lang: " + _mp.getTrackInfo()[indexRealTrack].getLanguage());
        }
    }

    /**
     * @param indexTrack current index track for timedtext or audio
     * @param mediaTrackType - MEDIA_TRACK_TYPE_SUBTITLE or MEDIA_TRACK_TYPE_AUDIO
     * @return real index for player
     */
    private int findTrackIndexFor(int indexTrack, int mediaTrackType) {
        int indexRealTrack = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaPlayer.TrackInfo[] trackInfo = _mp.getTrackInfo();
            int currentTrack = 0;
            // compare count track of the given type and numbering track for player
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == mediaTrackType) {
                    currentTrack++;
                    // The number is one-based: with tracks [video, audio, timedtext, audio],
                    // indexTrack 2 for audio returns 3.
                    if (currentTrack == indexTrack) {
                        return i;
                    }
                }
            }
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: findTrackIndexFor", "not find index");
            // With no match, falls back to the currently selected track of that type; below
            // Lollipop, 0 is returned.
            indexRealTrack = _mp.getSelectedTrack(mediaTrackType);
        }
        return indexRealTrack;
    }

}
