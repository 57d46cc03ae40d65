/* Stand-in for libVLC's LibVLC (its AAR's native libraries do not load on the JVM): it keeps the context and the options. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    final Context context;
    final ArrayList<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options;
    }

    public void release() {
        // nothing native to free
    }
}
