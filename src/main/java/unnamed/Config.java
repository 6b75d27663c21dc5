package unnamed;

// Game-wide configuration object; GameWorld keeps the one instance
public final class Config {
   private static Config instance;

   /**
    * Made on first call; every later call returns the same object.
    */
   public static final Config getInstance() {
      if (instance == null) {
         instance = new Config();
      }

      return instance;
   }
}
