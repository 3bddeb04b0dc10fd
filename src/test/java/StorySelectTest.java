/*
 * Saves a party named Slot0 in slot 0, then starts from menu entry 4 and checks the loaded party
 * and the chosen index.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorySelectTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
        saveParty(0, "Slot0");
    }

    @Test
    public void aStoryStartsWithTheFirstSlotsPartyAndKeepsItsIndex() {
        choose(4);
        assertEquals(24, state());
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Waits up to 5000 ms for Screen.current to become null before reading the game state.
        waitUntil(() -> Screen.current == null, 5000);
        assertEquals(2, GameScreen3.selectedMember);
        assertEquals("Slot0", GameScreen3.party.members[0].name);
    }
}
