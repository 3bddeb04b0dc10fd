/*
 * Launches the game and drives it by key presses, checking that the first choice sets settings[2]
 * and the sound and vibrate flags, and that a value changed in the settings grid is stored and
 * read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest extends GameTest {

    @BeforeClass
    public static void start() {
        launch();
    }

    @Test
    public void theFirstStartAsksForSoundAndTheSettingsGridIsSavedForTheNextStart() {
        assertEquals(30, state());
        press(DOWN);
        press(FIRE);
        assertEquals(1, GameScreen3.settings[2]);
        assertTrue(Screen.soundOn);
        assertFalse(Screen.vibrateOn);
        waitUntil(() -> state() == 6, 20000);
        choose(5);
        assertEquals(25, state());
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, GameScreen3.settings[2]);
        press(SOFT_RIGHT);
        waitUntil(() -> state() == 6, 5000);
        assertFalse(Screen.soundOn);
        // Zeroing the entry first means the 3 read back can only come from loadSettings.
        GameScreen3.settings[2] = 0;
        assertTrue(GameScreen3.loadSettings());
        assertEquals(3, GameScreen3.settings[2]);
    }
}
