/*
 * Checks the script WebRunnable loads into a WebView for an event code.
 */
package ru.drarira.stblib.WebInteraction;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebRunnableTest {
    private String run(int event) {
        WebView wv = new WebView(RuntimeEnvironment.getApplication());
        // Run directly, not posted, so the URL is loaded before the call returns.
        new WebRunnable(wv, event).run();
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void anEventCodeReachesThePageByName() {
        assertEquals("javascript:stb_onEvent('canplay')", run(WebRunnable.EVENT_CANPLAY));
        // Code 3 is expected to come through as 'unknown'.
        assertEquals("javascript:stb_onEvent('unknown')", run(3));
    }
}
