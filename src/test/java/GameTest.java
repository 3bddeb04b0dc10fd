import org.microemu.app.Headless;

// Starts the MIDlet once per test JVM on MicroEmulator's headless device and drives it
// through the canvas: keys and taps go in, the game's own state is read back.
abstract class GameTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void launch() {
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "Game" })).start();
        waitUntil(() -> Screen.current != null, 20000);
    }

    // to the main menu, taking the first sound option when asked
    static void startGame() {
        launch();
        if (state() == 30) {
            press(FIRE);
        }
        waitUntil(() -> state() == 6, 20000);
    }

    // the main menu's entry: 0 Continue, 1 Load, 2 New game, 3 About, 4 Story select, 5 Settings, 6 Topics
    static void choose(int entry) {
        while (GameScreen3.mainMenu.selectedIndex != entry) {
            press(GameScreen3.mainMenu.selectedIndex < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    // a party saved in the slot through the game's own save
    static void saveParty(int slot, String name) {
        PlayerInfo player = new PlayerInfo();
        player.members[0].title = name;
        player.gold = 1234;
        GameScreen3.saveGame(player, slot);
    }

    static int state() {
        return Screen.current.currentState;
    }

    static void frames(int count) {
        int end = Screen.tick + count;
        waitUntil(() -> Screen.tick >= end, 10000);
    }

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

    static void waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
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
}
