/*
 * Starts the game so that resources load as on the phone, then ends its loop and calls the game's
 * classes directly. The tests cover text wrapping and scrolling, input edges, locale matching,
 * walls and route steps, music after an effect, target checks and answering a question. There is
 * no fixed order. Each test sets the static fields it needs, through GameDriver.set where they are
 * private, so it does not depend on the others. Methods that the loop would call, such as
 * processPendingAction and checkTarget, are invoked by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

/**
 * The rules the jobs rest on. The game is started (so images load as on the phone), then its loop
 * is ended so that nothing else touches the shared state.
 */
public class RulesTest {
    @BeforeClass
    public static void startAndStopTheLoop() throws Exception {
        start("en");
        // Waits for the sound question (state 11), so the start-up work has run before the loop is
        // stopped.
        waitState(11);
        set(GameCanvas.class, "game_done", true);
        // Once the game thread has ended, only the test thread touches the static state.
        waitFor("the loop to end", () -> !SherlockHolmesMidlet.ms_vThread.isAlive());
    }

    /** Prepares a text in 6x8 glyphs and returns how many lines of it are shown. */
    static int shownLines(String text, int width, int height) throws Exception {
        // 6 by 8 cells, and language 1 takes the sprite path, so a line of n characters is 6n
        // pixels wide.
        Sprite font = new Sprite(Image.createImage("/font.png"), 6, 8);
        TextRenderer.prepareText(text, font, width, height, (byte) 1);
        // textHeight is the number of shown lines times the line height of 8.
        return TextRenderer.textHeight / 8;
    }

    @Test
    public void textWrapsAtSpacesCutsLongWordsAndScrollsWithinItsEnds() throws Exception {
        // Width 60 holds 10 cells. "AAAA BBBB" is 9 characters and fits; adding " CCCC" makes 14,
        // so CCCC starts a second line.
        assertEquals("AAAA BBBB fits 10 cells", 2, shownLines("AAAA BBBB CCCC", 60, 160));
        // A word with no space is cut: 10 letters (60 pixels) fit, so the lines are ABCDEFGHIJ and
        // KLMNOP.
        assertEquals(2, shownLines("ABCDEFGHIJKLMNOP", 60, 160));
        // The literal backslash-n pair and the real newline each break a line, giving A, B and C.
        assertEquals(3, shownLines("A\\nB\nC", 60, 160));
        // A height of 8 allows one shown line out of the two wrapped ones.
        assertEquals("one line fits in 8 pixels", 1, shownLines("AAAA BBBB CCCC", 60, 8));
        assertTrue(TextRenderer.isAtTop());
        assertFalse(TextRenderer.isAtBottom());
        // The last allowed first line is 2 lines minus 1 shown, which is 1, so 5 is clamped to 1.
        assertEquals(1, TextRenderer.scrollTo((byte) 5));
        assertTrue(TextRenderer.isAtBottom());
        assertFalse(TextRenderer.isAtTop());
        // -2 is below the last line of 1, then clamped up to 0.
        assertEquals(0, TextRenderer.scrollTo((byte) -2));
        assertTrue(TextRenderer.isAtTop());
    }

