/*
 * Plays music through MIDI players that loadSounds builds once, one per entry of
 * TysonCanvas.musicTrackNames. Each play call spawns a short thread that takes the requested index
 * and, under the class lock, starts that track only if nothing is playing or it outranks the
 * current priority. currentPlayer and currentPriority record what is playing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer extends SoundTask implements PlayerListener
{
    private static boolean fastPrefetch = false;
    private static Player[] players;
    private static Player currentPlayer = null;
    private static int currentPriority = 0;
    private static int requestedIndex;

    private static String[][] mimeTypes = {
            { "audio/amr", ".amr" }, { "audio/midi", ".mid" } };

    public SoundPlayer()
    {
        final String NOKIA_66 = "Nokia66";

        String platform = System.getProperty("microedition.platform");
        // Prefetching at load time is enabled only when the platform property starts with the
        // given prefix.
        fastPrefetch = (platform != null && platform.startsWith(NOKIA_66));
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
    }

    public final void stopAll()
    {
        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
                // currentPlayer is kept, but a deallocated player no longer reports STARTED, so it
                // blocks no later request.
                currentPlayer.deallocate();
            }
            catch (Exception e)
            {
            }
        }

        currentPriority = 0;
    }

    public final synchronized void play(int musicTrack)
    {
        requestedIndex = musicTrack;
        (new Thread(this)).start();

        // Wait until the new thread has taken its index.
        try
        {
            // play holds this monitor until wait() releases it, so the thread's notify cannot come
            // first. A second play call cannot overwrite requestedIndex before the thread has
            // copied it.
            wait();
        }
        catch (InterruptedException e)
        {
        }
    }

    public final void run()
    {
        int index;

        synchronized (this)
        {
            index = requestedIndex;
            notify();
        }

        // The class lock lets one spawned thread at a time compare priorities and switch players.
        synchronized (SoundPlayer.class)
        {
            if(index < 0 || index >= TysonCanvas.musicTrackNames.length)
            {
            	return;
            }
        
            Player player = players[index];
        
            if(player == null)
            {
                return;
            }
        
            // New music to be played.
        
            byte priority = priorities[index];

            // Don't play this new music if it has a lower priority than what is
            // already playing.
        
            if(currentPlayer != null && currentPlayer.getState() == Player.STARTED &&
                    priority <= currentPriority)
            {
                // Equal priority loses too, so a track asked for again while playing is not
                // restarted. Track 6 (30) interrupts track 0 (25), but not the reverse.
                return;
            }

            // Otherwise, stop the old music and start the new music.
        
            stopAll();
        
            try
            {
                // Plays once, without looping.
                player.setLoopCount(1);
                player.start();
            
                currentPlayer = player;
                currentPriority = priority;
            }
            catch (Exception e)
            {
            }
        }
    }

    public final void loadSounds()
    {
        final int ext = 1;
        final int mime = 0;
        String path;
        byte[] data;
        ByteArrayInputStream stream;
        Player p;
        players = new Player[TysonCanvas.musicTrackNames.length];

        for (int i = 0; i < TysonCanvas.musicTrackNames.length; i++)
        {
            // Every track uses the MIDI entry of mimeTypes, so the path is the name plus ".mid".
            path = TysonCanvas.musicTrackNames[i] + mimeTypes[1][ext];

            if ((data = ResourceLoader.loadBytes(path)) != null)
            {
                stream = new ByteArrayInputStream(data);

                try
                {
                    p = Manager.createPlayer(stream, mimeTypes[1][mime]);
                    p.realize();

                    if (fastPrefetch)
                    {
                        p.prefetch();
                    }

                    players[i] = p;

                    stream.close();
                }
                catch (Exception e)
                {
                    // A track that fails keeps a null slot, which run skips.
                    continue;
                }
            }
        }
    }
}
