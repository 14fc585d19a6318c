/*
 * Keeps the story record and drives one mission at a time through static fields shared by every
 * method. startMission resets everything and calls runSequence, which reads the mission's step
 * list (map loads, info blocks, phone messages, questions, targets) until a target or a question
 * blocks it. In state 7 pauseGame reads this frame's keys and taps first, then updateGame moves
 * the player on foot or in the car, moves the enemies along Level's node graph, checks the target
 * and lets the sequence go on. State 8 shows the agenda over the frozen game, and time spent there
 * or in the pause menu is kept out of the mission clock. endMission stores the result and either
 * shows the ending picture first or switches straight to the result state 16.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Story progress (kept in one RecordStore record) and the mission being played in states 7 and 8.
 * All state is static. Positions are pixels and name the centre of a 16x16 sprite; directions
 * are 0 up, 1 up-right, 2 right ... 7 up-left (on foot only the even ones are used).
 */
public final class GameProgress {

    /** Story mission 1..10, 11 once the story is done. */
    public static int missionLevel = 1;
    /**
     * The mission picked from the mission menu; getMissionNumber uses it instead of missionLevel
     * while continueMode is set.
     */
    public static int selectedMission = 1;
    /** A mission chosen from the mission menu is being replayed. */
    public static boolean continueMode;
    /** The mission being played, set when it starts. */
    public static int missionIndex;
    public static Random random;
    /**
     * Set to 0 by startMission; checkTarget adds 10 per reached target plus one per whole second
     * left on a timed target.
     */
    public static int score;
    /**
     * Set when a mission starts and again when the result screen is shown.
     */
    public static long lastStartTime;
    /**
     * Time of the last frame counted; resumeGame and updatePauseMenu move it to now, so time in
     * the agenda or pause menu never reaches playedTime.
     */
    public static long lastTickTime;
    /** A tap on the left (pause) or right (exit) softkey seen this frame. */
    public static boolean pausePending;
    public static boolean exitPending;
    /** GameCanvas.hideNotify asks the game thread to pause play. */
    public static volatile boolean hidePending;
    /** Play is running and not paused. */
    public static boolean active;
    /** A question is open (or the ending picture shows): no pause, right softkey is "next". */
    public static boolean menuLocked;
    /** Makes the message softkey shake until the agenda is opened. */
    public static boolean shakeEnabled;

    /**
     * Name of the record store; record 1 holds two bytes, the letter and then missionLevel.
     */
    private static final String STORE = "progress";
    /** 'a' until a story game has been started. */
    private static byte letter = 'a';

