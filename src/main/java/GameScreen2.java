// The map's state that the battle reads and writes.
final class GameScreen2 {
    static BattleMenu battle;   // the running battle
    static boolean loaded;      // the map's images are loaded
    static boolean active;      // the map is running
    static Effect sprite;       // the map's sprite set (cache 61)
}
