package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The mission that MissionReader fills, and the curtain shown while it loads. All state is static.
 */
final class MissionData {

    static MissionSequence missionSequence;
    static Scene canvas;

    private static int dialogCount;
    private static int phoneCount;
    private static int targetCount;
    private static int loadCount;
    private static int infoCount;

    private static RecordTable[] dialogBlocks;
    private static PhoneBlock[] phoneBlocks;
    private static TargetBlock[] targetBlocks;
    private static MapLoadBlock[] loadBlocks;
    private static GameDataLoader[] infoBlocks;

    private static Curtain curtain;
    /** 0 won, 1 time ran out, 2 caught, 3 wrong answer. */
    private static int result;
    private static int selectedIndex;

    private MissionData() {
    }

    static int getDialogCount() {
        return dialogCount;
    }

    static void setDialogCount(int count) {
        dialogCount = count;
    }

    static RecordTable[] getDialogBlocks() {
        return dialogBlocks;
    }

    static void setDialogBlocks(RecordTable[] blocks) {
        dialogBlocks = blocks;
    }

    static int getPhoneCount() {
        return phoneCount;
    }

    static void setPhoneCount(int count) {
        phoneCount = count;
    }

    static PhoneBlock[] getPhoneBlocks() {
        return phoneBlocks;
    }

    static void setPhoneBlocks(PhoneBlock[] blocks) {
        phoneBlocks = blocks;
    }

    static int getTargetCount() {
        return targetCount;
    }

    static void setTargetCount(int count) {
        targetCount = count;
    }

    static TargetBlock[] getTargetBlocks() {
        return targetBlocks;
    }

    static void setTargetBlocks(TargetBlock[] blocks) {
        targetBlocks = blocks;
    }

    static int getLoadCount() {
        return loadCount;
    }

    static void setLoadCount(int count) {
        loadCount = count;
    }

    static MapLoadBlock[] getLoadBlocks() {
        return loadBlocks;
    }

    static void setLoadBlocks(MapLoadBlock[] blocks) {
        loadBlocks = blocks;
    }

    static int getInfoCount() {
        return infoCount;
    }

    static void setInfoCount(int count) {
        infoCount = count;
    }

    static GameDataLoader[] getInfoBlocks() {
        return infoBlocks;
    }

    static void setInfoBlocks(GameDataLoader[] blocks) {
        infoBlocks = blocks;
    }

    /** Called on every loading frame: makes the curtain once. */
    static void prepare() {
        if (curtain == null) {
            curtain = new Curtain();
        }
    }

    static void start() {
        Curtain.start(curtain);
        // The mission's start tune, asked for frames before its first phone message asks for the
        // message effect: the sound thread holds one request at a time.
        SoundManager.playTrack((byte) 1);
    }

    static void update() {
        if (curtain != null) {
            Curtain.update(curtain);
        }
    }

    static void draw(Graphics g) {
        if (curtain != null) {
            Curtain.paint(curtain, g);
        }
    }

    /** True once the curtain covers the screen. */
    static boolean isFinished() {
        return curtain != null && Curtain.isCovered(curtain);
    }

    /** True while no curtain is running. */
    static boolean isReady() {
        return curtain == null || !Curtain.isActive(curtain);
    }

    /** Drops the curtain, reads the mission from the scene and starts it. */
    static void show(Scene scene) {
        canvas = scene;
        dropCurtain();
        if (MissionReader.readMission(canvas.getMissionStream())) {
            GameProgress.startMission();
        }
    }

    static int getResult() {
        return result;
    }

    static void setResult(int value) {
        result = value;
    }

    static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /** Drops the mission and the curtain; the result stays for the result screen. */
    static void clear() {
        int i;

        if (dialogBlocks != null) {
            for (i = 0; i < dialogBlocks.length; i++) {
                if (dialogBlocks[i] != null) {
                    dialogBlocks[i].clear();
                }
            }
        }
        if (infoBlocks != null) {
            for (i = 0; i < infoBlocks.length; i++) {
                if (infoBlocks[i] != null) {
                    infoBlocks[i].clear();
                }
            }
        }
        dialogBlocks = null;
        phoneBlocks = null;
        targetBlocks = null;
        loadBlocks = null;
        infoBlocks = null;
        dialogCount = 0;
        phoneCount = 0;
        targetCount = 0;
        loadCount = 0;
        infoCount = 0;
        missionSequence = null;
        dropCurtain();
    }

    /** Drops everything, at exit. */
    static void dispose() {
        clear();
        result = 0;
        selectedIndex = 0;
        canvas = null;
    }

    private static void dropCurtain() {
        if (curtain != null) {
            Curtain.reset(curtain);
            curtain = null;
        }
    }
}
