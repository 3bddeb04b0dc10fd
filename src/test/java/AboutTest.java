/*
 * Takes choice 3 into state 27, where DOWN after FIRE keeps the dialog menu on index 0; 100 frames
 * later DOWN and FIRE reach state 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class AboutTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    @Test
    public void aboutPausesOnItsFirstChoiceAndLeavesOnItsSecond() {
        choose(3);
        assertEquals(27, state());
        // Frames are counted from before the FIRE press.
        int tick = Screen.tick;
        press(FIRE);
        press(DOWN);
        assertEquals(0, GameScreen3.dialogMenu.selectedIndex);
        waitUntil(() -> Screen.tick > tick + 100, 20000);
        press(DOWN);
        press(FIRE);
        waitUntil(() -> state() == 6, 5000);
    }
}
