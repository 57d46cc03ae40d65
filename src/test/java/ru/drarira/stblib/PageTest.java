/*
 * Sets up each test. It clears static state, registers URL with ShadowMediaPlayer and records
 * every platform MediaPlayer created. It then starts MainActivity through its lifecycle and takes
 * the `stb` object from the shadow WebView. The Page shadow records evaluated scripts, and the
 * Media shadow fakes tracks, track selection and playback parameters. Helpers play through the
 * bridge, run the main looper in Robolectric time or wait in real time, and read the last loaded
 * URL, where event scripts land. Tests run on the main thread, so the activity's runOnUiThread
 * calls run inline.
 */
package ru.drarira.stblib;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** Starts MainActivity; the test plays the page through `stb` and the media through ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageTest.Page.class, PageTest.Media.class})
public abstract class PageTest {
    protected static final String URL = "http://localhost/video.ts";
    // Milliseconds; assertPlaysToTheEnd advances the looper by this much so that playback
    // completes.
    protected static final int DURATION = 10000;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected MainActivity.Stb stb;
    /** The platform players created, in order. */
    protected final List<MediaPlayer> players = new ArrayList<>();

    /** Keeps every script the app evaluates in the page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before the shadow's own handling, so every script is kept.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The media's tracks, and which of them are selected. */
    @Implements(MediaPlayer.class)
    public static class Media extends ShadowMediaPlayer {
        /**
         * Static so a test can set the tracks before play creates the player; every Media shadow
         * returns this same array, and startActivity empties it.
         */
        public static MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[0];
        /**
         * Maps a track type to the array index last selected for it; a type with nothing selected
         * reads -1. An index outside tracks makes selectTrack throw
         * ArrayIndexOutOfBoundsException.
         */
        final Map<Integer, Integer> selected = new HashMap<>();
        /**
         * Holds whatever setPlaybackParams last received, without checking it.
         */
        PlaybackParams params = new PlaybackParams();

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            return tracks;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.put(tracks[index].getTrackType(), index);
        }

        @Implementation
        protected int getSelectedTrack(int type) {
            return selected.getOrDefault(type, -1);
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    protected static MediaPlayer.TrackInfo track(int type, String language) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        // Built by reflection through the TrackInfo constructor that takes a type and a
        // MediaFormat, whose KEY_LANGUAGE gives the track's language.
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class, from(int.class, type), from(MediaFormat.class, format));
    }

    @Before
    public void startActivity() {
        // Static state outlives a single test, so it is reset here before the activity starts.
        MainActivity._mime = "";
        MainActivity._paused = false;
        Media.tracks = new MediaPlayer.TrackInfo[0];
        // Duration DURATION and a preparation delay of 0, so prepareAsync finishes on the next
        // looper run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Catches players created inside any engine, including the libvlc stub, so lastPlayer
        // works for each one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // Fetched from the shadow so that tests call the bridge methods directly.
        stb = (MainActivity.Stb) shadowOf(webView).getJavascriptInterface("stb");
    }

    @After
    public void destroyActivity() {
        // Runs onDestroy, which releases the player.
        controller.pause().stop().destroy();
    }

    /** The page plays URL with the engine and the media gets ready. */
    protected void play(String engine) {
        // Render mode 1 for every engine.
        stb.setPlayer(engine, 1);
        stb.play(URL);
        // Runs the UI-thread play, the zero-delay preparation, the start and the 'canplay' post.
        idle();
    }

    /** The page plays URL with the engine: 'canplay' with the player started, then 'ended'. */
    protected void assertPlaysToTheEnd(String engine) {
        play(engine);
        assertEquals("javascript:stb_onEvent('canplay')", lastEvent());
        assertTrue(lastPlayer().isPlaying());
        idleFor(DURATION);
        assertEquals("javascript:stb_onEvent('ended')", lastEvent());
    }

    protected void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected void idleFor(int msec) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(msec));
    }

    /** Waits for a player's timer, then runs what it posted. */
    protected void waitReal(int msec) throws InterruptedException {
        // Thread.sleep holds the test thread; idle then drains whatever the timer posted to the
        // main looper.
        Thread.sleep(msec);
        idle();
    }

    protected String lastEvent() {
        // WebRunnable delivers events as javascript: URLs, so the last loaded URL is the last
        // event.
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected List<String> scripts() {
        return ((Page) Shadow.extract(webView)).scripts;
    }

    protected MediaPlayer lastPlayer() {
        // Throws IndexOutOfBoundsException when no player has been created yet.
        return players.get(players.size() - 1);
    }
}
