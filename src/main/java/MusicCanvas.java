/*
 * Plays MIDI resources through one static Player and keeps the loaded track name, loop flag and
 * start time in shared static fields so other code can restart, stop, pause and resume music. play
 * reuses the current Player when id is the same String object as currentTrack. Otherwise stop
 * tears down the old Player and a new one is built from a classpath resource. pauseTrack keeps the
 * track name after stopping so that resumeTrack can rebuild the same track later. The canvas
 * itself only switches to full-screen mode, and its run does nothing.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicCanvas extends GameCanvas implements Constants, Runnable
{

  public static String currentTrack = "";
  public static boolean playing = false;
  public static boolean looping;
  public static long startTime;
  public static Player player;
  public static MidiListener listener;
  
  public void run() {}

  public MusicCanvas()
  {
    super(false);
    setFullScreenMode(true);
  }

  public static void vibrate (int ms)
  {
    PictoMIDlet.display.vibrate(ms);
  }

  public static void play(String id, boolean loop)
  {
    // While sound is off nothing changes, neither currentTrack nor player.
    if (!GameCanvas2.soundOn)
    {
        return;
    }

    // Same track still loaded: just restart it
    if (id == currentTrack && player != null)
    {
        try
        {
            // A loop count of -1 repeats the track indefinitely, and 1 plays it once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            startTime = System.currentTimeMillis();
        } catch (Exception e)
        {
            return;
        }
    } else
    {
        stop();
        currentTrack = id;
        looping = loop;
        try
        {
            // The id names a resource at the classpath root, so "scratch" loads /scratch.mid.
            player = Manager.createPlayer(PictoMIDlet.game.getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            listener = new MidiListener();
            player.addPlayerListener(listener);
            // The Player is realized before getControl so that the volume control can be fetched.
            player.realize();
            VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            vc.setLevel(60);
            player.start();
            playing = true;
            startTime = System.currentTimeMillis();
        } catch (Exception e)
        {
            playing = false;
            if (listener != null)
            {
                listener.deviceLost = true;
            }
            return;
        }
    }
  }

  public static void stop()
  {
    // Both flags are cleared before the try, so they reset even when player is null and the call
    // throws.
    playing = false;
    currentTrack = "";
    try
    {
        player.stop();
        player.close();
        player = null;
        return;
    } catch(Exception e)
    {
        return;
    }

  }
  
  public static void stopShortTrack()
  {
    // Only the "scratch" track is marked as not playing, and only once more than 500 ms have
    // passed since it started; the Player itself keeps running.
    if (playing && currentTrack.equals("scratch") && System.currentTimeMillis() > startTime + 500L)
    {
        playing = false;
    }
  }

  public static void pauseTrack()
  {
    // stop clears currentTrack, so the name is saved here and restored afterwards for resumeTrack.
    String id = currentTrack;
    if (playing)
    {
        listener.deviceLost = true;
        stop();
        currentTrack = id;
    }
  }

  public static void resumeTrack()
  {
    if (!currentTrack.equals(""))
    {
        try
        {
            // The track is rebuilt after a one-second wait, and an interruption of that wait is
            // ignored.
            Thread.sleep(1000L);
        } catch (Exception e) {}
        play(currentTrack, looping);
        listener.deviceLost = true;
    }
  }


}
