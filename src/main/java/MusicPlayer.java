/*
 * Plays one looping MIDI track at a time through a single shared Player. getTrackPath turns a
 * category number into a resource path, and loadTrack builds, realizes and prefetches the player
 * from it. playMusic starts that player, and stopMusic closes it and clears the reference. To
 * change tracks, call stopMusic, then loadTrack, then playMusic.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
    public static Player player = null;

    public static String getTrackPath(int category)
    {
        // Any category outside 1 to 13 returns the empty string.
        String musicName = "";
        switch (category)
        {
            case 1:
                musicName = "/l2.mid";
                break;
            case 2:
                musicName = "/l3.mid";
                break;
            case 3:
                musicName = "/d2.mid";
                break;
            case 4:
                musicName = "/d3.mid";
                break;
            case 5:
                musicName = "/d4.mid";
                break;
            case 6:
                musicName = "/d5.mid";
                break;
            case 7:
                musicName = "/maze.mid";
                break;
            case 8:
                musicName = "/d7.mid";
                break;
            case 9:
                musicName = "/cs.mid";
                break;
            case 10:
                musicName = "/city.mid";
                break;
            case 11:
                musicName = "/t.mid";
                break;
            case 12:
                musicName = "/end.mid";
                break;
            case 13:
                musicName = "/death.mid";
                break;
        }
        return musicName;
    }

    /**
     * Does nothing while a player exists. Call stopMusic first to change track.
     */
    public static void loadTrack(String musicName)
    {
        try
        {
            if (player != null)
            {
                return;
            }
            // The path starts with a slash, so it is resolved from the resource root whichever
            // class loads it.
            InputStream inputStream = musicName.getClass().getResourceAsStream(musicName);
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.realize();
            // Spins until the player reports REALIZED, and below likewise for PREFETCHED, so the
            // track can start without further loading.
            while (player.getState() != Player.REALIZED)
            {
            }

            player.prefetch();

            while (player.getState() != Player.PREFETCHED)
            {
            }

            // A loop count of -1 repeats the track with no end.
            player.setLoopCount(-1);
            System.gc();
        }
        catch (Exception ex)
        {
            // A failure after createPlayer leaves player set, so later loadTrack calls return
            // early until stopMusic runs.
            System.out.println("loadMusic::Exception Error");
        }
    }

    public static void stopMusic()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            if (player.getState() == Player.STARTED)
            {
                player.stop();
            }
            // Closes and drops the player, so the next loadTrack builds a new one.
            player.close();
            player = null;
            System.gc();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("stopMusic()::Failed to stop player!");
        }
    }

    public final static void playMusic()
    {
        try
        {

            // If no track has been loaded, player is null; the call then ends up in the catch,
            // which only prints.
            if (player.getState() == Player.STARTED)
            {
                player.stop();
            }

            player.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("playMusic()::Failed to start player!");
        }
    }
}
