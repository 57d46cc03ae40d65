/*
 * Forwards one player event code to the page in a WebView by calling its JavaScript stb_onEvent
 * with the event's name. Each instance holds a single code fixed at construction and sends it when
 * run. Codes 1, 2, 4 and 5 map to ended, seeked, canplay and error; any other code, such as 3, is
 * sent as unknown.
 */
package ru.drarira.stblib.WebInteraction;

import android.webkit.WebView;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;

public class WebRunnable implements Runnable {
    public static final int EVENT_ENDED=1;
    public static final int EVENT_SEEKED=2;
    public static final int EVENT_CANPLAY=4;
    public static final int EVENT_ERROR=5;

    private WebView wv;
    private int ev;

    public WebRunnable(WebView wv, int ev) {
        this.wv = wv;
        this.ev = ev;
    }

    @Override
    public void run() {
        String event;
        switch (ev) {
            case EVENT_ENDED:
                event = "ended";
                break;
            case EVENT_SEEKED:
                event = "seeked";
                break;
            case EVENT_CANPLAY:
                event = "canplay";
                break;
            case EVENT_ERROR:
                event = "error";
                break;
            default:
                event = "unknown";
        }
        Logs.consoleLog(MainActivity.logAnother, "WebRunnable: run()", event);
        // The name is placed inside single quotes in a javascript: URL, so the loaded page must
        // define a global stb_onEvent that takes a string.
        wv.loadUrl("javascript:stb_onEvent('"+event+"')");
    }
}
