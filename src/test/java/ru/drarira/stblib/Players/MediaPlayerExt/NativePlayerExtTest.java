/*
 * Runs the EXT engine and feeds its player messages as the media service would, through a binder
 * transaction to the client object made for the last player.
 */
package ru.drarira.stblib.Players.MediaPlayerExt;

import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;

import ru.drarira.stblib.PageTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NativePlayerExtTest extends PageTest {
    /** The media service notifies the player through its client. */
    private void notify(int msg, int ext1, int ext2) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(IMediaPlayerClient.DESCRIPTOR);
        data.writeInt(msg);
        data.writeInt(ext1);
        data.writeInt(ext2);
        // Rewinds the parcel so the client reads from the token onward: token, msg, ext1, ext2.
        data.setDataPosition(0);
        // The cast holds only after play("EXT").
        IBinder client = MediaPlayerClient.create((MediaPlayerExt) lastPlayer());
        // A one-way call with no reply parcel; recycle returns the parcel to the pool, and idle
        // then runs whatever the client posted.
        client.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
        idle();
    }

    @Test
    public void playsWithTheExtendedPlayer() {
        assertPlaysToTheEnd("EXT");
        assertTrue(lastPlayer() instanceof MediaPlayerExt);
    }

    @Test
    public void mediaServerDiedMakesThePagePlayAgain() throws RemoteException {
        play("EXT");
        notify(100, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // After message 100 with MEDIA_ERROR_SERVER_DIED, the page must get a script that plays
        // URL again, and then 'error'.
        assertEquals("javascript:(function() { stb.play('" + URL + "'); })()", scripts().get(0));
        assertEquals("javascript:stb_onEvent('error')", lastEvent());
    }

    @Test
    public void theServiceNotifiesCompletion() throws RemoteException {
        play("EXT");
        // Message 2 is expected to reach the page as 'ended'.
        notify(2, 0, 0);
        assertEquals("javascript:stb_onEvent('ended')", lastEvent());
    }
}
