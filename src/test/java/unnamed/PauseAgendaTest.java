/*
 * Walks one Spanish game through mission 1, with the tests in name order and each starting in the
 * state the one before left. They cover the loading screen and curtain, the agenda, the pause menu
 * by key and by the platform's pauseApp, and aborting back to the main menu.
 * GameProgress.playedTime is read by reflection around each pause to show that time spent outside
 * play does not count. SoundManager's volume is compared across each pause to show it is restored.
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

import org.microemu.MIDletBridge;

/** Loading a mission, its agenda, pausing (by key and when the phone hides the game) and aborting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAgendaTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Spanish, so the assertions compare Spanish texts such as "Cargando", "Ve al banco" and
        // "Jugar".
        startAtMainMenu("es");
    }

    static long playedTime() throws Exception {
        return (Long) get(GameProgress.class, "playedTime");
    }

    @Test
    public void a_loadingScreenThenCurtainThenTheGame() throws Exception {
        press(FIRE);
        waitState(6);
        press(FIRE);
        waitState(15);
        assertEquals("Cargando", ResourceManager.texts[25]);
        // Counting waitState's 300 ms, about 3.3 s have passed in state 15 here, under the four
        // seconds the message names.
        Thread.sleep(3000);
        assertEquals("four seconds of loading first", 15, GameCanvas.state);
        // isReady goes false once the curtain starts and must be true again when play begins.
        waitFor("the curtain", () -> !MissionData.isReady());
        waitState(7);
        waitFor("the mission", () -> GameProgress.active);
        assertTrue(MissionData.isReady());
        frames(2);
        assertEquals(26, get(Level.class, "width"));
        // During play texts[0] holds the first target's objective; in the menus it holds "Jugar"
        // (see e).
        assertEquals("objective of the first target", "Ve al banco", ResourceManager.texts[0]);
    }

    @Test
    public void b_agendaShowsTheReceivedMessage() throws Exception {
        assertTrue(GameProgress.shakeEnabled);
        // Opening the agenda (state 8) is expected to clear shakeEnabled.
        press(SOFT_LEFT);
        waitState(8);
        assertFalse(GameProgress.shakeEnabled);
        frames(2);
        assertEquals(21, ((PhoneBlock) ((java.util.Vector) get(GameProgress.class, "agenda")).elementAt(0)).getType());
        assertEquals("Watson's portrait", 40, ((javax.microedition.lcdui.Image) get(GameProgress.class, "portrait")).getWidth());
        // After the sample, play only resumes after the press and the waits (about 720 ms at most,
        // since part of the press happens in the agenda). That keeps the difference under 700 ms
        // only if the full second spent in the agenda is not counted.
        long played = playedTime();
        Thread.sleep(1000);
        press(SOFT_RIGHT);
        waitState(7);
        frames(2);
        assertTrue("time in the agenda does not count", playedTime() - played < 700);
    }

    @Test
    public void c_pauseAndResumeDoNotCountThePause() throws Exception {
        int volume = SoundManager.getVolume();
        press(SOFT_RIGHT);
        waitState(9);
        long played = playedTime();
        // As in b: 1.5 s in the pause menu, against under 700 ms of waits back in play.
        Thread.sleep(1500);
        press(FIRE);
        waitState(7);
        frames(3);
        assertTrue(GameProgress.active);
        assertTrue("paused time does not count", playedTime() - played < 700);
        // The pause menu replaces texts[0], so resuming must bring back the mission's objective.
        assertEquals("the mission texts are back", "Ve al banco", ResourceManager.texts[0]);
        assertEquals("the volume halved by the pause is back", volume, SoundManager.getVolume());
    }

    @Test
    public void d_hidingTheGamePausesIt() throws Exception {
        int volume = SoundManager.getVolume();
        // Calls pauseApp as the platform does when it hides the game. The game must reach the
        // pause menu (state 9) with no key pressed.
        MIDletBridge.getMIDletAccess().pauseApp();
        waitState(9);
        assertFalse(GameProgress.active);
        // CLEAR resumes from the pause menu here, as FIRE did in c.
        press(CLEAR);
        waitState(7);
        waitFor("play", () -> GameProgress.active);
        assertEquals(volume, SoundManager.getVolume());
    }

    @Test
    public void e_abortReturnsToTheMainMenu() throws Exception {
        press(SOFT_RIGHT);
        waitState(9);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(14);
        // FIRE on the question's first item declines and returns to the pause menu. The second
        // attempt moves DOWN to the item that aborts.
        press(FIRE);
        waitState(9);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(14);
        press(DOWN);
        press(FIRE);
        waitState(2);
        assertFalse(GameProgress.active);
        // After the abort the menu texts are loaded again.
        assertEquals("Jugar", ResourceManager.texts[0]);
    }
}
