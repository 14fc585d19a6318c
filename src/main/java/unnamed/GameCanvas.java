/*
 * Implements the game's canvas. It runs the main loop and draws every screen into an off-screen
 * image. Each pass of run clears the one-frame press flags, samples the softkeys and the start
 * key, and runs the input half of a byte-coded state machine. It then picks softkey icons, runs
 * the update half, paints synchronously, ticks the music, advances InputHandler and waits for the
 * next frame. changeState switches menus: it reloads images and lays out the item list. The
 * scroll, tap and draw helpers then share that layout through static fields. For each state, the
 * item order in run, the count in changeState and the text order in paint must match.
 */
package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Main game canvas / menu system — dispatches state machine for all menus and in-game logic
public final class GameCanvas extends Canvas implements Runnable, Scene {
    /**
     * Every frame is drawn into this 128 by 160 image. paint copies it to the real screen with one
     * drawRegion call, so all coordinates in this class are in that fixed space whatever the
     * canvas size.
     */
    private static Image buffer;       //double buffer
    /**
     * Set once per frame by update_cycles_needed and always in the range 1 to 5. It is public, so
     * other classes can scale their per-frame work by it.
     */
    public static int cycles_needed; //number of cycles needed since last call
    /**
     * Clock reading taken at the start of each update_cycles_needed call. Only that method reads
     * it.
     */
    private static long start_time;
    /**
     * Time the next frame is due. update_cycles_needed measures lateness against it and moves it
     * forward by whole frame_delay steps only.
     */
    public static long next_cycle_time;
    private static int frame_delay = 50; // 50 ms - 20 fps
    /**
     * Scratch pair {x, y} that the InputHandler read calls fill. An x of -1 is treated as no
     * pointer event, and is_selected_item_tapped writes -1 into both after a hit.
     */
    public static int[] pointer_position = {-1, -1};
    /**
     * One-frame flags set in the help state on the first pass the pointer value lies inside one of
     * two ranges. They step help_scroll the same way the down and up keys do.
     */
    private static boolean slide_to_left;
    private static boolean slide_to_right;
    /**
     * Remembers that the pointer value is already inside a help range, so a range fires its slide
     * once per entry and not on every pass it stays inside.
     */
    private static boolean left_zone_held;
    private static boolean right_zone_held;
    private static boolean center_zone_held;
    private static boolean edge_zone_held;
    /**
     * Current screen code. Menu switches go through changeState, but the loading and result states
     * also assign 7 and 15 directly, which skips the sleep, image reload and menu layout.
     */
    public static byte state;
    /**
     * Screen that the language menu (10) and sound menu (11) go back to. The first launch sets 11
     * and then 2, so the chain runs language, then sound, then main menu. Options sets 3 and the
     * pause menu sets 9. changeState reads it when laying out state 10, so it must be set before
     * that call.
     */
    private static byte return_state;
    /**
     * The held flags turn polled key levels into presses. A key acts only on the pass its flag
     * goes from false to true, and the flag clears on a pass where the key is seen up. keyRepeated
     * is empty, so holding a key never repeats an action.
     */
    private static boolean up_key_held = false;
    private static boolean down_key_held = false;
    private static boolean prev_key_held = false;
    private static boolean next_key_held = false;
    private static boolean action_key_held = false;
    private static boolean left_key_held = false;
    private static boolean right_key_held = false;
    /**
     * Starts true, so a start key already down when the loop begins counts as a press only after
     * it has been released once.
     */
    private static boolean start_key_held = true;
    /**
     * The softkey coordinates depend on the softkey image sizes, so state 0 computes them once, on
     * the first pass after images are loaded.
     */
    private static boolean softkeys_positioned = false;
    private static int softkey_y;
    private static int left_softkey_x;
    private static int right_softkey_x;
    private static int game_softkey_y;
    private static int game_softkey_x;
    /**
     * Softkey icon codes, mapped to images by getSoftkeyImage, with 0 meaning no icon. A nonzero
     * code also makes the loop poll the matching key, so a key on a side with no icon is ignored.
     */
    public static byte touch_right_menu_icon = 0;
    public static byte touch_left_menu_icon = 0;
    /**
     * One-frame press flags. They are cleared at the top of every pass and set only on the down
     * edge of the menu, back or start key.
     */
    private static boolean left_key_pressed;
    private static boolean right_key_pressed;
    private static boolean keyStart;
    public static long[] timestamps;
    /**
     * Language shown in the language and options menus before it is written to
     * ResourceManager.languageIndex. In the language menu it is always read from languageOrder at
     * language_slot.
     */
    private static byte selected_language;
    /**
     * Position in ResourceManager.languageOrder. The language menu steps it with wrap-around by
     * languageCount. State 0 points it at the slot that holds the current languageIndex and leaves
     * it unchanged if no slot matches.
     */
    private static int language_slot;
    /**
     * Scroll step of the help text. The loop adds or subtracts one per press, and paint replaces
     * the value with what TextRenderer.scrollTo returns.
     */
    private static byte help_scroll;
    /**
     * X position of the moving picture behind the loading and result screens. It is recomputed
     * each pass from the time since GameProgress.lastStartTime, and is 0 when there is no spare
     * image.
     */
    private static int background_offset;
    /**
     * False until MissionData.start has run for the current loading screen. Every path into state
     * 15 resets it, so each load starts its intro once.
     */
    private static boolean introDone;
    /**
     * Zero to three dots appended to the loading text, rebuilt each pass in state 15.
     */
    private static String loading_dots = "";
    /**
     * Width reserved for the loading text. 0 means not measured yet, and the first state 15 pass
     * measures it once.
     */
    private static int loading_text_width = 0;
    /**
     * Counts changeState calls since the last real switch. This lets a long delay require repeated
     * calls before the state changes.
     */
    private static int transition_ticks;
    /**
     * Scroll flags of the current list, recomputed from scroll_offset, visible_item_count and
     * item_count. They decide whether arrows blink, whether arrow taps are accepted, and whether
     * the first button is pushed down by one arrow row.
     */
    private static boolean can_scroll_up;
    private static boolean can_scroll_down;
    /**
     * Button and arrow metrics are read from images only on the first changeState call and then kept.
     */
    private static boolean metrics_initialized = false;

    //for general menu
    private static int menu_top;
    /**
     * Size of the vertical scroll arrow sprite, read once in changeState.
     */
    private static int arrow_width;
    private static int arrow_height;
    /**
     * Height of a menu button image. One row is button_height plus button_gap tall, and the tap
     * helpers divide by that sum to find the row under the pointer.
     */
    private static int button_height;
    /**
     * Offset of an item's text from its button's top: half of (button height minus font height).
     * This centres one glyph row in the button.
     */
    private static int text_baseline_offset;
    /**
     * Space between buttons: half the button height in touch mode and an eighth otherwise. Touch
     * lists therefore grow taller and start scrolling with fewer items.
     */
    private static int button_gap;
    /**
     * Height of the whole list with no scrolling. It is compared with menu_max_height to decide
     * whether a scroll window is needed.
     */
    private static int full_menu_height;
    /**
     * Height actually laid out, including both arrow rows when the list scrolls. Paint centres the
     * list by subtracting half of it.
     */
    private static int menu_height;
    /**
     * Limit of 95 pixels for a list, set once with the other metrics.
     */
    private static int menu_max_height;
    /**
     * Index of the first visible item. The chosen item is scroll_offset plus selected_item, as
     * get_selected_item_index returns.
     */
    private static byte scroll_offset;
    /**
     * Row of the highlight within the visible window, from 0 to visible_item_count minus 1.
     */
    private static byte selected_item;
    private static byte visible_item_count;
    /**
     * Total items in the current list, set by changeState from its per-state table.
     */
    private static byte item_count;

    /**
     * Set only by the exit menu's second item. The loop ends at the top of the next pass and then
     * runs the shutdown sequence.
     */
    private static boolean game_done = false;
    public static String message = "";
    /**
     * Makes state 0 load the base text set exactly once.
     */
    private static boolean texts_pending = true;
    /**
     * Set when MissionData.show runs after a mission finishes loading. The result state clears
     * MissionData once while it is set, then resets it.
     */
    private static boolean mission_shown = false;

