/*
 * Stand-in for libVLC's MediaPlayer (its AAR's native libraries do not load on the JVM):
 * it plays by handing on to android.media.MediaPlayer and reports libVLC's events and tracks.
 */
package org.videolan.libvlc;

import android.media.PlaybackParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;

public class MediaPlayer {
    public static class Event {
        public static final int Vout = 1;
        public static final int ESAdded = 2;
        public static final int EndReached = 3;
        public static final int SeekableChanged = 4;
        public static final int EncounteredError = 5;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /**
     * Carries only a name in this stub; libVLC's TrackDescription also has an id.
     */
    public static class TrackDescription {
        public final String name;

        TrackDescription(String name) {
            this.name = name;
        }
    }

    private final LibVLC libVLC;
    private final android.media.MediaPlayer mp = new android.media.MediaPlayer();
    private final IVLCVout vout = new IVLCVout(mp);
    private Media media;
    private EventListener listener;
    private boolean preparing;
    private boolean prepared;
    private int volume = 100;
    private String aspectRatio;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
        mp.setOnPreparedListener(m -> {
            prepared = true;
            media.duration = m.getDuration();
            m.start();
            onEvent(Event.Vout);
            onEvent(Event.ESAdded);
        });
        mp.setOnCompletionListener(m -> onEvent(Event.EndReached));
        mp.setOnSeekCompleteListener(m -> onEvent(Event.SeekableChanged));
        mp.setOnErrorListener((m, what, extra) -> {
            onEvent(Event.EncounteredError);
            return true;
        });
    }

    private void onEvent(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        try {
            mp.setDataSource(libVLC.context, media.uri);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Media getMedia() {
        return media;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** Prepares the media the first time and starts it once prepared; starts it after that. */
    public void play() {
        if (prepared) {
            mp.start();
        } else if (!preparing) {
            preparing = true;
            mp.prepareAsync();
        }
    }

    public void pause() {
        mp.pause();
    }

    public void stop() {
        mp.stop();
        preparing = false;
        prepared = false;
    }

    public void setRate(float rate) {
        mp.setPlaybackParams(new PlaybackParams().setSpeed(rate));
    }

    /** The volume from 0 to 100. */
    public void setVolume(int volume) {
        this.volume = volume;
        mp.setVolume(volume / 100f, volume / 100f);
    }

    public int getVolume() {
        return volume;
    }

    /** Seeks to time in ms. */
    public void setTime(long time) {
        mp.seekTo((int) time);
    }

    /** The time played in ms. */
    public long getTime() {
        return mp.getCurrentPosition();
    }

    public void release() {
        mp.release();
    }

    private List<Integer> indices(int type) {
        List<Integer> found = new ArrayList<>();
        android.media.MediaPlayer.TrackInfo[] info = mp.getTrackInfo();
        for (int i = 0; i < info.length; i++) {
            if (info[i].getTrackType() == type) {
                found.add(i);
            }
        }
        return found;
    }

    /** "Disable" first, then "Track N [language]" for each track of the type, "Track N" where the language is unknown. */
    private TrackDescription[] tracks(int type) {
        List<TrackDescription> list = new ArrayList<>();
        list.add(new TrackDescription("Disable"));
        for (android.media.MediaPlayer.TrackInfo info : mp.getTrackInfo()) {
            if (info.getTrackType() == type) {
                String language = "und".equals(info.getLanguage()) ? "" : " [" + info.getLanguage() + "]";
                list.add(new TrackDescription("Track " + list.size() + language));
            }
        }
        return list.toArray(new TrackDescription[0]);
    }

    /** The index of the selected track of the type in tracks(type); 0 when none is. */
    private int track(int type) {
        return indices(type).indexOf(mp.getSelectedTrack(type)) + 1;
    }

    public TrackDescription[] getAudioTracks() {
        return tracks(MEDIA_TRACK_TYPE_AUDIO);
    }

    public int getAudioTracksCount() {
        return getAudioTracks().length;
    }

    /**
     * Returns the position in getAudioTracks(), with 0 meaning "Disable", whereas libVLC returns
     * the selected track's id, or -1 when none is active.
     */
    public int getAudioTrack() {
        return track(MEDIA_TRACK_TYPE_AUDIO);
    }

    /** Selects the track by its index in getAudioTracks(); 0 disables. */
    public void setAudioTrack(int index) {
        List<Integer> found = indices(MEDIA_TRACK_TYPE_AUDIO);
        if (index == 0) {
            mp.deselectTrack(mp.getSelectedTrack(MEDIA_TRACK_TYPE_AUDIO));
        } else if (index <= found.size()) {
            mp.selectTrack(found.get(index - 1));
        }
    }

    public TrackDescription[] getSpuTracks() {
        return tracks(MEDIA_TRACK_TYPE_TIMEDTEXT);
    }

    public int getSpuTracksCount() {
        return getSpuTracks().length;
    }

    public int getSpuTrack() {
        return track(MEDIA_TRACK_TYPE_TIMEDTEXT);
    }

    /** The subtitles' delay: this player shows them as they come. */
    public long getSpuDelay() {
        // Fixed at 0 in this stub; libVLC returns the player's current subtitle delay.
        return 0;
    }
}
