package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The menus' skin: the layout table and the menu animations. The layout is a table of screens,
 * each a list of components; a component is a rect {x, y, w, h} in layout coordinates (the screen
 * is the layout shifted by offsetX, offsetY), the action and frame of menuSprites that draws it
 * (action -1: none), and the anchor of its text. Component sprites are drawn at the centre of
 * their rect. Every draw here selects the menus' image bank first.
 */
public final class UiLayout {
   // the animations and images of /bin/uires.bin (7 animations on 31 images)
   public static final AnimationData[] animations = new AnimationData[7];
   /**
    * These sizes bound the ids of uires.bin: animations 0..6 and image bank indexes 0..30.
    */
   public static final ImageBank[] images = new ImageBank[31];
   public static int offsetX;
   public static int offsetY;
   // the menu atlas, the companion screen's pictures, the HUD and the tutorial key hints
   public static AnimationData menuSprites;
   public static AnimationData slotSprites;
   public static AnimationData statusSprites;
   public static AnimationData hintIcons;
   // the three companions on the companion screen, the loading spinner, the main menu
   public static Animation firstSlotSprites;
   public static Animation secondSlotSprites;
   public static Animation thirdSlotSprites;
   public static Animation loadingAnim;
   public static Animation menuSprite;
   // frames since the last key press in the menus
   public static int idleTime;
   // the quest list's selected row (-1 none) and page
   public static int selectedRow;
   private static int page;
   // the dialog panel's opening: frames shown so far (reset when a dialog opens)
   public static final View helpView = new View();
   // [screen][component] = {x, y, w, h} and {action, frame, anchor}
   private static short[][][] rects;
   private static short[][][] looks;

   public static final class View {
      public int scroll;
   }