    public GameCanvas() {
        setFullScreenMode(true);

        // Everything is drawn at 128 by 160. paint rotates the copy by 270 degrees when the canvas
        // is not 128 wide.
        buffer = Image.createImage(128, 160);  //set size of main image

        // Array size is languageCount plus one per extra language plus one. Slots 0 to 2 are
        // written unconditionally, so the total must be at least 3.
        int slots = ResourceManager.languageCount;
        // Each extra language that TextRenderer offers adds one more slot to the order table.
        if (TextRenderer.offerBengali) {
            slots++;
        }
        if (TextRenderer.offerArabic) {
            slots++;
        }
        slots++;

        // Example: with languageCount 2 and both extras, the size is 5, the order becomes
        // {0,1,2,3,4}, and languageCount ends at 5.
        ResourceManager.languageOrder = new int[slots];
        ResourceManager.languageOrder[0] = 0;
        ResourceManager.languageOrder[1] = 1;
        ResourceManager.languageOrder[2] = 2;

        // From here on languageCount is the number of filled slots in languageOrder.
        // Every language wrap-around below takes it as the modulus.
        ResourceManager.languageCount++;

        if (TextRenderer.offerBengali) {
            ResourceManager.languageOrder[ResourceManager.languageCount] = 3;
            ResourceManager.languageCount++;
        }
        if (TextRenderer.offerArabic) {
            ResourceManager.languageOrder[ResourceManager.languageCount] = 4;
            ResourceManager.languageCount++;
        }

        TextRenderer.current_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    //main loop
    public final void run() {
        // Starts on the splash screen. Sound channels 1 and 2 are started before the first pass.
        state = 0;
        SoundManager.startSound(1);
        SoundManager.startSound(2);
        // The loop runs until the exit menu sets game_done. Each pass reads input, updates, paints
        // and paces.
        while (!game_done) {
            try {
                // Presses last a single pass. They are cleared here and set below only on a key's
                // down edge.
                keyStart = false;
                right_key_pressed = false;
                left_key_pressed = false;
                // While no left icon is shown, the menu key is not polled and its held flag keeps
                // its last value. A press that began under another screen cannot fire until the
                // key is released.
                if (touch_left_menu_icon != 0) {
                    if (!InputHandler.isMenuPressed()) {
                        left_key_held = false;
                    } else if (!left_key_held) {
                        left_key_held = true;
                        left_key_pressed = true;
                    }
                }
                if (touch_right_menu_icon != 0) {
                    if (!InputHandler.isBackPressed()) {
                        right_key_held = false;
                    } else if (!right_key_held) {
                        right_key_held = true;
                        right_key_pressed = true;
                    }
                }
                // The start key is polled on every screen, whatever icons are shown.
                if (!InputHandler.isStartPressed()) {
                    start_key_held = false;
                } else if (!start_key_held) {
                    start_key_held = true;
                    keyStart = true;
                }
                // Input half of the state machine. It reads keys and pointer, moves the highlight
                // and decides transitions. Timed work and animation run in the second switch
                // further down.
                switch (state) {
                    case 2: { //MAIN MENU
                        // Up and down act once per press through the shared scroll helpers. These
                        // update scroll_offset, selected_item and both scroll flags together.
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        // Arrow taps are checked first and call InputHandler.consumeInput when
                        // they hit. Then GameProgress.update runs, then select_item_under_pointer
                        // moves the highlight to the row under the released or current pointer.
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        // The action key confirms only on its down edge, so holding it does not
                        // confirm each pass.
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        // Confirmation comes from any of four sources: the action key press, a tap
                        // on the highlighted button, the left softkey, or
                        // GameProgress.pausePending. Each acts on the item index shown.
                        if (action || is_selected_item_tapped() || left_key_pressed || GameProgress.pausePending) {
                            // These indices must match the text order in paint state 2 and the
                            // item count in changeState. Without touch mode the count is 4, so index 4
                            // is never reachable from the list.
                            switch (get_selected_item_index()) {
                                case 0:
                                    // A delay of 100 switches on this call, because 100 / 1000 is
                                    // 0 and the first tick already exceeds it. The game thread
                                    // first sleeps 100 ms.
                                    changeState((byte) 6, 100); //MODE menu
                                    break;
                                case 1:
                                    // Copies the live language into the options menu's working
                                    // value before opening it.
                                    selected_language = ResourceManager.languageIndex;
                                    changeState((byte) 3, 100); //options menu
                                    break;
                                case 2:
                                    changeState((byte) 4, 100); //help menu
                                    // Set after changeState so the help text opens at its first
                                    // step.
                                    help_scroll = 0;
                                    break;
                                case 3:
                                    changeState((byte) 5, 100);
                                    break;
                                case 4:
                                    changeState((byte) 17, 100); //exit
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The right softkey, an exit request, or the start key all lead to the
                        // exit confirmation. If a confirm fired in the same frame, this later
                        // changeState call runs second and its state wins.
                        if (!right_key_pressed && !GameProgress.exitPending && !keyStart) {
                            break;
                        }
                        changeState((byte) 17, 100); //exit!
                        break;
                    }
                    // Options submenu. Item 0 opens sound, item 1 opens language and item 2 goes
                    // back, matching paint's text order 9, 10, 8.
                    case 3: { //OPTION MENU >> SUBMENU IN MAIN
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        // Next and prev cycle selected_language only while item 1 is highlighted.
                        // The value is not applied here, and choosing item 1 reloads it from
                        // languageIndex. Example with languageCount 5: next from 4 gives (4 + 1) %
                        // 5 = 0.
                        if (!InputHandler.isNextPressed()) {
                            next_key_held = false;
                        } else if (!next_key_held && get_selected_item_index() == 1) {
                            selected_language = (byte) ((selected_language + 1) % ResourceManager.languageCount);
                            next_key_held = true;
                        }
                        if (!InputHandler.isPrevPressed()) {
                            prev_key_held = false;
                        } else if (!prev_key_held && get_selected_item_index() == 1) {
                            // Pre-decrement on a byte, then wrap. From 0 it becomes -1, and adding
                            // languageCount 5 gives 4.
                            if (--selected_language < 0) {
                                selected_language += ResourceManager.languageCount;
                            }
                            prev_key_held = true;
                        }
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || is_selected_item_tapped() || left_key_pressed || GameProgress.pausePending) {
                            switch (get_selected_item_index()) {
                                case 0:
                                    // return_state is set before changeState so the sound menu
                                    // later comes back to options.
                                    return_state = 3;
                                    // A delay of 1 also switches on this call, since 1 / 1000 is
                                    // 0, after a 1 ms sleep.
                                    changeState((byte) 11, 1);
                                    break;
                                case 1:
                                    // return_state must be set before this changeState. The item
                                    // count for state 10 depends on it: with value 3 the list gets
                                    // a back item in touch mode.
                                    return_state = 3;
                                    changeState((byte) 10, 1); //language menu
                                    selected_language = ResourceManager.languageIndex;
                                    break;
                                case 2:
                                    changeState((byte) 2, 100); //main menu
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (!right_key_pressed && !GameProgress.exitPending && !keyStart) {
                            break;
                        }
                        // The back softkey, an exit request or the start key leaves options for
                        // the main menu without applying anything.
                        changeState((byte) 2, 100);
                        break;
                    }
                    // Help screen. Keys, or the pointer moving into two ranges, scroll the text,
                    // and any other event returns to the main menu.
                    case 4: { //HELP MENU
                        // InputHandler.getPointer(0) is compared with FixedPoint values built from
                        // FixedPoint.unit. Entering the first range sets slide_to_right and
                        // entering the second sets slide_to_left.
                        FixedPoint current = InputHandler.getPointer(0);
                        slide_to_left = false;
                        slide_to_right = false;
                        if (current.isAtOrAfter(FixedPoint.unit.div(2L)) && current.isAtOrBefore(FixedPoint.unit.add(7L).div(2L))) {
                            // Edge trigger: the slide fires on the first pass inside the range.
                            // Staying inside does nothing until the value leaves the range and
                            // enters again.
                            if (!right_zone_held) {
                                slide_to_right = true;
                                right_zone_held = true;
                            }
                        } else {
                            right_zone_held = false;
                        }
                        if (current.isAtOrAfter(FixedPoint.unit.add(9L).div(2L)) && current.isAtOrBefore(FixedPoint.unit.add(15L).div(2L))) {
                            if (!left_zone_held) {
                                slide_to_left = true;
                                left_zone_held = true;
                            }
                        } else {
                            left_zone_held = false;
                        }
                        if (current.isAtOrAfter(FixedPoint.unit.add(5L).div(2L)) && current.isAtOrBefore(FixedPoint.unit.add(11L).div(2L))) {
                            if (!center_zone_held) {
                                center_zone_held = true;
                            }
                        } else {
                            center_zone_held = false;
                        }
                        if (current.isAt(0L) && current.isAtOrBefore(FixedPoint.unit.add(3L).div(2L)) || current.isAtOrAfter(FixedPoint.unit.add(13L).div(2L))) {
                            if (!edge_zone_held) {
                                edge_zone_held = true;
                            }
                        } else {
                            edge_zone_held = false;
                        }
                        boolean down = false;
                        boolean up = false;
                        boolean action = false;
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            down = true;
                            down_key_held = true;
                        }
                        // A down key press and a right slide each advance the text by one step.
                        // Both on the same pass still advance it only once.
                        if (down || slide_to_right) {
                            help_scroll++;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            up = true;
                            up_key_held = true;
                        }
                        // An up key press or a left slide moves the text back one step. paint
                        // passes the result through TextRenderer.scrollTo.
                        if (up || slide_to_left) {
                            help_scroll--;
                        }
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        // The pointer pair is read after the slide checks. Any x other than -1
                        // then leaves the help screen like the action key, back softkey, exit
                        // request or start key.
                        InputHandler.readPointer(pointer_position);
                        GameProgress.update();
                        if (action || pointer_position[0] != -1 || right_key_pressed || GameProgress.exitPending || keyStart) {
                            changeState((byte) 2, 1); //exit!
                        }
                        break;
                    }
                    // Credits have no selection. Any key press, pointer event, exit request or
                    // start key returns to the main menu with a 1 ms switch.
                    case 5: { //CREDITS
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        InputHandler.readPointer(pointer_position);
                        GameProgress.update();
                        if (!action && pointer_position[0] == -1 && !right_key_pressed && !GameProgress.exitPending && !keyStart) {
                            break;
                        }
                        changeState((byte) 2, 1); //exit!
                        break;
                    }
                    // Mode submenu. Its list shape depends on GameProgress.missionLevel and
                    // GameProgress.getLetter().
                    case 6: { //MODE MENU >> SUBMENU IN MAIN
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || is_selected_item_tapped() || left_key_pressed || GameProgress.pausePending) {
                            // There are four item layouts, chosen by progress. Each one must match
                            // both the text order in paint state 6 and the count formula in
                            // changeState state 6.
                            if (GameProgress.missionLevel > 10) {
                                switch (get_selected_item_index()) {
                                    case 0:
                                        changeState((byte) 13, 100);
                                        break;
                                    case 1:
                                        changeState((byte) 12, 100); //LOAD MISSION
                                        // Mission select always opens on mission 1.
                                        GameProgress.selectedMission = 1;
                                        break;
                                    case 2:
                                        changeState((byte) 2, 100);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (GameProgress.missionLevel > 1) {
                                switch (get_selected_item_index()) {
                                    case 0:
                                        changeState((byte) 15, 100); // mission
                                        // Starting play sets three things. lastStartTime times the
                                        // loading screen's 4 s wait. introDone false lets state 15
                                        // call MissionData.start once. continueMode false makes a
                                        // finished and won mission raise missionLevel in state 16.
                                        GameProgress.lastStartTime = System.currentTimeMillis();
                                        introDone = false;
                                        GameProgress.continueMode = false;
                                        SoundManager.setSoundEnabled(true);
                                        break;
                                    case 1:
                                        changeState((byte) 13, 100);
                                        break;
                                    case 2:
                                        changeState((byte) 12, 100); //LOAD MISSION
                                        GameProgress.selectedMission = 1;
                                        break;
                                    case 3:
                                        changeState((byte) 2, 100); //MAIN MENU
                                        break;
                                    default:
                                        break;
                                }
                            } else if (GameProgress.getLetter() != 'a') {
                                switch (get_selected_item_index()) {
                                    case 0:
                                        changeState((byte) 15, 100); // mission
                                        GameProgress.lastStartTime = System.currentTimeMillis();
                                        introDone = false;
                                        GameProgress.continueMode = false;
                                        SoundManager.setSoundEnabled(true);
                                        break;
                                    case 1:
                                        changeState((byte) 13, 100);
                                        break;
                                    case 2:
                                        changeState((byte) 2, 100); //MAIN MENU
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (get_selected_item_index()) {
                                    case 0:
                                        changeState((byte) 15, 100); // mission
                                        GameProgress.lastStartTime = System.currentTimeMillis();
                                        introDone = false;
                                        GameProgress.continueMode = false;
                                        SoundManager.setSoundEnabled(true);
                                        break;
                                    case 1:
                                        changeState((byte) 2, 100); //MAIN MENU
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (!right_key_pressed && !GameProgress.exitPending && !keyStart) {
                            break;
                        }
                        changeState((byte) 2, 100);
                        break;
                    }
                    // During play, the loop hands input to GameProgress each pass: pauseGame in
                    // state 7 and resumeGame in state 8.
                    case 7:
                        GameProgress.pauseGame();
                        break;
                    case 8:
                        GameProgress.resumeGame();
                        break;
                    // Pause menu. Item 0 resumes, item 1 opens sound and item 2 asks to abort,
                    // matching drawPauseMenu's text order 5, 9, 17.
                    case 9: { //pause menu
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || is_selected_item_tapped() || left_key_pressed || GameProgress.pausePending) {
                            switch (get_selected_item_index()) {
                                case 0:
                                    // Resuming restarts sound and swaps the menu images for play
                                    // images by releasing and reloading them. It also sets both
                                    // GameProgress clocks to now, so time counted from them
                                    // restarts at resume.
                                    changeState((byte) 7, 1); // back to the game
                                    SoundManager.requestResume();
                                    ResourceManager.releaseImages();
                                    ResourceManager.loadImages();
                                    GameProgress.lastStartTime = GameProgress.lastTickTime = System.currentTimeMillis();
                                    break;
                                case 1:
                                    // Set before changeState so the sound menu comes back to this
                                    // pause menu.
                                    return_state = 9;
                                    changeState((byte) 11, 1);
                                    break;
                                case 2:
                                    changeState((byte) 14, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The start key resumes like item 0. It also reloads the mission text:
                        // GameProgress.selectedMission in continue mode, missionLevel otherwise.
                        if (keyStart) {
                            changeState((byte) 7, 1); // resume the game
                            SoundManager.requestResume();
                            ResourceManager.releaseImages();
                            ResourceManager.loadImages();
                            if (GameProgress.continueMode) {
                                ResourceManager.loadText(GameProgress.selectedMission);
                            } else {
                                ResourceManager.loadText(GameProgress.missionLevel);
                            }
                            GameProgress.lastStartTime = GameProgress.lastTickTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    // Language menu. It has two modes, chosen by return_state: opened from options
                    // (3), or on the first launch.
                    case 10: { //language menu
                        // Up and down only matter when the menu was opened from options, where
                        // touch mode adds a second, back item.
                        if (return_state == 3) {
                            if (!InputHandler.isDownPressed()) {
                                down_key_held = false;
                            } else if (!down_key_held) {
                                standard_menu_scroll_down();
                                down_key_held = true;
                            }
                            if (!InputHandler.isUpPressed()) {
                                up_key_held = false;
                            } else if (!up_key_held) {
                                standard_menu_scroll_up();
                                up_key_held = true;
                            }
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        // The arrow side and the button tap are read once per pass. A tap on an
                        // arrow of item 0 cycles the language and must not also confirm.
                        int arrow_side = get_tapped_arrow_side();
                        boolean tapped = is_selected_item_tapped();
                        boolean next = false;
                        boolean prev = false;
                        if (!InputHandler.isNextPressed()) {
                            next_key_held = false;
                        } else if (!next_key_held) {
                            next = true;
                            next_key_held = true;
                        }
                        // Next, or a tap on the right arrow of item 0, moves to the next slot,
                        // wrapping at languageCount. Outside options the language is applied and
                        // the texts are reloaded at once, so the menu itself changes language.
                        if ((next || (arrow_side == 1 && tapped)) && get_selected_item_index() == 0) {
                            InputHandler.consumeInput();
                            // Clearing tapped stops the same tap from reaching the confirm check
                            // below.
                            tapped = false;
                            language_slot = (language_slot + 1) % ResourceManager.languageCount;
                            selected_language = (byte) ResourceManager.languageOrder[language_slot];
                            if (return_state != 3) {
                                ResourceManager.languageIndex = selected_language;
                                ResourceManager.loadText(0);
                            }
                        }
                        if (!InputHandler.isPrevPressed()) {
                            prev_key_held = false;
                        } else if (!prev_key_held) {
                            prev = true;
                            prev_key_held = true;
                        }
                        if ((prev || (arrow_side == 0 && tapped)) && get_selected_item_index() == 0) {
                            InputHandler.consumeInput();
                            tapped = false;
                            // Prev wraps from slot 0 to the last slot, languageCount minus 1.
                            if (--language_slot < 0) {
                                language_slot = ResourceManager.languageCount - 1;
                            }
                            selected_language = (byte) ResourceManager.languageOrder[language_slot];
                            if (return_state != 3) {
                                ResourceManager.languageIndex = selected_language;
                                ResourceManager.loadText(0);
                            }
                        }
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || tapped || left_key_pressed || GameProgress.pausePending) {
                            // From options, item 0 applies the shown language and reloads the
                            // texts without leaving. Item 1 returns to options.
                            if (return_state == 3) {
                                switch (get_selected_item_index()) {
                                    case 0:
                                        ResourceManager.languageIndex = selected_language;
                                        ResourceManager.loadText(0);
                                        InputHandler.consumeInput();
                                        break;
                                    case 1:
                                        changeState(return_state, 100);
                                        // A languageIndex of -1 means no language has been chosen.
                                        // In that case resetLanguage is called after switching
                                        // back.
                                        if (ResourceManager.languageIndex == -1) {
                                            ResourceManager.resetLanguage();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // First-launch confirm. changeState reads return_state (11) as its
                                // target before the field is overwritten with 2, so the sound menu
                                // then leads on to the main menu.
                                changeState(return_state, 100);
                                return_state = 2;
                                ResourceManager.languageIndex = selected_language;
                            }
                        }
                        // Back, an exit request or the start key return to return_state without
                        // the confirm step. Outside options, next and prev have already applied
                        // the language.
                        if (!right_key_pressed && !GameProgress.exitPending && !keyStart) {
                            break;
                        }
                        changeState(return_state, 100);
                        break;
                    }
                    // Sound menu. Only its two items leave it; there is no back softkey check.
                    case 11: { //sound menu
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || is_selected_item_tapped() || left_key_pressed || GameProgress.pausePending) {
                            // Item 0 calls SoundManager.exitGame. Item 1 calls enterGame and plays
                            // track 3, and plays track 0 as well unless the menu returns to the
                            // pause menu. Either choice then switches to return_state.
                            switch (get_selected_item_index()) {
                                case 0:
                                    SoundManager.exitGame();
                                    break;
                                case 1:
                                    SoundManager.enterGame();
                                    SoundManager.playTrack((byte) 3);
                                    if (return_state != 9) {
                                        SoundManager.playTrack((byte) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            changeState(return_state, 1);
                        }
                        break;
                    }
                    // Mission select. Item 0 shows and cycles the mission number, and item 1 goes
                    // back to the mode menu.
                    case 12: { //MISSION MENU
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        int arrow_side = get_tapped_arrow_side();
                        boolean tapped = is_selected_item_tapped();
                        boolean next = false;
                        boolean prev = false;
                        if (!InputHandler.isNextPressed()) {
                            next_key_held = false;
                        } else if (!next_key_held) {
                            next = true;
                            next_key_held = true;
                        }
                        if ((next || (arrow_side == 1 && tapped)) && get_selected_item_index() == 0) {
                            InputHandler.consumeInput();
                            tapped = false;
                            // Missions cycle from 1 to missionLevel minus 1. Example with
                            // missionLevel 4: next from 3 gives 4, which equals the level, so it
                            // wraps to 1.
                            if (++GameProgress.selectedMission == GameProgress.missionLevel) {
                                GameProgress.selectedMission = 1;
                            }
                        }
                        if (!InputHandler.isPrevPressed()) {
                            prev_key_held = false;
                        } else if (!prev_key_held) {
                            prev = true;
                            prev_key_held = true;
                        }
                        if ((prev || (arrow_side == 0 && tapped)) && get_selected_item_index() == 0) {
                            InputHandler.consumeInput();
                            tapped = false;
                            // Prev from 1 gives 0, and adding missionLevel minus 1 wraps to the
                            // last mission. With missionLevel 4 that gives 3.
                            if (--GameProgress.selectedMission <= 0) {
                                GameProgress.selectedMission += GameProgress.missionLevel - 1;
                            }
                        }
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || tapped || left_key_pressed || GameProgress.pausePending) {
                            switch (get_selected_item_index()) {
                                case 0:
                                    // continueMode true means finishing this mission does not
                                    // raise missionLevel. State 16 then offers a replay or a
                                    // return to this menu.
                                    changeState((byte) 15, 100); // mission
                                    GameProgress.lastStartTime = System.currentTimeMillis();
                                    introDone = false;
                                    GameProgress.continueMode = true;
                                    SoundManager.setSoundEnabled(true);
                                    break;
                                case 1:
                                    changeState((byte) 6, 100); //MODE MENU
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (!right_key_pressed && !GameProgress.exitPending && !keyStart) {
                            break;
                        }
                        changeState((byte) 6, 100);
                        break;
                    }
                    // New game confirmation. As in the abort and exit screens, only the two items
                    // leave it.
                    case 13: { //NEW GAME CONFIRMATION
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || is_selected_item_tapped() || left_key_pressed || GameProgress.pausePending) {
                            switch (get_selected_item_index()) {
                                case 0:
                                    // Item 0 declines and returns to the mode menu.
                                    changeState((byte) 6, 1);
                                    break;
                                case 1: //NEW GAME
                                    changeState((byte) 15, 100);
                                    GameProgress.lastStartTime = System.currentTimeMillis();
                                    introDone = false;
                                    GameProgress.continueMode = false;
                                    // Progress goes back to level 1 before
                                    // GameProgress.advanceLevel runs. The mission then loads in
                                    // normal mode, not continue mode.
                                    GameProgress.missionLevel = 1;
                                    GameProgress.advanceLevel();
                                    SoundManager.setSoundEnabled(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Abort confirmation, reached from the pause menu. Item 0 returns to the pause
                    // menu and item 1 ends the game.
                    case 14: { //ABORT GAME CONFIRMATION
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || is_selected_item_tapped() || left_key_pressed || GameProgress.pausePending) {
                            switch (get_selected_item_index()) {
                                case 0:
                                    changeState((byte) 9, 1); // back to the pause menu
                                    break;
                                case 1: // ABORT
                                    changeState((byte) 2, 1); //main menu
                                    // Aborting resets game progress and mission data, reloads the
                                    // menu images and starts track 0.
                                    GameProgress.reset();
                                    MissionData.clear();
                                    ResourceManager.releaseImages();
                                    ResourceManager.loadImages();
                                    SoundManager.playTrack((byte) 0);
                                    // Pairs with the halving done when the game is paused, so
                                    // leaving the game restores the music volume.
                                    SoundManager.setVolume(SoundManager.getVolume() << 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Exit confirmation. Item 0 stays in the game, and item 1 ends the loop.
                    case 17: { //EXIT MENU
                        if (!InputHandler.isDownPressed()) {
                            down_key_held = false;
                        } else if (!down_key_held) {
                            standard_menu_scroll_down();
                            down_key_held = true;
                        }
                        if (!InputHandler.isUpPressed()) {
                            up_key_held = false;
                        } else if (!up_key_held) {
                            standard_menu_scroll_up();
                            up_key_held = true;
                        }
                        check_scroll_arrow_taps();
                        GameProgress.update();
                        select_item_under_pointer();
                        boolean action = false;
                        if (!InputHandler.isActionPressed()) {
                            action_key_held = false;
                        } else if (!action_key_held) {
                            action = true;
                            action_key_held = true;
                        }
                        if (action || is_selected_item_tapped() || left_key_pressed || GameProgress.pausePending) {
                            switch (get_selected_item_index()) {
                                case 0: // NO
                                    changeState((byte) 2, 1); //MAIN MENU
                                    break;
                                case 1: // YES
                                    // The loop condition is checked only at the top, so this pass
                                    // still draws, paces and then stops.
                                    game_done = true; //EXIT
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The start key cancels the exit, like item 0.
                        if (keyStart) {
                            changeState((byte) 2, 1); //MAIN MENU
                        }
                        break;
                    }
                    default:
                        break;
                }

                // choose the softkey icons for the current state
                if (InputHandler.touchMode) {
                    // In touch mode the menus show an extra on-screen back item (see the counts in
                    // changeState), so softkey icons are shown only for the states listed here.
                    switch (state) {
                        case 4:
                        case 5:
                            touch_right_menu_icon = 2;
                            touch_left_menu_icon = 0;
                            break;
                        // In play, the right side shows pause (5) and the left shows message (6).
                        // When GameProgress.menuLocked is set, only next (3) shows on the right.
                        case 7:
                            if (!GameProgress.menuLocked) {
                                touch_right_menu_icon = 5;
                                touch_left_menu_icon = 6;
                                break;
                            }
                            touch_right_menu_icon = 3;
                            touch_left_menu_icon = 0;
                            break;
                        case 8:
                            touch_right_menu_icon = 2;
                            touch_left_menu_icon = 0;
                            break;
                        case 16:
                            // Result screen: exit (4) always shows on the right. Next (3) shows on
                            // the left when the mission was lost, or when not in continue mode and
                            // selectedMission is below 10. && binds before ||, so any nonzero
                            // result shows it.
                            if (!GameProgress.continueMode && GameProgress.selectedMission < 10 || MissionData.getResult() != 0) {
                                touch_right_menu_icon = 4;
                                touch_left_menu_icon = 3;
                                break;
                            }
                            touch_right_menu_icon = 4;
                            touch_left_menu_icon = 0;
                            break;
                        default:
                            touch_left_menu_icon = 0;
                            touch_right_menu_icon = 0;
                            break;
                    }
                } else {
                    // Without touch mode every menu uses softkeys. States not listed keep their
                    // icons, which changeState has already reset to 0.
                    switch (state) {
                        case 0:
                        case 15:
                            touch_left_menu_icon = 0;
                            touch_right_menu_icon = 0;
                            break;
                        case 2:
                            touch_right_menu_icon = 4;
                            touch_left_menu_icon = 1;
                            break;
                        case 3:
                        case 6:
                        case 12:
                            touch_right_menu_icon = 2;
                            touch_left_menu_icon = 1;
                            break;
                        case 4:
                        case 5:
                            touch_right_menu_icon = 2;
                            touch_left_menu_icon = 0;
                            break;
                        case 7:
                            if (!GameProgress.menuLocked) {
                                touch_right_menu_icon = 5;
                                touch_left_menu_icon = 6;
                                break;
                            }
                            touch_right_menu_icon = 3;
                            touch_left_menu_icon = 0;
                            break;
                        case 8:
                            touch_right_menu_icon = 2;
                            touch_left_menu_icon = 0;
                            break;
                        // The pause menu has no back handling, so there is no right icon. The
                        // start key resumes instead.
                        case 9:
                            touch_right_menu_icon = 0;
                            touch_left_menu_icon = 1;
                            break;
                        case 10:
                            // Opened from options, the language menu shows both ok and back. On
                            // the first launch it shows only ok, because return_state points
                            // onward there.
                            if (return_state == 3) {
                                touch_right_menu_icon = 2;
                                touch_left_menu_icon = 1;
                                break;
                            }
                            touch_right_menu_icon = 0;
                            touch_left_menu_icon = 1;
                            break;
                        case 11:
                        case 13:
                        case 14:
                        case 17:
                            touch_right_menu_icon = 0;
                            touch_left_menu_icon = 1;
                            break;
                        case 16:
                            if (!GameProgress.continueMode && GameProgress.selectedMission < 10 || MissionData.getResult() != 0) {
                                touch_right_menu_icon = 4;
                                touch_left_menu_icon = 3;
                                break;
                            }
                            touch_right_menu_icon = 4;
                            touch_left_menu_icon = 0;
                            break;
                        default:
                            break;
                    }
                }

                // Update half of the state machine: timed work that runs whatever the input was on
                // this pass.
                switch (state) {
                    case 0: {
                        // A languageIndex of -1 means no language has been chosen. The device
                        // locale is detected and matched. If it stays -1, the first launch goes
                        // through the language menu.
                        if (ResourceManager.languageIndex == -1) {
                            ResourceManager.detectLocale();
                            ResourceManager.matchLocale();
                        }
                        // Finds the slot of languageOrder that holds the current language, so the
                        // language menu starts from it.
                        for (int i = 0; i < ResourceManager.languageCount; i++) {
                            if (ResourceManager.languageOrder[i] == ResourceManager.languageIndex) {
                                language_slot = i;
                                break;
                            }
                        }
                        if (ResourceManager.languageIndex == -1) {
                            return_state = 11; //language menu first time
                            // Delay 1000 makes delay / 1000 equal 1, so changeState only switches on
                            // its second call and then sleeps one second. This keeps the splash on
                            // screen.
                            changeState((byte) 10, 1000);
                        } else {
                            return_state = 2; //go to the main menu
                            // With a known language, the first launch skips to the sound menu,
                            // which then leads to the main menu.
                            changeState((byte) 11, 1000);
                        }
                        // Texts load on the first pass. The 1000 ms changeState above switches
                        // only on its second call, so the texts are ready before any menu is
                        // drawn.
                        if (texts_pending) {
                            ResourceManager.loadText(0);
                            texts_pending = false;
                        }
                        if (!softkeys_positioned && ResourceManager.imagesLoaded) {
                            int buttonWidth = (int) FixedPoint.max(FixedPoint.max(ResourceManager.softMessageImage.getWidth(), ResourceManager.softPauseImage.getWidth()), ResourceManager.softNextImage.getWidth());
                            int buttonHeight = (int) FixedPoint.max(FixedPoint.max(ResourceManager.softMessageImage.getHeight(), ResourceManager.softPauseImage.getHeight()), ResourceManager.softNextImage.getHeight());
                            softkey_y = 146;
                            // The left menu softkey centre is half the back image width plus 2
                            // from the left edge, and the right key mirrors it. A 24-pixel-wide
                            // back image gives 14 and 114.
                            left_softkey_x = (ResourceManager.softBackImage.getWidth() >> 1) + 2;
                            right_softkey_x = 128 - left_softkey_x;
                            // In-game softkeys sit two thirds of the tallest image's height above
                            // the bottom. A height of 18 gives 160 - 144 / 12 = 148.
                            game_softkey_y = 160 - (buttonHeight << 3) / 12;
                            // Three quarters of the widest of the three images. paint mirrors it
                            // to 128 minus this value for the right key, so a width of 20 gives 15
                            // and 113.
                            game_softkey_x = buttonWidth * 9 / 12;
                            softkeys_positioned = true;
                        }
                        break;
                    }
                    case 7:
                        GameProgress.updateGame();
                        break;
                    case 8:
                        GameProgress.updateResumed();
                        break;
                    case 9:
                        GameProgress.updatePauseMenu();
                        break;
                    // Loading screen. It animates dots, and after 4 s it runs the mission intro
                    // until MissionData reports it is finished.
                    case 15: { //loading level
                        // MissionData.prepare runs on every pass of the loading screen, before the
                        // 4 s check.
                        MissionData.prepare();
                        if (loading_text_width == 0) {
                            // Reserves room for three extra characters so the width stays fixed
                            // while dots are added. A 10-character text with 6-pixel glyphs gives
                            // (10 + 3) * 6 = 78.
                            loading_text_width = (ResourceManager.texts[25].length() + 3) * ResourceManager.fontSprite.getWidth();
                        }
                        long time = System.currentTimeMillis();
                        if (ResourceManager.spareImage != null) {
                            background_offset = new FixedPoint(time - GameProgress.lastStartTime)
                                    .mul(10000)
                                    .add(ResourceManager.spareImage.getWidth())
                                    .div(10000L).toInt();
                        } else {
                            background_offset = 0;
                        }
                        // Elapsed milliseconds divided by 500, modulo 4, gives 0 to 3 dots and
                        // repeats every 2 s. At 1700 ms that is 3 dots, at 2100 ms none.
                        int value = (int) ((time - GameProgress.lastStartTime) / 500L % 4L);
                        loading_dots = "";
                        for (int i = 0; i < value; i++) {
                            loading_dots = loading_dots + ".";
                        }
                        // Prepared here and drawn by paint state 15, which calls drawText without
                        // preparing again.
                        TextRenderer.prepareText(ResourceManager.texts[25] + loading_dots,
                                ResourceManager.fontSprite,
                                loading_text_width,
                                ResourceManager.fontSprite.getHeight(),
                                ResourceManager.languageIndex);
                        // The intro starts only after 4 s of loading screen. From then on
                        // MissionData.update runs every pass.
                        if (time - GameProgress.lastStartTime > 4000L) {
                            if (!introDone) {
                                MissionData.start();
                                introDone = true;
                            }
                            MissionData.update();
                            if (MissionData.isFinished()) {
                                // This sets the state directly, not through changeState, so there is
                                // no sleep, no menu layout and no image reload. The menu images
                                // are released instead.
                                state = 7;
                                ResourceManager.releaseImages();
                                MissionData.show(SherlockHolmesMidlet.ms_vMain);
                                // Tells the result state to clear MissionData once before its
                                // first update.
                                mission_shown = true;
                            }
                        }
                        break;
                    }
                    // Result screen. For 4 s it only animates. After that, the softkeys decide
                    // between next, replay and leaving.
                    case 16: { //FINISHED LEVEL
                        if (mission_shown) {
                            MissionData.clear();
                            mission_shown = false;
                        }
                        GameProgress.update();
                        boolean update_curtain = true;
                        long time = System.currentTimeMillis();
                        if (ResourceManager.spareImage != null) {
                            background_offset = new FixedPoint(time - GameProgress.lastStartTime)
                                    .mul(10000)
                                    .add(ResourceManager.spareImage.getWidth())
                                    .div(10000L).toInt();
                        } else {
                            background_offset = 0;
                        }
                        // No choice is taken in the first 4 s. paint also hides the softkeys until
                        // then.
                        if (time - GameProgress.lastStartTime > 4000L) {
                            // Winning level 10 ends the campaign. The level becomes 11, which
                            // gives the mode menu its post-game layout, and the player returns to
                            // the main menu.
                            if (MissionData.getResult() == 0 && GameProgress.missionLevel == 10) {
                                GameProgress.missionLevel++;
                                GameProgress.lastStartTime = time;
                                introDone = false;
                                update_curtain = false;
                                GameProgress.advanceLevel();
                                SoundManager.stopSound(2);
                                changeState((byte) 2, 1); // back to the main screen
                                SoundManager.playTrack((byte) 0);
                            } else if (GameProgress.continueMode) {
                                if (!GameProgress.pausePending && !left_key_pressed) {
                                    if (GameProgress.exitPending || right_key_pressed) {
                                        changeState((byte) 12, 1); //back to the mission menu
                                        SoundManager.playTrack((byte) 0);
                                        GameProgress.lastStartTime = time;
                                        if (MissionData.getResult() == 0) {
                                            update_curtain = false;
                                            SoundManager.stopSound(2);
                                        }
                                    }
                                } else {
                                    state = 15;
                                    GameProgress.lastStartTime = time;
                                    introDone = false;
                                    if (MissionData.getResult() == 0) {
                                        update_curtain = false;
                                        SoundManager.stopSound(2);
                                    }
                                }
                            } else if (!GameProgress.pausePending && !left_key_pressed) {
                                if (GameProgress.exitPending || right_key_pressed) {
                                    GameProgress.lastStartTime = time;
                                    if (MissionData.getResult() == 0) {
                                        update_curtain = false;
                                        GameProgress.missionLevel++;
                                        GameProgress.advanceLevel();
                                    }
                                    SoundManager.stopSound(2);
                                    changeState((byte) 6, 1); // back to the MODE menu
                                    SoundManager.playTrack((byte) 0);
                                }
                            } else {
                                GameProgress.lastStartTime = time;
                                state = 15; //next mission
                                introDone = false;
                                if (MissionData.getResult() == 0) {
                                    update_curtain = false;
                                    GameProgress.missionLevel++;
                                    GameProgress.advanceLevel();
                                }
                                SoundManager.stopSound(2);
                            }
                        }
                        // MissionData.update is skipped on the pass that leaves after a won
                        // mission, and runs on every other pass of this state.
                        if (update_curtain) {
                            MissionData.update();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // serviceRepaints blocks until paint has run, so the drawing reflects this pass's
                // state before input is advanced.
                repaint();
                serviceRepaints();
                if (SherlockHolmesMidlet.playMusicMyself) {
                    SoundManager.tick();
                }
                // Input is advanced only after painting. Frame pacing then waits until the next
                // frame is due.
                InputHandler.update();
                update_cycles_needed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Shutdown runs once, after the exit menu sets game_done. It stops sound, frees images and
        // texts, resets game data, releases input and calls the MIDP notifyDestroyed.
        SoundManager.requestStop();
        ResourceManager.releaseImages();
        ResourceManager.releaseTexts();
        GameProgress.reset();
        MissionData.dispose();
        SoundManager.stopSound(2);
        SoundManager.stopSound(1);
        InputHandler.release();
        System.gc();
        SherlockHolmesMidlet.ms_vMIDlet.notifyDestroyed();
    }

    /**
     * Puts the highlight on the first item with the window at the top. changeState calls it after
     * its layout, and other classes can call it too.
     */
    public static void resetSelection() {
        selected_item = 0;
        scroll_offset = 0;
    }

    /**
     * Absolute index: window start plus row. With scroll_offset 2 and selected_item 1 the result
     * is item 3.
     */
    private static byte get_selected_item_index() {
        return (byte) (scroll_offset + selected_item);
    }

    public final int getSelectedIndex() {
        return get_selected_item_index();
    }

    /**
     * Moves the highlight up one row. On the top row it shifts the window up instead. Example with
     * 5 items and 2 visible: row 0 at offset 2 becomes offset 1, still row 0, which is item 1.
     */
    private static void standard_menu_scroll_up() {
        if (selected_item == 0 && scroll_offset > 0) {
            scroll_offset--;
        }
        can_scroll_up = scroll_offset > 0;
        can_scroll_down = scroll_offset + visible_item_count < item_count;
        if (selected_item > 0) {
            selected_item--;
        }
    }

    /**
     * Mirror of the up helper. On the last visible row the window shifts while items remain below.
     * Example with 5 items and 2 visible: row 1 at offset 0 becomes offset 1, still row 1, which
     * is item 2.
     */
    private static void standard_menu_scroll_down() {
        if (selected_item == visible_item_count - 1 && scroll_offset + visible_item_count < item_count) {
            scroll_offset++;
        }
        can_scroll_up = scroll_offset > 0;
        can_scroll_down = scroll_offset + visible_item_count < item_count;
        if (selected_item < visible_item_count - 1) {
            selected_item++;
        }
    }

    // taps on the scroll arrows above and below the menu
    private static void check_scroll_arrow_taps() {
        // Accepts taps within arrow_width of x 64. The up zone runs from half an arrow above
        // menu_top down to one arrow plus gap below it. Example with menu_top 40, arrow 8, gap 10:
        // 36 < y < 58.
        InputHandler.readPointer(pointer_position);
        if (menu_top != -1 && pointer_position[0] > 64 - arrow_width && pointer_position[0] < 64 + arrow_width) {
            if (can_scroll_up && pointer_position[1] > menu_top - (arrow_height >> 1) && pointer_position[1] < menu_top + arrow_height + button_gap) {
                // Forcing row 0 makes the up helper shift the window rather than only move the
                // highlight.
                selected_item = 0;
                standard_menu_scroll_up();
                InputHandler.consumeInput();
            }
            if (can_scroll_down && pointer_position[1] > menu_top + menu_height - arrow_height - button_gap && pointer_position[1] < menu_top + menu_height + (arrow_height >> 1)) {
                // Forcing the last visible row makes the down helper shift the window by one item.
                selected_item = (byte) (visible_item_count - 1);
                standard_menu_scroll_down();
                InputHandler.consumeInput();
            }
        }
    }

    // 0 = left arrow of a button tapped, 1 = right arrow, -1 = neither
    private static int get_tapped_arrow_side() {
        // Only x is tested: the outer quarter of each half of the button. Example with a 96-pixel
        // button: 16 < x < 40 gives 0, 88 < x < 112 gives 1. Callers pair the result with
        // is_selected_item_tapped, which checks y.
        InputHandler.readPointerPressed(pointer_position);
        if (pointer_position[0] < 64 - (ResourceManager.buttonNormalImage.getWidth() >> 2) && pointer_position[0] > 64 - (ResourceManager.buttonNormalImage.getWidth() >> 1)) {
            return 0;
        }
        if (pointer_position[0] > 64 + (ResourceManager.buttonNormalImage.getWidth() >> 2) && pointer_position[0] < 64 + (ResourceManager.buttonNormalImage.getWidth() >> 1)) {
            return 1;
        }
        return -1;
    }

    private static void select_item_under_pointer() {
        // While a pause or exit request is pending, the pointer does not move the highlight.
        if (!GameProgress.pausePending && !GameProgress.exitPending) {
            InputHandler.readPointerRelease(pointer_position);
            // y at most 140 keeps the softkey row, centred at 146, out of the list. x must lie
            // inside the button width around 64.
            if (menu_top != -1 && pointer_position[1] <= 140
                    && pointer_position[0] > 64 - (ResourceManager.buttonNormalImage.getWidth() >> 1)
                    && pointer_position[0] < 64 + (ResourceManager.buttonNormalImage.getWidth() >> 1)) {
                // When the list scrolls, the first button sits one arrow row plus gap below
                // menu_top.
                int top = (!can_scroll_down && !can_scroll_up ? 0 : arrow_height + button_gap) + menu_top;
                int row = (pointer_position[1] - top) / (button_height + button_gap);
                // The row is clamped into the window. Example with top 50, height 20, gap 10: y 85
                // gives 35 / 30 = row 1, and y 200 clamps to the last visible row.
                selected_item = row < 0 ? (byte) 0 : (byte) (row >= visible_item_count ? visible_item_count - 1 : row);
                return;
            }
            // If the release was not inside the list, the last pointer position gets the same
            // test.
            InputHandler.readPointerLast(pointer_position);
            if (menu_top != -1 && pointer_position[1] <= 140
                    && pointer_position[0] > 64 - (ResourceManager.buttonNormalImage.getWidth() >> 1)
                    && pointer_position[0] < 64 + (ResourceManager.buttonNormalImage.getWidth() >> 1)) {
                int top = (!can_scroll_down && !can_scroll_up ? 0 : arrow_height + button_gap) + menu_top;
                int row = (pointer_position[1] - top) / (button_height + button_gap);
                selected_item = row < 0 ? (byte) 0 : (byte) (row >= visible_item_count ? visible_item_count - 1 : row);
            }
        }
    }

    // true when the pointer was pressed on the currently selected button
    private static boolean is_selected_item_tapped() {
        if (!GameProgress.pausePending && !GameProgress.exitPending) {
            InputHandler.readPointerPressed(pointer_position);
            long halfWidth = ResourceManager.buttonNormalImage.getWidth() >> 1;
            if (menu_top != -1 && pointer_position[1] <= 140
                    && FixedPoint.abs(pointer_position[0] - 64) < halfWidth
                    && !GameProgress.pausePending && !GameProgress.exitPending) {
                int top = (!can_scroll_down && !can_scroll_up ? 0 : arrow_height + button_gap) + menu_top;
                // Integer division truncates toward zero, so a point just above the first button
                // would give row 0. Subtracting 1 for negative offsets makes y 5 pixels above give
                // -1, which matches no row.
                int row = (pointer_position[1] - top) / (button_height + button_gap) - (pointer_position[1] - top < 0 ? 1 : 0);
                // Clearing the shared pair means later pointer checks on this pass see no event.
                pointer_position[1] = pointer_position[0] = -1;
                return row == selected_item;
            }
        }
        return false;
    }

    /**
     * Each scroll arrow blinks: it is visible for the first 250 ms of every 500 ms. Its y comes
     * from menu_max_height, so it lines up with lists centred on 92. With menu_height 86 the up
     * arrow is at 45 + 4 = 49, the same as 92 - 43.
     */
    private static void draw_arrows_only_when_needed(Graphics g) {
        if (can_scroll_up && System.currentTimeMillis() % 500L < 250L) {
            ResourceManager.arrowVerSprite.setFrame(0);
            ResourceManager.arrowVerSprite.setPosition(64 - (arrow_width >> 1), 45 + (menu_max_height - menu_height >> 1));
            ResourceManager.arrowVerSprite.paint(g);
        }
        if (can_scroll_down && System.currentTimeMillis() % 500L < 250L) {
            ResourceManager.arrowVerSprite.setFrame(1);
            ResourceManager.arrowVerSprite.setPosition(64 - (arrow_width >> 1), 45 + (menu_max_height - menu_height >> 1) + menu_height - arrow_height);
            ResourceManager.arrowVerSprite.paint(g);
        }
    }

    /**
     * Draws the current state into the buffer. It then draws the softkeys over it and copies the
     * buffer to the screen.
     */
    public final void paint(Graphics graphics) {
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, 128, 160);
        switch (state) {
            case 0: {
                // On the splash screen images are loaded from paint. State 0's update positions
                // the softkeys once ResourceManager.imagesLoaded is set.
                ResourceManager.loadImages();
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 128, 160);
                g.drawImage(ResourceManager.logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 2: { //main menu
                // The main menu uses the background with the title image.
                drawMenuBackground(g, true);
                // menu_top is laid out lazily on the first paint after changeState. It centres the
                // menu on y 92.
                if (menu_top == -1) {
                    menu_top = 92 - (menu_height >> 1);
                }
                // When the list scrolls, every button moves down by one arrow row plus gap,
                // leaving room for the up arrow.
                int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
                for (int i = 0; i < visible_item_count; i++) {
                    // The highlighted button flashes: it shows the selected image during the
                    // second half of each 650 ms period.
                    if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                        g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // The text order here gives each index its meaning in the main menu's input
                    // switch. Index 4 is only laid out in touch mode.
                    switch (scroll_offset + i) {
                        case 0:
                            TextRenderer.prepareText(ResourceManager.texts[0], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                            break;
                        case 1:
                            TextRenderer.prepareText(ResourceManager.texts[1], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                            break;
                        case 2:
                            TextRenderer.prepareText(ResourceManager.texts[2], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                            break;
                        case 3:
                            TextRenderer.prepareText(ResourceManager.texts[3], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                            break;
                        case 4:
                            TextRenderer.prepareText(ResourceManager.texts[4], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                            break;
                        default:
                            break;
                    }
                    // drawText takes no string. It draws what the last prepareText call
                    // prepared, so each prepare and draw pair must stay together and in this order.
                    TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
                }
                draw_arrows_only_when_needed(g);
                break;
            }
            case 3: { //options
                drawMenuBackground(g, false);
                if (menu_top == -1) {
                    menu_top = 92 - (menu_height >> 1);
                }
                int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
                for (int i = 0; i < visible_item_count; i++) {
                    if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                        g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    switch (scroll_offset + i) {
                        case 0:
                            TextRenderer.prepareText(ResourceManager.texts[9], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                            break;
                        case 1:
                            TextRenderer.prepareText(ResourceManager.texts[10], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                            break;
                        case 2:
                            TextRenderer.prepareText(ResourceManager.texts[8], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                            break;
                        default:
                            break;
                    }
                    TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
                }
                draw_arrows_only_when_needed(g);
                // The title is prepared first, then the box is drawn from the string's length,
                // then the prepared text is drawn over the box.
                TextRenderer.prepareText(ResourceManager.texts[1], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                drawTitleBox(g, ResourceManager.texts[1], ResourceManager.fontSprite.getWidth());
                TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 30, (byte) 1, ResourceManager.languageIndex);
                break;
            }
            case 4: { //help
                drawMenuBackground(g, false);
                // The help text fits between the title line and the bottom bar, above the softkey
                // base, and is centred vertically in that span.
                int text_top = 6 + ResourceManager.horBarImage.getHeight() + ResourceManager.fontSprite.getHeight();
                int text_bottom = 152 - ResourceManager.softBaseImage.getHeight() - ResourceManager.horBarImage.getHeight();
                int text_center = text_top + (text_bottom - text_top >> 1);
                drawFramedBox(g, 8, 2 + ResourceManager.horBarImage.getHeight(), 112, 154 - ResourceManager.softBaseImage.getHeight() - (ResourceManager.horBarImage.getHeight() << 1));
                TextRenderer.prepareText(ResourceManager.texts[2], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 2 + ResourceManager.horBarImage.getHeight() + (ResourceManager.fontSprite.getHeight() >> 1), (byte) 1, ResourceManager.languageIndex);
                // Touch mode shows a different help text, wrapped to 104 pixels and limited to the
                // text area's height.
                TextRenderer.prepareText(ResourceManager.texts[InputHandler.touchMode ? 34 : 12], ResourceManager.fontSpriteAlt, 104, text_bottom - text_top, ResourceManager.languageIndex);
                // The loop's raw step is replaced with the value TextRenderer.scrollTo returns for
                // the freshly prepared text.
                help_scroll = TextRenderer.scrollTo(help_scroll);
                TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, text_center - (TextRenderer.textHeight >> 1), (byte) 1, ResourceManager.languageIndex);
                int text_y = text_center - (TextRenderer.textHeight >> 1);
                // Small triangles blink above and below the text while more text lies in that
                // direction.
                if (!TextRenderer.isAtTop() && System.currentTimeMillis() % 500L < 250L) {
                    g.setColor(207, 224, 224);
                    g.fillTriangle(61, text_y - 2, 67, text_y - 2, 64, text_y - 2 - (int) FixedPoint.max(5L, 3L));
                }
                if (!TextRenderer.isAtBottom() && System.currentTimeMillis() % 500L < 250L) {
                    g.setColor(207, 224, 224);
                    g.fillTriangle(61, text_y + TextRenderer.textHeight + 2, 67, text_y + TextRenderer.textHeight + 2, 64,
                            text_y + TextRenderer.textHeight + 2 + (int) FixedPoint.max(5L, 3L));
                }
                break;
            }
            case 5: { //credits
                drawMenuBackground(g, false);
                int text_top = 6 + ResourceManager.horBarImage.getHeight() + ResourceManager.fontSprite.getHeight();
                int center = text_top + (152 - ResourceManager.softBaseImage.getHeight() - ResourceManager.horBarImage.getHeight() - text_top >> 1);
                // Credit lines are spaced two alternate-font heights apart. They sit at centre
                // minus one and a half gaps, minus half a gap, plus half a gap, and plus one and a
                // half gaps.
                int line_gap = ResourceManager.fontSpriteAlt.getHeight() << 1;
                drawFramedBox(g, 8, 2 + ResourceManager.horBarImage.getHeight(), 112, 154 - ResourceManager.softBaseImage.getHeight() - (ResourceManager.horBarImage.getHeight() << 1));
                TextRenderer.prepareText(ResourceManager.texts[3], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 2 + ResourceManager.horBarImage.getHeight() + (ResourceManager.fontSprite.getHeight() >> 1), (byte) 1, ResourceManager.languageIndex);
                TextRenderer.prepareText(ResourceManager.texts[13], ResourceManager.fontSpriteAlt, 128, ResourceManager.fontSpriteAlt.getHeight(), ResourceManager.languageIndex);
                TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, center - line_gap - (line_gap >> 1) - (ResourceManager.fontSpriteAlt.getHeight() >> 1), (byte) 1, ResourceManager.languageIndex);
                TextRenderer.prepareText(ResourceManager.texts[14] + AppInfo.version, ResourceManager.fontSpriteAlt, 128, ResourceManager.fontSpriteAlt.getHeight(), ResourceManager.languageIndex);
                TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, center - (line_gap >> 1) - (ResourceManager.fontSpriteAlt.getHeight() >> 1), (byte) 1, ResourceManager.languageIndex);
                TextRenderer.prepareText("ACME", ResourceManager.fontSpriteAlt, 256, ResourceManager.fontSpriteAlt.getHeight(), ResourceManager.languageIndex);
                TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, center + (line_gap >> 1) - ResourceManager.fontSpriteAlt.getHeight(), (byte) 1, ResourceManager.languageIndex);
                TextRenderer.prepareText("STUDIOS", ResourceManager.fontSpriteAlt, 256, ResourceManager.fontSpriteAlt.getHeight(), ResourceManager.languageIndex);
                TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, center + (line_gap >> 1) + (ResourceManager.fontSpriteAlt.getHeight() >> 1) - (ResourceManager.fontSpriteAlt.getHeight() >> 2), (byte) 1, ResourceManager.languageIndex);
                TextRenderer.prepareText(ResourceManager.texts[16], ResourceManager.fontSpriteAlt, 128, ResourceManager.fontSpriteAlt.getHeight() * 3, ResourceManager.languageIndex);
                TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, center + line_gap + (line_gap >> 1) - (ResourceManager.fontSpriteAlt.getHeight() >> 1), (byte) 1, ResourceManager.languageIndex);
                break;
            }
            case 6: { // MODES
                drawMenuBackground(g, true);
                if (menu_top == -1) {
                    menu_top = 92 - (menu_height >> 1);
                }
                int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
                for (int i = 0; i < visible_item_count; i++) {
                    if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                        g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    int item = scroll_offset + i;
                    // The four layouts must list items in the same order as the mode menu's input
                    // switch, and their lengths must match changeState's count. The last item of
                    // each is back.
                    if (GameProgress.missionLevel > 10) {
                        switch (item) {
                            case 0:
                                TextRenderer.prepareText(ResourceManager.texts[6], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            case 1:
                                TextRenderer.prepareText(ResourceManager.texts[7], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            case 2:
                                TextRenderer.prepareText(ResourceManager.texts[8], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            default:
                                break;
                        }
                    } else if (GameProgress.missionLevel > 1) {
                        switch (item) {
                            case 0:
                                TextRenderer.prepareText(ResourceManager.texts[5], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            case 1:
                                TextRenderer.prepareText(ResourceManager.texts[6], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            case 2:
                                TextRenderer.prepareText(ResourceManager.texts[7], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            case 3:
                                TextRenderer.prepareText(ResourceManager.texts[8], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            default:
                                break;
                        }
                    } else if (GameProgress.getLetter() != 'a') {
                        switch (item) {
                            case 0:
                                TextRenderer.prepareText(ResourceManager.texts[5], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            case 1:
                                TextRenderer.prepareText(ResourceManager.texts[6], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            case 2:
                                TextRenderer.prepareText(ResourceManager.texts[8], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (item) {
                            case 0:
                                TextRenderer.prepareText(ResourceManager.texts[6], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            case 1:
                                TextRenderer.prepareText(ResourceManager.texts[8], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                                break;
                            default:
                                break;
                        }
                    }
                    TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
                }
                draw_arrows_only_when_needed(g);
                break;
            }
            // Play and resume screens are drawn by GameProgress.
            case 7:
            case 8:
                GameProgress.draw(g);
                break;
            case 9:
                drawPauseMenu(g);
                break;
            case 10:
                drawLanguageMenu(g);
                break;
            case 11:
                drawSoundMenu(g);
                break;
            case 12:
                drawMissionSelectMenu(g);
                break;
            case 13:
                drawNewGameMenu(g);
                break;
            case 14:
                drawAbortMenu(g);
                break;
            case 15: { //loading screen
                g.setClip(0, 0, 128, 160);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 160);
                // The spare image is drawn twice, at background_offset and one image width to its
                // left, so the strip stays covered as it moves.
                if (ResourceManager.spareImage != null) {
                    g.drawImage(ResourceManager.spareImage, background_offset, 160 - ResourceManager.spareImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(ResourceManager.spareImage, background_offset - ResourceManager.spareImage.getWidth(), 160 - ResourceManager.spareImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // Draws the text prepared in the update pass, left-aligned (mode 0) from 64 minus
                // half the reserved width. The dots grow to the right without moving the text.
                TextRenderer.drawText(g, ResourceManager.fontSprite, 64 - (loading_text_width >> 1), 80 - (ResourceManager.fontSprite.getHeight() >> 1), (byte) 0, ResourceManager.languageIndex);
                MissionData.draw(g);
                break;
            }
            case 16: { //mission result
                g.setClip(0, 0, 128, 160);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 160);
                if (ResourceManager.spareImage != null) {
                    g.drawImage(ResourceManager.spareImage, background_offset, 160 - ResourceManager.spareImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(ResourceManager.spareImage, background_offset - ResourceManager.spareImage.getWidth(), 160 - ResourceManager.spareImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // The header shows text 19 followed by GameProgress.getMissionNumber().
                TextRenderer.prepareText(ResourceManager.texts[19] + " " + GameProgress.getMissionNumber(), ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 26, (byte) 1, ResourceManager.languageIndex);
                if (MissionData.getResult() == 0) {
                    TextRenderer.prepareText(ResourceManager.texts[26], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                } else {
                    TextRenderer.prepareText(ResourceManager.texts[27], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                }
                TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 53, (byte) 1, ResourceManager.languageIndex);
                // Result codes 0 to 3 each pick a message. 0 also shows the score.
                switch (MissionData.getResult()) {
                    case 0:
                        TextRenderer.prepareText(ResourceManager.texts[31], ResourceManager.fontSpriteAlt, 112, ResourceManager.fontSprite.getHeight() << 3, ResourceManager.languageIndex);
                        break;
                    case 1:
                        TextRenderer.prepareText(ResourceManager.texts[28], ResourceManager.fontSpriteAlt, 112, ResourceManager.fontSprite.getHeight() << 3, ResourceManager.languageIndex);
                        break;
                    case 2:
                        TextRenderer.prepareText(ResourceManager.texts[29], ResourceManager.fontSpriteAlt, 112, ResourceManager.fontSprite.getHeight() << 3, ResourceManager.languageIndex);
                        break;
                    case 3:
                        TextRenderer.prepareText(ResourceManager.texts[30], ResourceManager.fontSpriteAlt, 112, ResourceManager.fontSprite.getHeight() << 3, ResourceManager.languageIndex);
                        break;
                    default:
                        break;
                }
                if (MissionData.getResult() == 0) {
                    // On a win the message is drawn left-aligned at x 8 before the score is
                    // prepared, because preparing the score replaces it. The score is then
                    // right-aligned (mode 2) at x 120.
                    TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 8, 106, (byte) 0, ResourceManager.languageIndex);
                    TextRenderer.prepareText("" + GameProgress.score, ResourceManager.fontSpriteAlt, 112, ResourceManager.fontSprite.getHeight() << 2, ResourceManager.languageIndex);
                    TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 120, 106, (byte) 2, ResourceManager.languageIndex);
                } else {
                    TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, 106, (byte) 1, ResourceManager.languageIndex);
                }
                MissionData.draw(g);
                break;
            }
            case 17:
                drawExitMenu(g);
                break;
            default:
                break;
        }
        // softkeys
        if ((!introDone || MissionData.isReady()) && (state != 16 || System.currentTimeMillis() - GameProgress.lastStartTime > 4000L)) {
            if (touch_left_menu_icon != 0) {
                Image image = getSoftkeyImage(touch_left_menu_icon);
                int shake_y = 0;
                int shake_x = 0;
                // In unlocked play with shaking enabled, the left icon jitters during the second
                // half of each 2 s period. nextInt() % n can be negative, so the offset goes both
                // ways.
                if (image != null && state == 7 && !GameProgress.menuLocked && GameProgress.shakeEnabled && System.currentTimeMillis() % 2000L > 1000L) {
                    shake_x = GameProgress.random.nextInt() % (image.getHeight() >> 2);
                    shake_y = GameProgress.random.nextInt() % (image.getWidth() >> 2);
                }
                // In play there is no base image. The resume screen uses the in-game position and
                // every other screen uses the menu position.
                if (state != 7 && ResourceManager.softBaseImage != null) {
                    if (state != 8) {
                        g.drawImage(ResourceManager.softBaseImage, left_softkey_x + shake_x, softkey_y + shake_y, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(ResourceManager.softBaseImage, game_softkey_x + shake_x, game_softkey_y - 1 + shake_y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (image != null) {
                    if (state != 7 && state != 8) {
                        g.drawImage(image, left_softkey_x - (image.getWidth() >> 1) + shake_x,
                                softkey_y - (image.getHeight() >> 1) + shake_y + 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(image, game_softkey_x - (image.getWidth() >> 1) + shake_x,
                                game_softkey_y - (image.getHeight() >> 1) + shake_y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (touch_right_menu_icon != 0) {
                Image image = getSoftkeyImage(touch_right_menu_icon);
                if (state != 7 && ResourceManager.softBaseImage != null) {
                    if (state != 8) {
                        g.drawImage(ResourceManager.softBaseImage, right_softkey_x, softkey_y, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(ResourceManager.softBaseImage, 128 - game_softkey_x, game_softkey_y - 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (image != null) {
                    if (state != 7 && state != 8) {
                        g.drawImage(image, right_softkey_x - (image.getWidth() >> 1), softkey_y - (image.getHeight() >> 1) + 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(image, 128 - game_softkey_x - (image.getWidth() >> 1), game_softkey_y - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // A canvas that is not 128 wide gets the buffer turned by 270 degrees.
        if (getWidth() != 128) {
            graphics.drawRegion(buffer, 0, 0, 128, 160, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawRegion(buffer, 0, 0, 128, 160, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles the pattern over the screen and draws the bottom frame pieces. When withTitle is set
     * it also draws the title image at the top centre.
     */
    private static void drawMenuBackground(Graphics g, boolean withTitle) {
        Image image = ResourceManager.patternImage;
        g.setClip(0, 0, 128, 160);
        // The loops run while x <= 128 and y <= 160. A 32-pixel tile is therefore drawn at x 0,
        // 32, 64, 96 and 128, so partial tiles still reach the edges.
        for (int x = 0; x <= 128; x += image.getWidth()) {
            for (int y = 0; y <= 160; y += image.getHeight()) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 128, 160);
        g.setClip(0, g.getClipY(), 128, g.getClipHeight());
        g.drawImage(ResourceManager.frameBottomImage, ResourceManager.frameLeftImage.getWidth(), 160, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ResourceManager.frameLeftImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ResourceManager.frameRightImage, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
        if (withTitle) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(ResourceManager.titleImage, 64, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // framed box behind a title text, capped at 116 px wide
    private static void drawTitleBox(Graphics g, String text, int char_width) {
        // Width is characters times glyph width plus 12, capped at 116. Eight characters of 6
        // pixels give 60, and twenty give 132, which becomes 116.
        int width = text.length() * char_width + 12;
        if (width > 116) {
            width = 116;
        }
        // The box is centred on x 64. It starts half a font height above y 30 and is two font
        // heights tall, so it surrounds text drawn at y 30.
        drawFramedBox(g, 64 - (width >> 1), 30 - (ResourceManager.fontSprite.getHeight() >> 1), width, ResourceManager.fontSprite.getHeight() << 1);
    }

    /**
     * Pause list with texts 5, 9 and 17, in the order of the pause menu's input switch.
     */
    private static void drawPauseMenu(Graphics g) {
        drawMenuBackground(g, true);
        if (menu_top == -1) {
            menu_top = 92 - (menu_height >> 1);
        }
        int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
        for (int i = 0; i < visible_item_count; i++) {
            if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            switch (scroll_offset + i) {
                case 0:
                    TextRenderer.prepareText(ResourceManager.texts[5], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                    break;
                case 1:
                    TextRenderer.prepareText(ResourceManager.texts[9], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                    break;
                case 2:
                    TextRenderer.prepareText(ResourceManager.texts[17], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                    break;
                default:
                    break;
            }
            TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
        }
        draw_arrows_only_when_needed(g);
    }

    /**
     * Shared by the sound, exit, new game and abort menus. Indices 0 and 1 prepare texts 20 and
     * 21. Any other index prepares nothing, leaving the previous text prepared.
     */
    private static void prepareChoiceText(int item) {
        switch (item) {
            case 0:
                TextRenderer.prepareText(ResourceManager.texts[20], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                return;
            case 1:
                TextRenderer.prepareText(ResourceManager.texts[21], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Sound menu with a title box at y 30 showing text 23.
     */
    private static void drawSoundMenu(Graphics g) {
        drawMenuBackground(g, false);
        if (menu_top == -1) {
            menu_top = 92 - (menu_height >> 1);
        }
        int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
        for (int i = 0; i < visible_item_count; i++) {
            if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            prepareChoiceText(scroll_offset + i);
            TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
        }
        draw_arrows_only_when_needed(g);
        TextRenderer.prepareText(ResourceManager.texts[23], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
        drawTitleBox(g, ResourceManager.texts[23], ResourceManager.fontSprite.getWidth());
        TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 30, (byte) 1, ResourceManager.languageIndex);
    }

    /**
     * The exit list is centred on y 97, 5 pixels lower than the lists centred on 92.
     */
    private static void drawExitMenu(Graphics g) {
        drawMenuBackground(g, false);
        if (menu_top == -1) {
            menu_top = 97 - (menu_height >> 1);
        }
        int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
        for (int i = 0; i < visible_item_count; i++) {
            if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            prepareChoiceText(scroll_offset + i);
            TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
        }
        draw_arrows_only_when_needed(g);
        TextRenderer.prepareText(ResourceManager.texts[33], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
        drawTitleBox(g, ResourceManager.texts[33], ResourceManager.fontSprite.getWidth());
        TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 30, (byte) 1, ResourceManager.languageIndex);
    }

    private static void drawNewGameMenu(Graphics g) {
        drawMenuBackground(g, false);
        // Text 18 is prepared first only to measure its height for the box. The title's prepare
        // then replaces it, so it is prepared again before being drawn at y 45.
        TextRenderer.prepareText(ResourceManager.texts[18], ResourceManager.fontSpriteAlt, 104, 160, ResourceManager.languageIndex);
        drawFramedBox(g, 8, 30, 112, 15 + TextRenderer.textHeight + 2);
        TextRenderer.prepareText(ResourceManager.texts[32], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
        TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 30, (byte) 1, ResourceManager.languageIndex);
        TextRenderer.prepareText(ResourceManager.texts[18], ResourceManager.fontSpriteAlt, 104, 160, ResourceManager.languageIndex);
        TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, 45, (byte) 1, ResourceManager.languageIndex);
        if (menu_top == -1) {
            // Centres the list in the space below the message. With a textHeight of 30: 45 + 30 +
            // 10 + (65 >> 1) = 117, and a menu_height of 42 gives menu_top 96.
            menu_top = 45 + TextRenderer.textHeight + 10 + (115 - TextRenderer.textHeight - 20 >> 1) - (menu_height >> 1);
        }
        int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
        for (int i = 0; i < visible_item_count; i++) {
            if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            prepareChoiceText(scroll_offset + i);
            TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
        }
        draw_arrows_only_when_needed(g);
    }

    /**
     * Same layout as the new game screen, with text 22 as the message.
     */
    private static void drawAbortMenu(Graphics g) {
        drawMenuBackground(g, false);
        TextRenderer.prepareText(ResourceManager.texts[22], ResourceManager.fontSpriteAlt, 104, 160, ResourceManager.languageIndex);
        drawFramedBox(g, 8, 30, 112, 15 + TextRenderer.textHeight + 2);
        TextRenderer.prepareText(ResourceManager.texts[32], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
        TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 30, (byte) 1, ResourceManager.languageIndex);
        TextRenderer.prepareText(ResourceManager.texts[22], ResourceManager.fontSpriteAlt, 104, 160, ResourceManager.languageIndex);
        TextRenderer.drawText(g, ResourceManager.fontSpriteAlt, 64, 45, (byte) 1, ResourceManager.languageIndex);
        if (menu_top == -1) {
            menu_top = 45 + TextRenderer.textHeight + 10 + (115 - TextRenderer.textHeight - 20 >> 1) - (menu_height >> 1);
        }
        int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
        for (int i = 0; i < visible_item_count; i++) {
            if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            prepareChoiceText(scroll_offset + i);
            TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
        }
        draw_arrows_only_when_needed(g);
    }

    private static void drawLanguageMenu(Graphics g) {
        drawMenuBackground(g, false);
        if (menu_top == -1) {
            menu_top = 92 - (menu_height >> 1);
        }
        int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
        for (int i = 0; i < visible_item_count; i++) {
            if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(ResourceManager.buttonSelectedImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(ResourceManager.buttonNormalImage, 64, menu_top + offset + (button_height + button_gap) * i + (button_height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            switch (scroll_offset + i) {
                case 0: {
                    // languages 3 and 4 are rendered with their own glyph set
                    byte language;
                    if (selected_language != 4 && selected_language != 3) {
                        language = ResourceManager.languageIndex;
                    } else {
                        language = selected_language;
                    }
                    // Language names sit at text 35 onward, indexed by language code. Codes 3 and
                    // 4 are prepared with their own language so their glyphs render.
                    TextRenderer.prepareText(ResourceManager.texts[35 + selected_language], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), language);
                    break;
                }
                case 1:
                    TextRenderer.prepareText(ResourceManager.texts[8], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                    break;
                default:
                    break;
            }
            // The draw call picks its language by the same rule as item 0's prepare call.
            byte language;
            if (selected_language != 4 && selected_language != 3) {
                language = ResourceManager.languageIndex;
            } else {
                language = selected_language;
            }
            TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, language);
        }
        draw_arrows_only_when_needed(g);
        // Frames 2 and 3 mark the arrows while item 0 is highlighted, and frames 0 and 1
        // otherwise. The left arrow is inset a sixteenth of the button width: a 96-pixel button
        // puts it at x 64 - 48 + 6 = 22.
        ResourceManager.arrowHorSprite.setFrame(get_selected_item_index() == 0 ? 2 : 0);
        ResourceManager.arrowHorSprite.setPosition(64 - (ResourceManager.buttonSelectedImage.getWidth() >> 1) + (ResourceManager.buttonSelectedImage.getWidth() >> 4),
                menu_top + offset + (button_height >> 1) - (ResourceManager.arrowHorSprite.getHeight() >> 1));
        ResourceManager.arrowHorSprite.paint(g);
        ResourceManager.arrowHorSprite.setFrame(get_selected_item_index() == 0 ? 3 : 1);
        // The right arrow reuses the y just set for the left one, read back through getY.
        ResourceManager.arrowHorSprite.setPosition(64 + (ResourceManager.buttonSelectedImage.getWidth() >> 1) - (ResourceManager.buttonSelectedImage.getWidth() >> 4) - ResourceManager.arrowHorSprite.getWidth(), ResourceManager.arrowHorSprite.getY());
        ResourceManager.arrowHorSprite.paint(g);
        TextRenderer.prepareText(ResourceManager.texts[24], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
        drawTitleBox(g, ResourceManager.texts[24], ResourceManager.fontSprite.getWidth());
        TextRenderer.drawText(g, ResourceManager.fontSprite, 64, 30, (byte) 1, ResourceManager.languageIndex);
    }

    private static void drawMissionSelectMenu(Graphics g) {
        drawMenuBackground(g, true);
        if (menu_top == -1) {
            menu_top = 92 - (menu_height >> 1);
        }
        int offset = !can_scroll_up && !can_scroll_down ? 0 : arrow_height + button_gap;
        for (int i = 0; i < visible_item_count; i++) {
            // Buttons here are drawn from the top left with x and y shifted by hand, so they land
            // where the centred buttons of the other menus do.
            if (i == selected_item && System.currentTimeMillis() % 650L > 325L) {
                // Drawn from the top left, so x and y are shifted by hand to the same place as the
                // centred buttons in the other menus.
                g.drawImage(ResourceManager.buttonSelectedImage, 64 - (ResourceManager.buttonSelectedImage.getWidth() >> 1), menu_top + offset + (button_height + button_gap) * i, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(ResourceManager.buttonNormalImage, 64 - (ResourceManager.buttonNormalImage.getWidth() >> 1), menu_top + offset + (button_height + button_gap) * i, Graphics.TOP | Graphics.LEFT);
            }
            switch (scroll_offset + i) {
                case 0:
                    TextRenderer.prepareText(ResourceManager.texts[19] + " " + GameProgress.selectedMission, ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                    break;
                case 1:
                    TextRenderer.prepareText(ResourceManager.texts[8], ResourceManager.fontSprite, 128, ResourceManager.fontSprite.getHeight(), ResourceManager.languageIndex);
                    break;
                default:
                    break;
            }
            TextRenderer.drawText(g, ResourceManager.fontSprite, 64, menu_top + offset + (button_gap + button_height) * i + text_baseline_offset, (byte) 1, ResourceManager.languageIndex);
        }
        draw_arrows_only_when_needed(g);
        // Arrows are drawn only when there is more than one mission to choose. missionLevel 3
        // allows missions 1 and 2.
        if (GameProgress.missionLevel > 2) {
            ResourceManager.arrowHorSprite.setFrame(get_selected_item_index() == 0 ? 2 : 0);
            ResourceManager.arrowHorSprite.setPosition(64 - (ResourceManager.buttonSelectedImage.getWidth() >> 1) + (ResourceManager.buttonSelectedImage.getWidth() >> 4),
                    menu_top + offset + (button_height >> 1) - (ResourceManager.arrowHorSprite.getHeight() >> 1));
            ResourceManager.arrowHorSprite.paint(g);
            ResourceManager.arrowHorSprite.setFrame(get_selected_item_index() == 0 ? 3 : 1);
            ResourceManager.arrowHorSprite.setPosition(64 + (ResourceManager.buttonSelectedImage.getWidth() >> 1) - (ResourceManager.buttonSelectedImage.getWidth() >> 4) - ResourceManager.arrowHorSprite.getWidth(), ResourceManager.arrowHorSprite.getY());
            ResourceManager.arrowHorSprite.paint(g);
        }
    }

    /**
     * Maps icon codes to images: 1 ok, 2 back, 3 next, 4 exit, 5 pause, 6 message. Any other code
     * returns null, and paint then draws no icon for it.
     */
    private static Image getSoftkeyImage(byte icon) {
        switch (icon) {
            case 1:
                return ResourceManager.softOkImage;
            case 2:
                return ResourceManager.softBackImage;
            case 3:
                return ResourceManager.softNextImage;
            case 4:
                return ResourceManager.softExitImage;
            case 5:
                return ResourceManager.softPauseImage;
            case 6:
                return ResourceManager.softMessageImage;
            default:
                return null;
        }
    }

    // switches to a new state and lays out its menu
    public static void changeState(byte new_state, int delay) {
        // transition_ticks counts calls. A delay below 1000 switches on the first call, and 1000
        // to 1999 on the second. A delay of 2000 needs a third call, since 2000 / 1000 is 2.
        if (++transition_ticks > delay / 1000) {
            try {
                // Sleeps on the game thread, so the screen keeps its last frame for the delay. An
                // interrupt only ends the sleep early.
                Thread.sleep(delay);
            } catch (Exception e) {}
            state = new_state;
            // Images are released and reloaded on every switch.
            ResourceManager.releaseImages();
            ResourceManager.loadImages();
            byte count;
            // Item count per state. Without touch mode the last item, the on-screen back or exit,
            // is dropped, and the right softkey does that job. Counts must match run's index
            // switches and paint's text lists.
            switch (state) {
                case 2:
                    count = (byte) (5 - (!InputHandler.touchMode ? 1 : 0));
                    break;
                case 3:
                    count = (byte) (3 - (!InputHandler.touchMode ? 1 : 0));
                    break;
                case 6:
                    // At levels 2 to 10 the mode menu has 4 items in touch mode. At level 1 or
                    // below with letter 'a' it has 2, and 3 in the other cases. Each is one less
                    // without touch mode.
                    count = GameProgress.missionLevel <= 10 && (GameProgress.getLetter() == 'a' || GameProgress.missionLevel >= 2)
                            ? GameProgress.missionLevel > 1 ? (byte) (4 - (!InputHandler.touchMode ? 1 : 0)) : (byte) (2 - (!InputHandler.touchMode ? 1 : 0))
                            : (byte) (3 - (!InputHandler.touchMode ? 1 : 0));
                    break;
                case 9:
                    count = 3;
                    break;
                case 10:
                    // From options the language menu has an ok item and, in touch mode, a back
                    // item. On the first launch it always has one item.
                    count = return_state == 3 ? (byte) (2 - (!InputHandler.touchMode ? 1 : 0)) : (byte) 1;
                    break;
                case 11:
                    count = 2;
                    break;
                case 12:
                    count = (byte) (2 - (!InputHandler.touchMode ? 1 : 0));
                    break;
                case 13:
                    count = 2;
                    break;
                case 14:
                    count = 2;
                    break;
                case 17:
                    count = 2;
                    break;
                default:
                    count = 0;
                    break;
            }
            // Read once from the first loaded images. touchMode at that moment fixes the gap for
            // the rest of the run.
            if (!metrics_initialized) {
                button_height = ResourceManager.buttonSelectedImage.getHeight();
                text_baseline_offset = button_height - ResourceManager.fontSprite.getHeight() >> 1;
                button_gap = ResourceManager.buttonSelectedImage.getHeight() >> (InputHandler.touchMode ? 1 : 3);
                arrow_height = ResourceManager.arrowVerSprite.getHeight();
                arrow_width = ResourceManager.arrowVerSprite.getWidth();
                menu_max_height = 95;
                metrics_initialized = true;
            }
            // menu_top -1 makes the next paint lay out the list. The tap helpers ignore the
            // pointer until then.
            menu_top = -1;
            selected_item = 0;
            scroll_offset = 0;
            item_count = count;
            // Example with button height 20 and a touch gap of 10: 5 items give 5 * 20 + 4 * 10 =
            // 140, above the 95 limit.
            full_menu_height = count * button_height + (item_count - 1) * button_gap;
            if (menu_max_height < full_menu_height) {
                // Fits one button plus two arrow rows with gaps, then counts how many more rows
                // fit. With height 20, gap 10 and arrow 8: (95 - 20 - 36) / 30 + 1 = 2 visible
                // items.
                visible_item_count = (byte) ((menu_max_height - button_height - (button_gap + arrow_height << 1)) / (button_height + button_gap) + 1);
            } else {
                visible_item_count = item_count;
            }
            if (visible_item_count == item_count) {
                menu_height = full_menu_height;
            } else {
                // Scrolling height: visible buttons, two arrows and one gap more than the buttons.
                // The example above gives 2 * 20 + 16 + 30 = 86.
                menu_height = visible_item_count * button_height + (arrow_height << 1) + button_gap * (visible_item_count + 1);
            }
            can_scroll_up = false;
            // A new list starts at the top, so it can only scroll down, and only when items are
            // hidden.
            can_scroll_down = visible_item_count != item_count;
            resetSelection();
            // InputHandler.consumeInput is called and pending exit and pause requests are cleared.
            // Without this they would confirm an item in the new state on its next pass.
            InputHandler.consumeInput();
            GameProgress.exitPending = false;
            GameProgress.pausePending = false;
            // The icons cleared here are chosen again later in the same loop pass, after the input
            // switch.
            touch_left_menu_icon = 0;
            touch_right_menu_icon = 0;
            // Resetting the counter makes the next delayed changeState start counting from zero.
            transition_ticks = 0;
        }
    }

    /**
     * Fills a black box, then frames it with tiled bars and four corner sprite frames. Clips limit
     * each bar run to the box's span.
     */
    private static void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0, 0, 0);
        g.fillRect(x, y, width, height);
        g.setClip(0, 0, 128, 160);
        g.setClip(x, g.getClipY(), width, g.getClipHeight());
        // Horizontal bars tile across the box width directly above and below it, clipped to its x
        // range.
        for (int bar_x = x; bar_x <= x + width; bar_x += ResourceManager.horBarImage.getWidth()) {
            g.drawImage(ResourceManager.horBarImage, bar_x, y - ResourceManager.horBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(ResourceManager.horBarImage, bar_x, y + height, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, 160);
        g.setClip(g.getClipX(), y, g.getClipWidth(), height);
        // Vertical bars tile down both sides, clipped to the box's y range.
        for (int bar_y = y; bar_y <= y + height; bar_y += ResourceManager.verBarImage.getHeight()) {
            g.drawImage(ResourceManager.verBarImage, x - ResourceManager.verBarImage.getWidth(), bar_y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(ResourceManager.verBarImage, x + width, bar_y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, 160);
        // Corners stick out by one and a half bar heights. A 4-pixel bar gives an offset of 6.
        int corner_offset = ResourceManager.horBarImage.getHeight() * 3 >> 1;
        ResourceManager.cornerSprite.setFrame(3);
        ResourceManager.cornerSprite.setPosition(x - corner_offset, y - corner_offset);
        ResourceManager.cornerSprite.paint(g);
        ResourceManager.cornerSprite.setFrame(2);
        ResourceManager.cornerSprite.setPosition(x + width - ResourceManager.cornerSprite.getWidth() + corner_offset, y - corner_offset);
        ResourceManager.cornerSprite.paint(g);
        ResourceManager.cornerSprite.setFrame(1);
        ResourceManager.cornerSprite.setPosition(x - corner_offset, y + height - ResourceManager.cornerSprite.getWidth() + corner_offset);
        ResourceManager.cornerSprite.paint(g);
        ResourceManager.cornerSprite.setFrame(0);
        ResourceManager.cornerSprite.setPosition(x + width - ResourceManager.cornerSprite.getWidth() + corner_offset, y + height - ResourceManager.cornerSprite.getWidth() + corner_offset);
        ResourceManager.cornerSprite.paint(g);
    }

    // frame pacing: counts elapsed frames (max 5) and waits for at least one
    private static void update_cycles_needed() {
        start_time = System.currentTimeMillis();
        // Counts whole frames since next_cycle_time. With next_cycle_time 1000, a clock of 1130
        // and frame_delay 50, that is 130 / 50 = 2.
        cycles_needed = (int) ((start_time - next_cycle_time) / frame_delay);
        // The cap keeps the catch-up reported to other classes at no more than five frames per
        // pass.
        if (cycles_needed > 5) {
            cycles_needed = 5;
        }
        // Early: wait by yielding until one full frame since next_cycle_time has passed, then
        // report one cycle. A clock of 1020 waits until 1050.
        if (cycles_needed == 0) {
            cycles_needed = 1;
            while (System.currentTimeMillis() - next_cycle_time < frame_delay) {
                Thread.yield();
            }
        }
        // Advances the schedule by whole frames. The 2-cycle example moves next_cycle_time to
        // 1100.
        next_cycle_time += cycles_needed * frame_delay;
    }

    /**
     * Key and pointer events arrive on the event thread and are only recorded in InputHandler. The
     * game loop reads them on its own thread.
     */
    protected final void keyPressed(int keyCode) {
        InputHandler.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        InputHandler.keyReleased(keyCode);
    }

    /**
     * Repeats are ignored. Held keys are handled by the loop's held flags.
     */
    protected final void keyRepeated(int keyCode) {}

    protected final void pointerDragged(int x, int y) {
        InputHandler.pointerDragged(x, y);
    }

    protected final void pointerPressed(int x, int y) {
        InputHandler.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        InputHandler.pointerReleased(x, y);
    }

    /**
     * Asks SoundManager to resume when the canvas becomes visible again.
     */
    public final void showNotify() {
        SoundManager.requestResume();
    }

    public final void hideNotify() {
        SoundManager.setSoundEnabled(false);
        // Only active play that is not locked is paused. This runs on the event thread, so the
        // game thread pauses on its next frame (GameProgress.pauseGame): it halves the volume,
        // which going back to the game or aborting doubles back, and loads the menu texts.
        if (state == 7 && !GameProgress.menuLocked) {
            GameProgress.hidePending = true;
        }
    }

    /**
     * Opens the mission resource named from ResourceManager.getFilePrefix(), the word mission, the
     * mission number and .mis. Mission 3 gives the prefix followed by mission3.mis, at the root of
     * the resource path.
     */
    public final DataInputStream getMissionStream() {
        return new DataInputStream(SherlockHolmesMidlet.ms_vMIDlet.getClass()
                .getResourceAsStream("/" + ResourceManager.getFilePrefix() + "mission" + GameProgress.getMissionNumber() + ".mis"));
    }
}
