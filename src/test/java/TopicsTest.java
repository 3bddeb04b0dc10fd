/*
 * Opens a page from menu entry 6 and checks that scrolling stops at its lower bound and that UP
 * then moves back by one line height.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TopicsTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    @Test
    public void aTopicPageScrollsWithinItsHeight() {
        choose(6);
        assertEquals(26, state());
        press(FIRE);
        assertEquals(38, state());
        // Forty DOWN presses reach the lower limit, which is negative; one more must not move
        // scrollY.
        for (int i = 0; i < 40; i++) {
            press(DOWN);
        }
        int bottom = GameScreen3.scrollY;
        assertTrue(bottom < 0);
        press(DOWN);
        assertEquals(bottom, GameScreen3.scrollY);
        press(UP);
        assertEquals(bottom + Screen.lineHeight, GameScreen3.scrollY);
        press(SOFT_RIGHT);
        assertEquals(26, state());
    }
}
