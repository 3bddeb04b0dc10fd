import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A poisoned party falls in the cave (its back row stepping forward on the way), the title comes back,
// and the party resumed from it wins in the tower.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    @Test
    public void a_poisonTicksAtTheRoundsEndAStatusWearsOffAndTheBackRowStepsForward() {
        meet(1, 2, p -> {
            for (int i = 0; i < 4; i++) {
                // All four are poisoned (0x400) with 2 HP. The fourth is also paralysed (0x8) with
                // 5 HP, so only it outlives the first round's poison.
                p.members[i].attributes[1] = 0x400;
                p.members[i].hpMp[0] = 2;
            }
            p.members[3].attributes[1] = 0x408;
            p.members[3].hpMp[0] = 5;
        });
        // the fourth member, paralysed, is not asked
        for (int i = 0; i < 3; i++) {
            assertEquals(i, untilCommand());
            // Each of the first three flees (command 3).
            command(3);
        }
        assertEquals(3, untilCommand());
        for (int i = 0; i < 3; i++) {
            assertEquals(0x8000, member(i)[14] & 0x8000);
        }
        // HP after the round: 5 less the number popped up over the fourth member.
        assertEquals(5 - ((short[][][]) battle("damagePopups"))[0][3][3], member(3)[2]);
        // The poison stays, and the paralysis has worn off.
        assertEquals(0x400, member(3)[14]);
        // Bit 0x40 of attributes[0] is cleared: the back-row member stepped forward.
        assertEquals(0, GameScreen3.party.members[3].attributes[0] & 0x40);
    }

    @Test
    public void b_whenTheLastMemberFallsTheGameIsOverAndTheTitleComesBack() {
        command(3);
        // The poison fells the last member; the battle waits in state 16.
        waitUntil(() -> BattleMenu.state == 16, 30000);
        assertEquals(0x8000, member(3)[14] & 0x8000);
        press(FIRE);
        waitUntil(() -> Screen.current == Game.title, 10000);
        assertNull(GameScreen2.battle);
        // no touch area of the battle (its Next) is left over the title
        assertEquals(0, GameScreen3.widgetCount);
        waitUntil(() -> state() == 6, 20000);
        // The saved status keeps only the fallen bit.
        assertEquals((short) 0x8000, GameScreen3.party.members[3].attributes[1]);
    }

    @Test
    public void c_aVictoryBringsGilDropsAndGrowthAndReturnsToTheMap() {
        // The empty setup leaves the party as it was resumed from the title.
        meet(3, 5, p -> { });
        int gold = GameScreen3.party.gold;
        // the first member's Fire, then fights
        command(1);
        press(FIRE);
        while (untilCommand() >= 0) {
            press(FIRE);
        }
        // the imp dropped an item, shown before it is taken
        waitUntil(() -> BattleMenu.state == 17, 30000);
        short[][] drops = battle("drops");
        int item = drops[0][0];
        assertTrue(item == 16 || item == 17 || item == 28);
        press(FIRE);
        // the drop screen: its menus, without the Next before it
        assertEquals(0, GameScreen3.widgetCount);
        press(FIRE);
        waitUntil(() -> Screen.current == null, 30000);
        assertTrue(GameScreen3.party.gold > gold);
        assertEquals(item, GameScreen3.party.items[0][0]);
        // growth: a battle counted, Fire's exp, the weapon level of every member who fought (exp 10 a level)
        SpriteTables first = GameScreen3.party.members[0];
        assertEquals(1, first.attributes[8]);
        assertTrue((first.skillLevels[0] & 0xFF) > 0);
        int fought = 0;
        for (int i = 0; i < 4; i++) {
            SpriteTables m = GameScreen3.party.members[i];
            if (member(i)[44] > 0) {
                fought++;
                // The weapon level sits in the high byte and its exp in the low one.
                assertEquals(2, m.weaponLevels[GameScreen3.equipmentAttribute(0, m, true)] >> 8);
            }
            // HP and MP of the battle rows are written back to the party.
            assertEquals(member(i)[2], m.hpMp[0]);
            assertEquals(member(i)[3], m.hpMp[2]);
        }
        assertTrue(fought > 0);
    }
}
