/*
 * Shows the portal page in a WebView over a video surface and lets the page's script drive a media
 * player through the `stb` bridge. The page picks an engine with setPlayer. Then play builds that
 * engine on the UI thread, first releasing any earlier player, and wires its prepared, completion,
 * seek and error callbacks so they post events back to the page through WebRunnable. Bridge calls
 * arrive off the UI thread: commands are queued to the UI thread without waiting, while reads
 * block until the UI thread answers, so the player field is touched only there. Public static
 * flags record the last mime, the pause state and the activity lifecycle.
 */
package ru.drarira.stblib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.Players.IJKPlayer;
import ru.drarira.stblib.Players.IPlayer;
import ru.drarira.stblib.Players.NativePlayer;
import ru.drarira.stblib.Players.NativePlayerExt;
import ru.drarira.stblib.Players.VLCPlayer;
import ru.drarira.stblib.WebInteraction.WebRunnable;

public class MainActivity extends Activity {
    /**
     * Passed as the first argument of Logs.consoleLog for the page events logged in onEvent.
     */
    public static boolean logAnother = true;
    /**
     * Passed as the first argument of Logs.consoleLog for the messages logged by play.
     */
    public static boolean logPlayer = true;
    /**
     * Set by the page's two-argument play before playback starts; the tests reset it to empty
     * before each test.
     */
    public static String _mime = "";
    /**
     * True between this activity's onPause and onResume.
     */
    public static boolean on_pause = false;
    /**
     * Set by the page's pause and cleared by its start, on the bridge thread, whether or not a
     * player exists; being static, it is not reset when play replaces the player.
     */
    public static boolean _paused = false;

    private WebView webView;
    private SurfaceView videoSurface;
    /**
     * Replaced on every play and null after releasePlayer; every read and write of it runs on the
     * UI thread.
     */
    private IPlayer player;
    /**
     * Chosen by setPlayer but read only when play builds a player, so a change affects the next
     * play or wakeup, not the player already running.
     */
    private IPlayer.PlayerType playerType = IPlayer.PlayerType.Native;
    /**
     * Handed only to the IJK and VLC engines.
     */
    private int renderMode = 1;
    /**
     * Kept after a sleep releases the player, so that wakeup can play the same address again.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or both views would be null.
        setContentView(R.layout.activity_main);
        videoSurface = findViewById(R.id.surfaceView);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl so the first page load already sees `stb`.
        webView.addJavascriptInterface(new Stb(), "stb");
        webView.loadUrl(getString(R.string.portal_url));
    }

    @Override
    protected void onPause() {
        super.onPause();
        on_pause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        on_pause = false;
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Does nothing when there is no player; nulling the field makes later bridge commands and
     * reads skip the player until the next play.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void post(int event) {
        // WebRunnable turns the event code into a script, e.g. EVENT_CANPLAY loads
        // javascript:stb_onEvent('canplay'); posting through the WebView runs it on the UI thread
        // after the current callback finishes.
        webView.post(new WebRunnable(webView, event));
    }

    /**
     * Must run on the UI thread. The address is stored before the player is built, so wakeup
     * replays it even when setDataSource fails.
     */
    private void play(String url) {
        Logs.consoleLog(logPlayer, "MainActivity: play", playerType + " " + url);
        releasePlayer();
        this.url = url;
        // Any type other than EXT, IJK or VLC, including the default Native, gets a NativePlayer.
        switch (playerType) {
            case EXT:
                player = new NativePlayerExt();
                break;
            case IJK:
                player = new IJKPlayer(renderMode);
                break;
            case VLC:
                player = new VLCPlayer(videoSurface, this, renderMode);
                break;
            default:
                player = new NativePlayer();
        }
        player.setWebView(webView);
        player.setDisplay(videoSurface.getHolder());
        // Playback starts before 'canplay' is posted, so the page sees the event with the player
        // already running.
        player.setOnPreparedListener(mp -> {
            mp.start();
            post(WebRunnable.EVENT_CANPLAY);
        });
        player.setOnCompletionListener(mp -> post(WebRunnable.EVENT_ENDED));
        player.setOnSeekCompleteListener(mp -> post(WebRunnable.EVENT_SEEKED));
        // The error codes are not forwarded; the page receives only 'error'.
        player.setOnErrorListener((mp, what, extra) -> {
            post(WebRunnable.EVENT_ERROR);
            return true;
        });
        try {
            player.setDataSource(this, Uri.parse(url));
            player.prepareAsync();
        } catch (IOException e) {
            Logs.consoleLog(logPlayer, "MainActivity: play", "Error: " + e.getMessage());
        }
    }

