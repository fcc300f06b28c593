/*
 * A static MIDI playback registry. loadMusic creates a looping, realized and prefetched player,
 * stores it under the next integer key and makes it current. playDefault stops the track that is
 * playing, points currentPlayer back at the player under key 0, prepares it, sets its volume from
 * WagonsMIDlet.soundVolume and starts it. If any step fails, stopMusic runs instead. currentTrack
 * is non-null only after a start succeeds, and stopMusic and closeAll reset it. closeAll closes
 * every stored player and empties the table, so key numbering restarts at 0.
 */
package unnamed;

import application.WagonsMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
  private static final Hashtable players = new Hashtable();
  private static final Object lock = new Object();
  public static Integer currentTrack = null;
  public static Player currentPlayer = null;
  public static int activeCount = 0;

  public static Integer loadMusic(String resourcePath) throws IOException, MediaException {
    return new Integer(loadPlayer(resourcePath));
  }

  public static void playDefault() {
    playTrack(new Integer(0));
  }

  private static void playTrack(Integer id) {
    startPlayback(id);
  }

  private static void startPlayback(Integer id) {
    try {
      if (currentTrack != null) {
        // A non-null currentTrack means a start succeeded earlier, so currentPlayer is expected to
        // be set.
        currentPlayer.stop();
      }

      prepareCurrent();
      // The volume is scaled by 20, so a setting of 5 gives level 100, the top of the
      // VolumeControl range of 0 to 100.
      setVolume(WagonsMIDlet.soundVolume * 20);
      currentPlayer.start();
      // Set only after start returns, so a failed start leaves currentTrack unchanged.
      currentTrack = id;
    } catch (Exception e) {
      // stopMusic can itself throw a RuntimeException if stopping the player fails.
      stopMusic();
    }
  }

  public static int isPlaying() {
    // Returns 1 whenever a player is held, even if it is stopped; getCurrentTrack checks for the
    // STARTED state instead.
    return(currentPlayer != null) ? 1 : 0;
  }

  public static void stopMusic() {
    try {
      if (currentTrack == null) {
        return;
      }

      currentPlayer.stop();
      currentTrack = null;
    } catch (Exception e) {
      throw new RuntimeException("playMusic Exception: " + e.getMessage());
    }
    try {
      // Pauses the calling thread for 200 ms after a successful stop.
      Thread.sleep(200);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  private static int loadPlayer(String resourcePath) throws IOException, MediaException {
    InputStream stream = MusicPlayer.class.getResourceAsStream(resourcePath);
    Player player = Manager.createPlayer(stream, "audio/midi");
    // A loop count of -1 makes the player repeat without end.
    player.setLoopCount(-1);
    player.realize();
    player.prefetch();
    // The key is the table size taken before the put, so players loaded in a row get keys 0, 1, 2
    // and so on.
    Integer key = new Integer(players.size());
    players.put(key, player);
    currentPlayer = player;
    return key.intValue();
  }

  // Moves the first loaded player one step toward the prefetched state
  private static int prepareCurrent() throws MediaException {
    // Always reads key 0, whatever track id startPlayback was given.
    currentPlayer = (Player)players.get(new Integer(0));
    int state = ((Player)players.get(new Integer(0))).getState();
    if (state != Player.CLOSED) {
      if (state == Player.UNREALIZED) {
        currentPlayer.realize();
        return 0;
      }
      if (state != Player.REALIZED) {
        return 0;
      }
    }
    // Reached for a REALIZED or a CLOSED player; an UNREALIZED player is only realized and is left
    // for start to prefetch.
    currentPlayer.prefetch();
    return 0;
  }

  private static VolumeControl getVolumeControl() {
    if (currentPlayer == null) {
      return null;
    }

    VolumeControl volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl");
    if (volumeControl == null) {
      // A player without a VolumeControl raises an error, so setVolume's null check only ever
      // catches a missing player.
      throw new RuntimeException("VolumeControl not supported.");
    }
    return volumeControl;
  }

  public static void setVolume(int volume) {
    if (currentPlayer == null) {
      return;
    }

    VolumeControl volumeControl = getVolumeControl();
    if (volumeControl != null) {
      volumeControl.setLevel(volume);
    }
  }

  public static Integer getCurrentTrack() {
    // Reports the track only while the player is actually in the STARTED state.
    if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
      return currentTrack;
    }
    return null;
  }

  public static void closeAll() {
    if (!players.isEmpty()) {
      Enumeration elements = players.elements();

      while (elements.hasMoreElements()) {
        Player player = (Player)elements.nextElement();
        if (player.getState() != Player.CLOSED) {
          player.close();
        }
      }
    }

    players.clear();
    currentTrack = null;
    currentPlayer = null;
  }
}
