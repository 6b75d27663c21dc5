package unnamed;

/**
 * The player's animation actions by state: ANIMS[state][i] is an action of the player's
 * animation (ActionScript.animations[spriteSet]). Besides these, the player's animation has the
 * combo attacks 18..26 (PlayerScene.comboStates) and the death 40.
 */
public interface PlayerMachine {
   /**
    * Rows differ in length, so a state may use only the indices its row has. States whose row is
    * {1} use the idle action.
    */
   int[][] ANIMS = new int[][]{
      // 0 idle
      {1},
      {1},
      // 2 walk, stop
      {2, 3},
      // 3 attacks: [3] [3]+1 [3]+2 air attacks (weapon 0-4, [7] weapon 5-9, [11] air skill),
      // [8] ground skill
      {13, 13, 13, 13, 14, 15, 13, 14, 16, 13, 13, 15},
      // 4 dying
      {4},
      // 5 hurt
      {0},
      // 6 jump: [0] take-off, rise, fall, forward, peak, side, double, -, -, hurt in the air
      {5, 6, 7, 8, 9, 10, 11, 7, 7, 12},
      {1},
      {1},
      // 9 crouch: idle, crawl, crouch down, spin, cancel, attack (weapon 0-4, 5-9), strike
      {17, 27, 28, 29, 30, 31, 32, 33},
      // 10 land, hard landing
      {34, 35},
      {36},
      // 12 skill 7, 13 skill 9, 14 transform, 15 recover
      {16},
      {37},
      {38},
      {39},
      {1},
      {1},
      {1},
      // 19 flight: take-off, land, loop, shoot, tired
      {41, 42, 43, 44, 45}
   };
}
