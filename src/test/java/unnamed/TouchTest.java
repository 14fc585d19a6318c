/*
 * Plays the game through GameDriver with taps and held pointer positions only, checking static
 * game fields after each step. One game is started for the whole class, and the tests run in name
 * order. Each test therefore begins on the screen the previous one ended on: a ends at state 2 and
 * b at state 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game with taps alone, on a touch screen (the resizable device has pointer events). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    /** The on-screen stick's centre: 40x40, 4 px from the left, its bottom at y 138. */
    static final int STICK_X = 24, STICK_Y = 118;

    /**
     * Every later test depends on touch mode and the on-screen stick, so the class stops here if
     * start leaves either off.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start("pt");
        assertTrue(InputHandler.touchMode);
        assertTrue(InputHandler.joystickEnabled);
    }

    @Test
    public void a_soundQuestionHelpAndCreditsByTaps() throws Exception {
        waitState(11);
        assertEquals("the phone's language is used", 2, ResourceManager.languageIndex);
        tapItem(1);
        waitState(2);
        assertTrue((Boolean) get(SoundManager.class, "inGame"));
        tapScrollDown();
        assertEquals((byte) 1, get(GameCanvas.class, "scroll_offset"));
        tapItem(1);
        waitState(4);
        tap(64, 80);
        waitState(2);
        tapScrollDown();
        tapScrollDown();
        tapItem(1);
        waitState(5);
        tapRightSoftkey();
        waitState(2);
    }

    @Test
    public void b_playTheFirstMissionWithTaps() throws Exception {
        tapItem(0);
        waitState(6);
        tapItem(0);
        waitForPlay();
        // Holds 16 px right of the stick centre, inside its 40 px width, until the player's x
        // reaches the middle of column 16: 16*16+8 = 264.
        holdPointer(STICK_X + 16, STICK_Y, "column 16", () -> PlayMissionTest.px() >= 16 * 16 + 8);
        holdPointer(STICK_X, STICK_Y + 16, "the bank", () -> get(GameProgress.class, "question") != null);
        tap(64, 120);
        assertFalse("a tap on the paper chose the right answer", GameProgress.menuLocked);
        // Holding 16 px below the centre stops once y reaches 23*16+8 = 376.
        holdPointer(STICK_X, STICK_Y + 16, "row 23", () -> PlayMissionTest.py() >= 23 * 16 + 8);
        holdPointer(STICK_X + 16, STICK_Y, "the print shop", () -> GameCanvas.state == 16);
        assertEquals(0, MissionData.getResult());
        // Test d waits the same four seconds on the result screen before its softkey tap.
        Thread.sleep(4000);
        tapRightSoftkey();
        waitState(6);
        assertEquals(2, GameProgress.missionLevel);
    }

    @Test
    public void c_missionSelectAndNewGameWarning() throws Exception {
        // Set directly so that missions are open without being played.
        GameProgress.missionLevel = 4;
        tapScrollDown();
        tapItem(1);
        waitState(12);
        assertEquals(1, GameProgress.selectedMission);
        // Taps at x 100 on the first row step the selection 1, 2, 3 and then back to 1.
        int right = 64 + 36;
        tap(right, rowY(0));
        tap(right, rowY(0));
        assertEquals(3, GameProgress.selectedMission);
        tap(right, rowY(0));
        assertEquals("missions 1 to 3 are open", 1, GameProgress.selectedMission);
        tapItem(1);
        waitState(6);
        tapItem(1);
        waitState(13);
        tapItem(1);
        waitState(15);
        assertEquals(1, GameProgress.missionLevel);
        assertFalse(GameProgress.continueMode);
    }

    @Test
    public void d_theResultScreensLeftSoftkeyGoesOnToTheGameNotTheAgenda() throws Exception {
        waitForPlay();
        // Ends the mission by a reflective call with result 0, the result test b reached by play.
        call(GameProgress.class, "endMission", 0);
        waitState(16);
        Thread.sleep(4000);
        // Taps near the bottom-left corner. frames(5) lets any later screen change appear before
        // the state is checked.
        tap(12, 146);
        waitForPlay();
        frames(5);
        assertEquals("no tap in the game asked for the agenda", 7, GameCanvas.state);
    }
}
