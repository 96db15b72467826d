/*
 * Loads six prefetched players from bundled resources, one MIDI title track and five AMR effects,
 * and plays them one at a time: a clip starts only when the last one started has stopped. pause
 * saves the playing clip's media time, and resume restarts it from there. mute stops everything
 * and blocks later play, pause and resume, and a "sound" setting of -1 does the same for those
 * three.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

 public final class Sound
{
  private static boolean muted = false;
  public static Player currentPlayer;
  public static long savedMediaTime = 0L;
  public static Player[] players = new Player[6];

  /**
   * A clip's index is its position in the checks below, so play(2) uses bam.amr. An exception in
   * any clip ends loading and leaves the later players null; the result is always true.
   */
  public static final boolean loadClips()
  {
    try
    {
      InputStream input = null;
      for (int clip = 0; clip < players.length; clip++) {
        if (clip == 0) {
          input = "".getClass().getResourceAsStream("/res/sfx/title.mid");
        }
        if (clip == 1) {
          input = "".getClass().getResourceAsStream("/res/sfx/pt.amr");
        }
        if (clip == 2) {
          input = "".getClass().getResourceAsStream("/res/sfx/bam.amr");
        }
        if (clip == 3) {
          input = "".getClass().getResourceAsStream("/res/sfx/alert.amr");
        }
        if (clip == 4) {
          input = "".getClass().getResourceAsStream("/res/sfx/breach.amr");
        }
        if (clip == 5) {
          input = "".getClass().getResourceAsStream("/res/sfx/bamSmall.amr");
        }

        if (clip != 0) {
            if (input != null) {
                players[clip] = Manager.createPlayer(input, "audio/amr");
            }
        }
        else if (input != null) {
          players[clip] = Manager.createPlayer(input, "audio/midi");
        }

        // The stream is closed only after realize and prefetch have read it.
        if (players[clip] != null) {
          players[clip].realize();
          players[clip].prefetch();
          input.close();
        }
      }
    }
    catch (Exception ex) {
      System.out.println("-----------------------------------> error loading sounds");
      ex.printStackTrace();
    }
    return true;
  }

  /**
   * Returns true when the clip starts, and also when the index is out of range or starting throws.
   * Returns false when sound is off, the canvas is hidden, sound is muted, or another clip is
   * still playing.
   */
  public static final boolean play(int index) {
    if ((SaveStore.getInt("sound") != -1) && BarrakiCanvas.visible &&
        (!muted)) {
      if (index < players.length) {
        try {
          if (currentPlayer == null ||
              currentPlayer.getState() != Player.STARTED) {
            ((VolumeControl)players[index].getControl("VolumeControl")).
                setLevel(50);
            players[index].start();
            currentPlayer = players[index];
            return true;
          }
          return false;
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return true;
    }
    return false;
  }

  public static final void pause() {
    if ((SaveStore.getInt("sound") != -1) &&
        (!muted)) {
      if ( (currentPlayer != null) &&
          (currentPlayer.getState() == Player.STARTED)) {
        try {
          savedMediaTime = currentPlayer.getMediaTime();

          currentPlayer.stop();
        }
        catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Resumes only while Game.state is 50 or below.
   */
  public static final void resume() {
    if ((SaveStore.getInt("sound") != -1) &&
        (Game.state <= 50) &&
        (!muted)) {
      try {
        if (currentPlayer != null) {
          currentPlayer.setMediaTime(savedMediaTime);
          currentPlayer.start();
        }
      }
      catch (Exception ex) {
      }
    }
  }

  public static final void mute() {
    muted = true;
    stopAll();
  }

  public static final boolean stopAll() {
    try {
      for (int index = 0; index < players.length; index++) {
        if (players[index] != null) {
          players[index].stop();
        }
      }
    }
    catch (Exception ex) {}
    return true;
  }
}