    private static final int TILE = Level.TILE;
    /**
     * Pixels per cycle on foot.
     */
    private static final int WALK_SPEED = 2;
    /**
     * carMax in pixels per cycle when the mission data gives no positive speed, or when a car is
     * parked by an info block.
     */
    private static final int DEFAULT_CAR_SPEED = 4;
    /**
     * One-pixel step for each direction index 0..7, clockwise from up; y grows downward, so up is
     * -1.
     */
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};

    // mission flow
    private static boolean running;
    /**
     * Set by endMission and cleared by reset; isEndingReached needs it set.
     */
    private static boolean missionOver;
    /** Set by the pause menu; the game picks up again on the next frame of state 7. */
    private static boolean paused;
    /**
     * Non-zero only while the ending picture shows, holding the time it appeared; showResult sets
     * it back to 0.
     */
    private static long endingTime;
    /**
     * Index of the next sequence entry that runSequence reads.
     */
    private static int step;
    /** Milliseconds played in state 7. */
    private static long playedTime;
    /**
     * The current objective; while it is set, runSequence waits and updateGame calls checkTarget
     * on each frame.
     */
    private static TargetBlock target;
    /**
     * Index of the target block, also used as the index into ResourceManager.texts for the
     * objective text in drawHud.
     */
    private static int targetIndex;
    /**
     * playedTime when the target began; the time limit, the time bar and the score bonus all count
     * from it.
     */
    private static long targetStart;
    /**
     * The open question; while it is set, updateGame only handles answers and runSequence waits.
     */
    private static RecordTable question;
    /**
     * Phone messages of this mission, oldest first; drawQuestion takes the newest as the text that
     * asks the question.
     */
    private static Vector agenda = new Vector();
    private static int agendaIndex;
    /**
     * Lines the selected agenda message is scrolled; drawAgenda stores back what
     * TextRenderer.scrollTo returns.
     */
    private static byte textScroll;
    private static boolean textAtBottom;
    private static Image portrait;
    private static Image label;
    /**
     * Agenda entry whose portrait and label are loaded; -1 makes the next agenda frame fetch them.
     */
    private static int portraitIndex = -1;

    // player and car
    private static int px;
    /**
     * With px, the player's centre; while inCar it is also the car's, and carX, carY only hold a
     * parked car.
     */
    private static int py;
    /**
     * Facing on foot; only even directions are stored here.
     */
    private static int dir = 4;
    /**
     * Cycles walked so far, which pick the walk animation frame.
     */
    private static int walkStep;
    private static boolean walking;
    private static int health;
    private static boolean inCar;
    /**
     * A car exists on the map; it is drawn parked at carX, carY unless inCar.
     */
    private static boolean hasCar;
    private static int carX;
    private static int carY;
    private static int carDir = 2;
    /** Quarter pixels per cycle. */
    private static int carSpeed;
    /**
     * Quarter pixels not yet moved, carried between frames so slow speeds still move.
     */
    private static int carAcc;
    /** Pixels per cycle. */
    private static int carMax = DEFAULT_CAR_SPEED;
    /**
     * Animation offset from the mission data, added to the wheel count when the car is drawn.
     */
    private static int carAnim;
    /**
     * Pixels driven; every 4 of them advance the car's animation frame.
     */
    private static int carWheel;
    /**
     * Cycles left before the next 45-degree turn while one turn key is held.
     */
    private static int turnDelay;

    /**
     * A citizen is drawn, standing still, at citizenX, citizenY facing citizenDir.
     */
    private static boolean citizenShown;
    private static int citizenX;
    private static int citizenY;
    private static int citizenDir;

    // enemies (Level's entities)
    private static int enemyCount;
    /**
     * Spawn points, to which an enemy returns after touching the player; current positions, nodes
     * and next hops live in Level's arrays with the same index.
     */
    private static int[] enemyStartX;
    private static int[] enemyStartY;
    /**
     * 0 walks, 1 is drawn as a vehicle.
     */
    private static int[] enemyType;
    /**
     * Chase distance in pixels; farther away the enemy stands still.
     */
    private static int[] enemyRange;
    private static int[] enemyDir;
    /**
     * Pixels moved, which pick the enemy's animation frame.
     */
    private static int[] enemyStep;
    private static PathFinder pathFinder;

    // input
    private static int heldKeys;
    private static boolean backEdge;
    private static boolean menuEdge;
    private static boolean actionEdge;
    private static boolean upEdge;
    private static boolean downEdge;
    private static boolean prevEdge;
    private static boolean nextEdge;
    /**
     * This frame's tap, filled by InputHandler.readPointerPressed; x is -1 when there was no tap.
     */
    private static int[] pointer = {-1, -1};
    /**
     * Centre of the left in-game softkey, with the right one mirrored at 128 - gameSoftX;
     * startMission recomputes both from the softkey images.
     */
    private static int gameSoftX = 12;
    private static int gameSoftY = 150;
    /**
     * Pad offset from the joystick centre, limited to the reach inside the border.
     */
    private static int stickX;
    private static int stickY;
    /** Touch buttons held in the car: turn left, turn right, brake, gas. */
    private static boolean[] buttons = new boolean[4];
    /**
     * Top-left of the view in map pixels, set by drawWorld; updateGame uses the last drawn value
     * to test a tap on the player.
     */
    private static int camX;
    private static int camY;

    static {
        // Reads the saved letter and missionLevel once when the class loads; a store without
        // records keeps the defaults, and any failure is printed and ignored.
        random = new Random(System.currentTimeMillis());
        pathFinder = new PathFinder();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // The first record added to a store gets id 1, and advanceLevel writes that same
                // id.
                byte[] data = store.getRecord(1);
                letter = data[0];
                missionLevel = data[1];
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private GameProgress() {
    }

    /** 'a' (97) while no story game was started, another letter after advanceLevel. */
    public static char getLetter() {
        return (char) letter;
    }

    /** Marks a game as started and stores the letter and missionLevel. */
    public static void advanceLevel() {
        letter = 'b';
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = {letter, (byte) missionLevel};
            // The first save adds record 1; later saves overwrite it with the current letter and
            // missionLevel.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getMissionNumber() {
        // A replay uses the menu choice; the story uses its own level.
        return continueMode ? selectedMission : missionLevel;
    }

    public static int getTilesetId(int mission) {
        // Missions 5-7 use tileset 2, 8-10 tileset 3, and every other number, including values
        // outside 1..10, tileset 1.
        if (mission >= 5 && mission <= 7) {
            return 2;
        }
        if (mission >= 8 && mission <= 10) {
            return 3;
        }
        return 1;
    }

    /** Mission 10 has just been won in the story. */
    public static boolean isEndingReached() {
        return !continueMode && missionIndex == 10 && missionOver && MissionData.getResult() == 0;
    }

    /** One line without its end ("\n", a "\r" is dropped); null at the end of the stream. */
    public static String readLine(Reader reader) throws IOException {
        // Reads up to the next newline; a last line without one is still returned, and an empty
        // line gives "". Example: "ab\r\ncd" yields "ab", then "cd", then null.
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        if (c == -1 && line.length() == 0) {
            return null;
        }
        return line.toString();
    }

    /** Menu frames: a press on a shown softkey sets pausePending (left) or exitPending (right). */
    public static void update() {
        // Both flags are cleared first, so a tap counts for one frame only.
        pausePending = false;
        exitPending = false;
        InputHandler.readPointerPressed(pointer);
        // The hit half-size is three quarters of the softkey base width; x is the left key's
        // centre, mirrored at 128 - x for the right key, both at y 146.
        int half = ResourceManager.softBaseImage.getWidth() * 3 >> 2;
        int x = (ResourceManager.softBackImage.getWidth() >> 1) + 2;
        if (GameCanvas.touch_left_menu_icon != 0 && near(x, 146, half)) {
            pausePending = true;
        }
        if (GameCanvas.touch_right_menu_icon != 0 && near(128 - x, 146, half)) {
            exitPending = true;
        }
    }

    /** Ends the mission state (abort, exit). */
    public static void reset() {
        // Player position, score and step are left as they are; startMission and the sequence's
        // map load set them again.
        active = false;
        paused = false;
        hidePending = false;
        running = false;
        missionOver = false;
        endingTime = 0;
        menuLocked = false;
        shakeEnabled = false;
        agenda.removeAllElements();
        question = null;
        target = null;
        portrait = null;
        label = null;
        portraitIndex = -1;
        enemyCount = 0;
        Level.clear();
    }

    /** Called once the mission has been read (state 7): loads its texts and images and plays. */
    static void startMission() {
        // Clears anything left from an earlier mission or abort before missionIndex is fixed for
        // this run.
        reset();
        missionIndex = getMissionNumber();
        ResourceManager.loadText(missionIndex);
        ResourceManager.loadImages();
        // In-game softkey centres, as GameCanvas places them.
        int width = Math.max(Math.max(ResourceManager.softMessageImage.getWidth(), ResourceManager.softPauseImage.getWidth()), ResourceManager.softNextImage.getWidth());
        int height = Math.max(Math.max(ResourceManager.softMessageImage.getHeight(), ResourceManager.softPauseImage.getHeight()), ResourceManager.softNextImage.getHeight());
        // Example: if the largest softkey image is 16x16, the centre is x 16*9/12 = 12 and y 160 -
        // 128/12 = 150, the same as the field defaults.
        gameSoftX = width * 9 / 12;
        gameSoftY = 160 - (height << 3) / 12;
        score = 0;
        step = 0;
        playedTime = 0;
        // Three health points unless an info block gives another value.
        health = 3;
        inCar = false;
        hasCar = false;
        citizenShown = false;
        // Keys already down do not act until released.
        heldKeys = 127;
        // Both clocks start now, so the first updateGame adds no time from before the mission.
        lastStartTime = lastTickTime = System.currentTimeMillis();
        active = true;
        running = true;
        // Plays the opening steps at once, up to the first target or question.
        runSequence();
    }

    /** State 7, first pass: pause (right softkey or hidePending) or agenda (left softkey). */
    public static void pauseGame() {
        // Key edges are read once per frame here, and updateGame uses the same edges on the same
        // frame.
        readKeys();
        InputHandler.readPointerPressed(pointer);
        // A hide counts on this frame only, like a tap.
        boolean hidden = hidePending;
        if (hidden) {
            hidePending = false;
        }
        // While the ending shows, back or a tap on the right softkey skips to the result; nothing
        // else is handled.
        if (endingTime != 0) {
            if (backEdge || near(128 - gameSoftX, gameSoftY, 12)) {
                showResult();
            }
            return;
        }
        // A question or the ending blocks pause and agenda, leaving the right softkey to
        // answerQuestion.
        if (menuLocked) {
            return;
        }
        // Only this frame's tap counts: a menu frame may have left either flag set.
        exitPending = near(128 - gameSoftX, gameSoftY, 12);
        pausePending = !exitPending && near(gameSoftX, gameSoftY, 12);
        // Back, a right softkey tap or a hide opens the pause menu (state 9), halving the volume
        // and loading the menu texts; updateGame undoes both when play goes on.
        if (backEdge || exitPending || hidden) {
            SoundManager.setVolume(SoundManager.getVolume() >> 1);
            active = false;
            GameCanvas.changeState((byte) 9, 1);
            ResourceManager.loadText(0);
        } else if (menuEdge || pausePending) {
            // The menu key or a left softkey tap opens the agenda at the newest message and stops
            // the shake; with an empty agenda the index is -1, but updateResumed returns before
            // using it.
            GameCanvas.changeState((byte) 8, 1);
            shakeEnabled = false;
            agendaIndex = agenda.size() - 1;
            textScroll = 0;
        }
    }

    /** State 8, first pass: back to the game. */
    public static void resumeGame() {
        readKeys();
        InputHandler.readPointerPressed(pointer);
        // Moving lastTickTime to now keeps the time spent reading the agenda out of playedTime and
        // the target timers.
        if (backEdge || near(128 - gameSoftX, gameSoftY, 12)) {
            GameCanvas.changeState((byte) 7, 1);
            lastTickTime = System.currentTimeMillis();
        }
    }

    /** State 8, second pass: browse the agenda. */
    public static void updateResumed() {
        int count = agenda.size();
        // With no messages there is nothing to browse, and the portrait stays unloaded.
        if (count == 0) {
            return;
        }
        InputHandler.readPointerPressed(pointer);
        // Tap zones inside the agenda band from y 8: left of the left panel's inner edge goes
        // back, right of the right one goes forward, the text area from y 64 scrolls.
        int left = ResourceManager.agendaLeftImage.getWidth() + 8;
        int right = 128 - ResourceManager.agendaRightImage.getWidth() - 8;
        int bottom = 8 + ResourceManager.agendaLeftImage.getHeight();
        boolean inside = pointer[0] != -1 && pointer[1] >= 8 && pointer[1] < bottom;
        // Keys and taps share each branch; the index stays within 0..count-1, and moving to
        // another entry resets the scroll.
        if ((upEdge || prevEdge || inside && pointer[0] < left) && agendaIndex > 0) {
            agendaIndex--;
            textScroll = 0;
        } else if ((downEdge || nextEdge || inside && pointer[0] >= right) && agendaIndex < count - 1) {
            agendaIndex++;
            textScroll = 0;
        } else if (actionEdge || inside && pointer[0] >= left && pointer[0] < right && pointer[1] >= 64) {
            // Scroll the text one line, back to the top after the end.
            textScroll = textAtBottom ? 0 : (byte) (textScroll + 1);
        }
        // Portrait and label are fetched only when the selected entry changes, not on every frame.
        if (portraitIndex != agendaIndex) {
            int type = ((PhoneBlock) agenda.elementAt(agendaIndex)).getType();
            portrait = ResourceManager.getCharacterImage(type);
            label = ResourceManager.getLabelImage(type);
            portraitIndex = agendaIndex;
        }
    }

    /** State 9: time in the pause menu does not count. */
    public static void updatePauseMenu() {
        // On each pause-menu frame lastTickTime moves to now, and paused tells updateGame to
        // restore the texts and volume when play resumes.
        lastTickTime = System.currentTimeMillis();
        paused = true;
    }

    /** State 7, second pass: clock, sequence, movement, enemies, targets. */
    public static void updateGame() {
        long now = System.currentTimeMillis();
        if (endingTime != 0) {
            // The ending picture stays for 3000 ms before the result screen.
            if (now - endingTime > 3000L) {
                showResult();
            }
            return;
        }
        if (!running) {
            return;
        }
        if (paused) {
            // Back from the pause menu, which loaded the menu texts and halved the volume.
            paused = false;
            active = true;
            ResourceManager.loadText(missionIndex);
            SoundManager.setVolume(SoundManager.getVolume() << 1);
            // Edges from the key that closed the menu are dropped, so that press does not also act
            // in play.
            backEdge = menuEdge = actionEdge = upEdge = downEdge = prevEdge = nextEdge = false;
        }
        // Adds the real time since the last counted frame.
        playedTime += now - lastTickTime;
        lastTickTime = now;
        // Every speed below is multiplied by GameCanvas.cycles_needed.
        int cycles = GameCanvas.cycles_needed;
        InputHandler.readPointerPressed(pointer);
        // A question freezes movement and enemies until it is answered.
        if (question != null) {
            answerQuestion();
        } else {
            if (inCar) {
                drive(cycles);
            } else {
                walk(cycles);
            }
            // The action key, or a tap within 12 pixels of the player on screen, gets in or out of
            // the car.
            if (actionEdge || near(px - camX, py - camY, 12)) {
                toggleCar();
            }
            chase(cycles);
            // running is checked again because chase may have ended the mission.
            if (running && target != null) {
                checkTarget();
            }
        }
        // A target just reached or a question just answered lets the sequence go on in this same
        // frame.
        if (running) {
            runSequence();
        }
    }

    /** Plays sequence steps until one blocks (a target or a question) or the mission ends. */
    private static void runSequence() {
        MissionSequence sequence = MissionData.missionSequence;
        while (running && target == null && question == null) {
            // Running past the last step wins the mission.
            if (step >= sequence.getLength()) {
                endMission(0);
                return;
            }
            // Each step is a kind letter and an index into that kind's block array, read as
            // unsigned 0..255.
            int kind = sequence.getFirst(step);
            int index = sequence.getSecond(step) & 0xFF;
            step++;
            switch (kind) {
                case 'l': {
                    MapLoadBlock block = MissionData.getLoadBlocks()[index];
                    // Loads the map and puts the player on the centre of the given tile; the car,
                    // citizen and enemies of the previous map are dropped.
                    Level.load(block.getMapId());
                    px = (block.getX() & 0xFF) * TILE + (TILE >> 1);
                    py = (block.getY() & 0xFF) * TILE + (TILE >> 1);
                    inCar = false;
                    hasCar = false;
                    citizenShown = false;
                    enemyCount = 0;
                    break;
                }
                case 'i':
                    // Places the player, car, citizen or enemies named by an info block.
                    applyInfo(MissionData.getInfoBlocks()[index]);
                    break;
                case 'p':
                    // A phone message is added to the agenda, plays track 3 and shakes the message
                    // softkey until the agenda is opened.
                    agenda.addElement(MissionData.getPhoneBlocks()[index]);
                    SoundManager.playTrack((byte) 3);
                    shakeEnabled = true;
                    break;
                case 'd':
                    // Opens a question, which ends this loop and locks the softkeys.
                    question = MissionData.getDialogBlocks()[index];
                    menuLocked = true;
                    break;
                case 't':
                    // Sets the next objective, timed from the current played time.
                    target = MissionData.getTargetBlocks()[index];
                    targetIndex = index;
                    targetStart = playedTime;
                    break;
                default:
                    // Unknown kinds are skipped.
                    break;
            }
        }
    }

    private static void applyInfo(GameDataLoader block) {
        // One block may set any mix of player, car, citizen and enemies; the parts it lacks keep
        // their state.
        PlayerInfo player = GameDataLoader.getPlayerInfo(block);
        if (player != null) {
            if (inCar) {
                // Leaves the car where it stands.
                carX = px;
                carY = py;
                inCar = false;
            }
            px = player.getX();
            py = player.getY();
            // Direction 0..3 from the data becomes the even directions 0, 2, 4 or 6.
            dir = (player.getDirection() & 3) << 1;
            health = player.getHealth();
            // A non-zero kind starts the player driving, facing the same way, from standstill.
            if (player.getKind() != 0) {
                inCar = true;
                hasCar = true;
                carDir = dir;
                // A speed of 0 or less falls back to 4 pixels per cycle.
                carMax = player.getSpeed() > 0 ? player.getSpeed() : DEFAULT_CAR_SPEED;
                carAnim = player.getAnimation() & 0xFF;
                carSpeed = 0;
            }
        }
        CarInfo car = GameDataLoader.getCarInfo(block);
        // Parks a car facing right at the default speed and puts the player on foot at the current
        // position.
        if (car != null) {
            hasCar = true;
            inCar = false;
            carX = car.getX();
            carY = car.getY();
            carDir = 2;
            carMax = DEFAULT_CAR_SPEED;
            carSpeed = 0;
        }
        CitizenInfo citizen = GameDataLoader.getCitizenInfo(block);
        if (citizen != null) {
            citizenShown = true;
            citizenX = citizen.getX();
            citizenY = citizen.getY();
            citizenDir = (citizen.getDirection() & 3) << 1;
        }
        EnemyInfo[] enemies = GameDataLoader.getEnemies(block);
        // A new enemy list replaces Level's arrays at its own size; each enemy starts at its spawn
        // facing down.
        if (enemies != null) {
            int n = enemies.length;
            enemyCount = n;
            Level.positions = new FixedPoint[n][2];
            Level.nodeIds = new int[n];
            Level.nextHop = new int[n];
            enemyStartX = new int[n];
            enemyStartY = new int[n];
            enemyType = new int[n];
            enemyRange = new int[n];
            enemyDir = new int[n];
            enemyStep = new int[n];
            for (int i = 0; i < n; i++) {
                enemyStartX[i] = enemies[i].getX();
                enemyStartY[i] = enemies[i].getY();
                enemyType[i] = enemies[i].getType();
                enemyRange[i] = enemies[i].getRange();
                enemyDir[i] = 4;
                // resetEnemy writes into the Level arrays allocated just above.
                resetEnemy(i);
            }
        }
    }

    /** The right softkey shows the next answer; the action key or a tap on the paper chooses. */
    private static void answerQuestion() {
        int width = ResourceManager.paperLeftImage.getWidth();
        int height = ResourceManager.paperLeftImage.getHeight();
        // The tap zone is the paper drawn by drawQuestion: width pixels to each side of x 64,
        // ending at y 140.
        int top = 140 - height;
        if (backEdge || near(128 - gameSoftX, gameSoftY, 12)) {
            // Back or the right softkey shows the next answer.
            question.advance();
        } else if (actionEdge || pointer[0] >= 64 - width && pointer[0] < 64 + width && pointer[1] >= top && pointer[1] < top + height) {
            // The answer whose code matches the selected code closes the question; any other
            // answer ends the mission with result 3.
            if (question.getCurrentCode() == question.getSelectedCode()) {
                question = null;
                menuLocked = false;
            } else {
                endMission(3);
            }
        }
    }

    /** On foot: keys or the on-screen joystick, 4 directions. */
    private static void walk(int cycles) {
        // Keys give one axis only, tested in the order up, down, prev, next.
        int dx = 0;
        int dy = 0;
        if (InputHandler.isUpPressed()) {
            dy = -1;
        } else if (InputHandler.isDownPressed()) {
            dy = 1;
        } else if (InputHandler.isPrevPressed()) {
            dx = -1;
        } else if (InputHandler.isNextPressed()) {
            dx = 1;
        }
        stickX = 0;
        stickY = 0;
        if (InputHandler.joystickEnabled) {
            Image border = ResourceManager.joystickBorderImage;
            // The held pointer comes as a FixedPoint; it is multiplied by 16 and its whole part
            // taken, and (0, 0) counts as no touch.
            int ox = InputHandler.getPointer(0).mul(16).toInt();
            int oy = InputHandler.getPointer(1).mul(16).toInt();
            if (ox != 0 || oy != 0) {
                // Makes the touch relative to the joystick centre; the border is drawn at x 4 and
                // y joystickTop.
                ox -= 4 + (border.getWidth() >> 1);
                oy -= joystickTop() + (border.getHeight() >> 1);
                // Only touches within one border size of the centre count.
                if (Math.abs(ox) < border.getWidth() && Math.abs(oy) < border.getHeight()) {
                    // The pad moves at most half the difference of border and pad widths. Example:
                    // border 40 and pad 16 give a reach of 12.
                    int reach = border.getWidth() - ResourceManager.joystickPadImage.getWidth() >> 1;
                    stickX = Math.max(-reach, Math.min(reach, ox));
                    stickY = Math.max(-reach, Math.min(reach, oy));
                    // Offsets of 4 or less are a dead zone; past it the larger axis wins, so the
                    // joystick also gives 4 directions and overrides the keys.
                    if (Math.abs(ox) > 4 || Math.abs(oy) > 4) {
                        if (Math.abs(ox) > Math.abs(oy)) {
                            dx = ox > 0 ? 1 : -1;
                            dy = 0;
                        } else {
                            dy = oy > 0 ? 1 : -1;
                            dx = 0;
                        }
                    }
                }
            }
        }
        walking = dx != 0 || dy != 0;
        if (walking) {
            dir = dx > 0 ? 2 : dx < 0 ? 6 : dy > 0 ? 4 : 0;
            walkStep += cycles;
            // Moves one pixel at a time, up to 2 per cycle, and stops at the first blocked pixel,
            // so the player stops right at a wall.
            for (int s = WALK_SPEED * cycles; s > 0 && isFree(px + dx, py + dy); s--) {
                px += dx;
                py += dy;
            }
        }
    }

    /** In the car: prev/next turn (8 directions), up accelerates, down brakes. */
    private static void drive(int cycles) {
        boolean left = InputHandler.isPrevPressed();
        boolean right = InputHandler.isNextPressed();
        boolean brake = InputHandler.isDownPressed();
        boolean gas = InputHandler.isUpPressed();
        if (InputHandler.joystickEnabled) {
            int x = InputHandler.getPointer(0).mul(16).toInt();
            int y = InputHandler.getPointer(1).mul(16).toInt();
            // A button counts as held while the pointer lies inside its sprite's box on the bottom
            // row, which ends at y 138.
            for (int k = 0; k < 4; k++) {
                Sprite button = buttonSprite(k);
                int bx = buttonX(k);
                int by = 138 - button.getHeight();
                buttons[k] = (x != 0 || y != 0) && x >= bx && x < bx + button.getWidth() && y >= by && y < by + button.getHeight();
            }
            left |= buttons[0];
            right |= buttons[1];
            brake |= buttons[2];
            gas |= buttons[3];
        }
        // Holding both turn keys cancels out. The first press turns at once; while the key is
        // held, turnDelay is set to 4 and counted down by cycles, so at one cycle per frame the
        // car turns every fifth frame.
        if (left != right) {
            if (turnDelay <= 0) {
                // Adding 7 is -1 modulo 8, so left turns counter-clockwise.
                carDir = carDir + (left ? 7 : 1) & 7;
                turnDelay = 4;
            } else {
                turnDelay -= cycles;
            }
        } else {
            turnDelay = 0;
        }
        // Gas adds one quarter pixel per cycle, up to carMax * 4; the brake removes 3, and
        // coasting removes 1.
        if (gas) {
            carSpeed = Math.min(carSpeed + cycles, carMax << 2);
        } else if (brake) {
            carSpeed = Math.max(carSpeed - 3 * cycles, 0);
        } else {
            carSpeed = Math.max(carSpeed - cycles, 0);
        }
        // Distance is kept in quarter pixels; whole pixels are moved and the rest is carried.
        // Example: speed 6 for one cycle moves 1 pixel and keeps 2.
        carAcc += carSpeed * cycles;
        int moves = carAcc >> 2;
        carAcc &= 3;
        for (; moves > 0; moves--) {
            // A blocked pixel stops the car dead at the last free position.
            if (!isFree(px + DX[carDir], py + DY[carDir])) {
                carSpeed = 0;
                carAcc = 0;
                break;
            }
            px += DX[carDir];
            py += DY[carDir];
            carWheel++;
        }
    }

    /** Gets into the parked car when near it, or out of the car onto a free cell beside it. */
    private static void toggleCar() {
        if (!inCar) {
            // Within 20 pixels of the parked car (400 is 20 squared), the player gets in at the
            // car's place.
            if (hasCar && distance2(carX - px, carY - py) <= 400) {
                inCar = true;
                px = carX;
                py = carY;
                carSpeed = 0;
                carAcc = 0;
            }
            return;
        }
        // Tries one tile up, right, down and left in turn; with no free cell the player stays in
        // the car.
        for (int k = 0; k < 8; k += 2) {
            int x = px + DX[k] * TILE;
            int y = py + DY[k] * TILE;
            if (isFree(x, y)) {
                carX = px;
                carY = py;
                px = x;
                py = y;
                dir = k;
                inCar = false;
                carSpeed = 0;
                carAcc = 0;
                return;
            }
        }
    }

    /** Enemies in range walk the node graph toward the player; a touch costs one health. */
    private static void chase(int cycles) {
        // A negative node for the player stops all chasing this frame, but touches are still
        // tested.
        int playerNode = Level.nodeAt(px, py);
        boolean routed = false;
        for (int i = 0; i < enemyCount; i++) {
            int ex = Level.positions[i][0].toInt();
            int ey = Level.positions[i][1].toInt();
            // Chases only when both nodes exist and the player is in range, comparing squared
            // distances.
            if (playerNode >= 0 && Level.nodeIds[i] >= 0 && distance2(px - ex, py - ey) <= enemyRange[i] * enemyRange[i]) {
                // Per cycle the enemy steps one pixel on each axis toward the centre of its next
                // hop node.
                for (int s = 0; s < cycles; s++) {
                    int hop = Level.nextHop[i];
                    int hx = Level.centreX(hop);
                    int hy = Level.centreY(hop);
                    // Reaching the hop's centre makes it the enemy's node; routing starts again
                    // from there unless it is the player's node.
                    if (ex == hx && ey == hy) {
                        Level.nodeIds[i] = hop;
                        // One route per frame keeps the search cost down.
                        if (hop == playerNode || routed) {
                            break;
                        }
                        Level.positions[i][0] = new FixedPoint(ex);
                        Level.positions[i][1] = new FixedPoint(ey);
                        route(i, playerNode);
                        routed = true;
                        hop = Level.nextHop[i];
                        // If routing left nextHop at the current node, there is no step to take,
                        // and the enemy waits.
                        if (hop == Level.nodeIds[i]) {
                            break;
                        }
                        hx = Level.centreX(hop);
                        hy = Level.centreY(hop);
                    }
                    // Steps diagonally while both axes differ, so paths are straight or at 45
                    // degrees.
                    int sx = hx > ex ? 1 : hx < ex ? -1 : 0;
                    int sy = hy > ey ? 1 : hy < ey ? -1 : 0;
                    ex += sx;
                    ey += sy;
                    // Finds the direction index matching the step, for drawing; a zero step
                    // matches none and keeps the old direction.
                    for (int d = 0; d < 8; d++) {
                        if (DX[d] == sx && DY[d] == sy) {
                            enemyDir[i] = d;
                        }
                    }
                    enemyStep[i]++;
                }
                Level.positions[i][0] = new FixedPoint(ex);
                Level.positions[i][1] = new FixedPoint(ey);
            }
            // Closer than 12 pixels (144 squared) costs one health point and sends that enemy back
            // to its spawn; at 0 health the mission ends with result 2.
            if (distance2(px - ex, py - ey) < 144) {
                health--;
                resetEnemy(i);
                if (health <= 0) {
                    endMission(2);
                    return;
                }
            }
        }
    }

    /** Sets nextHop[i] toward the player's node. */
    private static void route(int i, int playerNode) {
        int node = Level.nodeIds[i];
        Level.goalX = new FixedPoint(px);
        Level.goalY = new FixedPoint(py);
        Level.targetId = playerNode;
        // nextHop starts at the current node, which chase reads as no step if it stays unchanged.
        Level.nextHop[i] = node;
        // PathFinder cannot search from a node without neighbours.
        if (Level.tiles[node].length > 1) {
            pathFinder.computeRoute(i);
        }
    }

    private static void resetEnemy(int i) {
        // Back to the spawn, on the node found there, with no hop pending.
        Level.positions[i][0] = new FixedPoint(enemyStartX[i]);
        Level.positions[i][1] = new FixedPoint(enemyStartY[i]);
        Level.nodeIds[i] = Level.nodeAt(enemyStartX[i], enemyStartY[i]);
        Level.nextHop[i] = Level.nodeIds[i];
    }

    /** Time limit and arrival at the current target. */
    private static void checkTarget() {
        long elapsed = playedTime - targetStart;
        int duration = target.getDuration();
        // Running out of time ends with result 1 before arrival is tested, so arriving on the last
        // frame still loses.
        if (duration > 0 && elapsed >= duration) {
            endMission(1);
            return;
        }
        int radius = target.getRadius();
        // Reached within radius pixels, compared squared; type 1 targets also need the player to
        // be in the car.
        if (distance2(target.getX() - px, target.getY() - py) <= radius * radius && (target.getType() != 1 || inCar)) {
            // Example: a 30000 ms target reached with 12500 ms left scores 10 + 12 = 22.
            score += 10 + (duration > 0 ? (int) ((duration - elapsed) / 1000L) : 0);
            target = null;
        }
    }

    /** Result 0 won, 1 time ran out, 2 caught, 3 wrong answer. */
    private static void endMission(int result) {
        // Stops play, clears any target and question, and stores the result in MissionData.
        running = false;
        active = false;
        missionOver = true;
        target = null;
        question = null;
        shakeEnabled = false;
        MissionData.setResult(result);
        if (result != 0) {
            // Track 2 plays on any loss.
            SoundManager.playTrack((byte) 2);
        }
        if (isEndingReached()) {
            // The ending picture shows for a while in state 7 first.
            menuLocked = true;
            endingTime = System.currentTimeMillis();
            ResourceManager.releaseImages();
            ResourceManager.loadImages();
            return;
        }
        showResult();
    }

    /** Menu texts and images, then the result screen. */
    private static void showResult() {
        // Ends the ending picture and loads the menu texts; images are released before the switch
        // to state 16 and loaded after it.
        endingTime = 0;
        menuLocked = false;
        ResourceManager.loadText(0);
        ResourceManager.releaseImages();
        GameCanvas.state = 16;
        ResourceManager.loadImages();
        lastStartTime = System.currentTimeMillis();
    }

    /** Draws states 7 and 8 (GameCanvas adds the softkeys). */
    public static void draw(Graphics g) {
        // Clears the 128x160 screen to black first.
        g.setClip(0, 0, 128, 160);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 160);
        if (endingTime != 0) {
            g.drawImage(ResourceManager.endingImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // Nothing more is drawn before a map is loaded.
        if (Level.tiles == null) {
            return;
        }
        drawWorld(g);
        drawHud(g);
        // The question panel takes the place of the touch controls.
        if (question != null) {
            drawQuestion(g);
        } else if (InputHandler.joystickEnabled && GameCanvas.state == 7) {
            drawControls(g);
        }
        if (GameCanvas.state == 8) {
            drawAgenda(g);
        }
    }

    /** The map around the player (clamped to the map), the car, the citizen, enemies, player. */
    private static void drawWorld(Graphics g) {
        int mapWidth = Level.width * TILE;
        int mapHeight = Level.height * TILE;
        // Centres the view on the player but keeps it inside the map; a map no larger than the
        // screen is centred instead, giving a negative offset. Example: a 96-pixel-wide map gives
        // camX -16.
        camX = mapWidth <= 128 ? mapWidth - 128 >> 1 : Math.max(0, Math.min(mapWidth - 128, px - 64));
        camY = mapHeight <= 160 ? mapHeight - 160 >> 1 : Math.max(0, Math.min(mapHeight - 160, py - 80));
        Sprite tiles = ResourceManager.tilesetSprite;
        int frames = tiles.getRawFrameCount();
        // Only tiles that overlap the view are drawn; the shift by 4 turns pixels into 16-pixel
        // tile indices.
        int lastX = Math.min(Level.width - 1, camX + 127 >> 4);
        int lastY = Math.min(Level.height - 1, camY + 159 >> 4);
        for (int ty = Math.max(0, camY >> 4); ty <= lastY; ty++) {
            for (int tx = Math.max(0, camX >> 4); tx <= lastX; tx++) {
                // Frame numbers wrap at the sheet's frame count.
                tiles.setFrame(Level.frameAt(tx, ty) % frames);
                tiles.setPosition(tx * TILE - camX, ty * TILE - camY);
                tiles.paint(g);
            }
        }
        // Draw order is tiles, parked car, citizen, enemies, then the player on top.
        if (hasCar && !inCar) {
            ResourceManager.carFrameSprite = paintVehicle(g, ResourceManager.carHorSprite, ResourceManager.carVerSprite, ResourceManager.carDiagSprite, carDir, carAnim % 3, carX, carY);
        }
        if (citizenShown) {
            paintWalker(g, ResourceManager.citizenSprite, citizenDir, 0, false, citizenX, citizenY);
        }
        for (int i = 0; i < enemyCount; i++) {
            int ex = Level.positions[i][0].toInt();
            int ey = Level.positions[i][1].toInt();
            // Vehicle enemies change frame every 4 pixels; walkers use paintWalker's five-frame
            // cycle.
            if (enemyType[i] == 1) {
                ResourceManager.trafficSprite = paintVehicle(g, ResourceManager.trafficHorSprite, ResourceManager.trafficVerSprite, ResourceManager.trafficDiagSprite, enemyDir[i], (enemyStep[i] >> 2) % 3, ex, ey);
            } else {
                paintWalker(g, ResourceManager.citizenSprite, enemyDir[i], enemyStep[i], true, ex, ey);
            }
        }
        if (inCar) {
            ResourceManager.carFrameSprite = paintVehicle(g, ResourceManager.carHorSprite, ResourceManager.carVerSprite, ResourceManager.carDiagSprite, carDir, (carAnim + (carWheel >> 2)) % 3, px, py);
        } else {
            paintWalker(g, ResourceManager.playerSprite, dir, walkStep, walking, px, py);
        }
    }

    /** Frames of a walker sheet: 6 per direction (up, right, down, left), standing first. */
    private static void paintWalker(Graphics g, Sprite sprite, int direction, int steps, boolean moving, int x, int y) {
        // Example: facing down (4), moving, with 7 steps gives frame 2 * 6 + 1 + 3 = 16.
        sprite.setFrame((direction >> 1) * 6 + (moving ? 1 + (steps >> 1) % 5 : 0));
        sprite.setPosition(x - camX - (sprite.getWidth() >> 1), y - camY - (sprite.getHeight() >> 1));
        sprite.paint(g);
    }

    /**
     * Vehicle sheets: horizontal 0-2 left, 3-5 right; vertical 0-2 up, 3-5 down; diagonal one frame
     * each for up-right, down-right, down-left, up-left. Returns the sheet used.
     */
    private static Sprite paintVehicle(Graphics g, Sprite hor, Sprite ver, Sprite diag, int direction, int anim, int x, int y) {
        Sprite sprite;
        switch (direction) {
            case 0:
                sprite = ver;
                sprite.setFrame(anim);
                break;
            case 2:
                sprite = hor;
                sprite.setFrame(3 + anim);
                break;
            case 4:
                sprite = ver;
                sprite.setFrame(3 + anim);
                break;
            case 6:
                sprite = hor;
                sprite.setFrame(anim);
                break;
            default:
                sprite = diag;
                // Diagonals 1, 3, 5 and 7 become frames 0 to 3.
                sprite.setFrame(direction >> 1);
                break;
        }
        sprite.setPosition(x - camX - (sprite.getWidth() >> 1), y - camY - (sprite.getHeight() >> 1));
        sprite.paint(g);
        // Callers store the sheet used back into ResourceManager.
        return sprite;
    }

    /** Objective text, health, time bar and compass. */
    private static void drawHud(Graphics g) {
        Sprite font = ResourceManager.fontSpriteAlt;
        int top = 0;
        // Objective text needs a target and a text at its index; its box pushes the health squares
        // and time bar down.
        if (target != null && ResourceManager.texts != null && targetIndex < ResourceManager.texts.length) {
            TextRenderer.prepareText(ResourceManager.texts[targetIndex], font, 96, font.getHeight() << 1, ResourceManager.languageIndex);
            top = TextRenderer.textHeight + 4;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 100, top);
            TextRenderer.drawText(g, font, 2, 2, (byte) 0, ResourceManager.languageIndex);
        }
        g.setColor(200, 30, 30);
        // One 5x5 square per health point, 7 pixels apart.
        for (int i = 0; i < health; i++) {
            g.fillRect(3 + i * 7, top + 3, 5, 5);
        }
        if (target != null && target.getDuration() > 0) {
            Sprite bar = ResourceManager.horBarSprite;
            int duration = target.getDuration();
            // Bar width is the share of time left out of 64 pixels, never below 0. Example: 2500
            // ms left of 10000 gives 16.
            int filled = (int) Math.max(0L, (duration - playedTime + targetStart) * 64L / duration);
            int y = top + 11;
            for (int frame = 1; frame >= 0; frame--) {
                // Frame 1 is the empty bar, frame 0 the time left drawn over it.
                g.setClip(3, y, frame == 1 ? 64 : filled, bar.getHeight());
                bar.setFrame(frame);
                for (int x = 0; x < 64; x += bar.getWidth()) {
                    bar.setPosition(3 + x, y);
                    bar.paint(g);
                }
            }
            g.setClip(0, 0, 128, 160);
        }
        if (target != null) {
            // The compass frame is the direction from the player to the target.
            ResourceManager.compassSprite.setFrame(directionTo(target.getX() - px, target.getY() - py));
            ResourceManager.compassSprite.paint(g);
        }
    }

    /** The current answer on the paper above the softkeys, between two blinking markers, under the message that asks. */
    private static void drawQuestion(Graphics g) {
        Image left = ResourceManager.paperLeftImage;
        int width = left.getWidth();
        int height = left.getHeight();
        int top = 140 - height;
        g.drawImage(left, 64 - width, top, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ResourceManager.paperRightImage, 64, top, Graphics.TOP | Graphics.LEFT);
        Sprite font = ResourceManager.fontSpriteAlt;
        TextRenderer.prepareText(question.getCurrent(), font, (width << 1) - 24, height - 4, ResourceManager.languageIndex);
        TextRenderer.drawText(g, font, 64, top + (height - TextRenderer.textHeight >> 1), (byte) 1, ResourceManager.languageIndex);
        // The markers switch between in and out every 300 ms.
        boolean in = System.currentTimeMillis() % 600L < 300L;
        g.drawImage(in ? ResourceManager.markerInLeftImage : ResourceManager.markerOutLeftImage, 64 - width + 2, top + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
        g.drawImage(in ? ResourceManager.markerInRightImage : ResourceManager.markerOutRightImage, 64 + width - 2, top + (height >> 1), Graphics.RIGHT | Graphics.VCENTER);
        // The newest agenda message is the one that asks: over the paper, the whole width, under the health.
        TextRenderer.prepareText(((PhoneBlock) agenda.lastElement()).getText(), font, 128, top - 10, ResourceManager.languageIndex);
        int lines = TextRenderer.textHeight;
        g.setColor(0, 0, 0);
        g.fillRect(0, top - lines - 2, 128, lines + 2);
        TextRenderer.drawText(g, font, 64, top - lines - 1, (byte) 1, ResourceManager.languageIndex);
    }

    /** The joystick on foot, the turn/brake/gas buttons in the car. */
    private static void drawControls(Graphics g) {
        if (!inCar) {
            Image border = ResourceManager.joystickBorderImage;
            int top = joystickTop();
            g.drawImage(border, 4, top, Graphics.TOP | Graphics.LEFT);
            // The pad is drawn at the border's centre plus the stick offset set by walk.
            g.drawImage(ResourceManager.joystickPadImage, 4 + (border.getWidth() >> 1) + stickX, top + (border.getHeight() >> 1) + stickY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        for (int k = 0; k < 4; k++) {
            Sprite button = buttonSprite(k);
            // Turn frames: 0 left, 1 left held, 2 right, 3 right held; the others 0, 1 held.
            button.setFrame((k == 1 ? 2 : 0) + (buttons[k] ? 1 : 0));
            button.setPosition(buttonX(k), 138 - button.getHeight());
            button.paint(g);
        }
    }

    /** The agenda over the game: sender portrait and label, the selected message. */
    private static void drawAgenda(Graphics g) {
        Image left = ResourceManager.agendaLeftImage;
        Image right = ResourceManager.agendaRightImage;
        int height = left.getHeight();
        // Width between the two side panels, filled with the background colour and used for the
        // message text.
        int inner = 128 - left.getWidth() - right.getWidth();
        g.setColor(40, 28, 16);
        g.fillRect(left.getWidth(), 8, inner, height);
        g.drawImage(left, 0, 8, Graphics.TOP | Graphics.LEFT);
        g.drawImage(right, 128 - right.getWidth(), 8, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ResourceManager.agendaBottomImage, 64, 8 + height, Graphics.TOP | Graphics.HCENTER);
        if (agenda.isEmpty()) {
            return;
        }
        if (portrait != null) {
            g.drawImage(portrait, left.getWidth() + 4, 12, Graphics.TOP | Graphics.LEFT);
        }
        if (label != null) {
            g.drawImage(label, 124 - right.getWidth(), 12, Graphics.TOP | Graphics.RIGHT);
        }
        Sprite font = ResourceManager.fontSpriteAlt;
        // Shows the entry's position as "n/total".
        TextRenderer.prepareText((agendaIndex + 1) + "/" + agenda.size(), font, 48, font.getHeight(), ResourceManager.languageIndex);
        TextRenderer.drawText(g, font, 124 - right.getWidth(), 28, (byte) 2, ResourceManager.languageIndex);
        PhoneBlock message = (PhoneBlock) agenda.elementAt(agendaIndex);
        TextRenderer.prepareText(message.getText(), font, inner - 8, height - 58, ResourceManager.languageIndex);
        // textAtBottom lets the next scroll press in updateResumed wrap back to the top.
        textScroll = TextRenderer.scrollTo(textScroll);
        textAtBottom = TextRenderer.isAtBottom();
        TextRenderer.drawText(g, font, left.getWidth() + 4, 64, (byte) 0, ResourceManager.languageIndex);
    }

    /** Key edges for this frame (shared by states 7 and 8). */
    private static void readKeys() {
        // Each key has its own bit in heldKeys.
        backEdge = edge(InputHandler.isBackPressed(), 1);
        menuEdge = edge(InputHandler.isMenuPressed(), 2);
        actionEdge = edge(InputHandler.isActionPressed(), 4);
        upEdge = edge(InputHandler.isUpPressed(), 8);
        downEdge = edge(InputHandler.isDownPressed(), 16);
        prevEdge = edge(InputHandler.isPrevPressed(), 32);
        nextEdge = edge(InputHandler.isNextPressed(), 64);
    }

    /**
     * True only on the frame a key goes down; the bit stays set until the key is seen released.
     */
    private static boolean edge(boolean pressed, int bit) {
        if (!pressed) {
            heldKeys &= ~bit;
            return false;
        }
        if ((heldKeys & bit) != 0) {
            return false;
        }
        heldKeys |= bit;
        return true;
    }

    /** This frame's press lies within half pixels of (x, y). */
    private static boolean near(int x, int y, int half) {
        // Example: half 12 accepts taps in a 25x25 square around (x, y).
        return pointer[0] != -1 && Math.abs(pointer[0] - x) <= half && Math.abs(pointer[1] - y) <= half;
    }

    /** A 12x12 box centred on (x, y) touches no solid cell. */
    private static boolean isFree(int x, int y) {
        // Corners at -6 and +5 span exactly 12 pixels on each axis.
        return !Level.isSolid(x - 6, y - 6) && !Level.isSolid(x + 5, y - 6)
                && !Level.isSolid(x - 6, y + 5) && !Level.isSolid(x + 5, y + 5);
    }

    private static int distance2(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /** One of the 8 directions (0 up, clockwise) toward (dx, dy). */
    private static int directionTo(int dx, int dy) {
        // A straight direction is returned when the smaller axis is under 5/12 of the larger
        // (about 22.6 degrees), a diagonal otherwise. Example: (10, 3) gives 2, (10, 5) gives 3.
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ay * 12 < ax * 5) {
            return dx > 0 ? 2 : 6;
        }
        if (ax * 12 < ay * 5) {
            return dy > 0 ? 4 : 0;
        }
        return dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7);
    }

    private static int joystickTop() {
        // The joystick's bottom edge is at y 138, the same as the car buttons.
        return 138 - ResourceManager.joystickBorderImage.getHeight();
    }

    /** Car buttons: 0 turn left, 1 turn right, 2 brake, 3 gas. */
    private static Sprite buttonSprite(int k) {
        return k < 2 ? ResourceManager.turnSprite : k == 2 ? ResourceManager.brakeSprite : ResourceManager.gasSprite;
    }

    private static int buttonX(int k) {
        // Turn buttons sit at the left edge 2 pixels apart; brake and gas sit at the right, 2
        // pixels apart, with gas ending at x 126.
        switch (k) {
            case 0:
                return 2;
            case 1:
                return 4 + ResourceManager.turnSprite.getWidth();
            case 2:
                return 124 - ResourceManager.gasSprite.getWidth() - ResourceManager.brakeSprite.getWidth();
            default:
                return 126 - ResourceManager.gasSprite.getWidth();
        }
    }
}
