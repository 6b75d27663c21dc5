package unnamed;

/**
 * A quest. status: 0 new, 1 accepted, 99 done but not submitted (set by a script), 100 submitted.
 * kind 0 is the main quest, others are side quests. Reward types are player stat indexes; every
 * short field uses -32768 for "none". Loaded by ActionScript.loadText.
 */
public final class Quest {
   /**
    * Indexed by quest id; the SZWW save writes one status per entry in this order.
    */
   public static Quest[] all;

   /**
    * Scripts also set this (SET_QUEST), and the SZWW save stores it as an int.
    */
   public int status;
   public int kind;
   public String title;
   public String description;
   public String acceptText;
   public String completeText;
   public short firstRewardType;
   public short firstRewardValue;
   public short secondRewardType;
   public short secondRewardValue;
   // A bag item and a piece of gear given on submission
   public short itemId;
   public short itemCount;
   public short equipId;
   public short equipCount;
}