    @Test
    public void quickPressesAreSeenForOneFrameAndConsumedInputIsDropped() {
        int[] at = new int[2];
        // Pressed and released before any update, the key must still show as pressed for exactly
        // one update.
        InputHandler.keyPressed('2');
        InputHandler.keyReleased('2');
        InputHandler.update();
        assertTrue("a press between two frames is seen by the next", InputHandler.isUpPressed());
        InputHandler.update();
        assertFalse(InputHandler.isUpPressed());
        // Key code 35 is '#', checked while it is held.
        InputHandler.keyPressed(35);
        assertTrue("# is the back key", InputHandler.isStartPressed());
        InputHandler.keyReleased(35);

        InputHandler.pointerPressed(10, 20);
        // readPointerLast reports the press at once; readPointerPressed reports it only after the
        // next update.
        InputHandler.readPointerLast(at);
        assertEquals(10, at[0]);
        InputHandler.update();
        InputHandler.readPointerPressed(at);
        assertEquals(20, at[1]);
        InputHandler.pointerDragged(32, 56);
        assertTrue(InputHandler.getPointer(0).isAt(2L));
        assertEquals(3, InputHandler.getPointer(1).toInt());
        InputHandler.pointerReleased(32, 56);
        InputHandler.update();
        // After release and update, the pressed read gives -1 and the release read gives the
        // release point.
        InputHandler.readPointerPressed(at);
        assertEquals(-1, at[0]);
        InputHandler.readPointerRelease(at);
        assertEquals(32, at[0]);
        assertTrue("nothing is held", InputHandler.getPointer(0).isAt(0L));

        InputHandler.pointerPressed(10, 20);
        // consumeInput between press and release drops both, so both reads give -1.
        InputHandler.consumeInput();
        InputHandler.pointerReleased(10, 20);
        InputHandler.update();
        InputHandler.readPointerPressed(at);
        assertEquals(-1, at[0]);
        InputHandler.readPointerRelease(at);
        assertEquals(-1, at[0]);
    }

    @Test
    public void thePhoneLanguagePicksTheMatchingTexts() {
        // Hyphen and underscore locale forms, a bare language and one the game lacks (expected
        // -1).
        String[] locales = {"pt-BR", "bn_IN", "ar", "de-DE"};
        int[] expected = {2, 3, 4, -1};
        for (int i = 0; i < locales.length; i++) {
            System.setProperty("microedition.locale", locales[i]);
            ResourceManager.detectLocale();
            ResourceManager.matchLocale();
            assertEquals(locales[i], expected[i], ResourceManager.languageIndex);
        }
        // With Bengali left out of the order, Arabic is still index 4, so the index names the
        // language, not its place in the list. The full order is restored afterwards for the other
        // tests.
        ResourceManager.languageOrder = new int[] {0, 1, 2, 4};
        System.setProperty("microedition.locale", "ar");
        ResourceManager.detectLocale();
        ResourceManager.matchLocale();
        assertEquals("Arabic when it is listed fourth", 4, ResourceManager.languageIndex);
        ResourceManager.languageOrder = new int[] {0, 1, 2, 3, 4};
    }

    @Test
    public void solidTilesStopTheWalkAndEnemiesStepTowardThePlayer() throws Exception {
        Level.load(1);
        assertTrue("the border is a wall", Level.isSolid(0, 40));
        assertFalse(Level.isSolid(40, 40));
        set(GameProgress.class, "px", 24);
        set(GameProgress.class, "py", 40);
        InputHandler.keyPressed(GameDriver.LEFT);
        // Walking 5 pixels left from 24 would reach 19. The expected stop is 22, which is 16 plus
        // half of 12.
        call(GameProgress.class, "walk", 5);
        InputHandler.keyReleased(GameDriver.LEFT);
        assertEquals("a 12-pixel box stops at the wall at x 16", 22, get(GameProgress.class, "px"));

        // The pixel centres asserted below assume 16-pixel tiles.
        ResourceManager.tileHeight = 16;
        int player = Level.nodeAt(40, 40);
        int enemy = Level.nodeAt(152, 40);
        Level.positions = new FixedPoint[][] {{new FixedPoint(152), new FixedPoint(40)}};
        Level.nodeIds = new int[] {enemy};
        Level.nextHop = new int[] {enemy};
        Level.targetId = player;
        Level.goalX = new FixedPoint(40);
        Level.goalY = new FixedPoint(40);
        // One route step from the enemy at (152, 40) toward the node at (40, 40). 136 is one tile
        // of 16 pixels west.
        new PathFinder().computeRoute(0);
        int hop = Level.nextHop[0];
        assertEquals("one step west along the street", 136, Level.centreX(hop));
        assertEquals(40, Level.centreY(hop));

        int below = Level.nodeAt(24, 88);
        Level.positions = new FixedPoint[][] {{new FixedPoint(24), new FixedPoint(88)}};
        Level.nodeIds = new int[] {below};
        Level.nextHop = new int[] {below};
        // The target node is one tile (16 pixels) north of the enemy at (24, 88), so the next hop
        // must be the target itself.
        Level.targetId = Level.nodeAt(24, 72);
        new PathFinder().computeRoute(0);
        assertEquals("one step north into the player's cell", Level.targetId, Level.nextHop[0]);
    }

