package unnamed;

// Debug switches, the live-actor counter and logging
public final class Debug {
   public static boolean enabled = false;
   // Logs key presses and releases with their key masks
   public static boolean keyLog = false;
   /**
    * countActor only ever raises this count.
    */
   public static int activeActors;

   public static final void countActor() {
      ++activeActors;
      if (enabled) {
         // The count rises whether or not logging is on.
         log(" ++ _active_actors_count " + activeActors);
      }
   }

   // Logs msg when cond is false; it does not throw, the caller goes on
   public static final void check(boolean cond, String msg) {
      if (!cond) {
         log(msg);
      }
   }

   public static final void log(String msg) {
      System.out.println(msg);
   }
}
