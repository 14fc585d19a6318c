/*
 * Drives the menus of one running game with key presses through GameDriver, starting from a first
 * start with the device language set to French. The tests run in name order and share the game, so
 * each one begins where the one before left it. a leaves the main menu (state 2) showing, b and c
 * return to it, d ends on the options menu (state 3), which e starts from, and f ends the game
 * loop. Progress is checked through GameCanvas.state, ResourceManager's texts and SoundManager
 * fields read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

/** The menus with keys, from a first start on a phone whose language the game does not have. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuKeysTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // start only waits for the canvas, so the first test can still see state 0 before the game
        // moves on.
        start("fr");
    }

    @Test
    public void a_firstStartAsksLanguageThenSound() throws Exception {
        assertEquals(0, GameCanvas.state);
        waitFor("the logo", () -> ResourceManager.logoImage != null);
        waitState(10);
        String play = ResourceManager.texts[0];
        // On this first-start screen RIGHT is expected to switch the texts at once, unlike the
        // options screen in d.
        press(RIGHT);
        assertEquals(1, ResourceManager.languageIndex);
        assertNotEquals(play, ResourceManager.texts[0]);
        press(FIRE);
        waitState(11);
        // DOWN then FIRE picks the sound question's second item; startAtMainMenu picks the first.
        // This test expects the second to leave inGame true and start musicPlayer.
        press(DOWN);
        press(FIRE);
        waitState(2);
        assertTrue((Boolean) get(SoundManager.class, "inGame"));
        waitFor("the menu music", () -> get(SoundManager.class, "musicPlayer") != null);
    }

    @Test
    public void b_helpScrollsAndStopsAtItsEnds() throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(4);
        // Two more frames after waitState's five, so that a paint has prepared the help text
        // before TextRenderer is read.
        frames(2);
        assertTrue(TextRenderer.isAtTop());
        assertFalse(helpAtBottom());
        // UP at the top must leave help_scroll at 0 rather than going below it.
        press(UP);
        assertEquals((byte) 0, get(GameCanvas.class, "help_scroll"));
        // The cap of 30 presses makes a help text that never reaches its end fail the next
        // assertion instead of looping.
        for (int i = 0; i < 30 && !helpAtBottom(); i++) {
            press(DOWN);
        }
        assertTrue(helpAtBottom());
        byte last = (Byte) get(GameCanvas.class, "help_scroll");
        // One more DOWN at the end must not move help_scroll past the value it stopped at.
        press(DOWN);
        assertEquals(last, get(GameCanvas.class, "help_scroll"));
        press(UP);
        assertFalse(helpAtBottom());
        press(CLEAR);
        waitState(2);
    }

    /**
     * Whether the help text shows its last line, as most of three reads 20 ms apart say: each paint
     * prepares the one-line title and then wraps the help text, and a read meanwhile sees neither.
     */
    private static boolean helpAtBottom() throws Exception {
        int atBottom = 0;
        for (int i = 0; i < 3; i++) {
            if (TextRenderer.isAtBottom()) {
                atBottom++;
            }
            Thread.sleep(20);
        }
        // Two of the three reads must agree, so one read that lands between the title and the help
        // text cannot decide the result.
        return atBottom >= 2;
    }

    @Test
    public void c_creditsShowTheManifestVersion() throws Exception {
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(5);
        // Checked for null first, so the next assertion cannot pass just because both sides are
        // null.
        assertNotNull(System.getProperty("project.version"));
        assertEquals(System.getProperty("project.version"), AppInfo.version);
        press(FIRE);
        waitState(2);
    }

    @Test
    public void d_optionsLanguageReloadsTheMenuTexts() throws Exception {
        press(DOWN);
        press(FIRE);
        waitState(3);
        // From the options menu, DOWN and FIRE open the same language screen (state 10) that a
        // first start shows.
        press(DOWN);
        press(FIRE);
        waitState(10);
        String play = ResourceManager.texts[0];
        press(LEFT);
        assertEquals("the shown language only changes on confirm", play, ResourceManager.texts[0]);
        press(FIRE);
        // a left languageIndex at 1, so LEFT and then FIRE are expected to give 0.
        assertEquals(0, ResourceManager.languageIndex);
        assertNotEquals(play, ResourceManager.texts[0]);
        // CLEAR goes back to the options menu (state 3), where e begins.
        press(CLEAR);
        waitState(3);
    }

    @Test
    public void e_soundOptionNoStopsTheMusic() throws Exception {
        // FIRE on the options menu's first row opens the sound question. Its first item is
        // expected to turn inGame off, the opposite of a's choice.
        press(FIRE);
        waitState(11);
        press(FIRE);
        waitState(3);
        assertFalse((Boolean) get(SoundManager.class, "inGame"));
        press(CLEAR);
        waitState(2);
    }

    @Test
    public void f_exitQuestionEndsTheMidlet() throws Exception {
        press(CLEAR);
        waitState(17);
        // The exit question's first item returns to the main menu, so the second attempt below
        // moves DOWN first.
        press(FIRE);
        waitState(2);
        press(CLEAR);
        waitState(17);
        press(DOWN);
        // Only the press is sent. Then the test waits, up to waitFor's 15 seconds, for the game
        // thread to stop.
        display().keyPressed(FIRE);
        waitFor("the game loop to end", () -> !SherlockHolmesMidlet.ms_vThread.isAlive());
    }
}
