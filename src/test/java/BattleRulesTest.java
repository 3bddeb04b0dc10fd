/*
 * Checks BattleMenu's battle rules without a screen, calling its private static methods and
 * setting its private static fields by reflection. The tables, the party and a seeded Random are
 * set once, before any test. Each test hands the rule hand-built rows or arrays: attack resolution
 * and damage, escape, inventory merging and level counters. It then reads the results from the
 * battle's fields or from the arrays it passed in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the battle's jobs rest on, on the game's own tables (no screen).
public class BattleRulesTest {

    @BeforeClass
    public static void tables() {
        GameScreen.loadTables();
        GameScreen3.party = new PlayerInfo();
        GameScreen3.party.members[0].attributes[9] = 50;
        // A fixed seed makes every roll repeat from run to run.
        GameScreen3.random = new Random(1);
    }

    static Object call(String name, Object... args) {
        // Takes the first declared method of that name, whatever its parameters, and invokes it as
        // static; overloads are not told apart, and an unknown name fails the test.
        for (Method m : BattleMenu.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(name);
    }

    /**
     * An entry of the battle's actionData array, where the tests find the hit count at [2] and the
     * damage at [3].
     */
    static int actionData(int i) {
        return ((int[]) GameTest.battle("actionData"))[i];
    }

    // a row of the battle: [0] slot, [1] 1 enemy / 0 member, [2] HP, [4] rolls, [5] hit %, [6] power,
    // [9] evade rolls, [10] evade %, [13] defence, [20] 20 (no haste), [24] target
    static short[] unit(int slot, int side, int rolls, int hit, int power, int evades, int defence) {
        short[] u = new short[63];
        u[0] = (short) slot;
        u[1] = (short) side;
        u[2] = 999;
        u[4] = (short) rolls;
        u[5] = (short) hit;
        u[6] = (short) power;
        u[9] = (short) evades;
        // Evade % and hit % of 101 make each roll succeed, so the counts below come out exact.
        u[10] = (short) (evades > 0 ? 101 : 0);
        u[13] = (short) defence;
        u[20] = 20;
        return u;
    }

    @Test
    public void hitsAreTheRollsNotEvadedEachForPowerToTwicePowerLessDefence() {
        // Three rolls that all hit against 0 to 3 evade rolls that all succeed give 3, 2, 1 and 0
        // hits; zero hits leave 3 in actionData[4].
        for (int evades = 0; evades <= 3; evades++) {
            short[] goblin = unit(4, 1, 3, 101, 10, 0, 0);
            short[] member = unit(0, 0, 0, 0, 0, evades, 4);
            call("resolveAttack", goblin, member, true);
            int hits = 3 - evades > 0 ? 3 - evades : 0;
            assertEquals(hits, actionData(2));
            assertEquals(hits == 0 ? 3 : 0, actionData(4));
            assertEquals(999 - actionData(3), member[2]);
            // 6 to 16 a hit, a critical one 10 more
            assertTrue(actionData(3) >= 6 * hits && actionData(3) <= 26 * hits);
        }
        // a spell: its level and the successes over the magic defence in strikes, doubled on a weakness,
        // halved on a resistance
        short[] p = GameScreen3.actionParams;
        p[2] = 2;
        p[3] = 0;
        p[4] = 10;
        p[5] = 1;
        p[8] = 0;
        // Element 1 sets p[11] and doubles, element 2 sets p[10] and halves, so the bounds are 20
        // to 80, 40 to 160 and 10 to 40.
        for (int element = 0; element < 3; element++) {
            p[11] = (short) (element == 1 ? 1 : 0);
            p[10] = (short) (element == 2 ? 1 : 0);
            int damage = (Integer) call("computeDamage");
            int low = element == 1 ? 40 : element == 2 ? 10 : 20;
            assertTrue(damage >= low && damage <= 4 * low);
        }
    }

    @Test
    public void noEscapeFromAFormationThatBlocksItWhateverTheOdds() {
        // Row 0 of the battle's member stats acts, with [10] at 101; runEscape moves phase 2 to
        // 100, or to 200 when noEscape is set.
        short[] fleeing = ((short[][]) GameTest.battle("memberStats"))[0];
        fleeing[10] = 101;
        for (int blocked = 0; blocked < 2; blocked++) {
            set("noEscape", blocked == 1);
            set("currentActor", 0);
            set("phase", 2);
            call("runEscape");
            assertEquals(blocked == 1 ? 200 : 100, (int) (Integer) GameTest.battle("phase"));
        }
    }

    static void set(String field, Object value) {
        // Field.set unboxes the Integer or Boolean given for a primitive field.
        try {
            java.lang.reflect.Field f = BattleMenu.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aDropJoinsItsKindUpTo99LessTheWornOnesOrTheFirstEmptyRowElseStays() {
        // 188 rows, each holding one of a kind from 100 up, leave a kind-16 drop neither its kind
        // nor an empty row, so it stays whole.
        short[][] bag = new short[188][2];
        for (int i = 0; i < bag.length; i++) {
            bag[i][0] = (short) (100 + i);
            bag[i][1] = 1;
        }
        short[] potions = { 16, 2 };
        assertFalse((Boolean) call("addToInventory", bag, potions));
        assertArrayEquals(new short[] { 16, 2 }, potions);
        bag[5][0] = 16;
        bag[5][1] = 50;
        assertTrue((Boolean) call("addToInventory", bag, potions));
        assertEquals(52, bag[5][1]);
        assertArrayEquals(new short[] { 0, 0 }, potions);
        // a buckler is worn: 98 at most in the bag
        bag[7][0] = 50;
        bag[7][1] = 97;
        // 97 plus 3 is capped at 98: one goes in, 2 stay in the drop, and the result is false.
        short[] bucklers = { 50, 3 };
        assertFalse((Boolean) call("addToInventory", bag, bucklers));
        assertEquals(98, bag[7][1]);
        assertArrayEquals(new short[] { 50, 2 }, bucklers);
        // Row 9, now empty, is the first empty row, and the bombs land there whole.
        bag[9][0] = 0;
        short[] bombs = { 28, 1 };
        assertTrue((Boolean) call("addToInventory", bag, bombs));
        assertArrayEquals(new short[] { 28, 1 }, bag[9]);
    }

    @Test
    public void expRaisesTheLevelAtTheThresholdAndStopsAtTheTop() {
        // The level sits above bit 8 and the exp in the low byte: 5 plus 4 makes 9, one more
        // reaches 10 and raises level 1 to 2 with exp 0, and at level 16 the exp stops at 0x63.
        short[] levels = { 1 << 8 | 5 };
        assertFalse((Boolean) call("advanceCounter", levels, 0, 4, 10, 16));
        assertEquals(1 << 8 | 9, levels[0]);
        assertTrue((Boolean) call("advanceCounter", levels, 0, 1, 10, 16));
        assertEquals(2 << 8, levels[0]);
        levels[0] = 16 << 8;
        assertFalse((Boolean) call("advanceCounter", levels, 0, 20, 10, 16));
        assertEquals(16 << 8 | 0x63, levels[0]);
    }
}
