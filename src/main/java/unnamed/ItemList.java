package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// A list of items the menus show, with a cursor; reloaded from its source by kind
public final class ItemList {
   // the two lists CraftMenu shows side by side
   public static final ItemList first = new ItemList();
   public static final ItemList second = new ItemList();
   public int cursor;
   private GameItem[] items = new GameItem[0];
   private int kind;

   public final int size() {
      return this.items.length;
   }

   // The item at i, or null when i is outside the list
   public final GameItem get(int i) {
      return i >= 0 && i < this.items.length ? this.items[i] : null;
   }

   public final GameItem current() {
      return this.get(this.cursor);
   }

   // Fills the list: 1 the equipment inventory, 2 the backpack (both in slot order), 4 the gear
   // shop and 5 the bag-item shop of this scene, 6 the items this scene's shop exchanges for gold
   // (bag items), 7 the player's two skill slots (the same objects). The cursor is kept inside.
   public final void load(int kind) {
      this.kind = kind;
      byte shop = (byte)GameWorld.sceneId;
      // An unknown kind keeps the old items but is remembered for refresh.
      switch(kind) {
      case 1:
         this.items = sortedBySlot(PlayerScene.inventory);
         break;
      case 2:
         this.items = sortedBySlot(PlayerScene.bagBar);
         break;
      case 4:
         this.items = GameItem.createAll(shop, (byte)0);
         break;
      case 5:
         this.items = GameItem.createAll(shop, (byte)1);
         break;
      case 6:
         // One bag item (type 1) for each entry of this shop's list.
         this.items = new GameItem[GameData.shopPotions[shop].length];
         for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = GameItem.create(1, GameData.shopPotions[shop][i]);
         }
         break;
      case 7:
         this.items = new GameItem[GameWorld.player.quickSlots.length];
         // A new array holding the same item objects as the player's slots.
         System.arraycopy(GameWorld.player.quickSlots, 0, this.items, 0, this.items.length);
         break;
      }
      // Order matters here. On an empty list the cursor first becomes -1 and then 0, so current()
      // returns null.
      if (this.cursor >= this.items.length) {
         this.cursor = this.items.length - 1;
      }
      if (this.cursor < 0) {
         this.cursor = 0;
      }
   }

   // Loads the last kind again
   public final void refresh() {
      this.load(this.kind);
   }

   public final void clear() {
      this.items = new GameItem[0];
      this.cursor = 0;
   }

   // The first index shown; the lists are never scrolled
   public final int scrollOffset() {
      return 0;
   }

   private static GameItem[] sortedBySlot(Hashtable table) {
      GameItem[] sorted = new GameItem[table.size()];
      int n = 0;
      for (Enumeration e = table.elements(); e.hasMoreElements(); ++n) {
         GameItem item = (GameItem)e.nextElement();
         int i = n;
         // Insertion sort by slot. The strict > keeps items with equal slots in the order the
         // table enumerates them.
         for (; i > 0 && sorted[i - 1].getSlot() > item.getSlot(); --i) {
            sorted[i] = sorted[i - 1];
         }
         sorted[i] = item;
      }
      return sorted;
   }
}
