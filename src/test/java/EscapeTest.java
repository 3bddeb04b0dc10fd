/*
 * Drives flee attempts in three seeded battles on one launched game, run in name order. allFlee
 * gives each of the four members command 3 and checks that the battle asks them in order 0 to 3.
 * The expected outcomes differ by battle: a return to the map, jellies that flee with the gold
 * unchanged, or a round after which member 0 is asked again in the same battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EscapeTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    // every member chooses Flee until the round runs
    static void allFlee() {
        for (int i = 0; i < 4; i++) {
            assertEquals(i, untilCommand());
            command(3);
        }
    }

    @Test
    public void a_fleeingFromTheGoblinsReturnsToTheMap() {
        meet(2, 4, p -> { });
        allFlee();
        waitUntil(() -> Screen.current == null, 30000);
        assertTrue(GameScreen2.active);
    }

    @Test
    public void b_theJelliesFleeAndTheBattleEndsWithoutSpoils() {
        meet(4, 5, p -> { });
        int gold = GameScreen3.party.gold;
        for (int i = 0; i < 4; i++) {
            assertEquals(i, untilCommand());
            press(FIRE);
        }
        waitUntil(() -> battle("messageText") != null
                && Screen.getText(841).equals(Screen.decodeText((short[]) battle("messageText"))), 30000);
        waitUntil(() -> Screen.current == null, 30000);
        // Bit 0x8000 of status [14] must be set for both jellies.
        assertEquals(0x8000, enemy(0)[14] & enemy(1)[14] & 0x8000);
        assertEquals(0, enemy(0)[41] + enemy(1)[41]);
        assertEquals(gold, GameScreen3.party.gold);
    }

    @Test
    public void c_inTheCaveNoOneEscapesAndTheJellyStays() {
        meet(1, 5, p -> { });
        Object battle = Screen.current;
        allFlee();
        assertEquals(0, untilCommand());
        assertSame(battle, Screen.current);
        assertEquals(0, enemy(0)[14] & 0x8000);
    }
}
