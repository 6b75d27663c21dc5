package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// The MIDlet starts, shows the splash, then the volume screen, whose value is stored
class StartTest {
   /**
    * Key codes follow the FullCanvas constants: -4 right, -3 left, -5 centre, -2 down, -7 right
    * soft key.
    */
   @Test
   void splashLeadsToVolumeScreenWhoseValueIsStoredAndReadBack() throws Exception {
      assertNotNull(GameHost.start());
      assertEquals(0, GameWorld.state);
      assertTrue(GameHost.waitState(21, 5000), "the splash leads to the volume screen");
      assertEquals(0, GameWorld.volume);

      // Each right press adds 10 and left takes 10 off, so the volume goes 0, 10, 20, 10, 20.
      GameHost.press(-4);
      GameHost.press(-4);
      GameHost.press(-3);
      GameHost.press(-4);
      assertEquals(20, GameWorld.volume);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(2, 2000), "OK leads on to the main menu");
      assertTrue(Storage.hasSettings());

      // Overwriting the field first shows that load restores it from storage.
      GameWorld.volume = 70;
      assertTrue(Storage.load("SFIG", 1));
      assertEquals(20, GameWorld.volume);

      // Settings in the main menu enters the screen again, which reads the stored value; the
      // right soft key restores it
      GameHost.press(-2);
      GameHost.press(-2);
      GameHost.press(-5);
      assertTrue(GameHost.waitState(21, 2000));
      assertEquals(20, GameWorld.volume);
      GameHost.press(-4);
      // One right press from 20 gives 30.
      assertEquals(30, GameWorld.volume);
      GameHost.press(-7);
      assertEquals(20, GameWorld.volume);
   }
}
