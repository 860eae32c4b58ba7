/*
 * Plays one MIDI resource at a time through static state. play closes any current player, records
 * the name, loop count and volume, then opens the resource and starts it. replay and setVolume
 * reuse those recorded values to restart or adjust playback. A volume of 0 records the request
 * without creating a player.
 */
package app.game;

import game.core.BattleGame;
import game.core.Strings;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
  static String midiName = null;
  static Player player = null;
  static int loopCount;
  static byte volume;
  static VolumeControl volumeControl;

  public static void close() {
    try {
      if (player != null) {
        player.close();
        player = null;
        volumeControl = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void play(String midiName, int loopCount, byte volume) {
    if (player != null) {
      close();
    }
    MidiPlayer.midiName = midiName;
    MidiPlayer.loopCount = loopCount;
    MidiPlayer.volume = volume;

    // Volume 0 leaves player and volumeControl null, which is how setVolume knows playback still
    // has to be started.
    if (MidiPlayer.volume == 0)
      return;
    InputStream is = null;
    try
    {
      // Both "battle" and "/battle" resolve to /midi/battle plus the suffix.
      if (midiName.charAt(0) == '/')
        is = BattleGame.openResource(new StringBuffer().append("/midi").
          append(midiName).append(Strings.midiSuffix).toString());
      else {
        is = BattleGame.openResource(new StringBuffer().append("/midi/").
          append(midiName).append(Strings.midiSuffix).toString());
      }
      player = Manager.createPlayer(is, "audio/midi");
      player.setLoopCount(MidiPlayer.loopCount);
      player.start();
      volumeControl = ((VolumeControl)player.getControl("VolumeControl"));
      setVolume(MidiPlayer.volume);
      is.close();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        if (is != null)
          is.close();
      } catch (Exception e2) {
      }
    }
  }

  public static void replay() {
    if (midiName != null) {
      stopPlayback();
      play(midiName, loopCount, volume);
    }
  }

  public static void setVolume(byte volume) {
    MidiPlayer.volume = volume;
    // With no control, for example after play at volume 0, a new volume restarts the recorded
    // track at that level.
    if (volumeControl != null)
      volumeControl.setLevel(volume);
    else if (midiName != null)
      play(midiName, loopCount, volume);
  }

  private static void stopPlayback()
  {
    try {
      if (player != null)
        player.stop();
    }
    catch (Exception e) {
    }
  }
}