    @Test
    public void theBackgroundTrackStaysAfterAnEffect() throws Exception {
        SoundManager.setSoundEnabled(true);
        SoundManager.enterGame();
        SoundManager.playTrack((byte) 0);
        // processPendingAction is called by hand because the loop that would call it has ended.
        call(SoundManager.class, "processPendingAction");
        SoundManager.playTrack((byte) 3);
        call(SoundManager.class, "processPendingAction");
        // After track 0 and then track 3, currentTrack must still be 0.
        assertEquals("the menu music is played again once it ends", (byte) 0, get(SoundManager.class, "currentTrack"));
    }

    /**
     * Places a target at (x, 100) with radius 16. Zeroing targetStart makes elapsed the whole time
     * spent on it before checkTarget runs.
     */
    static void target(int x, int type, int duration, long elapsed) throws Exception {
        TargetBlock target = new TargetBlock();
        target.setX((short) x);
        target.setY((short) 100);
        target.setRadius((byte) 16);
        target.setType((byte) type);
        target.setDuration(duration);
        set(GameProgress.class, "target", target);
        set(GameProgress.class, "targetStart", 0L);
        set(GameProgress.class, "playedTime", elapsed);
        call(GameProgress.class, "checkTarget");
    }

    @Test
    public void targetsCountWithinTheirRadiusTypeAndTime() throws Exception {
        set(GameProgress.class, "px", 100);
        set(GameProgress.class, "py", 100);
        set(GameProgress.class, "inCar", false);
        GameProgress.score = 0;
        // The position was set to (100, 100). x 117 is 17 pixels away, outside radius 16; 116 is
        // inside and scores 10.
        target(117, 0, 0, 0);
        assertNotNull("17 pixels away is outside the radius", get(GameProgress.class, "target"));
        target(116, 0, 0, 0);
        assertNull(get(GameProgress.class, "target"));
        assertEquals(10, GameProgress.score);
        target(100, 1, 0, 0);
        assertNotNull("a car target is not reached on foot", get(GameProgress.class, "target"));
        set(GameProgress.class, "inCar", true);
        // 5000 ms allowed and 2500 ms used leaves 2.5 s, so 2 whole seconds are added: 10 + 10 + 2
        // = 22.
        target(100, 1, 5000, 2500);
        assertEquals("10 plus the whole seconds left", 22, GameProgress.score);
        // x 300 is out of reach and 1000 of 1000 ms are used, so the outcome is the time limit
        // (1).
        target(300, 0, 1000, 1000);
        assertEquals("time ran out", 1, MissionData.getResult());
    }

    @Test
    public void theChosenAnswerIsCheckedAgainstTheRightOne() throws Exception {
        // answerQuestion is run with state 7 and the images loaded again.
        GameCanvas.state = 7;
        ResourceManager.releaseImages();
        ResourceManager.loadImages();
        // Two answers, with codes 1 and 2; code 2 is selected.
        RecordTable question = new RecordTable(2);
        question.putValue(0, "A");
        question.putCode(0, (byte) 1);
        question.putValue(1, "B");
        question.putCode(1, (byte) 2);
        question.setSelectedCode((byte) 2);
        set(GameProgress.class, "question", question);
        set(GameProgress.class, "backEdge", true);
        call(GameProgress.class, "answerQuestion");
        set(GameProgress.class, "backEdge", false);
        set(GameProgress.class, "actionEdge", true);
        call(GameProgress.class, "answerQuestion");
        assertNull("the right answer closes the question", get(GameProgress.class, "question"));

        question.setSelectedCode((byte) 1);
        set(GameProgress.class, "question", question);
        // actionEdge is still true, so selecting code 1 is judged at once as a wrong answer (3).
        call(GameProgress.class, "answerQuestion");
        assertEquals("a wrong answer", 3, MissionData.getResult());
    }
}
