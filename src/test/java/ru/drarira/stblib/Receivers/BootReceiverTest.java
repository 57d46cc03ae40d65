/*
 * Calls BootReceiver directly with the application context and reads the activity it asked to
 * start, if any.
 */
package ru.drarira.stblib.Receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drarira.stblib.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent receive(String action) {
        new BootReceiver().onReceive(app, new Intent(action));
        // Null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsMainActivityInANewTask() {
        // With no stored preference, boot is expected to start MainActivity.
        Intent started = receive(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required because the start comes from a context that is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void nothingStartsWhenAutoStartIsOffOrForAnotherAction() {
        assertNull(receive(Intent.ACTION_SCREEN_ON));
        // commit writes synchronously, so the receiver sees AUTOSTART false, in the same file and
        // under the same key that Stb.setAutoStart uses.
        app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("AUTOSTART", false).commit();
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED));
    }
}
