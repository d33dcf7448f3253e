/*
 * Runs the app as a screen state machine driven by setScreen, which is called once per frame.
 * keyEvent buffers at most one key. setScreen then passes that key to handleKey, applies a pending
 * top-level screen change through switchScreen, and enters a pending menu sub-screen through
 * enterScreen. After that it runs one logic tick of at least 25 ms for the current screen, and
 * paint draws whatever screen is current. Menu sub-screens are MenuScreen objects built on demand
 * in buildScreen and held in screens. All state is static and shared, mostly through the slots of
 * counters, and part of it is kept in record "s" by saveState and loadState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTriangle extends BaseMidlet {

    /**
     * Set once the whole codeSequence has been typed on screen 2. After that, addValue records
     * nothing and the action-0 path in handleKey goes to update(0).
     */
    public static boolean codeEntered;
    /**
     * Count of codeSequence entries matched so far. It goes back to 0 on a wrong key and after a
     * full match.
     */
    private static int codeIndex;
    private static byte[] codeSequence = new byte[]{50, 54, 50, 52, 51, 54, 56};
    /**
     * Top-level screen that switchScreen moves to on the next setScreen call. A value of 1 means
     * no change is pending, and switchScreen puts it back to 1 after each switch.
     */
    private static int nextScreen;
    public static int currentScreen;
    /**
     * Option passed to the last newGame call, so a confirmation on sub-screen 21 or 22 can start
     * the same kind of game.
     */
    private static int lastOption;
    /**
     * Picks the game module for screen 5: 2 sends keys, ticks and painting to Game, and any other
     * value sends them to KeptGame.
     */
    public static int subMode;
    private static int lastSubMode;
    /**
     * Cached between visits to screen 8, and dropped only when PageScreen.update returns 1.
     */
    private static Image[] pageImages;
    public static boolean hasExtra;
    public static long now;
    public static long lastTick;
    public static int elapsed;
    private static Image sharedImage;
    private static int keyCode;
    private static int keyAction;
    private static boolean keyPending;
    private static boolean keyRepeat;
    /**
     * Indexed by sub-screen id, 0 to 22. A null entry is built the next time its sub-screen is
     * entered.
     */
    private static MenuScreen[] screens = new MenuScreen[23];
    /**
     * For each sub-screen, the sub-screen that was active when it was first entered. Back and
     * cancel choices in processMenuItem go there.
     */
    private static int[] returnScreens = new int[23];
    /**
     * Sub-screen that setScreen enters once screen 2 is current. A value of 0 means none is
     * waiting.
     */
    private static int pendingScreen;
    /**
     * Id of the sub-screen shown on screen 2. handleKey, processMenuItem and paint all index
     * screens with it.
     */
    private static int activeIndex;
    private static Hashtable iconCache;
    /**
     * Entry 0 is drawn on screen 3, entry 2 on screen 4, and entry 1 fills the image row of
     * sub-screen 2.
     */
    private static Image[] introImages;
    private static Image background;
    private static Image avatar;
    private static Image overlay;
    /**
     * Shared slots: 0 is the loading step, 1 skips the language list, 2 asks loadScreen to drop
     * the kept game, 3 holds milliseconds on screens 3 and 4, 4 is the language index, 5 marks a
     * game left from sub-screen 5, 6 asks paint for a progress overlay, 7 is the key lockout in
     * ticks, 8 and 9 route after screens 9 and 10, and 10 is the menu sound state.
     */
    private static int[] counters = new int[11];
    /**
     * Written to and read from record "s", and raised by one in loadScreen when counters[2] is 1.
     * It starts at 1 when no record exists.
     */
    private static int loadCount;
    private static int[] savedScores = new int[5];
    /**
     * Row 0 fills the table on sub-screen 15 and row 1 the table on sub-screen 16.
     */
    private static int[][] savedValues = new int[2][5];
    /**
     * Created only when PlatformUtil.getConfig(3) is not null. Screen 7 and addValue use it.
     */
    private static ScoreList scoreList;
    private static TrialScreen menuScreen;

    /**
     * Sends the buffered key either to the code check, to the shortcut that calls update(0), or to
     * the handler of the current top-level screen.
     */
    private static final void handleKey() {
        int gameAction = PlatformUtil.mapKey(keyCode);
        // Typing the key sequence on the menu unlocks the hidden screen.
        if (keyAction == 0 && currentScreen == 2) {
            // The raw key code is compared with the sequence, not the mapped game action.
            if (keyCode == codeSequence[codeIndex]) {
                ++codeIndex;
                if (codeIndex == codeSequence.length) {
                    codeIndex = 0;
                    codeEntered = true;
                    // Sub-screen 20 is an info screen built by buildInfoScreen(41, 41).
                    gotoScreen(20);
                    return;
                }
            } else {
                codeIndex = 0;
            }
        }

        // Once codeEntered is set, an action-0 key whose game action is KEY_NUM0 goes straight to
        // BaseMidlet.getInstance().update(0) and is not sent to the current screen.
        if (codeEntered && keyAction == 0 && gameAction == Canvas.KEY_NUM0) {
            PlatformUtil.stopMusic();
            PlatformUtil.stopEffect();
            BaseMidlet.getInstance().update(0);
        } else {
            switch (currentScreen) {
                case 2:
                    // On the language list, sub-screen 1, soft label 0 follows the highlighted row
                    // and shows the second column of that language's entry.
                    screens[activeIndex].keyEvent(keyCode, keyAction);
                    if (activeIndex == 1) {
                        int selected = screens[1].selected;
                        PlatformUtil.setSoftLabel(0, PlatformUtil.getLanguages()[selected][1]);
                    }
                    break;
                case 3:
                case 4:
                    if (keyAction == 0) {
                        // Setting 0xFFFF (65535) puts counters[3] past both the 3000 ms limit of
                        // screen 3 and the 8600 ms limit of screen 4. The next tick then ends the
                        // screen as if its time had run out.
                        counters[3] = 0xFFFF;
                    }
                    break;
                case 5:
                    if (subMode == 2) {
                        Game.keyEvent(keyCode, keyAction);
                    } else {
                        KeptGame.keyEvent(keyCode, keyAction);
                    }
                    break;
                case 6:
                    SmsScreen.keyEvent(keyCode, keyAction);
                    break;
                case 7:
                    scoreList.keyEvent(keyCode, keyAction);
                    break;
                case 8:
                    PageScreen.keyEvent(keyCode, keyAction);
                    break;
                case 9:
                case 10:
                    menuScreen.keyEvent(keyCode, keyAction);
                    break;
            }
        }
    }

    /**
     * Only one key is buffered between ticks. Action 2 is ignored, and so are all keys while
     * counters[7] is above 0. A later action 1 for the same key whose buffered action is 0 marks
     * it as repeating, and setScreen then feeds it back in as action 1.
     */
    public final void keyEvent(int key, int action) {
        if (action != 2 && counters[7] <= 0) {
            // While a key is pending, a new key is not stored, so only the first key between two
            // ticks is handled.
            if (!keyPending) {
                keyCode = key;
                keyAction = action;
                keyPending = true;
                keyRepeat = false;
            }

            // The flag is only raised here and is cleared when a new key is buffered. For example,
            // key 5 with action 0 followed by key 5 with action 1 sets it, but key 6 with action 1
            // does not.
            keyRepeat |= key == keyCode && keyAction == 0 && action == 1;
        }

    }

    /**
     * Called at loading step 70. hasExtra becomes true only when the scene id is 4, and it later
     * decides which text sub-screen 10 uses.
     */
    private static final void initMenus() {
        if (PlatformUtil.getConfig(3) != null) {
            scoreList = PlatformUtil.newScoreList();
        }

        menuScreen = PlatformUtil.getScreen();
        hasExtra = menuScreen.getSceneId() == 4;
    }

    /**
     * Builds four pages from string ids. The fourth page has no image. The three images are loaded
     * once and reused until screen 8 ends with result 1.
     */
    private static final void loadPages() {
        String[] titles = new String[]{PlatformUtil.getString(124), PlatformUtil.getString(125), PlatformUtil.getString(126), PlatformUtil.getString(174)};
        String[] texts = new String[]{PlatformUtil.getString(127), PlatformUtil.getString(128), PlatformUtil.getString(129), PlatformUtil.getString(143)};
        if (pageImages == null) {
            pageImages = new Image[]{PlatformUtil.loadImage(65543), PlatformUtil.loadImage(65544), PlatformUtil.loadImage(65545), null};
        }

        PageScreen.setPages(titles, null, texts, pageImages);
    }

    /**
     * Mode 0 clears the flags in Game and KeptGame and resumes the game if screen 5 is showing.
     * Mode 1 sets counters[10] only on menu sub-screens other than 1, 2, 4, 5 and 6. Mode 2 goes to
     * screen 0, and mode 5 goes to screen 9.
     */
    public final void update(int mode) {
        // Every mode except 0 moves the KeptGame backdrop and lays Game out again before the
        // mode-specific step.
        if (mode != 0) {
            KeptGame.moveBackdrop();
            Game.layout();
        }

        if (mode == 2) {
            setNextScreen(0);
        } else if (mode == 0) {
            Game.dropAsked = false;
            KeptGame.backdropMoving = false;
            MenuScreen.dropResult();
            if (currentScreen == 5) {
                startGame();
            }

            counters[10] = 0;
        } else if (mode == 1) {
            // counters[10] set to 1 asks processMenuItem to play sound 65555 on the next tick
            // and then set it to 2, so the sound is played once.
            if (currentScreen == 2 && activeIndex != 5 && activeIndex != 6 && activeIndex != 2 && activeIndex != 1 && activeIndex != 4) {
                counters[10] = 1;
            }
        } else if (mode == 5) {
            setNextScreen(9);
            // With counters[8] at 2 and counters[9] at 3, the end of screen 9 enters menu
            // sub-screen 3 through gotoScreen(counters[9]).
            counters[8] = 2;
            counters[9] = 3;
        }

    }

    /**
     * Called after a language is chosen from sub-screen 7. It shows again any message Game has
     * marked as shown, then completes whichever game module has reached 100 percent.
     */
    private static final void updateMessage() {
        if (Game.messageShown != 0) {
            Game.messageShown = 0;
            Game.showMessage(Game.messageId, Game.messageBox[2], Game.messageBox[3], Game.messageValues, Game.messageBox[4]);
        }

        if (subMode == 2) {
            if (Game.percent >= 100) {
                Game.complete();
            }
        } else if (KeptGame.percent >= 100) {
            KeptGame.complete();
        }

    }

    /**
     * Restarts the tick clock so that time spent on slow work, such as saving or building screens,
     * is not counted as elapsed time on the next logic tick.
     */
    public static final void resetTimer() {
        BaseMidlet.getInstance().resetTiming();
        lastTick = System.currentTimeMillis();
    }

    public final String[][] getMenuItems() {
        return new String[][]{{PlatformUtil.getString(7)}, {PlatformUtil.getString(8)}};
    }

    /**
     * Formats a value as plain decimal text.
     */
    public final String getText(int value) {
        return Integer.toString(value);
    }

    /**
     * The incoming step is replaced inside the tick by the measured elapsed time, clamped to 200
     * ms.
     */
    public final void setScreen(int step) {
        if (currentScreen != 5) {
            BaseMidlet.skipFrame();
        }

        // The key is handled before any screen change in the same call, so it acts on the screen
        // that was visible when it was pressed.
        if (keyPending) {
            handleKey();
            keyPending = false;
            if (keyRepeat) {
                // A repeating key is buffered again as action 1. On the next frame it is delivered
                // with action 1, and because its stored action is then 1 it does not mark itself
                // as repeating again.
                keyEvent(keyCode, 1);
            }
        }

        // A value of 1 means no switch is pending. Going to screen 2 with sub-screen 3 pending
        // sets counters[10] to 1, so the menu sound starts on the first menu tick.
        if (nextScreen != 1) {
            if (nextScreen == 2 && pendingScreen == 3) {
                counters[10] = 1;
            }

            // After a switch, keys are locked out for two logic ticks, since counters[7] drops by
            // one per tick.
            counters[7] = 2;
            switchScreen();
        }

        // Runs in the same call as the switch, so gotoScreen takes effect on one frame: switch to
        // screen 2, then build and enter the sub-screen.
        if (currentScreen == 2 && pendingScreen != 0) {
            counters[7] = 2;
            enterScreen();
        }

        now = System.currentTimeMillis();
        // Logic runs only once 25 ms have passed. For example, 40 ms gives elapsed 40 and step 40,
        // while a 500 ms stall gives elapsed 500 but step 200. Screens 3 and 4 and the menus use
        // elapsed, and the game modules use the clamped step.
        if ((int) (now - lastTick) >= 25) {
            elapsed = (int) (now - lastTick);
            step = Math.min(elapsed, 200);
            lastTick = now;
            if (currentScreen != 5) {
                // The menu backdrop keeps moving on every screen except the game.
                KeptGame.backdropTime += step;
            }

            int result;
            switch (currentScreen) {
                case 0:
                    updateInit();
                    break;
                case 2:
                    processMenuItem();
                    break;
                case 3:
                    // Screen 3 is shown for 3000 ms and then top-level screen 4. Screen 4 is shown
                    // for 8600 ms and then menu sub-screen 3, which is a different number space.
                    counters[3] += elapsed;
                    if (counters[3] >= 3000) {
                        setNextScreen(4);
                    }
                    break;
                case 4:
                    counters[3] += elapsed;
                    if (counters[3] >= 8600) {
                        gotoScreen(3);
                    }
                    break;
                case 5:
                    if (subMode == 2) {
                        Game.update(step);
                    } else {
                        KeptGame.update(step);
                    }
                    break;
                case 6:
                    // A nonzero result from SmsScreen clears its message and returns to sub-screen
                    // 3.
                    if (SmsScreen.update(step) != 0) {
                        SmsScreen.setMessage(null);
                        gotoScreen(3);
                    }
                    break;
                case 7:
                    if (scoreList.update(step) == 1) {
                        gotoScreen(3);
                    }
                    break;
                case 8:
                    // Result 1 also drops the cached page images, so the next visit loads them
                    // again.
                    if ((result = PageScreen.update(step)) != 0) {
                        if (result == 1) {
                            pageImages = null;
                        }

                        PageScreen.setPages(null, null, null, null);
                        gotoScreen(3);
                    }
                    break;
                case 9:
                case 10:
                    if ((result = menuScreen.update(step)) != 0) {
                        hasExtra = result == 4;
                        // Sub-screen 10 is dropped because its text depends on hasExtra, which has
                        // just changed, so it is rebuilt on its next entry.
                        screens[10] = null;
                        // counters[8] picks the next step. 5 with result 3 enters sub-screen 3, 2
                        // enters sub-screen counters[9], and any other value, such as 5 with
                        // another result, is used as the next top-level screen.
                        if (result == 3 && counters[8] == 5) {
                            gotoScreen(3);
                        } else if (counters[8] == 2) {
                            gotoScreen(counters[9]);
                        } else {
                            setNextScreen(counters[8]);
                        }
                    }
                    break;
            }

            // counters[7] counts down once per logic tick. Key input in keyEvent is accepted only
            // while it is 0 or below.
            --counters[7];
        }

    }

    /**
     * Requests a top-level switch for the next setScreen call. counters[6] makes paint draw the
     * progress overlay once, and counters[3] restarts the timer of screens 3 and 4.
     */
    public static final void setNextScreen(int screen) {
        counters[6] = 1;
        PlatformUtil.hideKeys();
        counters[3] = 0;
        nextScreen = screen;
    }

    /**
     * Sub-screens live inside top-level screen 2. This switches to screen 2 and then enters screen
     * `screen` from setScreen on the next tick.
     */
    public static final void gotoScreen(int screen) {
        setNextScreen(2);
        pendingScreen = screen;
    }

    /**
     * When Game.leftForMenu is set, this only clears the flag and does not enter the game.
     * lastSubMode records which game was started, so switchScreen can call KeptGame.resume only for
     * sub-mode 1.
     */
    public static final void startGame() {
        // Stops music, pauses Game and moves to menu sub-screen 5, whose rows 107 and 110 resume
        // or restart the game. update(0) calls it when screen 5 is current.
        PlatformUtil.stopMusic();
        if (!Game.leftForMenu) {
            resetMenu();
            Game.pause();
            if (subMode == 1 && KeptGame.state == 11 && KeptGame.changed == 2) {
                KeptGame.keep();
                KeptGame.state = 4;
            }

            PlatformUtil.vibrate(0);
            lastSubMode = subMode;
            gotoScreen(5);
        }

        Game.leftForMenu = false;
    }

    /**
     * Makes pendingScreen the active sub-screen: records its return target, builds it if needed,
     * fills score rows and resets it.
     */
    private static final void enterScreen() {
        // The return target is stored only once. If sub-screen 6 is first entered from 3, later
        // entries from 5 still go back to 3.
        if (returnScreens[pendingScreen] == 0) {
            returnScreens[pendingScreen] = activeIndex;
        }

        activeIndex = pendingScreen;
        buildScreen(activeIndex);
        // The confirmation sub-screens 4, 5 and 6 run without music.
        if (activeIndex == 5 || activeIndex == 6 || activeIndex == 4) {
            PlatformUtil.stopMusic();
        }

        // Sub-screen 3 drops the images and screen objects used by sub-screens 1 and 2.
        // Sub-screens 1 and 2 read introImages when they are built, so introImages must be loaded
        // again before either of them is rebuilt.
        if (activeIndex == 3) {
            introImages = null;
            screens[1] = null;
            screens[2] = null;
        }

        updateScores();
        // menuScreen gets command 6 each time the pause sub-screen 5 is entered.
        if (activeIndex == 5 && menuScreen != null) {
            menuScreen.handleCommand(6);
        }

        // Reset runs after buildScreen and updateScores, so it works on the final rows.
        screens[activeIndex].reset();
        // Cleared so that setScreen does not enter the same sub-screen again on the next frame.
        pendingScreen = 0;
        resetTimer();
    }

    private static final void switchScreen() {
        // Case 3 falls through into case 0 on purpose. Both reset the loading step counters[0], and
        // case 3 also calls PlatformUtil.hideKeys first. Case 9 has no break because it is the last
        // case.
        switch (nextScreen) {
            case 3:
                PlatformUtil.hideKeys();
            case 0:
                counters[0] = 0;
                break;
            case 4:
                // Screen 4 plays sound 65553 once. counters[10] set to 2 keeps processMenuItem
                // from starting sound 65555.
                playSound(65553, 1);
                counters[10] = 2;
                break;
            case 5:
                counters[10] = 1;
                // counters[5] is cleared every time screen 5 is entered. Its old value decides
                // whether KeptGame.resume runs for sub-mode 1.
                if (counters[5] != 0 && lastSubMode == 1) {
                    KeptGame.resume();
                }

                counters[5] = 0;
                break;
            case 6:
            case 10:
                PlatformUtil.stopMusic();
                counters[10] = 1;
                initSms();
                break;
            case 7:
                PlatformUtil.stopMusic();
                counters[10] = 1;
                scoreList.show();
                scoreList.select(0);
                scoreList.update(1);
                break;
            case 8:
                PlatformUtil.stopMusic();
                counters[10] = 1;
                loadPages();
                break;
            case 9:
                PlatformUtil.stopMusic();
                counters[10] = 1;
        }

        // nextScreen goes back to 1 so the switch runs only once. The timer reset keeps the switch
        // time out of the first tick of the new screen.
        currentScreen = nextScreen;
        nextScreen = 1;
        resetTimer();
    }

    /**
     * Sets up SMS screen 6 or 10 with the text from string 32.
     */
    private static final void initSms() {
        SmsScreen.initScreens();
        SmsScreen.setMessage(PlatformUtil.getString(32));
    }

    private static final void newGame(int option) {
        lastOption = option;
        // Starting a new game while a sub-mode 2 game is in progress, and Game.percent is at least
        // 100, first shows confirmation sub-screen 21 or 22. lastOption keeps the option, so a
        // confirmation from there clears counters[5] and calls newGame again.
        if (counters[5] != 0 && subMode == 2 && Game.percent >= 100) {
            if (Game.placeCount != 45) {
                gotoScreen(21);
                return;
            }

            if (Game.figuresShown != 1) {
                gotoScreen(22);
                return;
            }
        }

        // Option 102 starts sub-mode 1, and any other option starts sub-mode 2. If
        // menuScreen.handleCommand(3) is true, screen 9 is shown first. counters[8] set to 5 then
        // leads on to screen 5, or back to sub-screen 3 when the result is 3.
        if (option == 102) {
            subMode = 1;
            // A kept game is restored when one exists. If restoring fails, its state goes back to
            // 0.
            if (KeptGame.kept) {
                if (!KeptGame.restore()) {
                    KeptGame.state = 0;
                }
            } else {
                // With no kept game, the KeptGame fields get their starting values before setUp.
                KeptGame.ended = false;
                KeptGame.keptBlocks = -1;
                KeptGame.blocks = 0;
                KeptGame.state = 6;
                KeptGame.saved[8] = 0;
            }

            KeptGame.setUp();
            if (menuScreen.handleCommand(3)) {
                counters[8] = 5;
                setNextScreen(9);
            } else {
                setNextScreen(5);
            }

            // KeptGame.play runs after the routing choice, so it starts whether screen 9 or screen
            // 5 comes next.
            KeptGame.play();
        } else {
            subMode = 2;
            // Sets placeCount to 45, the value that the confirmation check above compares against.
            Game.placeCount = 45;
            Game.newGame();
            if (menuScreen.handleCommand(3)) {
                counters[8] = 5;
                setNextScreen(9);
            } else {
                setNextScreen(5);
            }
        }

    }

    /**
     * Runs the menu tick while screen 2 is current. It passes elapsed to the active sub-screen and
     * acts on the [kind, value] pair it returns.
     */
    private static final void processMenuItem() {
        MenuScreen screen = screens[activeIndex];
        int[] result = screen.update(elapsed);
        // This plays sound 65555 once on entering a plain menu sub-screen, when counters[10] is
        // 1. Setting counters[10] to 2 prevents it from being sent again on later ticks.
        if (currentScreen == 2 && activeIndex != 2 && activeIndex != 1 && activeIndex != 5 && activeIndex != 6 && activeIndex != 7 && activeIndex != 4 && pendingScreen == 0 && counters[10] == 1) {
            playSound(65555, -1);
            counters[10] = 2;
        }

        if (result != null) {
            int value;
            switch (result[0]) {
                // Kind 0 is a soft-key choice. On the sub-screens set up with setSoftKey(2, 0) and
                // setSoftKey(7, 1), a value of 2 takes the confirming branch.
                case 0:
                    value = result[1];
                    switch (activeIndex) {
                        // On sub-screen 2, a value of 2 turns sound on at level 3 if it was off,
                        // and any other value turns it off. Then state is saved and top-level
                        // screen 3 comes next.
                        case 2:
                            if (value == 2) {
                                if (PlatformUtil.getSoundLevel() == 0) {
                                    PlatformUtil.setSoundLevel(3);
                                    PlatformUtil.applySoundLevel(3);
                                }
                            } else {
                                PlatformUtil.setSoundLevel(0);
                                PlatformUtil.applySoundLevel(0);
                            }

                            // The -1 pending value does nothing while screens 3 and 4 are current,
                            // because enterScreen runs only on screen 2. gotoScreen replaces it
                            // before screen 2 returns.
                            loadScreen(3, -1);
                            break;
                        // Any soft-key choice on sub-screen 3 opens sub-screen 4, where a value of
                        // 2 sets quitRequested.
                        case 3:
                            gotoScreen(4);
                            break;
                        case 4:
                        case 17:
                            if (value == 2) {
                                BaseMidlet.getInstance().quitRequested = true;
                            } else {
                                gotoScreen(returnScreens[activeIndex]);
                            }
                            break;
                        case 5:
                            // Leaving the pause sub-screen sets counters[5]. Sub-screen 3 then
                            // offers row 107, and newGame may ask for confirmation.
                            menuScreen.handleCommand(5);
                            counters[5] = 1;
                            loadScreen(2, 3);
                            break;
                        case 6:
                            loadScreen(2, returnScreens[activeIndex]);
                            break;
                        case 8:
                            if (value == 2) {
                                // counters[2] set to 1 makes loadScreen drop the kept game, clear
                                // Game.completed and raise loadCount before saving.
                                counters[2] = 1;
                                loadScreen(2, 3);
                            } else {
                                gotoScreen(returnScreens[activeIndex]);
                            }
                            break;
                        case 21:
                            if (value == 2) {
                                counters[5] = 0;
                                newGame(lastOption);
                            } else {
                                gotoScreen(returnScreens[activeIndex]);
                            }
                            break;
                        case 22:
                            if (value == 2) {
                                counters[5] = 0;
                                newGame(lastOption);
                            } else {
                                gotoScreen(returnScreens[activeIndex]);
                            }
                            break;
                        default:
                            // A value of 5 is the back choice on sub-screens set up with
                            // setSoftKey(5, 1).
                            if (value == 5) {
                                gotoScreen(returnScreens[activeIndex]);
                            }
                    }
                    break;
                // Kind 1 is an activated row, and value is the id given to addItem or addOption.
                case 1:
                    value = result[1];
                    // Ids from 1 to 22 open that sub-screen, and ids 100 and above are actions.
                    // For example, row id 6 on sub-screen 3 opens sub-screen 6.
                    if (value > 0 && value < 23) {
                        gotoScreen(value);
                    } else if (value == 103) {
                        setNextScreen(7);
                    } else if (value == 104) {
                        setNextScreen(8);
                    } else if (value == 105) {
                        setNextScreen(6);
                    } else if (value == 109) {
                        // Row 109 exists only when menuScreen.getHelpText returned text. Screen 9
                        // is shown only when handleCommand(4) is true.
                        if (menuScreen.handleCommand(4)) {
                            counters[8] = 2;
                            counters[9] = 3;
                            setNextScreen(9);
                        }
                    } else if (value == 110) {
                        // Row 110 is added to sub-screen 5 only when subMode is 2. It restarts
                        // Game and shows screen 9 only when handleCommand(3) is true.
                        Game.newGame();
                        if (menuScreen.handleCommand(3)) {
                            counters[8] = 5;
                            setNextScreen(9);
                        }
                    } else if (value == 102) {
                        newGame(102);
                    } else if (value == 108) {
                        newGame(108);
                        // Restarts the tick clock after newGame, whose loading would otherwise
                        // count toward the first tick.
                        resetTimer();
                    } else if (value == 107) {
                        // Resumes the game that subMode points to and switches to screen 5.
                        menuScreen.handleCommand(7);
                        setNextScreen(5);
                        if (subMode == 2) {
                            Game.resume();
                        } else {
                            KeptGame.resume();
                        }
                    } else if (value == 106) {
                        // Option row 2 sets the sound level. When the new level is not 0, stopMusic
                        // and stopEffect run before applySoundLevel, and then playSound(65556, 1)
                        // plays as feedback.
                        PlatformUtil.setSoundLevel(screen.getValue(2));
                        boolean enabled = PlatformUtil.getSoundLevel() != 0;

                        if (enabled) {
                            PlatformUtil.stopMusic();
                            PlatformUtil.stopEffect();
                        }

                        PlatformUtil.applySoundLevel(PlatformUtil.getSoundLevel());
                        if (enabled) {
                            PlatformUtil.playSound(65556, 1);
                        }
                    } else if (value == 114) {
                        // Row 3 switches vibration, and turning it on gives a 200 ms vibration as
                        // feedback.
                        boolean on = screen.getValue(3) != 0;
                        PlatformUtil.setVibration(on);
                        if (on) {
                            PlatformUtil.vibrate(200);
                        }
                    } else if (value == 100) {
                        // Choice from the first-run language list. Keys are bound again to pick up
                        // strings in the new language, and checkEnd then routes to sub-screen 2 or
                        // screen 9.
                        counters[4] = screen.selected;
                        PlatformUtil.setLanguage(counters[4]);
                        bindKeys();
                        checkEnd();
                    } else if (value == 101) {
                        // Choice from the settings list on sub-screen 7. State is saved, the
                        // return goes to sub-screen 6, and every cached screen is dropped so each
                        // is rebuilt in the new language.
                        counters[4] = screen.selected;
                        PlatformUtil.setLanguage(counters[4]);
                        loadScreen(2, 6);
                        bindKeys();
                        screens = new MenuScreen[23];
                        // activeIndex is still 7 until enterScreen runs on the next frame.
                        // Rebuilding sub-screen 7 now keeps paint and the option refresh from
                        // reading a null entry.
                        buildScreen(7);
                        updateMessage();
                    }
                    break;
            }
        }

        // Runs every menu tick, so the sound and vibration rows keep matching the platform
        // settings after any change made above.
        updateOptionRows();
    }

    /**
     * Locks keys for two ticks, asks for one progress overlay, and clears held key states, so a
     * key pressed during a switch does not leak into the next screen.
     */
    public static final void resetMenu() {
        counters[7] = 2;
        PlatformUtil.hideKeys();
        counters[6] = 1;
        PlatformUtil.clearKeyStates();
    }

    /**
     * Loading runs one step per tick while counters[0] moves from 0 to 100 in tens. Steps 0 and 90
     * do no work, so loading takes ten ticks, and paint draws counters[0] as progress.
     */
    private static final void updateInit() {
        int step = counters[0];
        if (step == 10) {
            Icon.clearCache();
            Game.initFonts();
            PlatformUtil.setSoftFont(Game.smallFont);
            // loadState must run before bindKeys and the later steps because it sets counters[4]
            // and the level values that those steps use.
            loadState();
            bindKeys();
        } else if (step == 20) {
            // These images are used by sub-screen 2 and screens 3 and 4. Sub-screen 3 drops them
            // later.
            introImages = new Image[]{PlatformUtil.loadImage(65540), Icon.getImage(196617), PlatformUtil.loadImage(65539)};
            overlay = PlatformUtil.loadImage(65537);
        } else if (step == 30) {
            loadSounds();
        } else if (step == 40) {
            // Loads the number table into Game starting at 38. Sub-screen 19 later reads
            // Game.data[38] to Game.data[44].
            Game.setData(PlatformUtil.loadNumbers(65536), 38);
        } else if (step == 50) {
            KeptGame.resetBackdrop();
            KeptGame.readKept();
        } else if (step == 60) {
            KeptGame.readPercent();
            Game.fill(false);
        } else if (step == 70) {
            initMenus();
        } else if (step == 80) {
            background = Icon.getImage(589827);
        }

        counters[0] += 10;
        // On reaching 100, a first run with counters[1] still 0 shows the language list on
        // sub-screen 1. Otherwise checkEnd decides.
        if (counters[0] == 100) {
            if (counters[1] == 0) {
                gotoScreen(1);
            } else {
                checkEnd();
            }
        }

    }

    /**
     * If menuScreen.handleCommand(2) is true, screen 9 is shown first. counters[8] set to 2 with
     * counters[9] set to 2 then enters sub-screen 2 instead of going there directly.
     */
    private static final void checkEnd() {
        if (menuScreen.handleCommand(2)) {
            setNextScreen(9);
            counters[8] = 2;
            counters[9] = 2;
        } else {
            gotoScreen(2);
        }

    }

    /**
     * Saves state and sets the next top-level screen and pending sub-screen directly. switchScreen
     * and enterScreen act on them during the next frame.
     */
    public static final void loadScreen(int next, int pending) {
        // Game.streak is cleared and keys are locked before anything is saved.
        Game.streak = 0;
        resetMenu();
        if (counters[2] == 1) {
            ++loadCount;
            KeptGame.drop();
            Game.completed = false;
            counters[2] = 0;
            counters[5] = 0;
        }

        // PlatformUtil.setPainting(false) and setPainting(true) are called around KeptGame.save().
        // saveState runs after KeptGame.save(), so the saved data includes its effects.
        PlatformUtil.setPainting(false);
        KeptGame.save();
        PlatformUtil.setPainting(true);
        saveState();
        resetTimer();
        nextScreen = next;
        pendingScreen = pending;
    }

    private static final void updateOptionRows() {
        int level = PlatformUtil.getSoundLevel();
        // The option rows have two choices, so any sound level above 1 is shown as choice 1. For
        // example, level 3 shows as 1.
        level = Math.min(level, 1);
        int index = 6;

        // Refreshes the option rows of screens 6 and 5.
        for (int remaining = 2; --remaining >= 0; index = 5) {
            MenuScreen screen;
            if ((screen = screens[index]) != null) {
                screen.setValue(2, level);
                screen.setValue(3, PlatformUtil.isVibration() ? 1 : 0);
            }
        }

    }

    /**
     * The record layout must match loadState in order: a boolean, two bytes, a boolean, an int,
     * then five index and int-triple groups from index 4 down to 0, then 13 bytes of KeptGame.saved
     * from index 12 down to 0. write() keeps only the low 8 bits, so counters[4] and the level must
     * stay between 0 and 255.
     */
    private static final void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeBoolean(Game.completed);
            out.write(PlatformUtil.getSoundLevel());
            out.write(counters[4]);
            out.writeBoolean(PlatformUtil.isVibration());
            out.writeInt(loadCount);

            byte counter;
            // The update clause writes savedValues[1] after the body, so each index writes score,
            // value 0 and value 1, for index 4 down to 0.
            for (counter = 5; --counter >= 0; out.writeInt(savedValues[1][counter])) {
                out.writeInt(savedScores[counter]);
                out.writeInt(savedValues[0][counter]);
            }

            for (counter = 13; --counter >= 0;) {
                out.writeByte(KeptGame.saved[counter]);
            }

            out.close();
        } catch (Exception ignored) {
        }

        // The record is written after the try block, using whatever bytes the stream holds at that
        // point.
        PlatformUtil.writeRecord("s", bytes.toByteArray());
    }

    /**
     * Sounds are played only when PlatformUtil.getSoundLevel() is not 0. The method always returns
     * true. A sound of -1 runs PlatformUtil.stopMusic(), and any other sound goes to
     * PlatformUtil.playSound with loops.
     */
    public static final boolean playSound(int sound, int loops) {
        if (PlatformUtil.getSoundLevel() != 0) {
            // Any running effect is stopped before the new sound starts.
            stopSound(-1);
            if (sound == -1) {
                PlatformUtil.stopMusic();
            } else {
                PlatformUtil.playSound(sound, loops);
            }
        }

        return true;
    }

    /**
     * -1 stops the current effect. Any other id is stopped through PlatformUtil.stopSound with 1.
     */
    public static final void stopSound(int sound) {
        if (sound == -1) {
            PlatformUtil.stopEffect();
        } else {
            PlatformUtil.stopSound(sound, 1);
        }

    }

    /**
     * Values below 1 are raised to 1. Nothing is added once codeEntered or hasExtra is set, or
     * when PlatformUtil.getConfig(3) returns null.
     */
    public static final void addValue(int value) {
        if (PlatformUtil.getConfig(3) != null && !codeEntered) {
            if (hasExtra) {
                return;
            }

            value = Math.max(1, value);
            // Adds an entry at -1 holding a single value, then restarts the tick clock so the time
            // spent adding is not counted as elapsed.
            scoreList.add(-1, new int[]{value}, null);
            resetTimer();
        }

    }

    /**
     * Sets defaults first: sound level 3, vibration on, loadCount 1 and the phone language. With
     * no record these values stay.
     */
    private static final void loadState() {
        byte[] data = PlatformUtil.readRecord("s");
        PlatformUtil.setSoundLevel(3);
        PlatformUtil.applySoundLevel(3);
        PlatformUtil.setVibration(true);
        loadCount = 1;
        counters[4] = PlatformUtil.getPhoneLanguage();
        counters[1] = 0;
        // The language list is skipped when config 7 exists or only one language is offered. Any
        // saved record skips it too.
        if (PlatformUtil.getConfig(7) != null || PlatformUtil.getLanguages().length == 1) {
            counters[1] = 1;
        }

        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                Game.completed = in.readBoolean();
                // read() returns a single byte from 0 to 255, matching the write() calls in
                // saveState.
                PlatformUtil.setSoundLevel(in.read());
                PlatformUtil.applySoundLevel(PlatformUtil.getSoundLevel());
                counters[1] = 1;
                counters[4] = in.read();
                PlatformUtil.setLanguage(counters[4]);
                PlatformUtil.setVibration(in.readBoolean());
                loadCount = in.readInt();

                int counter;
                // Reads the same order that saveState writes: score, value 0 and value 1 for index
                // 4 down to 0.
                for (counter = 5; --counter >= 0; savedValues[1][counter] = in.readInt()) {
                    savedScores[counter] = in.readInt();
                    savedValues[0][counter] = in.readInt();
                }

                for (counter = 13; --counter >= 0;) {
                    KeptGame.saved[counter] = in.readByte();
                }

                // If reading fails partway, the fields read before the failure keep their new
                // values and the rest keep their defaults.
                in.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Draws the shared backdrop for screens 6, 7 and 8: a gradient fill, the background image
     * tiled over the whole screen, and the overlay centred on request. Shifting width and height
     * right by one halves them.
     */
    public static final void drawScene(Graphics graphics, boolean withOverlay) {
        int height = PlatformUtil.screenHeight();
        int width = PlatformUtil.screenWidth();
        MenuScreen.fillGradient(graphics, 0, 13670964, 6699277, 1);
        Game.drawTiled(graphics, background, 0, 0, width, height);
        if (withOverlay) {
            graphics.drawImage(overlay, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    public final void paint(Graphics graphics) {
        int width = PlatformUtil.screenWidth();
        int height = PlatformUtil.screenHeight();
        switch (currentScreen) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, height);
                MenuScreen.drawProgress(graphics, counters[0], true);
                break;
            case 2:
                // The sub-screen sits at the bottom. With height 320, screen height 200 and margin
                // 20, it is painted at y = 320 - 220 = 100.
                int screenHeight = screens[activeIndex].height;
                int offset = screenHeight + PlatformUtil.getMargin();
                // Sub-screens 1 and 2 get a plain fill, and every other sub-screen draws over the
                // moving KeptGame backdrop.
                if (activeIndex != 1 && activeIndex != 2) {
                    KeptGame.paintBackdrop(graphics);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, width, height);
                }

                screens[activeIndex].paint(graphics, 0, height - offset);
                break;
            case 3:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(introImages[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(introImages[2], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 5:
                if (subMode == 2) {
                    Game.paint(graphics);
                } else {
                    KeptGame.paint(graphics);
                }
                break;
            case 6:
                drawScene(graphics, false);
                SmsScreen.paint(graphics);
                break;
            case 7:
                drawScene(graphics, false);
                scoreList.paint(graphics);
                break;
            case 8:
                drawScene(graphics, false);
                PageScreen.paint(graphics);
                break;
            case 9:
            case 10:
                menuScreen.paint(graphics);
                break;
        }

        // The overlay is drawn on one frame after a switch request. It is skipped on the loading
        // screen, which already draws progress, but the flag is still cleared there.
        if (counters[6] == 1) {
            if (currentScreen != 0) {
                graphics.setClip(0, 0, width, height);
                MenuScreen.drawProgress(graphics, 50, false);
            }
            counters[6] = 0;
        }

    }

    /**
     * Called at loading step 10 and again after each language choice. The image for binding 9 is
     * loaded once and kept in sharedImage.
     */
    private static final void bindKeys() {
        if (sharedImage == null) {
            sharedImage = Icon.getImage(196611);
        }

        PlatformUtil.bindKey(3, 151, null, 1);
        PlatformUtil.bindKey(4, 152, null, 1);
        PlatformUtil.bindKey(8, 153, null, 4);
        PlatformUtil.bindKey(10, 154, null, 2);
        PlatformUtil.bindKey(21, 155, null, 0);
        PlatformUtil.bindKey(13, 165, null, 2);
        PlatformUtil.bindKey(1, 156, null, 0);
        PlatformUtil.bindKey(0, 157, null, 0);
        PlatformUtil.bindKey(2, 158, null, 0);
        PlatformUtil.bindKey(5, 159, null, 2);
        PlatformUtil.bindKey(6, 160, null, 3);
        PlatformUtil.bindKey(7, 161, null, 2);
        PlatformUtil.bindKey(9, 162, sharedImage, 2);
        PlatformUtil.bindKey(11, 163, null, 2);
        PlatformUtil.bindKey(14, 167, null, 0);
        PlatformUtil.bindKey(22, 168, null, 0);
        PlatformUtil.bindKey(23, 169, null, 0);
        PlatformUtil.bindKey(25, 170, null, 2);
        PlatformUtil.bindKey(12, 164, null, 0);
        PlatformUtil.bindKey(19, 166, null, 0);
    }

    /**
     * Loads the sounds this class plays, 65553, 65555 and 65556, along with the other ids, during
     * loading step 30.
     */
    private static final void loadSounds() {
        PlatformUtil.loadSound(-1);
        PlatformUtil.loadSound(65552);
        PlatformUtil.loadSound(65553);
        PlatformUtil.loadSound(65554);
        PlatformUtil.loadSound(65555);
        PlatformUtil.loadSound(65556);
        PlatformUtil.loadSound(131072);
        PlatformUtil.loadSound(131073);
        PlatformUtil.loadSound(131074);
        PlatformUtil.loadSound(131075);
    }

    private static final void buildScreen(int screenId) {
        int height = PlatformUtil.screenHeight();
        int available = height - PlatformUtil.getMargin();
        // Sub-screens 3 and 5 are rebuilt on every entry because their rows depend on counters[5],
        // menuScreen.getHelpText() and subMode. Other sub-screens are built once and cached in
        // screens.
        if (screens[screenId] == null || screenId == 5 || screenId == 3) {
            // Building may be slow, so the frame is skipped.
            BaseMidlet.skipFrame();
            MenuScreen screen = new MenuScreen();
            String label;
            if (screenId == 3) {
                screen.setLayout(0, 10, 0);
                screen.setSoftKey(0, 0);
                screen.setSoftKey(6, 1);
                // Optional rows shift the rest. With both the help row and the resume row present,
                // row 108 lands at 2 and the last row at 6. With neither, they land at 0 and 4.
                int row = 0;
                if ((label = menuScreen.getHelpText()) != null) {
                    row++;
                    screen.addItem(0, 0, label, getIcon(131084), 109);
                }

                if (counters[5] != 0) {
                    screen.addItem(row, 0, PlatformUtil.getString(5), getIcon(131086), 107);
                    row++;
                }

                screen.addItem(row++, 0, PlatformUtil.getString(144), getIcon(131088), 108);
                screen.addItem(row++, 0, PlatformUtil.getString(9), getIcon(131094), 6);
                screen.addItem(row++, 0, PlatformUtil.getString(12), getIcon(131098), 9);
                screen.addItem(row++, 0, PlatformUtil.getString(175), (Image[]) null, 105);
                screen.addItem(row, 0, PlatformUtil.getString(10), getIcon(131100), 10);
                label = PlatformUtil.getString(2) + " - " + PlatformUtil.getString(171);
                screen.setHeader(label, null, 1);
            } else if (screenId == 1) {
                String[][] entries = PlatformUtil.getLanguages();
                screen.setLayout(0, entries.length, 3);
                screen.setSoftKey(0, 0);
                // Rows are added from the last language entry up to the first. Each row uses the
                // entry's first column and id 100.
                int row = entries.length;

                while (--row >= 0) {
                    screen.addItem(row, 0, entries[row][0], (Image[]) null, 100);
                }

                screen.setFont(Game.largeFont);
                screen.barColour = 9486550;
            } else if (screenId == 2) {
                screen.setLayout(1, 2, 3);
                screen.setSoftKey(2, 0);
                screen.setSoftKey(7, 1);
                // introImages must be loaded when sub-screen 2 is built. The one image is repeated
                // for all three frames.
                Image frame = introImages[1];
                Image[] frames = new Image[]{frame, frame, frame};
                screen.addItem(0, 1, "\\n", frames, -1);
                label = PlatformUtil.getString(150);
                screen.addItem(1, 1, label, (Image[]) null, -1);
                screen.setFont(Game.largeFont);
            } else if (screenId == 4) {
                screen.setLayout(1, 1, 3);
                label = PlatformUtil.getString(13);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(2, 0);
                screen.setSoftKey(7, 1);
                label = PlatformUtil.getString(172);
                screen.addItem(0, 1, label, (Image[]) null, -1);
            } else if (screenId == 21) {
                screen.setLayout(1, 1, 3);
                label = PlatformUtil.getString(140);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(2, 0);
                screen.setSoftKey(7, 1);
                label = PlatformUtil.getString(141);
                screen.addItem(0, 1, label, (Image[]) null, -1);
            } else if (screenId == 22) {
                screen.setLayout(1, 1, 3);
                label = PlatformUtil.getString(140);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(2, 0);
                screen.setSoftKey(7, 1);
                label = PlatformUtil.getString(142);
                screen.addItem(0, 1, label, (Image[]) null, -1);
            } else if (screenId == 5) {
                screen.setLayout(0, 4, 0);
                label = PlatformUtil.getString(14);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(0, 0);
                screen.setSoftKey(13, 1);
                label = PlatformUtil.getString(16);
                Icon icon = getIcon(131086);
                // Row 0 resumes, and row 1 restarts only for Game. addOptions then fills rows 2
                // and 3.
                screen.addItem(0, 0, label, icon, 107);
                if (subMode == 2) {
                    label = PlatformUtil.getString(23);
                    icon = getIcon(196615);
                    screen.addItem(1, 0, label, icon, 110);
                }

                addOptions(screen);
            } else if (screenId == 6) {
                screen.setLayout(0, 5, 0);
                label = PlatformUtil.getString(9);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(0, 0);
                screen.setSoftKey(5, 1);
                addOptions(screen);
                // The language row, id 7, is offered only when more than one language exists.
                if (PlatformUtil.getLanguages().length > 1) {
                    label = PlatformUtil.getString(11);
                    screen.addItem(4, 0, label, getIcon(196626), 7);
                }
            } else if (screenId == 7) {
                String[][] entries = PlatformUtil.getLanguages();
                screen.setLayout(0, entries.length, 3);
                label = PlatformUtil.getString(11);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(0, 0);
                screen.setSoftKey(5, 1);
                int row = entries.length;

                while (--row >= 0) {
                    screen.addItem(row, 0, entries[row][0], (Image[]) null, 101);
                }
            } else if (screenId == 8) {
                screen.setLayout(1, 1, 3);
                label = PlatformUtil.getString(15);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(2, 0);
                screen.setSoftKey(7, 1);
                label = PlatformUtil.getString(17);
                screen.addItem(0, 1, label, (Image[]) null, -1);
            } else if (screenId == 9) {
                screen = buildInfoScreen(12, 29);
            } else if (screenId == 10) {
                // The text depends on hasExtra, which is why screen 9 or 10 ending drops this
                // sub-screen so it is rebuilt.
                if (hasExtra) {
                    screen = buildInfoScreen(10, 19);
                } else {
                    screen = buildInfoScreen(10, 18);
                }

                avatar = Icon.getImage(196613);
                Image[] images = new Image[]{avatar};
                screen.addItem(1, 1, null, images, -1);
                label = PlatformUtil.getString(20);
                screen.addItem(2, 1, label, (Image[]) null, -1);
            } else if (screenId == 11) {
                screen = buildInfoScreen(24, 25);
            } else if (screenId == 12) {
                screen = buildInfoScreen(26, 27);
            } else if (screenId == 19) {
                screen.setLayout(1, 1, 0);
                label = PlatformUtil.getString(30);
                screen.setHeader(label, null, 1);
                label = PlatformUtil.getString(31);
                // Seven values are formatted into string 31 for the text of sub-screen 19.
                String[] values = new String[7];
                int slot = values.length;

                while (--slot >= 0) {
                    // Each of the seven values is taken from Game.data[38] to Game.data[44] and
                    // divided by 768 with integer division. For example, 1536 becomes 2.
                    values[slot] = Integer.toString(Game.data[38 + slot] / 768);
                }

                label = PlatformUtil.format(label, values);
                screen.addItem(0, 1, label, (Image[]) null, -1);
                screen.setSoftKey(5, 1);
            } else if (screenId == 13) {
                screen = buildInfoScreen(28, 29);
            } else if (screenId == 20) {
                screen = buildInfoScreen(41, 41);
            } else if (screenId == 14) {
                screen.setLayout(0, 2, 0);
                label = PlatformUtil.getString(6);
                screen.setHeader(label, null, 1);
                label = PlatformUtil.getString(7);
                screen.addItem(0, 0, label, (Image[]) null, 15);
                label = PlatformUtil.getString(8);
                screen.addItem(1, 0, label, (Image[]) null, 16);
                screen.setSoftKey(0, 0);
                screen.setSoftKey(5, 1);
            } else if (screenId == 15) {
                screen.setLayout(1, 5, 0);
                label = PlatformUtil.getString(7);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(5, 1);
            } else {
                screen.setLayout(1, 5, 0);
                label = PlatformUtil.getString(8);
                screen.setHeader(label, null, 1);
                screen.setSoftKey(5, 1);
            }

            // Every built sub-screen gets the full width and the screen height minus the platform
            // margin.
            screen.setSize(PlatformUtil.screenWidth(), available);
            screens[screenId] = screen;
        }

        updateOptionRows();
    }

    /**
     * Refills the five table rows of sub-screens 15 and 16 on every entry. Row n shows rank n + 1
     * and the value at n. For example, row 0 shows rank 1 with values[0].
     */
    private static final void updateScores() {
        if (activeIndex == 15 || activeIndex == 16) {
            int[] values = savedValues[1];
            if (activeIndex == 15) {
                values = savedValues[0];
            }

            String format = PlatformUtil.getString(33);
            int row = 5;

            while (--row >= 0) {
                screens[activeIndex].addItem(row, 1, PlatformUtil.format(format, new String[]{Integer.toString(row + 1), Integer.toString(values[row])}), (Image[]) null, -1);
            }

            int available = PlatformUtil.screenHeight() - PlatformUtil.getMargin();
            screens[activeIndex].setSize(PlatformUtil.screenWidth(), available);
        }

    }

    /**
     * Builds a plain info sub-screen with a header, one text row that is not selectable (id -1),
     * and the back soft key 5.
     */
    private static final MenuScreen buildInfoScreen(int titleId, int textId) {
        MenuScreen screen = new MenuScreen();
        screen.setLayout(1, 3, 0);
        String label = PlatformUtil.getString(titleId);
        screen.setHeader(label, null, 1);
        label = PlatformUtil.getString(textId);
        screen.addItem(0, 1, label, (Image[]) null, -1);
        screen.setSoftKey(5, 1);
        return screen;
    }

    /**
     * Each icon is built once for each id and cached. Later calls with the same id return the
     * same object.
     */
    public static final Icon getIcon(int id) {
        if (iconCache == null) {
            iconCache = new Hashtable();
        }

        // The Integer wrapper is the Hashtable key, and equal ids give equal keys.
        Integer key = new Integer(id);
        Icon icon;
        if ((icon = (Icon) iconCache.get(key)) == null) {
            // The same id is passed three times to Icon.load, and the result is used to build the
            // icon.
            int[] ids = new int[]{id, id, id};
            ids = Icon.load(ids);
            icon = new Icon(ids, false);
            iconCache.put(key, icon);
        }

        return icon;
    }

    /**
     * Adds the sound row (row 2, action 106) and the vibration row (row 3, action 114). Both use
     * the same two choices, which updateOptionRows sets to 0 or 1.
     */
    private static final void addOptions(MenuScreen screen) {
        String[] choices = new String[]{PlatformUtil.getString(146), PlatformUtil.getString(147)};
        getIcon(196625);
        screen.addOption(2, PlatformUtil.getString(148), getIcon(196609), choices, null, 106);
        getIcon(196619);
        screen.addOption(3, PlatformUtil.getString(149), getIcon(131102), choices, null, 114);
    }
}
