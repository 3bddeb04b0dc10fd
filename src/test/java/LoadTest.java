/*
 * Fills slot 1 and suspend slot 3, then drives the title's Load list: FIRE on the first row stays
 * in state 19, while the second row asks for a confirm in state 23 before it loads Kara's party.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
        saveParty(1, "Kara");
        saveParty(3, "Suspended");
    }

    @Test
    public void anEmptySlotBuzzesThenTheChosenSaveLoadsAfterTheSuspendConfirm() {
        choose(1);
        waitUntil(() -> state() == 19, 5000);
        press(FIRE);
        assertEquals(19, state());
        press(DOWN);
        press(FIRE);
        assertEquals(23, state());
        // DOWN and FIRE take the confirm's lower answer back to the list; the later UP and FIRE
        // take the upper one and load.
        press(DOWN);
        press(FIRE);
        assertEquals(19, state());
        press(FIRE);
        press(UP);
        press(FIRE);
        waitUntil(() -> Screen.current == null, 5000);
        assertEquals("Kara", GameScreen3.party.members[0].name);
        assertEquals(1234, GameScreen3.party.gold);
    }
}
