import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

// Saving from the camp: three slots the title's Load reads, and the suspend slot of Save & quit that its
// Continue reads.
public class SaveTest extends CampTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    // Save & quit (entry 8), confirmed: the title's own main menu again
    static void quit() {
        camp(8);
        assertEquals(9, state());
        press(UP);
        press(FIRE);
        waitUntil(() -> Screen.current == Game.title, 5000);
        waitUntil(() -> state() == 6, 20000);
        // Back on the title its own menu has 7 entries, where the camp has 10.
        assertEquals(7, GameScreen3.mainMenu.cells.length);
    }

    // slot 2/3 saved, then saved over after its confirm; the title's Load brings that party back
    @Test
    public void aSaveMadeInTheCampLoadsFromTheTitle() {
        onMap(p -> p.gold = 2500);
        camp(9);
        assertEquals(10, state());
        // DOWN picks save slot 1, the one loadSave(1) reads.
        press(DOWN);
        press(FIRE);
        assertEquals(27, state());
        assertEquals(2500, GameScreen3.loadSave(1).gold);
        press(SOFT_RIGHT);
        GameScreen3.party.gold = 2600;
        // Saving again on a used slot asks first (state 26); UP confirms.
        press(FIRE);
        assertEquals(26, state());
        press(UP);
        press(FIRE);
        until(27);
        assertEquals(2600, GameScreen3.loadSave(1).gold);
        // Changed after the last save, so Load must bring back the saved 2600; the suspend save
        // Save & quit writes is not read by Load.
        GameScreen3.party.gold = 1;
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        quit();
        choose(1);
        waitUntil(() -> state() == 19, 5000);
        press(DOWN);
        press(FIRE);
        // The suspend save from quit() makes Load ask first; UP confirms.
        press(UP);
        press(FIRE);
        waitUntil(() -> Screen.current == null, 5000);
        assertEquals(2600, GameScreen3.party.gold);
        assertEquals("M0", GameScreen3.party.members[0].name);
    }

    @Test
    public void saveAndQuitResumesWithContinue() {
        onMap(p -> p.gold = 100);
        // Changed after resuming, so 5555 after Continue shows Save & quit saved the current
        // party.
        GameScreen3.party.gold = 5555;
        quit();
        choose(0);
        waitUntil(() -> state() == 21, 5000);
        press(FIRE);
        waitUntil(() -> Screen.current == null, 5000);
        assertEquals(5555, GameScreen3.party.gold);
        assertNull(Screen.current);
    }
}