    /** The JavaScript interface `stb` of the portal page. */
    public class Stb {
        /**
         * Returns before the action runs. The player field is read when the queued task runs, not
         * when it is queued, so a command arriving after a sleep does nothing.
         */
        private void onPlayer(Consumer<IPlayer> action) {
            runOnUiThread(() -> {
                if (player != null) {
                    action.accept(player);
                }
            });
        }

        /** Reads the player on the UI thread, which releases and replaces it; none when there is no player. */
        private <T> T fromPlayer(Function<IPlayer, T> read, T none) {
            // Activity.runOnUiThread runs the task at once when called on the UI thread and posts
            // it otherwise; get then blocks the bridge thread until the read is done. Example:
            // getDuration with no player returns the fallback 0.
            FutureTask<T> task = new FutureTask<>(() -> player != null ? read.apply(player) : none);
            runOnUiThread(task);
            try {
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                // An interrupt, or an exception thrown by read, reaches the page's call as an
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        @JavascriptInterface
        public void setPlayer(String type, int renderMode) {
            // The page must send an exact enum constant name such as "IJK" or "VLC"; valueOf
            // throws IllegalArgumentException for any other text.
            playerType = IPlayer.PlayerType.valueOf(type);
            // Qualified because the parameter hides the field.
            MainActivity.this.renderMode = renderMode;
        }

        @JavascriptInterface
        public void play(String url, String mime) {
            // Stored before play hands the work over to the UI thread.
            _mime = mime;
            play(url);
        }

        @JavascriptInterface
        public void play(String url) {
            // Qualified because an unqualified play(url) here would call this bridge method again
            // instead of the activity's.
            runOnUiThread(() -> MainActivity.this.play(url));
        }

        @JavascriptInterface
        public void pause() {
            // The flag changes at once on the bridge thread, ahead of the queued pause.
            _paused = true;
            onPlayer(IPlayer::pause);
        }

        @JavascriptInterface
        public void start() {
            _paused = false;
            onPlayer(IPlayer::start);
        }

        @JavascriptInterface
        public void stop() {
            // Leaves _paused as it is.
            onPlayer(IPlayer::stop);
        }

        @JavascriptInterface
        public void seekTo(int msec) {
            onPlayer(p -> p.seekTo(msec));
        }

        @JavascriptInterface
        public int getDuration() {
            return fromPlayer(IPlayer::getDuration, 0);
        }

        @JavascriptInterface
        public int getCurrentPosition() {
            return fromPlayer(IPlayer::getCurrentPosition, 0);
        }

        @JavascriptInterface
        public void setVolume(float volume) {
            onPlayer(p -> p.setVolume(volume));
        }

        @JavascriptInterface
        public void setMute(boolean mute) {
            onPlayer(p -> p.setMute(mute));
        }

        @JavascriptInterface
        public void setSpeed(float speed) {
            onPlayer(p -> p.setSpeed(speed));
        }

        @JavascriptInterface
        public String getAudioTracksLanguages() {
            // The list becomes a JSON array string, e.g. ["eng","ukr"]; with no player it is "[]".
            return new JSONArray(fromPlayer(IPlayer::getAudioTracksLanguages, new ArrayList<String>())).toString();
        }

        @JavascriptInterface
        public int getCurrentAudioTrack() {
            return fromPlayer(IPlayer::getCurrentAudioTrack, 0);
        }

        @JavascriptInterface
        public void selectAudioTrack(int track) {
            onPlayer(p -> p.selectAudioTrack(track));
        }

        @JavascriptInterface
        public void setSubtitles(int index) {
            onPlayer(p -> p.setSubtitles(MainActivity.this, index));
        }

        @JavascriptInterface
        public void onEvent(String event) {
            Logs.consoleLog(logAnother, "MainActivity: onEvent", event);
            // Handled on the UI thread so it cannot interleave with a play or release there.
            // "sleep" frees the player but keeps url. "wakeup" builds a new player for that url
            // with the current playerType and renderMode, and does nothing if nothing was ever
            // played. Other events are only logged.
            runOnUiThread(() -> {
                if ("sleep".equals(event)) {
                    releasePlayer();
                } else if ("wakeup".equals(event) && url != null) {
                    MainActivity.this.play(url);
                }
            });
        }

        @JavascriptInterface
        public void setAutoStart(boolean enabled) {
            // Stored in the private SETTINGS preferences under AUTOSTART, the key BootReceiver is
            // tested against; apply writes asynchronously.
            getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("AUTOSTART", enabled).apply();
        }
    }
}