   /**
    * Reads the layout, /bin/layout.bin: s16 offsetX, s16 offsetY, s8 screenCount, screenCount ×
    * {s8 n, n × {s16 x, s16 y, s16 w, s16 h, s16 action, s8 frame, s8 anchor}}; then loads the
    * menu animations of /bin/uires.bin (all but the main menu's, id 3, which the main menu loads).
    */
   public UiLayout() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/bin/layout.bin"));
         offsetX = in.readShort();
         offsetY = in.readShort();
         // Screen and component counts are signed bytes, so there are at most 127 of each.
         rects = new short[in.readByte()][][];
         looks = new short[rects.length][][];
         for (int s = 0; s < rects.length; ++s) {
            rects[s] = new short[in.readByte()][];
            looks[s] = new short[rects[s].length][];
            for (int c = 0; c < rects[s].length; ++c) {
               rects[s][c] = new short[]{in.readShort(), in.readShort(), in.readShort(), in.readShort()};
               // frame and anchor are read as signed bytes and widened to short.
               looks[s][c] = new short[]{in.readShort(), in.readByte(), in.readByte()};
            }
         }
         in.close();
      } catch (Exception e) {
         System.out.println("cannot read layout.bin: " + e);
      }
      // Id 3 is left out here, so its slot stays null until the main menu loads it.
      ResourceLoader.loadAnimations("uires.bin", new int[]{0, 1, 2, 4, 5, 6}, animations, images);
      menuSprites = animations[0];
      slotSprites = animations[1];
      statusSprites = animations[2];
      hintIcons = animations[5];
      // The loading spinner is placed at screen point (120, 220).
      loadingAnim = new Animation(animations[4], 120, 220);
      // Three separate Animations on the same data, so each companion keeps its own action and
      // frame.
      firstSlotSprites = new Animation(animations[6], 0, 0);
      secondSlotSprites = new Animation(animations[6], 0, 0);
      thirdSlotSprites = new Animation(animations[6], 0, 0);
   }

   // The component's rect {x, y, w, h} in layout coordinates (shared; do not change it)
   public static final short[] getRect(int screen, int comp) {
      // Returns the shared array itself.
      return rects[screen][comp];
   }

   // Puts the component's rect in screen coordinates into CraftMenu.panelRect
   public static final void loadPanelRect(int screen, int comp) {
      short[] r = rects[screen][comp];
      // Layout to screen: subtract the offset. Example: x 130 with offsetX 10 gives 120.
      CraftMenu.panelRect[0] = r[0] - offsetX;
      CraftMenu.panelRect[1] = r[1] - offsetY;
      CraftMenu.panelRect[2] = r[2];
      CraftMenu.panelRect[3] = r[3];
   }

   public static final int getAnchor(int screen, int comp) {
      return looks[screen][comp][2];
   }

   // The action of menuSprites that draws the component
   public static final int getAnimationId(int screen, int comp) {
      return looks[screen][comp][0];
   }

   // Draws the component's own sprite
   public static final void drawElement(Graphics g, int screen, int comp) {
      short[] look = looks[screen][comp];
      // An action of -1 means the component has no sprite.
      if (look[0] >= 0) {
         drawSprite(menuSprites, g, look[0], look[1], screen, comp);
      }
   }

   /**
    * Draws a dialog panel component, opening from its middle over four frames after a dialog
    * starts (CraftMenu.resetHelpCursor); CraftMenu.ready tells whether it is fully open.
    */
   public static final void drawHint(Graphics g, int screen, int comp) {
      // scroll rises once per draw call, so the panel opens over four drawn frames.
      if (helpView.scroll < 4) {
         ++helpView.scroll;
      }
      short[] r = rects[screen][comp];
      // Example: r[3] 80 gives heights 20, 40, 60 and 80. The clip's top moves down by (80 - 20) /
      // 2 = 30 at the first frame.
      int h = r[3] * helpView.scroll / 4;
      g.setClip(r[0] - offsetX, r[1] - offsetY + (r[3] - h) / 2, r[2], h);
      drawElement(g, screen, comp);
      // Restores the clip to the full 240×320 screen.
      g.setClip(0, 0, 240, 320);
      // ready becomes true only once the panel is fully open.
      CraftMenu.ready = helpView.scroll == 4;
   }

   // Draws the component's sprite, or when mirror is set its mirror image about the screen's
   // middle
   public static final void drawFrame(Graphics g, int screen, int comp, boolean mirror) {
      short[] look = looks[screen][comp];
      short[] r = rects[screen][comp];
      // The screen x of the component's centre. Mirroring reflects it about x 120, so 40 becomes
      // 200.
      int x = r[0] + r[2] / 2 - offsetX;
      ResourceLoader.useImages(images);
      menuSprites.drawFrame(g, menuSprites.actions[look[0]][look[1]], mirror ? 240 - x : x, r[1] + r[3] / 2 - offsetY, 20, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
   }

   // Draws frame number frame of the set at (x, y), and selects again the bank that was selected
   // (the player's hint icon is drawn among the actors)
   public static final void drawFrame(AnimationData set, Graphics g, int frame, int x, int y, boolean flip) {
      // The previously selected bank is restored afterwards, because the actors drawn next use
      // their own bank.
      ImageBank[] selected = ResourceLoader.bank;
      ResourceLoader.useImages(images);
      set.drawFrame(g, frame, x, y, 20, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
      ResourceLoader.useImages(selected);
   }

   // The pause menu: the panel (component 0) and an item per GameWorld.pauseMenuItems from
   // component first on, the one at CraftMenu.menuIndex highlighted
   public static final void drawScreen(Graphics g, int screen, int first) {
      drawElement(g, screen, 0);
      for (int i = 0; i < GameWorld.pauseMenuItems.length; ++i) {
         // The highlight sprite is drawn only behind the selected item, and that item's label is
         // yellow instead of white.
         if (i == CraftMenu.menuIndex) {
            drawElement(g, screen, first + i);
         }
         drawLabel(g, GameWorld.pauseMenuItems[i], screen, first + i, i == CraftMenu.menuIndex ? 0xFFFF00 : 0xFFFFFF, 0, getAnchor(screen, first + i));
      }
   }

   // Draws the frame at index frame of action of the set at the centre of the component
   public static final void drawSprite(AnimationData set, Graphics g, int action, int frame, int screen, int comp) {
      short[] r = rects[screen][comp];
      ResourceLoader.useImages(images);
      // actions[action][frame] gives the frame number that drawFrame takes.
      set.drawFrame(g, set.actions[action][frame], r[0] + r[2] / 2 - offsetX, r[1] + r[3] / 2 - offsetY, 20, Sprite.TRANS_NONE);
   }

   // Plays action of the sprite at the centre of the component (one tick per call)
   public static final void drawAnimation(Animation sprite, Graphics g, int action, int screen, int comp) {
      short[] r = rects[screen][comp];
      sprite.setPosition(r[0] + r[2] / 2 - offsetX, r[1] + r[3] / 2 - offsetY);
      drawAnim(sprite, g, action, 0, sprite.x, sprite.y, false);
   }

   // Plays action of the sprite at (x, y), starting at index frame when the action changes
   public static final void drawAnim(Animation sprite, Graphics g, int action, int frame, int x, int y, boolean flip) {
      // The frame is reset only when the action changes, so the same action keeps playing across
      // calls.
      if (sprite.action != action) {
         sprite.setAction(action);
         sprite.setFrame(frame);
      }
      // A flip of -1 draws the sprite mirrored.
      sprite.flip = flip ? -1 : 1;
      sprite.setPosition(x, y);
      ResourceLoader.useImages(images);
      sprite.paint(g);
      // The sprite advances after painting, so each call shows the current frame and then moves
      // one tick on.
      sprite.advance();
   }

   // Draws the frame at index frame of action of menuSprites at (x, y) on the screen
   public static final void drawImageFrame(Graphics g, int action, int frame, int x, int y, boolean flip) {
      ResourceLoader.useImages(images);
      menuSprites.drawFrame(g, menuSprites.actions[action][frame], x, y, 20, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
   }

   // One line of text in the component's rect, placed by anchor (left, centre or right; top or
   // bottom)
   public static final void drawLabel(Graphics g, String text, int screen, int comp, int color, int outline, int anchor) {
      short[] r = rects[screen][comp];
      int x = r[0] - offsetX;
      if ((anchor & Graphics.HCENTER) != 0) {
         x += r[2] / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x += r[2];
      }
      // A BOTTOM anchor puts the text's baseline area at the rect's bottom edge; otherwise the
      // text hangs from the top edge.
      int y = (anchor & Graphics.BOTTOM) != 0 ? r[1] + r[3] - offsetY : r[1] - offsetY;
      MathUtil.drawString(g, text, x, y, anchor, color, outline);
   }

   // Text wrapped in the component's rect, centred for anchor 17; the last two arguments are not
   // used by this layout
   public static final void drawWrappedText(Graphics g, String text, int screen, int comp, int anchor, int color, int outline, int slot, int scroll) {
      short[] r = rects[screen][comp];
      // Drawn with no extra line gap. slot and scroll do not affect the drawing.
      TextRenderer.drawBox(g, text, 0, r[0] - offsetX, r[1] - offsetY, r[2], r[3], anchor, color, outline);
   }

   // Text (null: none) in a rect in layout coordinates, left-aligned for anchor 0
   public static final void drawText(Graphics g, String text, Rect rect, int color, int outline, int anchor) {
      TextRenderer.drawBox(g, text, 0, rect.x - offsetX, rect.y - offsetY, rect.w, rect.h, anchor, color, outline);
   }

   // As drawWrappedText for a rect {x, y, w, h} in layout coordinates; null text draws nothing
   public static final void drawTextBlock(Graphics g, String text, short[] rect, int anchor, int color, int outline, int slot, int scroll) {
      TextRenderer.drawBox(g, text, 0, rect[0] - offsetX, rect[1] - offsetY, rect[2], rect[3], anchor, color, outline);
   }

   public static final void setPage(int p) {
      page = p;
   }
}
