/*
 * Checks the battle that a seeded walk on the map opens: which formation and how many enemies
 * appear, their HP and the members' HP, and the colours painted at known points. Tests run in name
 * order, because the second one goes on with the battle the first one opened and changes the
 * canvas size they share. pixel paints the current screen into an off-screen image the size of the
 * screen and reads one colour back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EncounterTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    // the colour painted at (x, y) of the battle screen
    static int pixel(int x, int y) {
        Image image = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        Screen.current.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking with 0xFFFFFF drops the alpha byte, so the result can be compared with plain RGB
        // constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void a_aStepInHavenMeetsOneOfItsFormationsAndTheBattleShowsPartyEnemiesAndCommands() {
        meet(0, 1, p -> { });
        assertSame(GameScreen2.battle, Screen.current);
        assertFalse(GameScreen2.active);
        int formation = (Integer) battle("formation");
        assertTrue(formation >= 0 && formation < 4);
        short[][] groups = battle("enemyKinds");
        int enemies = (Integer) battle("enemyCount");
        int least = 0;
        int most = 0;
        for (int g = 0; g < 4; g++) {
            // kindTable holds 15 entries per formation; from entry 4 on, every third entry packs
            // one group's least count in the low four bits and its most count above them, so for
            // example 0x31 allows 1 to 3.
            int counts = GameScreen3.kindTable[formation * 15 + 4 + 3 * g];
            least += counts & 15;
            most += counts >> 4;
        }
        assertTrue(enemies >= least && enemies <= most);
        for (int e = 0; e < enemies; e++) {
            // An enemy's [27] picks its group, the group's [0] picks its kind, and entry 2 of that
            // kind in enemyTable (25 entries per kind) must equal the enemy's HP.
            assertEquals(GameScreen3.enemyTable[groups[enemy(e)[27]][0] * 25 + 2], enemy(e)[2]);
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(GameScreen3.party.members[i].hpMp[0], member(i)[2]);
        }
        // Fight is offered to the first member; the background, an enemy, a member and the command panel
        // are painted
        assertEquals(0, (int) (Integer) battle("activeMember"));
        assertEquals(0x88B070, pixel(Screen.screenWidth / 2, 100));
        int[] enemyColours = { 0xFFFFFF, 0xC0C0C0, 0x60A040, 0x8040A0, 0x4080E0, 0xA06030 };
        short[] first = enemy(0);
        // Entry 22 of the first enemy's kind indexes the six expected colours, checked 2 pixels
        // inside where that enemy is drawn.
        int palette = GameScreen3.enemyTable[groups[first[27]][0] * 25 + 22];
        assertEquals(enemyColours[palette], pixel(first[25] + 2, first[26] + 2));
        assertEquals(0xD04040, pixel(member(0)[25] + 8, member(0)[26] + 12));
        GridMenu commands = battle("commandPanel");
        assertEquals(0xF4F0E0, pixel(commands.originX + 3, commands.originY + 3));
    }

    @Test
    public void b_turnedToLandscapeTheBattleMovesItsCommandsToTheRightAndKeepsItsBackground() {
        // Turned to 320 x 240, the command panel must sit at x 320 - 42 = 278 after two frames.
        Screen.canvas.sizeChanged(320, 240);
        frames(2);
        GridMenu commands = battle("commandPanel");
        assertEquals(320 - 42, commands.originX);
        assertEquals(0xF4F0E0, pixel(commands.originX + 3, commands.originY + 3));
        assertEquals(0x88B070, pixel(120, 60));
        Screen.canvas.sizeChanged(240, 320);
        frames(2);
        // Back at 240 x 320, the same panel object returns to x 0.
        assertEquals(0, commands.originX);
    }
}
