/*
 * Tests MainActivity through the `stb` bridge on top of PageTest. Each test makes the page's calls
 * directly and runs the main looper. It then checks the last event script loaded into the WebView,
 * the scripts evaluated in it, or the recorded platform players.
 */
package ru.drarira.stblib;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Locale;

import ru.drarira.stblib.Receivers.BootReceiver;

import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends PageTest {
    /**
     * The pair of scripts expected when a player asks the page to reconnect: sleep first, then
     * wakeup.
     */
    private static final String SLEEP = "javascript:(function() {stb.onEvent('sleep');})()";
    private static final String WAKEUP = "javascript:(function() {stb.onEvent('wakeup');})()";

    @Test
    public void startsWithThePortalAndPlaysWithThePlatformPlayer() {
        // Before any playback the last loaded address is still the portal.
        assertEquals(activity.getString(R.string.portal_url), lastEvent());
        assertPlaysToTheEnd("Native");
    }

    @Test
    public void seekAndErrorReachThePage() {
        play("Native");
        // The seek is queued on the UI thread; idle runs it and delivers the 'seeked' post.
        stb.seekTo(4000);
        idle();
        assertEquals("javascript:stb_onEvent('seeked')", lastEvent());
        assertEquals(4000, stb.getCurrentPosition());
        // Raises an error on the shadow player with what 1 and extra 0.
        shadowOf(lastPlayer()).invokeErrorListener(1, 0);
        idle();
        assertEquals("javascript:stb_onEvent('error')", lastEvent());
    }

    @Test
    public void anErrorAsksThePageToReconnectUnlessPaused() throws InterruptedException {
        play("Native");
        stb.pause();
        shadowOf(lastPlayer()).invokeErrorListener(1, 0);
        // Sleeps on the real clock because the reconnect request comes from a timer, not from the
        // looper; while paused, no script may appear.
        waitReal(3500);
        assertTrue(scripts().isEmpty());

        stb.start();
        shadowOf(lastPlayer()).invokeErrorListener(1, 0);
        waitReal(3500);
        // After start, the same error must produce sleep followed by wakeup.
        assertEquals(Arrays.asList(SLEEP, WAKEUP), scripts());
    }

    @Test
    public void sleepReleasesThePlayerAndWakeupPlaysTheUrlAgain() {
        stb.play(URL, "video/stream");
        idle();
        // The two-argument play with this mime is expected to leave the platform player looping.
        assertTrue(lastPlayer().isLooping());
        MediaPlayer first = lastPlayer();
        stb.onEvent("sleep");
        // No idle is needed: the test thread is the main thread, so runOnUiThread runs the release
        // at once.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        stb.onEvent("wakeup");
        idle();
        // Wakeup must build a fresh player for the stored address and start it once idle completes
        // preparation.
        assertNotSame(first, lastPlayer());
        assertEquals(URL, shadowOf(lastPlayer()).getSourceUri().toString());
        assertTrue(lastPlayer().isPlaying());
    }

    @Test
    public void thePageControlsPlayback() {
        play("Native");
        assertEquals(DURATION, stb.getDuration());
        stb.pause();
        assertTrue(MainActivity._paused);
        assertFalse(lastPlayer().isPlaying());
        stb.start();
        assertTrue(lastPlayer().isPlaying());
        stb.stop();
        assertFalse(lastPlayer().isPlaying());
    }

    @Test
    public void volumeMuteAndSpeed() {
        play("Native");
        stb.setVolume(50);
        // Page volume 50 is expected to become 0.5 on the platform player; unmuting is expected to
        // give full volume 1, not the earlier 0.5.
        assertEquals(0.5f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);
        stb.setMute(true);
        assertEquals(0f, shadowOf(lastPlayer()).getRightVolume(), 0.001f);
        stb.setMute(false);
        assertEquals(1f, shadowOf(lastPlayer()).getRightVolume(), 0.001f);
        stb.setSpeed(1.5f);
        stb.setSpeed(3f);
        // A speed of 3 is expected to be refused, leaving 1.5.
        assertEquals(1.5f, lastPlayer().getPlaybackParams().getSpeed(), 0.001f);
    }

    @Test
    public void audioTracksFollowTheDeviceLanguage() {
        // The default locale is JVM-wide, so it is restored in finally for the tests that follow.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ru"));
        try {
            Media.tracks = new MediaPlayer.TrackInfo[]{track(MEDIA_TRACK_TYPE_VIDEO, "und"),
                    track(MEDIA_TRACK_TYPE_AUDIO, "eng"), track(MEDIA_TRACK_TYPE_AUDIO, "ukr")};
            play("Native");
            assertEquals("[\"eng\",\"ukr\"]", stb.getAudioTracksLanguages());
            assertEquals(2, stb.getCurrentAudioTrack());
            stb.selectAudioTrack(1);
            assertEquals(1, stb.getCurrentAudioTrack());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void subtitlesSelectTheAskedTimedTextTrack() {
        Media.tracks = new MediaPlayer.TrackInfo[]{track(MEDIA_TRACK_TYPE_VIDEO, "und"),
                track(MEDIA_TRACK_TYPE_AUDIO, "eng"), track(MEDIA_TRACK_TYPE_TIMEDTEXT, "rus"),
                track(MEDIA_TRACK_TYPE_TIMEDTEXT, "eng")};
        play("Native");
        stb.setSubtitles(2);
        // Subtitle index 2 is expected to select array position 3, the second timed-text track;
        // with no timed-text track nothing is selected and the shadow reports -1.
        assertEquals(3, lastPlayer().getSelectedTrack(MEDIA_TRACK_TYPE_TIMEDTEXT));

        Media.tracks = new MediaPlayer.TrackInfo[]{track(MEDIA_TRACK_TYPE_VIDEO, "und")};
        play("Native");
        stb.setSubtitles(1);
        assertEquals(-1, lastPlayer().getSelectedTrack(MEDIA_TRACK_TYPE_TIMEDTEXT));
    }

    @Test
    public void thePageTurnsAutoStartOff() {
        stb.setAutoStart(false);
        new BootReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A null next activity means the boot broadcast started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
