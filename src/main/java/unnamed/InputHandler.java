package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

/**
 * Key and pointer state. The canvas forwards its events from the event thread; the game thread
 * reads the state and calls update() once per frame.
 */
public final class InputHandler {
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int PREV = 2;
    private static final int NEXT = 3;
    private static final int ACTION = 4;
    private static final int MENU = 5;
    private static final int BACK = 6;
    private static final int START = 7;

    public static boolean touchMode;
    public static boolean joystickEnabled;

    /** Per action: the key is down now. */
    private static boolean[] held = new boolean[8];
    /**
     * Per action: the key went down during the last frame. Events that arrive while a frame runs
     * are kept for the next one, so none is cleared before a frame has read it.
     */
    private static boolean[] latched = new boolean[8];
    private static boolean[] pending = new boolean[8];

    /** Press and release seen by this frame, -1 when none. */
    private static int pressX = -1, pressY = -1;
    private static int releaseX = -1, releaseY = -1;
    /** Press and release x, y arriving during this frame. */
    private static int[] next = {-1, -1, -1, -1};
    /** Last press or drag position while the pointer is held. */
    private static boolean pointerHeld;
    private static int lastX = -1, lastY = -1;

    public static void init() {
        touchMode = SherlockHolmesMidlet.ms_vMain.hasPointerEvents();
        joystickEnabled = touchMode;
    }

    /**
     * The action of a key code, -1 for keys the game does not use. The keypad digits 2, 8, 4, 6
     * and 5 double the arrows and fire.
     */
    private static int action(int keyCode) {
        switch (keyCode) {
            case -1:
            case '2':
                return UP;
            case -2:
            case '8':
                return DOWN;
            case -3:
            case '4':
                return PREV;
            case -4:
            case '6':
                return NEXT;
            case -5:
            case '5':
                return ACTION;
            case -6:
                return MENU;
            case -7:
                return BACK;
            case -8:
            case '#':
                return START;
            default:
                return -1;
        }
    }

    public static synchronized void keyPressed(int keyCode) {
        int a = action(keyCode);
        if (a >= 0) {
            held[a] = true;
            pending[a] = true;
        }
    }

    public static synchronized void keyReleased(int keyCode) {
        int a = action(keyCode);
        if (a >= 0) {
            held[a] = false;
        }
    }

    public static synchronized void pointerPressed(int x, int y) {
        next[0] = lastX = x;
        next[1] = lastY = y;
        pointerHeld = true;
    }

    public static synchronized void pointerDragged(int x, int y) {
        if (pointerHeld) {
            lastX = x;
            lastY = y;
        }
    }

    public static synchronized void pointerReleased(int x, int y) {
        // A hold dropped by consumeInput leaves no release behind.
        if (pointerHeld) {
            next[2] = x;
            next[3] = y;
        }
        pointerHeld = false;
    }

    private static boolean isPressed(int a) {
        return held[a] || latched[a];
    }

    public static boolean isUpPressed() {
        return isPressed(UP);
    }

    public static boolean isDownPressed() {
        return isPressed(DOWN);
    }

    public static boolean isPrevPressed() {
        return isPressed(PREV);
    }

    public static boolean isNextPressed() {
        return isPressed(NEXT);
    }

    public static boolean isActionPressed() {
        return isPressed(ACTION);
    }

    public static boolean isMenuPressed() {
        return isPressed(MENU);
    }

    public static boolean isBackPressed() {
        return isPressed(BACK);
    }

    public static boolean isStartPressed() {
        return isPressed(START);
    }

    /**
     * Position of this frame's press.
     */
    public static void readPointer(int[] position) {
        readPointerPressed(position);
    }

    public static synchronized void readPointerPressed(int[] position) {
        position[0] = pressX;
        position[1] = pressY;
    }

    public static synchronized void readPointerRelease(int[] position) {
        position[0] = releaseX;
        position[1] = releaseY;
    }

    public static synchronized void readPointerLast(int[] position) {
        position[0] = pointerHeld ? lastX : -1;
        position[1] = pointerHeld ? lastY : -1;
    }

    /**
     * The held pointer's coordinate on the axis (0 x, 1 y) in 16-pixel cells.
     */
    public static synchronized FixedPoint getPointer(int axis) {
        if (!pointerHeld) {
            return new FixedPoint(0L);
        }
        return new FixedPoint(axis == 0 ? lastX : lastY).div(16L);
    }

    /**
     * Drops the pending presses and all pointer data. Held keys stay held.
     */
    public static synchronized void consumeInput() {
        update();
        update();
        pointerHeld = false;
        lastX = lastY = -1;
    }

    /**
     * Ends a frame: the presses, press and release that arrived during it are seen by the next.
     */
    public static synchronized void update() {
        for (int i = 0; i < 8; i++) {
            latched[i] = pending[i];
            pending[i] = false;
        }
        pressX = next[0];
        pressY = next[1];
        releaseX = next[2];
        releaseY = next[3];
        next[0] = next[1] = next[2] = next[3] = -1;
    }

    public static synchronized void release() {
        for (int i = 0; i < 8; i++) {
            held[i] = false;
        }
        consumeInput();
    }
}
