/*
 * Runs the IJK engine through the page flow, its reconnect watchdog, and its naming of audio
 * tracks that have no language.
 */
package ru.drarira.stblib.Players;

import android.media.MediaPlayer;

import org.junit.Test;

import java.util.Arrays;

import ru.drarira.stblib.PageTest;
import ru.drarira.stblib.R;

import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IJKPlayerTest extends PageTest {
    @Test
    public void playsWithIjkplayer() {
        assertPlaysToTheEnd("IJK");
    }

    @Test
    public void theWatchdogAsksThePageToReconnectAStoppedPlayerUnlessPaused() throws InterruptedException {
        play("IJK");
        stb.pause();
        // Paused for 4000 real ms, the watchdog must post nothing.
        waitReal(4000);
        assertTrue(scripts().isEmpty());
        stb.start();
        stb.stop();
        waitReal(3500);
        // Once started and then stopped, the player must produce sleep and wakeup as the first two
        // scripts within 3500 ms; more scripts may follow.
        assertEquals(Arrays.asList("javascript:(function() {stb.onEvent('sleep');})()",
                "javascript:(function() {stb.onEvent('wakeup');})()"), scripts().subList(0, 2));
    }

    @Test
    public void anUndeterminedAudioTrackIsNamedByItsNumber() {
        Media.tracks = new MediaPlayer.TrackInfo[]{track(MEDIA_TRACK_TYPE_VIDEO, "und"),
                track(MEDIA_TRACK_TYPE_AUDIO, "und"), track(MEDIA_TRACK_TYPE_AUDIO, "eng")};
        play("IJK");
        // An "und" audio track is expected to appear as the name_audio_language string followed by
        // its number, here 1, while "eng" keeps its code.
        assertEquals("[\"" + activity.getString(R.string.name_audio_language) + "1\",\"eng\"]", stb.getAudioTracksLanguages());
        assertEquals(1, stb.getCurrentAudioTrack());
        stb.selectAudioTrack(2);
        assertEquals(2, stb.getCurrentAudioTrack());
    }
}
