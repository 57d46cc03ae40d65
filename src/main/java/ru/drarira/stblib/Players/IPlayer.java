/*
 * Common contract for the player engines named in PlayerType, whose callbacks hand back the
 * IPlayer that raised the event. findAudioTracksLocale is shared by all engines and picks a
 * position in a list of language names, such as the one getAudioTracksLanguages builds.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public interface IPlayer {
    interface OnPreparedListener {
        void onPrepared(IPlayer mp);
    }

    interface OnCompletionListener {
        void onCompleted(IPlayer mp);
    }

    interface OnErrorListener {
        /**
         * The boolean is passed back to the engine as the answer to its error callback.
         */
        boolean onError(IPlayer mp, int what, int extra);
    }

    interface OnSeekCompleteListener {
        void onSeekCompleted(IPlayer mp);
    }

    //Player Engines
    enum PlayerType {
        Native,
        IJK,
        Exo,
        VLC,
        EXT
    }

    void setSpeed(float speed);

    void setVolume(float volume);

    void pause();

    void start();

    void stop();

    int getDuration();

    void seekTo(int msec);

    int getCurrentPosition();

    void reset();

    void release();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setDisplay(SurfaceHolder sh);

    void setDataSource(Context context, Uri uri) throws IOException;

    void prepareAsync();

    void setMute(boolean muteStatus);

    PlayerType getType();

    void setWebView(WebView wv);

    ArrayList<String> getAudioTracksLanguages();

    int getCurrentAudioTrack();

    void selectAudioTrack(int nextTrackNum);

    void setSubtitles(Context context, int subtitleIndex);

    /**
     * Matching is a substring test on lowercased names, and later matches overwrite earlier ones,
     * so the last matching entry wins. With locale ru and ["rus", "ukr"], index_ru is 0 and
     * index_uk is 1; the ru case has no be track, so 1 is returned.
     */
    default int findAudioTracksLocale(ArrayList<String> languages) {
        Log.d("findAudioTracksLocale", "Start: " + languages);
        int result = 0;
        int index = -1;
        try {
            int index_ru = -1, index_bel = -1, index_uk = -1;
            for (int i = 0; i < languages.size(); i++) {
                //search index for locale language
                if (languages.get(i).toLowerCase().contains(Locale.getDefault().getLanguage()))
                    index = i;
                //search index for ru language
                if (languages.get(i).toLowerCase().contains("ru"))
                    index_ru = i;
                //search index for bel language
                if (languages.get(i).toLowerCase().contains("be"))
                    index_bel = i;
                // Codes are matched as substrings, so a name like "bel" or "ukr" counts even when
                // it isn't an exact code.
                if (languages.get(i).toLowerCase().contains("uk"))
                    index_uk = i;

            }

            //for ru, be and uk locales prefer a track in one of the other two languages
            switch (Locale.getDefault().getLanguage()) {
                case "ru":
                    if (index_bel != -1)
                        index = index_bel;
                    else if (index_uk != -1)
                        index = index_uk;
                    break;
                case "be":
                    if (index_ru != -1)
                        index = index_ru;
                    else if (index_uk != -1)
                        index = index_uk;
                    break;
                case "uk":
                    if (index_ru != -1)
                        index = index_ru;
                    else if (index_bel != -1)
                        index = index_bel;
                    break;
            }

        } catch (Exception e) {
            // A failure, such as a null list, leaves index at its last value, -1 if nothing had
            // matched.
            Log.d("findAudioTracksLocale", "Error: " + e.getMessage());
        }
        Log.d("findAudioTracksLocale", "Result: " + index + ", language: " + (index != -1 ? languages.get(index) : ""));
        // No match maps to 0, so the first track is returned; an empty or null list also yields 0.
        if (index != -1)
            result = index;
        return result;
    }
}
