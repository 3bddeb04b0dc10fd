/*
 * Drives the camp menu through the game's own keys and taps and reads back the state numbers and
 * party data the game changed. Each test first puts a prepared party on the map with onMap, then
 * opens one camp entry with camp and steps through that entry's screens. Random outcomes are
 * matched by seeding GameScreen3.random and replaying the same seed through roll, which repeats
 * the game's range formula. One launched game is shared by all tests, and onMap backs out of any
 * camp screen left open before resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

// The camp menu's jobs, opened from the map with the menu soft key.
public class CampMenuTest extends CampTest {

    /**
     * Runs once for the class, so every test continues from the single game brought to the title's
     * main menu here.
     */
    @BeforeClass
    public static void start() {
        startGame();
    }

    @Test
    public void theMenuKeyOpensTheCampOverTheMapAndBackClosesIt() {
        // An empty setup keeps the starting four as they are, but onMap still saves and resumes
        // them, so the test starts on the map.
        onMap(p -> { });
        press(SOFT_RIGHT);
        assertTrue(Screen.current instanceof BattleScreen);
        // State 0 of the camp screen is its main menu, whose ten cells are the entries 0 to 9 that
        // camp(entry) chooses from.
        assertEquals(0, state());
        assertEquals(10, GameScreen3.mainMenu.cells.length);
        press(SOFT_RIGHT);
        // With the camp closed no screen is current, which is how these tests recognise the map.
        assertNull(Screen.current);
        // A step on the map that moves viewX to -8 shows that keys reach the map again.
        press(RIGHT);
        assertEquals(-8, GameScreen3.viewX);
    }

    @Test
    public void aHiPotionHealsTheRolledAmountAndLeavesTheInventory() {
        onMap(p -> {
            items(p, 26, 1);
            // hpMp[1] is set to 300 so that even the highest roll, 10 + 199 = 209, can be checked
            // as 10 + healed without a cap.
            p.members[0].hpMp[0] = 10;
            p.members[0].hpMp[1] = 300;
        });
        camp(0);
        // FIRE on the items entry opens the list in state 1; two more FIREs choose item 26 and its
        // target and wait in state 21 for the last FIRE.
        press(FIRE);
        assertEquals(1, state());
        press(FIRE);
        press(FIRE);
        assertEquals(21, state());
        // The game's generator and a local one get the same seed, so roll returns what the game's
        // next draw gives; the range 100..199 holds 100 values starting at 100.
        GameScreen3.random = new Random(5);
        int healed = roll(new Random(5), 100, 199);
        press(FIRE);
        // Back in state 1 the use is finished and its effect can be read.
        until(1);
        assertEquals(10 + healed, m(0).hpMp[0]);
        assertEquals(0, carried(26));
    }

    @Test
    public void itemsCureRestoreMpAndTeachWhileABattleItemIsRefused() {
        onMap(p -> {
            items(p, 17, 1, 25, 1, 172, 1, 28, 1);
            // Bit 0x400 in member 1's attributes[1] is the condition that using item 17 on that
            // member must leave at 0.
            p.members[1].attributes[1] = 0x400;
            p.members[2].hpMp[2] = 1;
            p.members[2].hpMp[3] = 100;
        });
        camp(0);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // The target cursor moves from member 0 to member 1, the one carrying the 0x400 bit.
        press(DOWN);
        press(FIRE);
        until(1);
        assertEquals(0, m(1).attributes[1]);
        assertEquals(0, carried(17));
        press(DOWN);
        press(FIRE);
        press(FIRE);
        // Two DOWNs put the target on member 2, whose hpMp[2] starts at 1.
        press(DOWN);
        press(DOWN);
        GameScreen3.random = new Random(8);
        // Replays the game's draw for a restore in 20..39, that is 20 possible values.
        int restored = roll(new Random(8), 20, 39);
        press(FIRE);
        until(1);
        assertEquals(1 + restored, m(2).hpMp[2]);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // Item 172 is used on member 0; the use ends in state 23 with skill id 21 in member 0's
        // second skill slot and the item gone.
        until(23);
        assertEquals(21, m(0).skills[1]);
        assertEquals(0, carried(172));
        // From state 23 the list is reopened, and item 28 is chosen: the screen stays in state 1
        // and the count of 28 is still 1, so the game refused it.
        press(SOFT_RIGHT);
        until(1);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(1, state());
        assertEquals(1, carried(28));
    }

    @Test
    public void sortOrdersTheItemsByGroupThenTwoMarkedRowsSwap() {
        // Eight rows in a mixed order, with an empty row (id 0, count 0) in the middle and item 17
        // carried three times.
        onMap(p -> items(p, 16, 1, 122, 1, 58, 1, 26, 2, 172, 1, 59, 1, 0, 0, 17, 3));
        camp(0);
        // RIGHT then FIRE picks the command next to the default one, which sorts the list.
        press(RIGHT);
        press(FIRE);
        // 16, 17, 26 and 172 come first, then 58 and 59, then 122, and the empty row goes last, so
        // the order is not plain id order: 172 sorts before 58.
        int[] sorted = { 16, 17, 26, 172, 58, 59, 122, 0 };
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], GameScreen3.party.items[i][0]);
        }
        // Back on the left command, FIRE enters the list, FIRE marks row 0 (16), and DOWN and FIRE
        // mark row 1 (17), which makes the two rows trade places.
        press(LEFT);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(17, GameScreen3.party.items[0][0]);
        // The count of 3 moves together with id 17, so whole rows are swapped.
        assertEquals(3, GameScreen3.party.items[0][1]);
        assertEquals(16, GameScreen3.party.items[1][0]);
    }

    @Test
    public void cureOnOneThenOnAllCostsMpAndLevelsTheSkillUp() {
        onMap(p -> {
            p.members[0].hpMp[0] = 10;
            p.members[0].hpMp[1] = 300;
            p.members[1].hpMp[0] = 20;
            // skillLevels[0] starts at 0x108, with 1 in the high byte and 8 in the low byte.
            p.members[2].skillLevels[0] = 256 + 8;
        });
        camp(1);
        pickMember(2);
        // State 2 is member 2's skill page; two FIREs pick the first skill and reach state 16, the
        // target choice.
        assertEquals(2, state());
        press(FIRE);
        press(FIRE);
        assertEquals(16, state());
        GameScreen3.random = new Random(3);
        int one = roll(new Random(3), 40, 79);
        press(FIRE);
        until(16);
        assertEquals(10 + one, m(0).hpMp[0]);
        assertEquals(15, m(2).hpMp[2]);
        // After one cast the value reads 0x200: the high byte went from 1 to 2 and the low byte
        // was cleared.
        assertEquals(0x200, m(2).skillLevels[0]);
        // Four DOWNs move the target cursor to the choice that casts on every member.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        GameScreen3.random = new Random(4);
        // The cast on all draws one roll in 10..19 per member, in member order, and doubles it, so
        // the replay draws first for member 0 and second for member 1 in that order.
        Random rolls = new Random(4);
        int first = roll(rolls, 10, 19) * 2;
        int second = roll(rolls, 10, 19) * 2;
        press(FIRE);
        until(16);
        assertEquals(10 + one + first, m(0).hpMp[0]);
        // The check caps member 1's HP at 50: for example a second roll of 18 doubles to 36, and
        // 20 + 36 = 56 is checked as 50.
        assertEquals(Math.min(50, 20 + second), m(1).hpMp[0]);
        // This second cast lowers MP from 15 to 13 and raises skillLevels[0] from 0x200 to 0x202.
        assertEquals(13, m(2).hpMp[2]);
        assertEquals(0x202, m(2).skillLevels[0]);
    }

    // in the target choice a tap on a member's row casts on that member (rows of 42 from y 24 at 240 x 320)
    @Test
    public void aTappedMemberRowIsTheSkillsTarget() {
        onMap(p -> p.members[1].hpMp[0] = 20);
        camp(1);
        pickMember(2);
        press(FIRE);
        press(FIRE);
        assertEquals(16, state());
        // By the row rule above, y 100 gives (100 - 24) / 42 = 1 in integer division, the second
        // row, which is member 1.
        tap(60, 100);
        until(16);
        // MP of 15 is what the single cast left in the cure test, so the tap cast on one member,
        // and member 1's HP rose above 20.
        assertEquals(15, m(2).hpMp[2]);
        assertTrue(m(1).hpMp[0] > 20);
    }

    @Test
    public void skillsSwapPlacesThenOneIsForgottenAfterItsConfirm() {
        onMap(p -> { });
        camp(1);
        pickMember(1);
        press(FIRE);
        // RIGHT then FIRE on the skill list swaps its first two slots, which afterwards hold 3 and
        // 2.
        press(RIGHT);
        press(FIRE);
        assertEquals(3, m(1).skills[0]);
        assertEquals(2, m(1).skills[1]);
        press(LEFT);
        press(FIRE);
        for (int i = 0; i < 8; i++) {
            press(DOWN);
        }
        // After LEFT, FIRE and eight DOWNs, this FIRE asks for a confirm in state 15, and UP then
        // FIRE answers it, back in state 2 with the first slot cleared to 0 and the second still
        // 2.
        press(FIRE);
        assertEquals(15, state());
        press(UP);
        press(FIRE);
        assertEquals(2, state());
        assertEquals(0, m(1).skills[0]);
        assertEquals(2, m(1).skills[1]);
    }

    @Test
    public void aLongswordChosenForTheMainHandRaisesAttack() {
        onMap(p -> items(p, 58, 1));
        // attackPower is called with true both before and after, so the two values compare the
        // same hand.
        int before = GameScreen3.attackPower(m(0), true);
        camp(2);
        pickMember(0);
        assertEquals(3, state());
        press(FIRE);
        press(FIRE);
        assertEquals(20, state());
        // From state 20 this FIRE equips item 58 in member 0's attributes[9] and returns to state
        // 19.
        press(FIRE);
        assertEquals(19, state());
        assertEquals(58, m(0).attributes[9]);
        assertEquals(before + 4, GameScreen3.attackPower(m(0), true));
        // The 59 that is now carried and the 58 that has left the inventory show the two items
        // traded places.
        assertEquals(1, carried(59));
        assertEquals(0, carried(58));
    }

    // Optimize all: the weapon kind of the highest level first, then the most attack (the other hand: the next
    // kind); the armour of the most defence
    @Test
    public void optimizeAllTakesTheKindOfTheHighestLevelThenTheBestArmour() {
        onMap(p -> {
            items(p, 58, 1, 61, 1, 113, 1);
            // A weapon level of 0x200 at index 2 is the highest member 1 has at first.
            p.members[1].weaponLevels[2] = 0x200;
        });
        camp(2);
        pickMember(1);
        // RIGHT then FIRE picks the optimize command for the chosen member.
        press(RIGHT);
        press(FIRE);
        assertEquals(58, m(1).attributes[9]);
        assertEquals(48, m(1).attributes[10]);
        assertEquals(113, m(1).attributes[11]);
        // Items 62 and 112 are now carried, returned from the slots that 58 and 113 took.
        assertEquals(1, carried(62));
        assertEquals(1, carried(112));
        // The write goes to the live party while the menu is open, so the next FIRE optimizes with
        // weaponLevels[4] at 0x300, above the 0x200 of index 2.
        m(1).weaponLevels[4] = 0x300;
        press(FIRE);
        // With that kind now highest, 61 takes the main hand and 58 moves to the other hand.
        assertEquals(61, m(1).attributes[9]);
        assertEquals(58, m(1).attributes[10]);
    }

    @Test
    public void statusShowsTheMemberPageThenPagesTheSkillList() {
        onMap(p -> {
            for (int i = 0; i < 16; i++) {
                // All 16 skill slots are filled, ids 1, 2, 3 repeating, so the list is longer than
                // one page.
                p.members[0].skills[i] = (short) (i % 3 + 1);
                p.members[0].skillLevels[i] = 256;
            }
        });
        camp(3);
        pickMember(0);
        assertEquals(4, state());
        assertEquals("12", Screen.decodeText(GameScreen3.detailPanel.secondaryTexts[0]));
        // The numeric key '3' changes the first secondary text of the member page from 12 to 10.
        press('3');
        assertEquals("10", Screen.decodeText(GameScreen3.detailPanel.secondaryTexts[0]));
        press('1');
        // After '1', FIRE opens the skill list in state 24.
        press(FIRE);
        assertEquals(24, state());
        press(DOWN);
        // pageOffset is a private static of BattleScreen read through reflection: one DOWN moves
        // it to 1 and one UP back to 0.
        assertEquals(1, (int) field(BattleScreen.class, "pageOffset"));
        press(UP);
        assertEquals(0, (int) field(BattleScreen.class, "pageOffset"));
    }

    // a member moves to the back row, the battle places them further back; never all four at once
    @Test
    public void rowMovesAMemberBackWhichTheBattleHonours() {
        onMap(p -> { });
        camp(4);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Bit 0x40 of attributes[0] marks a member in the back row: members 0 and 1 have it and
        // member 2 does not.
        assertEquals(0x40, m(0).attributes[0] & 0x40);
        assertEquals(0x40, m(1).attributes[0] & 0x40);
        assertEquals(0, m(2).attributes[0] & 0x40);
        press(UP);
        press(UP);
        // UP twice and FIRE take member 0 back out, clearing the bit.
        press(FIRE);
        assertEquals(0, m(0).attributes[0] & 0x40);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // Two soft keys close the camp, and the seeded walk right runs until a battle screen
        // opens.
        GameScreen3.random = new Random(1);
        for (int step = 0; step < 300 && Screen.current == null; step++) {
            press(RIGHT);
        }
        waitUntil(() -> BattleMenu.state == 3, 20000);
        short[][] stats = battle("memberStats");
        // Column 25 is the x a battle member is drawn at, and member 1, still in the back row, has
        // an x 4 greater than member 2's.
        assertEquals(4, stats[1][25] - stats[2][25]);
        // FIRE is pressed up to 400 times while the battle lasts, so the battle is played out.
        for (int i = 0; i < 400 && Screen.current instanceof BattleMenu; i++) {
            press(FIRE);
        }
    }

    @Test
    public void keywordsListWhatThePartyHeard() {
        onMap(p -> {
            p.helpIds[0] = 1;
            p.helpIds[1] = 3;
        });
        camp(5);
        // Entry 5 opens state 6, where the help menu lists one cell per id in helpIds, in the
        // stored order.
        assertEquals(6, state());
        assertEquals("Empire", Screen.decodeText(GameScreen3.helpMenu.cells[0]));
        assertEquals("Haven", Screen.decodeText(GameScreen3.helpMenu.cells[1]));
        // Only two ids were set, so the third cell stays null.
        assertNull(GameScreen3.helpMenu.cells[2]);
        press(SOFT_RIGHT);
        assertEquals(0, state());
    }

    // entry 7 of the camp menu is the settings page the title has
    @Test
    public void theSettingsPageKeepsTheChosenOption() {
        onMap(p -> { });
        camp(6);
        assertEquals(7, state());
        int option = GameScreen3.settings[2];
        press(RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, state());
        // Overwriting the value in memory with -1 before loadSettings shows that the value read
        // back comes from storage.
        GameScreen3.settings[2] = -1;
        GameScreen3.loadSettings();
        // One RIGHT moved the option to the next of four values, wrapping, so for example 3
        // becomes 0.
        assertEquals((option + 1) % 4, GameScreen3.settings[2]);
    }

    @Test
    public void aHelpTopicScrollsItsText() {
        onMap(p -> { });
        camp(7);
        assertEquals(8, state());
        // FIRE on the first topic opens its text in state 36.
        press(FIRE);
        assertEquals(36, state());
        // The key is held for ten frames, not pressed, and this makes scrollY negative, so the
        // text scrolled.
        Screen.canvas.keyPressed(DOWN);
        frames(10);
        Screen.canvas.keyReleased(DOWN);
        assertTrue(GameScreen3.scrollY < 0);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, state());
    }
}
