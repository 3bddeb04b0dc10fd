import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Turns: attacks, the enemies' attacks and spells (each battle won, back on the map), then spells and items
// in the cave, where the jelly does no harm and the others' Flee fails.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnsTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    // the last number shown over a member (0-3) or an enemy (4-11)
    static int shown(int unit) {
        return ((short[][][]) battle("damagePopups"))[0][unit][3];
    }

    @Test
    public void a_anAttackTakesTheDamageShownUntilTheEnemyDies() {
        meet(2, 7, p -> p.memberCount = 1);
        // Enemies are units 4-11, so the current command's unit minus 4 is the enemy index.
        int target = (Integer) battle("currentCommand") - 4;
        int rounds = 0;
        // Bit 0x8000 of word 14 marks the enemy dead; HP floors at 0, and five rounds bound the
        // loop.
        while ((enemy(target)[14] & 0x8000) == 0) {
            int hp = enemy(target)[2];
            press(FIRE);
            assertEquals(4 + target, member(0)[24]);
            untilCommand();
            assertEquals(Math.max(0, hp - shown(4 + target)), enemy(target)[2]);
            assertTrue(++rounds < 6);
        }
        assertEquals(0, enemy(target)[2]);
        fightToTheEnd();
    }

    @Test
    public void b_theImpCastsFireAndTheGoblinAttacksEachForTheDamageShown() {
        meet(3, 5, p -> { });
        // the enemies chose at the round's start: the imp its script's Fire, the goblin an attack
        short[] imp = enemy(0);
        short[] goblin = enemy(1);
        assertEquals(1, imp[21]);
        assertEquals(40, imp[32]);
        assertEquals(0, goblin[21]);
        int burnt = imp[24];
        int hit = goblin[24];
        assertNotEquals(burnt, hit);
        int[] hp = new int[4];
        for (int i = 0; i < 4; i++) {
            hp[i] = member(i)[2];
        }
        for (int i = 0; i < 4; i++) {
            untilCommand();
            command(3);
        }
        untilCommand();
        // Effect rows are 5 wide: field 1 of row 40, Fire, is what the imp's MP fell by from 20.
        assertEquals(20 - GameScreen3.effectTable[40 * 5 + 1], imp[3]);
        assertTrue(shown(burnt) > 0);
        assertEquals(hp[burnt] - shown(burnt), member(burnt)[2]);
        assertEquals(hp[hit] - shown(hit), member(hit)[2]);
        fightToTheEnd();
    }

    /**
     * No fightToTheEnd here: the names sort d after c, and d carries on in this battle.
     */
    @Test
    public void c_spellsCostTheirLevelInMpAndDamageDrainOrHeal() {
        meet(1, 3, p -> {
            p.members[0].hpMp[2] = 1;
            p.members[1].hpMp[0] = 20;
            p.members[3].hpMp[0] = 10;
            p.members[3].attributes[1] = 0x400;
            short[][] bag = { { 16, 2 }, { 17, 1 }, { 28, 1 }, { 61, 1 } };
            for (int i = 0; i < bag.length; i++) {
                p.items[i] = bag[i];
            }
        });
        // Fire on the jelly, Drain on the jelly, Cure on the fourth member, who flees in vain
        command(1);
        press(FIRE);
        press(FIRE);
        assertEquals(1, untilCommand());
        command(1);
        key(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(2, untilCommand());
        command(1);
        key(FIRE);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        // Cure from the third member aims at unit 3; untilCommand returns whose turn comes next.
        assertEquals(3, member(2)[24]);
        assertEquals(3, untilCommand());
        command(3);
        assertEquals(0, untilCommand());
        // Fire took member 0's only MP point, leaving 0 for the refused Fire in d.
        assertEquals(0, member(0)[3]);
        assertEquals(7, member(1)[3]);
        assertEquals(15, member(2)[3]);
        // HP above the 20 set before is what Drain gave back; the jelly lost more than that from
        // 200.
        int drained = member(1)[2] - 20;
        assertTrue(drained > 0);
        assertTrue(200 - enemy(0)[2] - drained > 0);
        assertTrue(member(3)[2] > 10);
    }

    @Test
    public void d_aSpellWithoutItsMpIsRefusedItemsAreUsedHandsChangedAndVenomPoisons() {
        // Fire at 0 MP is refused
        command(1);
        key(FIRE);
        // At 0 MP the menu stays in state 2 and phase 500, with Fire's cell in color 1.
        assertEquals(2, BattleMenu.state);
        assertEquals(500, (int) (Integer) battle("phase"));
        assertEquals(1, ((GridMenu) battle("spellMenu")).cellColors[0]);
        // a potion for the second member
        press(SOFT_RIGHT);
        untilPanel(0);
        press(RIGHT);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(41, member(0)[21]);
        assertEquals(1, member(0)[24]);
        int hp = member(1)[2];
        // Venom on the jelly
        assertEquals(1, untilCommand());
        command(1);
        press(FIRE);
        press(FIRE);
        // the spear from the bag into the third member's right hand, the staff into the bag; then the bomb
        assertEquals(2, untilCommand());
        command(2);
        key(UP);
        key(UP);
        key(FIRE);
        key(DOWN);
        key(DOWN);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals(61, GameScreen3.party.members[2].attributes[9]);
        // Changing hands recomputes the member's word 6 from attackPower; the staff lands in bag
        // slot 3.
        assertEquals(GameScreen3.attackPower(GameScreen3.party.members[2], true), member(2)[6]);
        assertEquals(60, GameScreen3.party.items[3][0]);
        key(UP);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(8192, member(2)[24]);
        // the antidote for the fourth member itself
        assertEquals(3, untilCommand());
        command(2);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals(3, member(3)[24]);
        // State 4 is awaited before untilCommand and the checks on the round's results.
        waitUntil(() -> BattleMenu.state == 4, 5000);
        untilCommand();
        assertTrue(member(1)[2] > hp);
        assertEquals(0, member(3)[14] & 0x400);
        assertEquals(1, GameScreen3.party.items[0][1]);
        assertEquals(0, GameScreen3.party.items[1][0]);
        assertEquals(0, GameScreen3.party.items[2][0]);
        // Venom set on the jelly the same bit 0x400 that the antidote cleared from the fourth
        // member.
        assertEquals(0x400, enemy(0)[14] & 0x400);
    }
}
