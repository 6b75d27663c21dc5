package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Background music: one looping MIDI track per screen (chosen by GameWorld.updateSoftKeys), at
// GameWorld.volume. Where no audio device exists the player fails quietly and the game is silent.
public final class SoftKeys {
   public static boolean playing;
   private static String base;
   private static int count;
   private static int track = -1;
   private static Player player;
   // Set once a player could not be made: the device has no audio, so no more tries
   private static boolean silent;

   // Tracks are the files base + n + ".mid", n = 0..count-1
   public static final void load(String path, byte trackCount) {
      base = path;
      count = trackCount;
   }

   public static final void play(int n) {
      // Volume 0, a track outside 0..count-1 or a device marked silent closes the player instead
      // of playing.
      if (GameWorld.volume == 0 || n < 0 || n >= count || silent) {
         stop();
         return;
      }

      try {
         // A new player is made only for a different track or after stop. Otherwise the same
         // player starts again after a pause.
         if (n != track || player == null) {
            stop();
            InputStream in = SoftKeys.class.getResourceAsStream(base + n + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            // A loop count of -1 repeats the track until it is stopped.
            player.setLoopCount(-1);
            track = n;
         }

         // The volume is set on every call, so a changed GameWorld.volume takes effect at the next
         // play.
         VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
         if (vc != null) {
            vc.setLevel(GameWorld.volume);
         }

         player.start();
         playing = true;
      } catch (Exception e) {
         // Only a failure before any player exists marks the device silent. A later failure ends
         // just this attempt.
         silent = player == null;
         stop();
      }
   }

   // Stops the sound but keeps the track; updateSoftKeys starts it again
   public static final void pause() {
      if (player != null) {
         try {
            player.stop();
         } catch (Exception e) {
         }
      }
   }

   public static final void stop() {
      if (player != null) {
         player.close();
         player = null;
      }

      // A track of -1 makes the next play build a new player.
      track = -1;
      playing = false;
   }
}
