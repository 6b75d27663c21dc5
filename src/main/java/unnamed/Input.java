package unnamed;

// Key state: the event thread sets bits in keys, the game loop reads them once per frame
public final class Input {
   // Bits of the keys that are down now (written by GameWorld.pressKey/releaseKey)
   public static int keys;
   // Bits that went down since the last poll
   private static int latch;
   private static int last;
   private static int pressed;
   private static int held;

   // Maps a key code to its bit: 1 up, 2 down, 4 left, 8 right, 16 '0', 32 '1', 64 '3', 256 '7',
   // 512 '9', 1024 '*', 2048 '#', 4096 left soft key, 8192 right soft key, 16384 fire/'5'.
   public static final int mapKeyCode(int keyCode) {
      // The number keys 2, 4, 6, 8 and 5 share the bits of up, left, right, down and fire. Bit 128
      // is never returned.
      switch(keyCode) {
      case -7:
         return 8192;
      case -6:
         return 4096;
      case -5:
      case 53:
         return 16384;
      case -4:
      case 54:
         return 8;
      case -3:
      case 52:
         return 4;
      case -2:
      case 56:
         return 2;
      case -1:
      case 50:
         return 1;
      case 35:
         return 2048;
      case 42:
         return 1024;
      case 48:
         return 16;
      case 49:
         return 32;
      case 51:
         return 64;
      case 55:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }

   // Latches the bits that are newly down, so a press shorter than a frame is not lost
   public static final synchronized void setKeys(int k) {
      // Only bits absent from the last report are latched. With up held (1) and k = 3, only 2 is
      // latched.
      latch |= k & ~last;
      last = k;
      if (Debug.keyLog) {
         System.out.println(k);
      }
   }

   // Once per frame: the bits pressed since the last frame, and the bits held down
   public static final synchronized void poll() {
      // Presses latched since the last poll, plus keys down now that were not held at the last
      // poll.
      pressed = latch | keys & ~held;
      latch = 0;
      // This must come after pressed is worked out, which compares against the previous held.
      held = keys;
   }

   public static final boolean isPressed(int mask) {
      return (pressed & mask) != 0;
   }

   public static final boolean isHeld(int mask) {
      return (held & mask) != 0;
   }

   public static final boolean anyPressed() {
      return pressed != 0;
   }

   /**
    * Keys is cleared too, so the next poll reports nothing pressed or held unless a new key report
    * comes first.
    */
   public static final synchronized void clear() {
      pressed = 0;
      latch = 0;
      held = 0;
      keys = 0;
      last = 0;
   }
}
