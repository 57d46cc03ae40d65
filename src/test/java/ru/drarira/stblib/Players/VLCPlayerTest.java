/*
 * Runs the VLC engine over the libvlc stub classes, whose MediaPlayer drives an
 * android.media.MediaPlayer, so PageTest's shadows see and record the playback.
 */
package ru.drarira.stblib.Players;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import ru.drarira.stblib.PageTest;
import ru.drarira.stblib.R;

import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VLCPlayerTest extends PageTest {
    @Test
    public void playsWithLibVlc() {
        assertPlaysToTheEnd("VLC");
        // The duration is expected to be known once the stub has recorded it on preparation.
        assertEquals(DURATION, stb.getDuration());
    }

    @Test
    public void thePageSeeksAndStopReleasesThePlayer() {
        play("VLC");
        stb.seekTo(4000);
        idle();
        assertEquals("javascript:stb_onEvent('seeked')", lastEvent());
        assertEquals(4000, stb.getCurrentPosition());
        stb.stop();
        // Stop is expected to release the platform player, leaving it in END, with the position
        // read as 0 afterwards.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
        assertEquals(0, stb.getCurrentPosition());
    }

    @Test
    public void audioLanguagesComeFromTheTrackNames() {
        Media.tracks = new MediaPlayer.TrackInfo[]{track(MEDIA_TRACK_TYPE_VIDEO, "und"),
                track(MEDIA_TRACK_TYPE_AUDIO, "fra"), track(MEDIA_TRACK_TYPE_AUDIO, "eng"), track(MEDIA_TRACK_TYPE_AUDIO, "und")};
        play("VLC");
        // The stub names the tracks "Track 1 [fra]", "Track 2 [eng]" and "Track 3"; the page is
        // expected to get the bracketed language, or the whole name when there is none.
        assertEquals("[\"fra\",\"eng\",\"Track 3\"]", stb.getAudioTracksLanguages());
        assertEquals(2, stb.getCurrentAudioTrack());
        stb.selectAudioTrack(1);
        assertEquals(1, stb.getCurrentAudioTrack());
    }

    @Test
    public void theVideoIsFittedToTheScreen() {
        play("VLC");
        // Fetches by reflection the size listener the engine set on the platform player, and calls
        // it with a 1920x1080 frame.
        MediaPlayer.OnVideoSizeChangedListener media = ReflectionHelpers.getField(lastPlayer(), "mOnVideoSizeChangedListener");
        media.onVideoSizeChanged(lastPlayer(), 1920, 1080);
        View screen = activity.getWindow().getDecorView();
        ViewGroup.LayoutParams video = activity.findViewById(R.id.surfaceView).getLayoutParams();
        assertTrue(screen.getWidth() > 0);
        assertEquals(screen.getWidth(), video.width);
        // The surface must take the screen width, and 9/16 of it as height with integer division:
        // a 480-pixel-wide screen gives 270.
        assertEquals(screen.getWidth() * 9 / 16, video.height);
    }
}
