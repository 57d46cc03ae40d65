/*
 * Checks which audio track findAudioTracksLocale picks for the default locale, using a
 * NativePlayer built without an activity.
 */
package ru.drarira.stblib.Players;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IPlayerTest {
    private final Locale locale = Locale.getDefault();
    private final IPlayer player = new NativePlayer();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private int find(String language, String... tracks) {
        // Sets the JVM default locale that the lookup reads; restoreLocale undoes it after each
        // test.
        Locale.setDefault(new Locale(language));
        return player.findAudioTracksLocale(new ArrayList<>(Arrays.asList(tracks)));
    }

    @Test
    public void theTrackOfTheDeviceLanguage() {
        // Locale "de" is expected to match the three-letter code "deu" at position 1.
        assertEquals(1, find("de", "eng", "deu", "fra"));
    }

    @Test
    public void ruBeAndUkPreferEachOther() {
        // Expected picks: ru takes bel, else ukr; be takes rus, else ukr; uk takes rus, else bel.
        assertEquals(2, find("ru", "rus", "eng", "bel", "ukr"));
        assertEquals(3, find("ru", "rus", "eng", "fra", "ukr"));
        assertEquals(0, find("be", "rus", "eng", "bel", "ukr"));
        assertEquals(3, find("be", "eng", "fra", "bel", "ukr"));
        assertEquals(0, find("uk", "rus", "eng", "bel", "ukr"));
        assertEquals(2, find("uk", "eng", "fra", "bel", "ukr"));
    }

    @Test
    public void noMatchGivesTheFirst() {
        // With no match, the first track, 0, is expected.
        assertEquals(0, find("de", "eng", "fra"));
    }
}
