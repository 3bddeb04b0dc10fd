/*
 * Checks that DOWN and UP move the main menu cursor between indices 1 and 0, and that FIRE on each
 * of the two entries leaves the game in state 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    @Test
    public void mainMenuMovesItsCursorAndRefusesContinueAndLoadWithoutASave() {
        press(DOWN);
        assertEquals(1, GameScreen3.mainMenu.selectedIndex);
        press(FIRE);
        assertEquals(6, state());
        press(UP);
        assertEquals(0, GameScreen3.mainMenu.selectedIndex);
        press(FIRE);
        assertEquals(6, state());
    }
}
