package unnamed;

/**
 * The actors of the scripts: class code 4 talks (param 0 = its script, started when the player
 * stands by it facing it and presses 5/fire), 106 controls a cutscene (param 0 = its camera mode):
 * started by a script, or by the player walking into the actor's region (once); 998 is a door
 * (params: scene, x, y, facing of the entry), entered by walking into it.
 */
public class NpcActor extends Actor {
   public boolean updateAi() {
      // Actors act only in state 4, with no script running and no cutscene under way.
      if (!super.updateAi() || GameWorld.state != 4 || Sound.current != null || GameWorld.cutsceneId >= 0) {
         return false;
      }

      PlayerScene player = GameWorld.player;
      // A dead player triggers nothing.
      if (player.stats[0] <= 0) {
         return false;
      }

      switch(ActionScript.classIds[this.typeIndex]) {
      case 4 -> {
         // Positions are fixed point with 8 fraction bits, so 40 << 8 is 40 pixels. Only the
         // horizontal distance is checked.
         if (Input.isPressed(16384) && Math.abs(player.posX - this.posX) < 40 << 8 && player.facesTarget(this)) {
            // Clearing input keeps the same press from acting again once the script starts.
            Input.clear();
            this.lookAt(player);
            Sound.start(this.getParam(16399));
         }
      }
      case 106 -> {
         Actor.getRegion(this.actorId, Actor.tmpBounds);
         // Compared in whole pixels, and only along x.
         int x = player.posX >> 8;
         if (x >= Actor.tmpBounds[0] && x <= Actor.tmpBounds[2]) {
            GameWorld.cutsceneId = GameWorld.findCutsceneOf(this.actorId);
            GameWorld.cutsceneActor = this;
            GameWorld.cutsceneFocusId = this.actorId;
            GameWorld.cutsceneStep = -1;
            // Once: a record kept across scenes (flags 4 and 16) comes back gone (128)
            Actor.setProperty(this.actorId, (short)2, this.getParam(2) | 128);
         }
      }
      case 998 -> {
         if (this.touches(player)) {
            // Through a script, so the scene changes after this frame's actors are done
            byte[] enter = new byte[11];
            // Command 10, then the four door params (scene, x, y, facing), each two bytes with the
            // high byte first. For example, 300 becomes 0x01, 0x2C.
            enter[0] = 10;
            for(int i = 0; i < 4; ++i) {
               short value = this.getParam(16399 + i);
               enter[1 + 2 * i] = (byte)(value >> 8);
               enter[2 + 2 * i] = (byte)value;
            }

            Sound.start(new byte[][]{enter});
         }
      }
      default -> { }
      }

      return true;
   }
}
