/*
 * Extends MediaPlayer so that, besides its usual callbacks, it registers a client with the
 * "media.player" system service and relays that service's events to the same listeners. The
 * constructor sends the client and the audio session id in the service's first transaction.
 * postEvent turns a service message into a listener call on the handler's thread. Each listener
 * setter both hands the listener to MediaPlayer and keeps it locally, so one event may reach a
 * listener by both routes.
 */
package ru.drarira.stblib.Players.MediaPlayerExt;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;

/**
 * A MediaPlayer that also takes the events of the device's media player service through a MediaPlayerClient.
 * Where no such service is registered it plays on MediaPlayer's own events.
 */
public class MediaPlayerExt extends MediaPlayer {
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_ERROR = 100;

    /**
     * The handler uses the creating thread's looper if that thread has one, else the main looper.
     * Listeners therefore run on that thread, not on the binder thread that receives service
     * calls.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnSeekCompleteListener onSeekComplete;
    private OnErrorListener onError;

    public MediaPlayerExt() {
        IBinder service = ServiceManager.getService("media.player");
        // Without the service, no client is registered and only MediaPlayer's own callbacks fire.
        if (service == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The payload is the interface token, then the client binder, then this player's audio
            // session id, in that order.
            data.writeInterfaceToken("android.media.IMediaPlayerService");
            data.writeStrongBinder(MediaPlayerClient.create(this));
            data.writeInt(getAudioSessionId());
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        } catch (RemoteException e) {
            // A failed call is only logged. The player stays usable on MediaPlayer's own events.
            Logs.consoleLog(MainActivity.logPlayer, "MediaPlayerExt", "Error: " + e.getMessage());
        } finally {
            // Both parcels are recycled on success and on failure alike.
            data.recycle();
            reply.recycle();
        }
    }

    void postEvent(int msg, int ext1, int ext2, Parcel obj) {
        handler.post(() -> {
            // Messages other than 1, 2, 4 and 100 are dropped, only MEDIA_ERROR passes ext1 and
            // ext2 on, and obj is never read. The listener fields are read when the posted task
            // runs, not when it is posted. A listener swapped in between those two moments
            // therefore receives the event.
            switch (msg) {
                case MEDIA_PREPARED:
                    if (onPrepared != null) onPrepared.onPrepared(this);
                    break;
                case MEDIA_PLAYBACK_COMPLETE:
                    if (onCompletion != null) onCompletion.onCompletion(this);
                    break;
                case MEDIA_SEEK_COMPLETE:
                    if (onSeekComplete != null) onSeekComplete.onSeekComplete(this);
                    break;
                case MEDIA_ERROR:
                    if (onError != null) onError.onError(this, ext1, ext2);
                    break;
            }
        });
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // The listener is stored here as well so that postEvent can reach it. Passing null clears
        // both routes.
        super.setOnPreparedListener(listener);
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(listener);
        onCompletion = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        super.setOnSeekCompleteListener(listener);
        onSeekComplete = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
        onError = listener;
    }
}
