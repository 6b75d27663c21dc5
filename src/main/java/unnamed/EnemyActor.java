package unnamed;

/**
 * A companion (class codes 60, 61, 62: slots 0, 1, 2 of the companion menu). Only the one chosen
 * there (Sound.vars[54] = slot + 1) is seen; it walks after the player and stays behind it, and
 * every scene has its records, so it comes along through the doors.
 */
public class EnemyActor extends Actor {
   // 1 once a companion follows the player (kept in the save)
   public static int followPlayer;

   public boolean updateAi() {
      if (!super.updateAi()) {
         return false;
      }

      // Class codes 60 to 62 minus 59 give 1 to 3, the value vars[54] holds for a chosen slot. 0
      // chooses none.
      if (Sound.vars[54] != ActionScript.classIds[this.typeIndex] - 59) {
         this.clearFlag(0x80000008);
         this.velX = 0;
         return true;
      }

      followPlayer = 1;
      this.setFlag(0x80000008);
      this.accY = 192;
      Actor player = GameWorld.player;
      // The target is 40 pixels behind the player in whole pixels (posX is 8.8 fixed point). With
      // the player at 500 facing 1, it is 460.
      int dx = (player.posX >> 8) - 40 * player.facing - (this.posX >> 8);
      if (Math.abs(dx) > 240) {
         // Left far behind (or just arrived): it catches up at once
         this.posX = player.posX - (40 * player.facing << 8);
         this.posY = player.posY;
         dx = 0;
      }

      // A dead zone of 4 pixels stops it turning back and forth. 768 is 3 pixels a tick.
      if (Math.abs(dx) > 4) {
         this.setFacing(dx);
         this.velX = dx > 0 ? 768 : -768;
      } else {
         this.setFacing(player.facing);
         this.velX = 0;
      }

      return true;
   }
}
