package unnamed;

public class EnemyActor extends Actor {
   public static int followPlayer;
}
