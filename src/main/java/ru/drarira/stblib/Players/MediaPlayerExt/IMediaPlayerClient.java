/*
 * Defines the binder callback that the media player service calls with its events, plus a Stub
 * that unpacks those calls. The Stub registers itself under DESCRIPTOR and handles only
 * FIRST_CALL_TRANSACTION; any other code falls through to Binder's default handling.
 */
package ru.drarira.stblib.Players.MediaPlayerExt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The media player service's callback: it notifies the player of its events. */
public interface IMediaPlayerClient extends IInterface {
    String DESCRIPTOR = "android.media.IMediaPlayerClient";

    void notify(int msg, int ext1, int ext2, Parcel obj);

    abstract class Stub extends Binder implements IMediaPlayerClient {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The three ints are read in order as msg, ext1 and ext2. The parcel is then passed on
            // positioned after them, so obj holds only the remaining payload.
            notify(data.readInt(), data.readInt(), data.readInt(), data);
            return true;
        }
    }
}
