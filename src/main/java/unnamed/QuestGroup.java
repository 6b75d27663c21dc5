package unnamed;

/**
 * The quests offered by one quest board (groups[board - 1]). questIds index Quest.all; the list
 * holds at least three entries, of which the first count are real. Loaded by
 * ActionScript.loadText.
 */
public final class QuestGroup {
   /**
    * Indexed by board number minus one, because QUEST_BOARD numbers boards from 1.
    */
   public static QuestGroup[] groups;

   public short[] questIds;
   public int count;
}
