package unnamed;

public class NpcActor extends Actor {
}
