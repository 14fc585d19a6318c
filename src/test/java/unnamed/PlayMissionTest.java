/*
 * Plays missions with held keys on one English game, in name order. The first test wins mission 1.
 * The second checks that the win raises the level and survives a reload of GameProgress in a fresh
 * class loader. The next three lose missions by being caught, by a wrong answer and by a missed
 * time limit. The last forces the final mission's win to show the ending. Moves hold a key until a
 * reflected field reaches a tile's centre pixel, tile * 16 + 8. Outcomes are read from
 * MissionData.getResult: 0 for the win, 1 for the time limit, 2 for being caught and 3 for the
 * wrong answer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions played with keys: a win that is kept, and the three ways to lose. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMissionTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startAtMainMenu("en");
    }

    /**
     * For example, column 16 is reached when px is at least 16 * 16 + 8 = 264.
     */
    static int px() throws Exception {
        return (Integer) get(GameProgress.class, "px");
    }

    static int py() throws Exception {
        return (Integer) get(GameProgress.class, "py");
    }

    @Test
    public void a_winTheFirstMissionWithKeys() throws Exception {
        // The letter is 'a' before any win; b expects 'b' after one.
        assertEquals('a', GameProgress.getLetter());
        press(FIRE);
        waitState(6);
        press(FIRE);
        waitForPlay();
        assertEquals(1, GameProgress.missionIndex);
        assertTrue("the briefing shakes the message softkey", GameProgress.shakeEnabled);
        // Map 1 has streets along rows and columns 1-3 and 15-17: east along row 2, then south.
        hold(RIGHT, "column 16", () -> px() >= 16 * 16 + 8);
        // Holding DOWN stops once GameProgress has a question set, which the test calls reaching
        // the bank.
        hold(DOWN, "the bank", () -> get(GameProgress.class, "question") != null);
        assertTrue(GameProgress.menuLocked);
        // Waits for both the last line and the exact wrapped lines, so a read between the title
        // and the message cannot pass.
        waitFor("the asking message over the answer", () -> TextRenderer.isAtBottom()
                && get(TextRenderer.class, "lines").toString().equals("[The thief left ink, stains on the door, and smelled of paper., Who is he?]"));
        // FIRE picks the first answer, which must unlock the menu.
        press(FIRE);
        assertFalse("the first answer is right", GameProgress.menuLocked);
        // Row 23 is reached at py 23 * 16 + 8 = 376.
        hold(DOWN, "row 23", () -> py() >= 23 * 16 + 8);
        // State 16 follows the mission's end, here on reaching the print shop.
        hold(RIGHT, "the print shop", () -> GameCanvas.state == 16);
        assertEquals(0, MissionData.getResult());
        assertEquals(20, GameProgress.score);
    }

    @Test
    public void b_aWonMissionRaisesTheLevelAndSurvivesARestart() throws Exception {
        // From the end screen, SOFT_RIGHT leads to state 6, as in f. SOFT_LEFT leads straight to
        // loading again, as in d and e.
        Thread.sleep(4000);
        press(SOFT_RIGHT);
        waitState(6);
        assertEquals(2, GameProgress.missionLevel);
        assertEquals("Continue, New game, Load mission, Back", (byte) 4, get(GameCanvas.class, "item_count"));
        // A restart reads the progress record anew.
        URL classes = new File("target/classes").toURI().toURL();
        // Child-first for unnamed classes only. GameProgress and the unnamed classes it uses get
        // fresh static state, while the emulator's classes, and its in-memory record store, stay
        // shared. findLoadedClass stops a class from being defined twice in this loader.
        try (URLClassLoader restarted = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> type = findLoadedClass(name);
                return type != null ? type : findClass(name);
            }
        }) {
            Class<?> progress = restarted.loadClass("unnamed.GameProgress");
            assertEquals('b', progress.getMethod("getLetter").invoke(null));
            assertEquals(2, progress.getField("missionLevel").get(null));
        }
    }

    @Test
    public void c_beingCaughtLosesTheMission() throws Exception {
        // FIRE on the first item of state 6 (Continue) loads mission 2.
        press(FIRE);
        waitForPlay();
        assertEquals(2, GameProgress.missionIndex);
        // The thug of mission 2 waits at tile (16, 16); row 23 and column 16 are streets.
        hold(RIGHT, "column 16", () -> px() >= 16 * 16 + 8);
        hold(UP, "the thug", () -> GameCanvas.state == 16);
        assertEquals(2, MissionData.getResult());
        // A loss leaves missionLevel at 2.
        assertEquals(2, GameProgress.missionLevel);
    }

    @Test
    public void d_aWrongAnswerLosesTheMission() throws Exception {
        Thread.sleep(4000);
        press(SOFT_LEFT);
        waitForPlay();
        // Column 9 is reached at px 9 * 16 + 8 = 152.
        hold(RIGHT, "column 9", () -> px() >= 9 * 16 + 8);
        hold(UP, "Lestrade", () -> get(GameProgress.class, "question") != null);
        // FIRE picks the first answer, which is wrong here.
        press(FIRE);
        waitState(16);
        assertEquals(3, MissionData.getResult());
    }

    @Test
    public void e_aMissedTimeLimitLosesTheMission() throws Exception {
        Thread.sleep(4000);
        press(SOFT_LEFT);
        waitForPlay();
        TargetBlock target = (TargetBlock) get(GameProgress.class, "target");
        assertNotNull(target);
        // Durations are in milliseconds (see RulesTest's 5000 and 2500), so 300 ms makes the limit
        // run out almost at once.
        target.setDuration(300);
        waitState(16);
        assertEquals(1, MissionData.getResult());
    }

    @Test
    public void f_winningTheLastMissionShowsTheEndingThenTheMainMenu() throws Exception {
        Thread.sleep(4000);
        press(SOFT_RIGHT);
        waitState(6);
        // Setting level 10 makes Continue load mission 10.
        GameProgress.missionLevel = 10;
        press(FIRE);
        waitForPlay();
        assertEquals(10, GameProgress.missionIndex);
        // Ends the mission through reflection with 0, the win outcome, without playing it.
        call(GameProgress.class, "endMission", 0);
        assertTrue(GameProgress.isEndingReached());
        assertNotNull(ResourceManager.endingImage);
        // Two seconds later the state must still be 7 while the ending picture shows.
        Thread.sleep(2000);
        assertEquals("the picture shows first", 7, GameCanvas.state);
        waitState(16);
        assertEquals(0, MissionData.getResult());
        waitState(2);
        // The final win must raise missionLevel from 10 to 11.
        assertEquals("the story is done", 11, GameProgress.missionLevel);
    }
}
