/*
 * Starts a new game and names the party: '0' is refused while the names are still the defaults,
 * each member then gets a name by cursor moves, and the named party pages through to the map. The
 * new party starts with 400 gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class NewGameTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    @Test
    public void duplicateNamesAreRefusedThenTheNamedPartyStartsOnTheMap() {
        choose(2);
        waitUntil(() -> state() == 9, 5000);
        assertEquals(400, GameScreen3.party.gold);
        // '0' with the names unchanged gives state 11, which the soft key leaves back to state 9.
        press('0');
        assertEquals(11, state());
        press(SOFT_RIGHT);
        assertEquals(9, state());
        for (int member = 0; member < 4; member++) {
            press(FIRE);
            assertEquals(10, state());
            // The member's index sets how many DOWN presses change the first letter; for member 3
            // three DOWNs give D, RIGHT moves to the second letter and UP makes it z, so the name
            // is Dz.
            for (int letter = 0; letter < member; letter++) {
                press(DOWN);
            }
            press(RIGHT);
            press(UP);
            press(FIRE);
            press(DOWN);
        }
        assertEquals("Az", GameScreen3.party.members[0].name);
        assertEquals("Dz", GameScreen3.party.members[3].name);
        press('0');
        assertEquals(14, state());
        for (int page = 0; page < 20 && Screen.current != null; page++) {
            press(FIRE);
            frames(5);
        }
        assertNull(Screen.current);
        assertEquals("Bz", GameScreen3.party.members[1].name);
        press(RIGHT);
        assertEquals(-8, GameScreen3.viewX);
    }
}
