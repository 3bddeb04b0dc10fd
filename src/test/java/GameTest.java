import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.Consumer;

import org.microemu.app.Headless;

// Starts the MIDlet once per test JVM on MicroEmulator's headless device and drives it
// through the canvas: keys and taps go in, the game's own state is read back.
abstract class GameTest {

    /**
     * MIDP key codes as the canvas receives them: negative for the arrows, fire and the two soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void launch() {
        // The record store lives in memory, so saves last only as long as the JVM. The device
        // starts at 240 x 320 and is resizable so sizeChanged can turn it.
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "Game" })).start();
        waitUntil(() -> Screen.current != null, 20000);
    }

    // to the main menu, taking the first sound option when asked
    static void startGame() {
        launch();
        // The sound question (state 30) is not always asked.
        waitUntil(() -> state() == 30 || state() == 6, 20000);
        if (state() == 30) {
            press(FIRE);
        }
        waitUntil(() -> state() == 6, 20000);
    }

    // the main menu's entry: 0 Continue, 1 Load, 2 New game, 3 About, 4 Story select, 5 Settings, 6 Topics
    static void choose(int entry) {
        // The entry must be an index the menu has, or the loop never ends.
        while (GameScreen3.mainMenu.selectedIndex != entry) {
            press(GameScreen3.mainMenu.selectedIndex < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    // a party saved in the slot through the game's own save
    static void saveParty(int slot, String name) {
        PlayerInfo player = new PlayerInfo();
        player.members[0].name = name;
        player.gold = 1234;
        GameScreen3.saveGame(player, slot);
    }

    static int state() {
        return Screen.current.currentState;
    }

    static void frames(int count) {
        // Waits on the game's own frame count, not on wall time.
        int end = Screen.tick + count;
        waitUntil(() -> Screen.tick >= end, 10000);
    }

    /**
     * Held for one frame, then two frames for the game to act on the release.
     */
    static void press(int keyCode) {
        Screen.canvas.keyPressed(keyCode);
        frames(1);
        Screen.canvas.keyReleased(keyCode);
        frames(2);
    }

    static void tap(int x, int y) {
        Screen.canvas.pointerPressed(x, y);
        frames(1);
        Screen.canvas.pointerReleased(x, y);
        frames(2);
    }

    static void quickTap(int x, int y) {
        // Both events are sent under the canvas's lock, so they land within one frame.
        synchronized (Screen.canvas) {
            Screen.canvas.pointerPressed(x, y);
            Screen.canvas.pointerReleased(x, y);
        }
        frames(3);
    }

    static void waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Throws AssertionError so a game that stops moving fails the test and does not hang
            // it.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---- battles ----

    // pressed and released within one frame (a quick tap of the key)
    static void key(int keyCode) {
        synchronized (Screen.canvas) {
            Screen.canvas.keyPressed(keyCode);
            Screen.canvas.keyReleased(keyCode);
        }
        frames(2);
    }

    // the starting four as a new game makes them (templates 0, 1, 2, 9), named, at the location
    static PlayerInfo startingParty(int location) {
        PlayerInfo player = new PlayerInfo();
        int[] blocks = { 0, 1, 2, 9 };
        for (int i = 0; i < 4; i++) {
            // Each member is read from its template block, as a new game does.
            GameScreen3.setStreamData(GameScreen3.dataBlocks[blocks[i]]);
            player.members[i] = GameScreen3.loadMemberData(false);
            player.members[i].name = "M" + i;
        }
        player.location = location;
        return player;
    }

    // The party saved through the game's own save and resumed: Continue on the title; on the map the saved
    // record becomes the party.
    static void resume(PlayerInfo player) {
        GameScreen3.saveGame(player, 3);
        // A non-null screen means the title or a menu, which goes through Continue; on the map
        // (null) the saved record is put in place directly.
        if (Screen.current != null) {
            waitUntil(() -> state() == 6, 20000);
            choose(0);
            waitUntil(() -> state() == 21, 5000);
            press(FIRE);
            waitUntil(() -> Screen.current == null, 5000);
        } else {
            GameScreen3.party = GameScreen3.saves[3];
        }
    }

    // The party resumed, then steps on the map, the random numbers seeded, until a battle asks its first
    // member for a command.
    static void meet(int location, long seed, Consumer<PlayerInfo> setup) {
        PlayerInfo player = startingParty(location);
        setup.accept(player);
        resume(player);
        // Seeded after resume, so the steps and the battle they meet repeat on every run.
        GameScreen3.random = new Random(seed);
        for (int step = 0; step < 300 && Screen.current == null; step++) {
            press(RIGHT);
        }
        untilCommand();
    }

    // until a member chooses (the battle offers Fight and its target first) or the battle is over;
    // the member, -1 after the battle
    static int untilCommand() {
        waitUntil(() -> !(Screen.current instanceof BattleMenu) || BattleMenu.state == 3 || BattleMenu.state >= 15,
                60000);
        // State 3 is the offered command; 15 and above count as the battle's end here.
        return Screen.current instanceof BattleMenu && BattleMenu.state == 3 ? (Integer) battle("activeMember")
                : -1;
    }

    // until the member's command panel takes a choice (after BACK)
    static void untilPanel(int member) {
        waitUntil(() -> BattleMenu.state == 2 && (Integer) battle("phase") == 4
                && (Integer) battle("activeMember") == member, 5000);
    }

    // from the offered Fight to the command panel's command c (0 Fight, 1 Magic, 2 Item, 3 Flee), chosen
    static void command(int c) {
        // SOFT_RIGHT leaves the offered Fight for the command panel; the choice is then tapped
        // quickly with key().
        press(SOFT_RIGHT);
        for (int i = 0; i < c; i++) {
            press(RIGHT);
        }
        key(FIRE);
    }

    // every member fights until the battle is over (through the drop screen: all taken)
    static void fightToTheEnd() {
        while (untilCommand() >= 0) {
            press(FIRE);
        }
        while (Screen.current instanceof BattleMenu) {
            // State 17 is the drop screen; FIRE takes everything.
            if (BattleMenu.state == 17) {
                press(FIRE);
            }
            frames(1);
        }
    }

    static <T> T battle(String field) {
        return field(BattleMenu.class, field);
    }

    // a static field of the class, private or not
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, String name) {
        try {
            // Only the class's own fields are found, not inherited ones; get(null) reads a static
            // field.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // a party member's or an enemy's battle row: [2] HP, [3] MP, [14] status, [21] action, [24] target
    static short[] member(int i) {
        return ((short[][]) battle("memberStats"))[i];
    }

    static short[] enemy(int i) {
        return ((short[][]) battle("enemyStats"))[i];
    }
}
