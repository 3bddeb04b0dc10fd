/*
 * With suspend slot 3 filled, a new game asks first in state 32; FIRE on the default answer
 * returns to the title menu, and UP then FIRE goes on to naming.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class OverwriteTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
        saveParty(3, "Suspended");
    }

    @Test
    public void aNewGameOverASuspendSaveAsksFirstAndDefaultsToNo() {
        choose(2);
        assertEquals(32, state());
        press(FIRE);
        assertEquals(6, state());
        choose(2);
        press(UP);
        press(FIRE);
        waitUntil(() -> state() == 9, 5000);
    }
}
