/*
 * Receives player notifications over Binder as an IMediaPlayerClient stub and forwards each one
 * unchanged to the owning MediaPlayerExt through postEvent; create builds a client and returns its
 * binder form for registration.
 */
package ru.drarira.stblib.Players.MediaPlayerExt;

import android.os.IBinder;
import android.os.Parcel;

public class MediaPlayerClient extends IMediaPlayerClient.Stub {
    private static final boolean DEBUG = false;

    private static final String TAG = "MediaPlayerClient";

    private MediaPlayerExt mMp;

    public MediaPlayerClient(MediaPlayerExt mp) {
        mMp = mp;
    }

    static IBinder create(MediaPlayerExt mp) {
        return new MediaPlayerClient(mp).asBinder();
    }

    @Override
    public void notify(int msg, int ext1, int ext2, Parcel obj) {
        mMp.postEvent(msg, ext1, ext2, obj);
    }
}
