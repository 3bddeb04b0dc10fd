/*
 * Saves a party named Resumed into suspend slot 3 before the test, then checks that the title's
 * Continue, confirmed in state 21, puts that party on the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContinueTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
        saveParty(3, "Resumed");
    }

    @Test
    public void continueResumesTheSuspendSave() {
        choose(0);
        waitUntil(() -> state() == 21, 5000);
        press(FIRE);
        waitUntil(() -> Screen.current == null, 5000);
        assertEquals("Resumed", GameScreen3.party.members[0].name);
    }
}
