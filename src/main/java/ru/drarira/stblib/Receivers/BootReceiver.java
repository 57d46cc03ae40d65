/*
 * Starts MainActivity after the device finishes booting when autostart is on. A stored "AUTOSTART"
 * boolean in the private "SETTINGS" preferences decides first; only if none is stored does the
 * enable_auto_start string resource decide, counting as on when it reads "yes" in any letter case.
 * Other actions pass through untouched, and any exception is logged instead of escaping the
 * receiver.
 */
package ru.drarira.stblib.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String receivedIntent = intent.getAction();
            Logs.consoleLog(MainActivity.logAnother, "BootReceiver: onReceive", receivedIntent);
            SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            // A null action throws when switched on, which lands in the catch below and is only
            // logged.
            switch (intent.getAction()) {
                case Intent.ACTION_BOOT_COMPLETED:
                    boolean autoStart = context.getString(R.string.enable_auto_start).equalsIgnoreCase("yes");
                    intent = new Intent(context, MainActivity.class);
                    if (sp.getBoolean("AUTOSTART", autoStart)) {
                        // Needed because the start comes from a receiver context rather than an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
            }
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logAnother, "BootReceiver: onReceive", "Error: "+e.getMessage());
        }
    }
}
