/*
 * Runs the main canvas of a physics puzzle in which the player removes selected bodies without
 * letting any face body fall. One thread, started by start(), loops in run(): it advances the
 * splash sequence, turns buffered key and pointer state into menu or game actions, steps the level
 * through updateGame, and paints through flipFrame and paint. Key and pointer callbacks only
 * record state in fields and statics, which the loop consumes once per frame and endPointerFrame
 * clears after each paint. startLevel and loadLevel build a level, winLevel or loseLevel end it,
 * and advanceDialog and the menu take over afterwards. Settings, per-level scores and a high-score
 * table are stored as byte records through ResourceManager.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends AlphaCanvas implements Runnable {
    public static Vec2 scratchVec;
    public static boolean alphaSupported;
    /**
     * Set by loadMathTables to the sine table entry count shifted left by 16; quarterAngle holds a
     * quarter of it.
     */
    public static int angleRange;
    public static int quarterAngle;
    public static Vec2 origin;
    public static int screenHeight;
    public static int tableScale;
    /**
     * Key code that the -7 key becomes in keyPressed and injectKey. It starts as KEY_POUND, which
     * handleGameKey treats as pause and handleMenuKey as back.
     */
    public int menuKey;
    public static int maxNameLength;
    /**
     * Bytes one stored name may take, two per character, so 32 for the 16-character limit;
     * writeTable sizes its buffer from it.
     */
    public static final int nameRecordSize;
    public static boolean altStartScreen;
    public static String sessionLabel;
    public static int screenWidth;
    public static boolean accumulateImpulses;
    public static boolean warmStarting;
    public static boolean positionCorrection;
    public static boolean updateBounds;
    public static Vec2 offset;
    /**
     * True from a pointer press until the release has been seen by a painted frame; isPointerIn,
     * isPointerOn and the press tests require it.
     */
    public static boolean pointerDown;
    public boolean visible;
    public int bossDialog;
    public int[] levelColors;
    /**
     * Keys collected by handleMenuKey on screen 1200 and compared with CHEAT_CODE and DEBUG_CODE;
     * five of the six slots are used.
     */
    public static int[] comboKeys;
    public static boolean showDebug;
    /**
     * Set once a key has been added to the combo, so a held key is added only once; resetInput
     * clears it.
     */
    public boolean comboLatch;
    public int comboLength;
    public static boolean cheatsEnabled;
    public static final int[] CHEAT_CODE;
    public static final int[] DEBUG_CODE;
    public static int cooldown;
    public Image countdownImage;
    /**
     * Milliseconds left before the end-of-level check in updateCountdown; negative while no
     * countdown runs.
     */
    public int countdown;
    public Image coinImage;
    public static String trackTitle;
    public static boolean showTrackTitle;
    /**
     * Duration of the previous loop pass in milliseconds, capped at 77 in run; every game timer
     * subtracts it.
     */
    public static int frameTime;
    public static boolean trialMode;
    public static boolean keyMode;
    public Image[] faceImages;
    public byte[] faceFrames;
    /**
     * 1 after loseLevel and 2 after winLevel; updateGame uses it to pick the follow-up screen and
     * paintHud to decide whether to play the life-loss animation.
     */
    public int messageType;
    public String[] messageLines;
    /**
     * System time after which updateGame leaves a finished level; -1 while the level runs.
     */
    public long resultTime;
    /**
     * alarmCount vibrations remain to be played at the end of a level, one each time alarmTimer
     * drops below zero.
     */
    public int alarmCount;
    public int alarmTimer;
    /**
     * Pixels left in the splash fade-in; paintSplash lowers it by splashSpeed each frame and
     * several splash steps wait for it to reach 0.
     */
    public int fadeOffset;
    public boolean skipLoading;
    public static boolean releaseAfter;
    public Graphics bufferGraphics;
    /**
     * The canvas built last; static entry points such as collide and advanceLoading reach the game
     * through it.
     */
    public static GameScreen2 instance;
    public static byte extraSetting;
    public static byte hints;
    public static byte difficulty;
    public String[][] levelDialogs;
    public static byte saveVersion;
    public FontInfo font;
    public boolean gameActive;
    public static byte soundOn;
    public static byte volume;
    public String[][] gameTexts;
    public static byte vibration;
    public Image backgroundImage;
    public int backgroundHeight;
    public int themeIndex;
    /**
     * ARGB copy of the scaled level background that loadLevel keeps after dropping the Image;
     * Renderer draws the background from it.
     */
    public int[] backgroundPixels;
    public int backgroundWidth;
    /**
     * Set after a game or menu key acts, so holding the key does nothing more; resetInput clears
     * it when the key is released or changes.
     */
    public boolean keyConsumed;
    /**
     * Frames left of the press highlight; pressSelected sets 3 and updateGame counts down to -1.
     */
    public int pressFlash;
    public boolean levelOver;
    public int removedCount;
    public int lostCount;
    /**
     * Zero-based index of the level loaded last, -1 before any; startLevel shows the loading
     * screen only when the requested level differs.
     */
    public static int currentLevel;
    public static int dialogLines;
    public static byte gameMode;
    public static int bestTotal;
    public boolean levelFresh;
    public Image floorImage;
    public Image levelIcon;
    public static boolean inGame;
    public boolean levelReady;
    public Image timeIcon;
    public boolean softKeyPending;
    /**
     * keyPending marks a pending ordinary key and softKeyPending a pending star, 0 or menu key
     * that the run loop has not handled yet.
     */
    public boolean keyPending;
    public int currentKey;
    public int rawKey;
    public int keyTimer;
    /**
     * Shrink animation of the body chosen by pressSelected: removeScale starts at 65536 and
     * changes by removeScaleDir times removeScaleStep on each update.
     */
    public int removeScaleDir;
    public Body removingBody;
    public long removeTimer;
    public int removeScaleStart;
    public int removeScale;
    public int removeScaleStep;
    /**
     * Milliseconds left of the press started by pressSelected; negative when idle, which
     * pressSelected and paintControls test.
     */
    public long pressTimer;
    public long pressDuration;
    /**
     * For each face, the index of its sound among the names given to loadSounds; built by
     * loadLevelSounds.
     */
    public static int[] faceSounds;
    /**
     * True once processInput has handled the current key; keyReleased uses it to clear the key at
     * once or to defer the release through releasePending.
     */
    public boolean keyUp;
    public boolean releasePending;
    public static int trackCount;
    public static byte savedLevel;
    public SceneView world;
    /**
     * Milliseconds played in the current level; drives the HUD timer, the time penalty in
     * computeScore and the timer-icon shake.
     */
    public int playTime;
    public int blinkTimer;
    public int blinkOffset;
    public int nextBlink;
    public int blinkInterval;
    public static int[] levelScores;
    public Image livesImage;
    public Image lifeLossImage;
    /**
     * Frames left of the life-loss animation; loseLevel sets 6, updateGame counts it down, and
     * leaving a lost level waits for it to reach 0.
     */
    public int lifeAnim;
    public static int textureScale;
    public static int menuTextureScale;
    public static boolean loading;
    public Image loadingBackground;
    public Image[] loadingPieces;
    public Image[] loadingEdge;
    public byte[] loadingEdgeFrames;
    public Image loadingBar;
    /**
     * Indices into loadingPieces, drawn from the bottom of the stack upward by paintLoading.
     */
    public int[] loadingStack;
    public static int loadingProgress;
    public static boolean loadingVisible;
    public Image splashImage;
    public int progressBar;
    public int progressWidth;
    public Image progressImage;
    public String promptText;
    public Image logoImage;
    public int logoStage;
    public int logoBounceY;
    public int logoRestY;
    public int logoX;
    public int logoTravel;
    public int logoY;
    public int promptBlink;
    /**
     * Step of the start-up sequence: 1 loads the first splash, 2 shows it with the progress bar, 3
     * loads the second picture and logo, 4 waits for the player.
     */
    public int splashState;
    public int splashOffset;
    public int splashSpeed;
    public Menu menu;
    public boolean dimScreen;
    public int levelCount;
    public byte maxLevel;
    public boolean inMenu;
    public boolean menuBusy;
    public int menuTimer;
    /**
     * Set by hideNotify and cleared by showNotify; every sound call checks it together with
     * hideState.
     */
    public static boolean hidden;
    public static int musicIndex;
    private Random random = new Random();
    public static String savePrefix;
    public int backgroundCount;
    public int lives;
    public Image digitsImage;
    public static boolean pointerConsumed;
    public static long updateTime;
    public boolean splashActive;
    public static char[] playerName;
    public byte nameLength;
    public static boolean pointerActive;
    public static boolean pressEvent;
    public static boolean releaseEvent;
    public int previousKey;
    /**
     * Four texture quadrant descriptors filled by initQuadrants.
     */
    public static Bounds[] quadrants;
    public boolean redrawScene;
    /**
     * 2^32 divided by precisionBase; updateGame multiplies pixel distances by it to compare them
     * with body positions. It starts at 8192 for the initial 524288.
     */
    public static int inverseScale;
    public static int precisionBase;
    public static boolean releaseHandled;
    public String[] rotateMessage;
    public static boolean running;
    public Image bufferImage;
    /**
     * -1 until paint first decides, 0 to draw straight to the screen, 1 to draw into bufferImage
     * and copy it.
     */
    public int bufferMode;
    public static int screenScale;
    public static boolean sessionFlag;
    /**
     * Correction added to every pointer y so reported positions stay on screen; handlePointer
     * adjusts it whenever a point falls outside and keeps it for later events.
     */
    public static int pointerOffsetY;
    public Image[] softKeyImages;
    public byte[] softKeyFrames;
    /**
     * 0 while shown, 1 after hideNotify, 2 after showNotify until resumeAfterHide sees input;
     * sounds play only at 0.
     */
    public static int hideState = 0;
    /**
     * Maps a music slot to the number appended to "g" by playLevelMusic.
     */
    public static final int[] MUSIC_TABLE;
    public static String[] trackNames;
    public static Image[] atlasImages;
    public static byte[] atlasFrames;
    /**
     * Step of the level dialog sequence run by advanceDialog; 0 means no dialog and lets
     * updateGame step the level.
     */
    public int dialogStage;
    public boolean paintDisabled;
    public static int[] tableSizes;
    public static String[][] tableNames;
    public static int[][] tableScores;
    public static int[] reciprocals;
    public static int[] sineTable;
    public boolean cheatArmed;
    /**
     * Consecutive taps counted per keypad digit by handleTapGrid; tapping a different cell zeroes
     * the others.
     */
    public int[] tapCounts;
    public boolean tapReady;
    public static Node[] clipLines;
    public static Node[] edgeLines;
    public static Node clipLine;
    public static Node edgeLine;
    public static Axes transform;
    public static Axes inverseTransform;
    public static Vec2 axisX;
    public static Vec2 axisY;
    public static Vec2 axisZ;
    public static Vec2 center;
    public static Vec2 corner;
    public static Vec2 extent;
    public static Vec2 delta;
    public long paintTime;
    public String dialogText;
    public String dialogTitle;
    public Thread thread;
    public static long pressTime;
    public static long releaseTime;
    public static boolean vibrateRequested;
    public static boolean touchScreen;
    /**
     * platformCheck and alphaCheck cache the platform check and checkAlphaSupport: -1 untested, 0
     * no, 1 yes.
     */
    public int platformCheck;
    public int alphaCheck;
    public long blinkClock;
    public boolean vibrateMedium;
    public boolean vibrateShort;
    public boolean vibrateTap;
    public boolean vibrateLong;
    public static int pointerX;
    public static int pressX;
    public static int pointerY;
    public static int pressY;
    public static int musicPlayerSlot;
    public static Contact mergeContactA;
    public static Contact mergeContactB;
    public static boolean loadingDone;

    static {
        hidden = false;
        savePrefix = "qk";
        altStartScreen = false;
        origin = new Vec2(0, 0);
        offset = new Vec2(0, 0);
        scratchVec = new Vec2();
        clipLines = new Node[]{new Node(), new Node()};
        edgeLines = new Node[]{new Node(), new Node()};
        clipLine = new Node();
        edgeLine = new Node();
        transform = new Axes();
        inverseTransform = new Axes();
        corner = new Vec2();
        extent = new Vec2();
        delta = new Vec2();
        axisX = new Vec2();
        axisY = new Vec2();
        axisZ = new Vec2();
        center = new Vec2();
        accumulateImpulses = true;
        updateBounds = true;
        warmStarting = true;
        positionCorrection = true;
        sessionFlag = false;
        running = true;
        cheatsEnabled = false;
        showDebug = false;
        // handleMenuKey turns a raw pound press into -7 before comparing, so each code is pound
        // followed by four keypad digits.
        CHEAT_CODE = new int[]{-7, KEY_NUM2, KEY_NUM2, KEY_NUM2, KEY_NUM5};
        DEBUG_CODE = new int[]{-7, KEY_NUM7, KEY_NUM7, KEY_NUM7, KEY_NUM5};
        comboKeys = new int[6];
        maxNameLength = 16;
        nameRecordSize = maxNameLength * 2;
        inGame = false;
        showTrackTitle = false;
        MUSIC_TABLE = new int[]{0, 1, 2, 3, 4, 5, 3, 7};
        currentLevel = -1;
        levelScores = new int[100];
        // 524288 is 8 in 16.16 fixed point; setup later scales it by screenScale and recomputes
        // inverseScale from it.
        precisionBase = 524288;
        inverseScale = (int) (4294967296L / precisionBase);
        touchScreen = false;
        keyMode = false;
        gameMode = 1;
        trackCount = 9;
        pointerDown = false;
        pointerConsumed = false;
        releaseHandled = false;
        pressEvent = false;
        releaseEvent = false;
        pointerActive = false;
        textureScale = 65536;
        menuTextureScale = 65536;
        // Fixed buffer of maxNameLength characters; nameLength says how many are in use.
        playerName = new char[maxNameLength];
        mergeContactA = new Contact();
        mergeContactB = new Contact();
    }

    /**
     * Captures the screen size once, registers this canvas as instance and creates the game thread
     * that start() runs; paintDisabled stays true until run begins.
     */
    public GameScreen2() {
        levelReady = false;
        visible = true;
        comboLatch = false;
        menuBusy = false;
        keyConsumed = false;
        comboLength = 0;
        menuKey = KEY_POUND;
        keyPending = false;
        softKeyPending = false;
        currentKey = 0;
        keyUp = true;
        releasePending = false;
        backgroundImage = null;
        resultTime = -1L;
        levelOver = false;
        // Indexed by themeIndex - 1 in paintGame for the background fill colour; the first entry
        // also fills the loading screen when it has no picture.
        levelColors = new int[]{1719403, 12431245, 8931882, 11909315, 4612716, 3555661, 2630990, 5514270, 7688251, 8602135,
                5249280, 7893076, 5401356, 7424570, 4725259, 6432542, 7947329};
        platformCheck = -1;
        bufferMode = -1;
        bufferImage = null;
        bufferGraphics = null;
        paintDisabled = true;
        alphaCheck = -1;
        menuTimer = 0;
        splashOffset = 0;
        splashActive = false;
        tapReady = false;
        cheatArmed = false;
        tapCounts = new int[10];
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        thread = new Thread(this);
    }

    // Square root of a 16.16 fixed-point value, bit by bit.
    public static final int isqrt(int value) {
        // Digit-by-digit root: shifting the 16.16 input left by 16 makes the integer root of the
        // product the 16.16 root. Example: 4.0 is 262144, shifted to 2^34, whose root 2^17 =
        // 131072 is 2.0. The bit mask walks down the powers of four from 2^62, subtracting each
        // trial that fits.
        long root = 0L;
        long rest = (long) value << 16;
        for (long bit = 4611686018427387904L; bit != 0L; bit >>= 2) {
            if ((rest & -bit) > root) {
                long trial;
                rest -= trial = root + bit;
                root = trial + bit;
            }
            root >>= 1;
        }
        return (int) root;
    }

    /**
     * Paints one frame synchronously and sleeps out the rest of the frame budget: 30 ms in play,
     * 77 ms while the splash runs. Pending vibrations are sent first so they line up with the
     * frame. A 12 ms paint in play sleeps 18 ms; a paint longer than the budget does not sleep.
     */
    private void flipFrame() {
        flushVibrate();
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        paintTime = elapsed;
        long frameMillis = 30L;
        if (splashActive) {
            frameMillis = 77L;
        }
        if (elapsed < frameMillis) {
            try {
                Thread.sleep(frameMillis - elapsed);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Compares the first count collected keys with a code; a count of 0 always matches.
     */
    private static boolean matchesCombo(int[] keys, int count) {
        for (int index = 0; index < count; index++) {
            if (keys[index] != comboKeys[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a 4999 ms countdown once world.countWithFlags(768) is at or below
     * world.allowedBlocks. When the countdown passes zero, the level is won if countWithFlags(512)
     * minus the face count is still within allowedBlocks. Otherwise the countdown stays negative
     * and restarts on a later update once the first test holds again. The HUD shows 4999 as 5
     * because it prints whole seconds plus one.
     */
    private void updateCountdown() {
        if (levelOver) {
            return;
        }
        if (countdown < 0) {
            if (world.countWithFlags(768) - world.allowedBlocks <= 0) {
                countdown = 4999;
            }
            return;
        }
        countdown -= frameTime;
        if (countdown < 0) {
            int faceCount = 0;
            if (world.faces != null) {
                faceCount = world.faces.length;
            }
            if (world.countWithFlags(512) - faceCount <= world.allowedBlocks) {
                winLevel(0);
            }
        }
    }

    /**
     * Clears the latches that keep a held key from repeating; the run loop calls it when the key
     * is released or changes.
     */
    public final void resetInput() {
        menuBusy = false;
        comboLatch = false;
        keyConsumed = false;
        previousKey = -1;
    }

    /**
     * Case folding applies only to ASCII Latin letters and the basic Cyrillic block U+0410 to
     * U+044F, pairing each capital with the letter 32 code points above it.
     */
    private static boolean charsMatch(char c1, char c2, boolean ignoreCase) {
        if (c1 == c2) {
            return true;
        }
        if (ignoreCase) {
            if (c1 >= 'A' && c1 <= 'Z' && c2 >= 'a' && c2 <= 'z' && c1 - 65 == c2 - 97) {
                return true;
            }
            if (c1 >= 'a' && c1 <= 'z' && c2 >= 'A' && c2 <= 'Z' && c1 - 97 == c2 - 65) {
                return true;
            }
            if (c1 >= '\u0410' && c1 <= '\u042f' && c2 >= '\u0430' && c2 <= '\u044f' && c1 - 1040 == c2 - 1072) {
                return true;
            }
            if (c1 >= '\u0430' && c1 <= '\u044f' && c2 >= '\u0410' && c2 <= '\u042f' && c1 - 1072 == c2 - 1040) {
                return true;
            }
        }
        return false;
    }

    public static void loadSounds(String[] names) {
        SoundPlayer.setSoundNames(names);
    }

    /**
     * Draws the level into Renderer's buffer, blits it, then draws the faces, HUD and soft keys.
     * With backgroundOnly it draws only the background band. It also turns touch events into
     * selection changes and injected keys, since those hit tests use the body list at paint time.
     * Exceptions in the main block are dropped so a bad frame does not stop the loop.
     */
    public final void paintGame(Graphics graphics, boolean backgroundOnly) {
        if (!levelReady) {
            return;
        }
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int floorHeight = 0;
            if (floorImage != null) {
                floorHeight = floorImage.getHeight();
            }
            int color = 8947848;
            int colorIndex;
            // A themeIndex of 0 or less, or past the colour table, keeps the default fill colour.
            if ((colorIndex = themeIndex - 1) >= 0 && colorIndex < levelColors.length) {
                color = levelColors[colorIndex];
            }
            if (backgroundOnly) {
                int height = this.backgroundHeight;
                if (screenHeight < height) {
                    height = screenHeight;
                }
                // On screen 1500 at dialog stage 3 with a portrait, only the band between the
                // portrait's height and the floor is redrawn.
                if (menu.screenId == 1500 && dialogStage == 3 && menu.portrait != null) {
                    int portraitHeight = menu.portrait.getHeight();
                    Renderer.instance.drawBackgroundBand(backgroundPixels, backgroundWidth,
                            height - floorHeight - portraitHeight, 0, portraitHeight, color);
                    blitBand(graphics, Renderer.instance, portraitHeight, height - floorHeight - portraitHeight);
                    return;
                }
                // Half the difference between the screen height and the background height is
                // passed as the vertical offset, centring the background.
                Renderer.instance.drawBackground(backgroundPixels, backgroundWidth, height - floorHeight,
                        screenHeight - height >> 1, color);
                blitBand(graphics, Renderer.instance, 0, screenHeight - floorHeight);
                return;
            }
            PhysicsWorld bodies = null;
            if (world != null) {
                // The world is re-rendered every frame while the game runs, or once when
                // redrawScene asks for it; otherwise the previous buffer contents are blitted
                // again.
                if (!gameActive && redrawScene || gameActive) {
                    Renderer.instance.drawBackground(backgroundPixels, backgroundWidth, this.backgroundHeight - floorHeight,
                            screenHeight - this.backgroundHeight >> 1, color);
                    bodies = world.spriteList;
                    for (int index = 0; index < bodies.bodyCount; index++) {
                        // The body being removed is drawn at its shrinking removeScale; all others
                        // are drawn at 65536.
                        if (bodies.bodies[index] == removingBody) {
                            world.renderSprite(Renderer.instance, bodies.bodies[index], removeScale);
                        } else {
                            world.renderSprite(Renderer.instance, bodies.bodies[index], 65536);
                        }
                    }
                }
                blitBand(graphics, Renderer.instance, 0, screenHeight - floorHeight);
                paintFaces(graphics);
                paintHud(graphics);
                paintControls(graphics);
            }
            if (!inMenu && world != null) {
                world.drawSelection(graphics, 3 - pressFlash, pressTimer >= 0L && pressFlash < 0);
                // The first selectable body under a held pointer becomes the selection. A short
                // tap on one also injects KEY_NUM5, so the normal key path presses it, and
                // releaseAfter makes processInput release that key right after handling it.
                if (touchScreen) {
                    for (int index = 0; index < bodies.bodyCount; index++) {
                        Body body;
                        if ((body = bodies.bodies[index]).tag >= 0 && body.hasFlag(768)) {
                            if (isPointerOn(world, body)) {
                                world.selected = body;
                                world.selectedIndex = body.parentIndex;
                                break;
                            }
                            if (isTapOn(world, body)) {
                                world.selected = body;
                                world.selectedIndex = body.parentIndex;
                                injectKey(KEY_NUM5);
                                releaseAfter = true;
                                requestVibrate();
                            }
                        }
                    }
                }
            }
            // dimScreen darkens the frame with a half-transparent black fill; both flags are
            // one-shot and cleared after every game paint.
            if (redrawScene && dimScreen) {
                fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, 128);
            }
            redrawScene = false;
            dimScreen = false;
        } catch (Exception e) {}
        // The touch pause button is a bottom-right box three units wide and one unit high, one
        // unit being 1/16 of the larger screen side. At 240x320 the unit is 20, so the box is
        // 60x20 at (180, 300).
        if (!inMenu && touchScreen) {
            int size;
            if ((size = screenWidth) < screenHeight) {
                size = screenHeight;
            }
            int unit = size >> 4;
            int buttonHeight = unit;
            int buttonWidth = unit * 3;
            if (isTapIn(screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight)) {
                injectKey(KEY_POUND);
                releaseAfter = true;
            }
        }
    }

    /**
     * Draws the floor strip, then the top row (level number, timer, blocks left), the life slots,
     * the countdown and the score. Every item reads the current level state and changes none of
     * it.
     */
    private void paintHud(Graphics graphics) {
        if (floorImage != null && world != null) {
            try {
                Body ground = world.grounds[0];
                int groundX = world.screenX(ground);
                int groundWidth = SceneView.screenWidthOf(ground);
                int x = groundX - (groundWidth >> 1);
                int y = screenHeight - floorImage.getHeight();
                int right = x + groundWidth;
                // Clips to the ground body's screen span so floor tiles stop at its edges, then
                // repeats floorImage from its left end to its right end.
                graphics.setClip(x, y - 1, right - x, floorImage.getHeight() + 1);
                int tileWidth = floorImage.getWidth();
                for (; x < right; x += tileWidth) {
                    graphics.drawImage(floorImage, x, y, 20);
                }
            } catch (Exception e) {}
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Top-row items are centred on y, which grows to fit the tallest of the font, the level
        // icon and the timer icon.
        int y = 2 + (font.height() >> 1);
        int x = 1;
        font.stringWidth("00");
        if (levelIcon != null) {
            levelIcon.getWidth();
            if (2 + (levelIcon.getHeight() >> 1) > y) {
                y = 2 + (levelIcon.getHeight() >> 1);
            }
            graphics.drawImage(levelIcon, 1, y, 6);
            x = 1 + levelIcon.getWidth();
        }
        int levelX = x + (font.charWidth(' ') >> 1);
        font.drawString(graphics, "" + (currentLevel + 1), levelX, y, 6);
        int seconds;
        // The timer shows whole seconds, capped at 9999.
        if ((seconds = playTime / 1000) > 9999) {
            seconds = 9999;
        }
        int digitsWidth = font.stringWidth("000");
        int timeX = (screenWidth >> 1) - (digitsWidth >> 1);
        if (timeIcon != null) {
            int totalWidth = timeIcon.getWidth() + (font.charWidth(' ') >> 1) + digitsWidth;
            int iconX = (screenWidth >> 1) - (totalWidth >> 1);
            if (2 + (timeIcon.getHeight() >> 1) > y) {
                y = 2 + (timeIcon.getHeight() >> 1);
            }
            int shake;
            // The timer icon moves by blinkOffset times 1/16 of its height, at least 1 pixel; on
            // screens 160 pixels high or less it never moves upward.
            if ((shake = timeIcon.getHeight() >> 4) < 1) {
                shake = 1;
            }
            int shakeOffset = this.blinkOffset;
            if (screenHeight <= 160 && shakeOffset < 0) {
                shakeOffset = 0;
            }
            graphics.drawImage(timeIcon, iconX, y + shake * shakeOffset, 6);
            timeX = iconX + timeIcon.getWidth();
        }
        int timeTextX = timeX + (font.charWidth(' ') >> 1);
        font.drawString(graphics, "" + seconds, timeTextX, y, 6);
        // Blocks left is countWithFlags(768) minus allowedBlocks, never shown below zero.
        int remaining = 0;
        if (world != null) {
            remaining = world.countWithFlags(768) - world.allowedBlocks;
        }
        if (remaining < 0) {
            remaining = 0;
        }
        String remainingText = "" + remaining;
        int digitWidth;
        // The digit sprite holds ten equal glyphs side by side, so one glyph is a tenth of its
        // width. The number is right-aligned with a margin of an eighth of a glyph, at least 1
        // pixel.
        int textWidth = (digitWidth = digitsImage.getWidth() / 10) * remainingText.length();
        int margin;
        if ((margin = digitWidth >> 3) < 1) {
            margin = 1;
        }
        int remainingX = screenWidth - textWidth - margin;
        if (world != null) {
            drawNumber(graphics, digitsImage, remainingX, 2, remainingText);
        }
        int livesTop = 2 + font.height() + 2;
        if (levelIcon != null) {
            livesTop = 2 + levelIcon.getHeight() + 2;
        }
        if (livesImage != null) {
            int livesY = livesTop + (livesImage.getHeight() >> 1);
            livesImage.getWidth();
            // livesImage holds two frames side by side; slots below lives use the first, the rest
            // the second. Each slot advances by a frame width, an eighth of it and 2 pixels.
            int frameWidth = livesImage.getWidth() >> 1;
            int frameHeight = livesImage.getHeight();
            int step = frameWidth + (frameWidth >> 3) + 2;
            int lifeX = (frameWidth >> 1) + 1;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int life = 0; life < 3; life++) {
                if (life < lives) {
                    Menu.drawRegion(graphics, livesImage, lifeX, livesY, 3, frameWidth, frameHeight, 0, 0);
                } else {
                    Menu.drawRegion(graphics, livesImage, lifeX, livesY, 3, frameWidth, frameHeight, -frameWidth, 0);
                    if (messageType == 1 && levelOver && life == lives && lifeAnim > 0) {
                        Menu.drawRegion(graphics, livesImage, lifeX, livesY, 3, frameWidth, frameHeight, 0, 0);
                        if (lifeLossImage != null) {
                            int lossWidth = lifeLossImage.getWidth() / 3;
                            int lossHeight = lifeLossImage.getHeight();
                            int lossFrame;
                            // On the slot of the life just lost, lifeLossImage plays frame 0 at
                            // lifeAnim 6, frame 1 at 5 and 4, and frame 2 from 3 down to 1.
                            if ((lossFrame = 2 - ((lifeAnim >> 1) - 1)) < 0) {
                                lossFrame = 0;
                            }
                            if (lossFrame > 2) {
                                lossFrame = 2;
                            }
                            Menu.drawRegion(graphics, lifeLossImage, lifeX, livesY, 3, lossWidth, lossHeight,
                                    -lossWidth * lossFrame, 0);
                        }
                    }
                }
                lifeX += step;
            }
        }
        // While the countdown runs, its sprite uses the second frame during the first quarter of
        // each second (remainder above 750), and the digits show whole seconds left plus one.
        if (countdown >= 0) {
            int secondsLeft = countdown / 1000;
            if (countdownImage != null) {
                int frameWidth = countdownImage.getWidth() >> 1;
                int frameHeight = countdownImage.getHeight();
                int frame = 0;
                if (countdown % 1000 > 750) {
                    frame = 1;
                }
                Menu.drawRegion(graphics, countdownImage, screenWidth >> 1, screenHeight >> 1, 3, frameWidth, frameHeight,
                        -frameWidth * frame, 0);
            }
            String countdownText = "" + (secondsLeft + 1);
            drawNumber(graphics, digitsImage, (screenWidth >> 1) - (digitWidth >> 1),
                    (screenHeight >> 1) - (digitsImage.getHeight() >> 1), countdownText);
        }
        // The score is centred at the bottom, shifted right by the coin width so the coin drawn to
        // its left keeps the pair centred.
        int score = computeScore();
        int scoreWidth = font.stringWidth("000");
        int scoreY = screenHeight - (font.height() >> 1) - 1;
        int coinOffset = 0;
        if (coinImage != null) {
            int coinY;
            if ((coinY = screenHeight - (coinImage.getHeight() >> 1) - 1) < scoreY) {
                scoreY = coinY;
            }
            coinOffset = coinImage.getWidth();
        }
        font.drawString(graphics, "" + score, (screenWidth >> 1) - (scoreWidth >> 1) + coinOffset, scoreY, 2);
        if (coinImage != null) {
            graphics.drawImage(coinImage, (screenWidth >> 1) - (scoreWidth >> 1) - (coinImage.getWidth() >> 1) + coinOffset,
                    scoreY, 10);
        }
    }

    /**
     * Frame size comes from entry 0 of softKeyFrames. Frames used: 4 for a pressed left key, 2 for
     * the left key (3 while touched in a menu), 0 for the right key (1 while touched).
     */
    private void paintSoftKeys(Graphics graphics, int left, int right, boolean leftPressed) {
        if (softKeyImages == null) {
            return;
        }
        int frameWidth = Menu.frameValue(softKeyFrames, 0, 2);
        int frameHeight = Menu.frameValue(softKeyFrames, 0, 3);
        int leftX = (frameWidth >> 1) + 2;
        int rightX = screenWidth - (frameWidth >> 1) - 2;
        int y = screenHeight - frameHeight + (frameHeight >> 1) - 2 + 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int leftHighlight = 0;
        int rightHighlight = 0;
        if (inMenu) {
            if (menu.touchIndex >= 0 && menu.touchedSoftKey == 1) {
                leftHighlight = 1;
            }
            if (menu.touchIndex >= 0 && menu.touchedSoftKey == 2) {
                rightHighlight = 1;
            }
        }
        if (leftPressed) {
            Menu.drawFrame(graphics, softKeyImages, softKeyFrames, leftX, y, 4, 3);
        } else if (left != 0) {
            Menu.drawFrame(graphics, softKeyImages, softKeyFrames, leftX, y, 2 + leftHighlight, 3);
        }
        if (right != 0) {
            Menu.drawFrame(graphics, softKeyImages, softKeyFrames, rightX, y, 0 + rightHighlight, 3);
        }
    }

    /**
     * In play, both soft keys are drawn and the left one shows pressed while pressTimer runs; in
     * menus only the left one is drawn.
     */
    private void paintControls(Graphics graphics) {
        if (!inMenu) {
            boolean pressed = false;
            if (pressTimer >= 0L) {
                pressed = true;
            }
            paintSoftKeys(graphics, 1, 1, pressed);
        } else if (menu.screenId <= 1000 && menu.screenId != 820 && menu.screenId != 810) {
            paintSoftKeys(graphics, 1, 0, false);
        } else {
            paintSoftKeys(graphics, 1, 0, false);
        }
        if (showTrackTitle && trackTitle != null) {
            font.drawString(graphics, "" + trackTitle, screenWidth >> 1, screenHeight - 1, 33);
        }
    }

    /**
     * Each face sprite is drawn at its body's screen position, shifted by a quarter of the summed
     * screen offsets of its corners 0 and 1 at scale 61440. Frames are grouped four per face kind,
     * so kind 2 with frameIndex 3 uses frame 7.
     */
    private void paintFaces(Graphics graphics) {
        if (world != null && world.faces != null && faceImages != null) {
            for (int index = 0; index < world.faces.length; index++) {
                Body face;
                int x0 = SceneView.cornerScreenX(face = world.faces[index], 0, 61440);
                int y0 = -SceneView.cornerScreenY(face, 0, 61440);
                int x1 = SceneView.cornerScreenX(face, 1, 61440);
                int y1 = -SceneView.cornerScreenY(face, 1, 61440);
                int dx = x0 + x1 >> 2;
                int dy = y0 + y1 >> 2;
                int x = world.screenX(face);
                int y = world.screenY(face);
                Menu.drawFrame(graphics, faceImages, faceFrames, x + dx, y + dy, (face.kind - 1) * 4 + face.frameIndex, 3);
            }
            return;
        }
    }

    /**
     * Returns true while the loading screen owns the display so paintContent draws nothing else;
     * with loadingVisible false it returns true without drawing.
     */
    private boolean paintLoading(Graphics graphics) {
        if (!loading) {
            return false;
        }
        if (!loadingVisible) {
            return true;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (loadingBackground != null) {
            graphics.drawImage(loadingBackground, screenWidth >> 1, screenHeight >> 1, 3);
        } else {
            graphics.setColor(levelColors[0]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        int areaHeight = screenHeight - loadingBar.getHeight();
        int edgeWidth = Menu.frameValue(loadingEdgeFrames, 0, 2);
        int edgeHeight = Menu.frameValue(loadingEdgeFrames, 0, 3);
        int middleWidth = Menu.frameValue(loadingEdgeFrames, 1, 2);
        int left = edgeWidth;
        int right = screenWidth - left - edgeWidth;
        // Each row tiles the middle edge frame between twice the edge width and the right limit,
        // then draws the left edge frame anchored top-left and the right one anchored top-right.
        for (int y = 0; y < areaHeight; y += edgeHeight) {
            int x = left + edgeWidth;
            graphics.setClip(x, 0, right - x, screenHeight);
            for (; x < right; x += middleWidth) {
                Menu.drawFrame(graphics, loadingEdge, loadingEdgeFrames, x, y, 1, 20);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Menu.drawFrame(graphics, loadingEdge, loadingEdgeFrames, left, y, 0, 20);
            Menu.drawFrame(graphics, loadingEdge, loadingEdgeFrames, screenWidth - left, y, 2, 24);
        }
        int stackY = screenHeight - loadingBar.getHeight();
        int count = loadingStack == null ? 0 : loadingStack.length;
        int stackHeight = 0;
        for (int index = 0; index < count; index++) {
            stackHeight += loadingPieces[loadingStack[index]].getHeight();
        }
        // The stack rises into view as loading progresses: with a 200-pixel stack at 30%, 60
        // pixels show and everything is drawn 140 pixels lower.
        int shownHeight = loadingProgress * stackHeight / 100;
        try {
            // Pieces are drawn from the bottom up, so the last stack slot, forced to piece 0, caps
            // the stack; the percentage text rides just above it.
            for (int index = 0; index < count; index++) {
                Image piece = loadingPieces[loadingStack[index]];
                graphics.drawImage(piece, screenWidth >> 1, stackY + (stackHeight - shownHeight), 33);
                stackY -= piece.getHeight();
            }
            int textY = stackY - font.height();
            font.drawString(graphics, "" + loadingProgress + gameTexts[1][1], screenWidth >> 1,
                    textY + (stackHeight - shownHeight), 3);
        } catch (Exception e) {}
        int barWidth = loadingBar.getWidth();
        // The bar image is tiled along the bottom edge, anchored at its bottom-left corner.
        for (int x = 0; x < screenWidth; x += barWidth) {
            graphics.drawImage(loadingBar, x, screenHeight, 36);
        }
        font.drawString(graphics, "" + gameTexts[1][0], screenWidth >> 1, screenHeight - (loadingBar.getHeight() >> 1), 3);
        return true;
    }

    /**
     * Animates the start-up screens one step per frame: the first splash slides up by splashSpeed
     * under a fading dark overlay, the progress bar fills, then the second picture fades in and
     * the logo drops in with a blinking prompt. Reaching a full bar or finishing a slide advances
     * splashState, which advanceSplash acts on during the next loop pass.
     */
    private void paintSplash(Graphics graphics) {
        try {
            if (splashImage != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                        (screenHeight >> 1) - (splashImage.getHeight() >> 1) + splashOffset, 20);
                if (splashOffset != 0) {
                    splashOffset -= splashSpeed;
                    if (splashOffset <= 0) {
                        splashOffset = 0;
                    }
                }
                if (fadeOffset != 0) {
                    fadeOffset -= splashSpeed;
                    if (fadeOffset <= 0) {
                        fadeOffset = 0;
                    }
                }
                if (splashState <= 4) {
                    int alpha = 0;
                    if (splashState == 2) {
                        // The overlay fades as the offset shrinks: at height 320 the slide starts
                        // at 20 pixels, and an offset of 10 gives alpha 127.
                        alpha = 255 * splashOffset / (screenHeight >> 4);
                    }
                    if (splashState == 4) {
                        alpha = 255 * fadeOffset / (screenHeight >> 4);
                    }
                    if (alphaSupported) {
                        fillAlphaRect(graphics, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                                (screenHeight >> 1) - (splashImage.getHeight() >> 1) + splashOffset,
                                splashImage.getWidth(), splashImage.getHeight(), 0, alpha);
                    }
                }
                if (progressImage != null) {
                    if (splashState < 4 && splashOffset == 0 && fadeOffset == 0) {
                        // The bar sits at 7/8 of the screen height, 280 on a 320-pixel screen.
                        int barY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
                        graphics.drawImage(progressImage, screenWidth - progressImage.getWidth() >> 1,
                                barY - (progressImage.getHeight() << 1), 6);
                        graphics.setColor(16777215);
                        // progressBar is in 1/256 pixel units and grows by 1/32 of the width each
                        // frame, so it fills in 32 frames; reaching full width advances
                        // splashState.
                        if (progressBar >= progressWidth << 8) {
                            splashState++;
                            progressBar = progressWidth << 8;
                        }
                        graphics.fillRect((screenWidth >> 1) - (progressWidth >> 1), barY, progressBar >> 8, 2);
                        progressBar += progressWidth << 8 >> 5;
                    }
                } else if (splashState < 3 && splashOffset == 0 && fadeOffset == 0) {
                    splashState++;
                }
            }
            // The logo waits for the fade to finish. A horizontal slide runs while logoX is off
            // centre; then stage 0 drops it by a quarter of its height per frame to logoBounceY,
            // and stage 1 moves it up while it is below logoRestY.
            if (logoImage != null && fadeOffset == 0) {
                graphics.drawImage(logoImage, logoX, logoY, 17);
                if (logoX != screenWidth >> 1) {
                    int speed;
                    if ((speed = logoImage.getWidth() >> 4) < 2) {
                        speed = 2;
                    }
                    logoX -= speed;
                    if (logoX <= screenWidth >> 1) {
                        logoX = screenWidth >> 1;
                    } else {
                        // The remaining horizontal distance maps to an angle from 0 to 180
                        // degrees, and the sine table is read at 16 entries per degree.
                        int angle = 180 - (logoX - (screenWidth >> 1)) * 180 / logoTravel;
                        int sine = sineTable[angle << 4];
                        logoY = screenHeight - (logoImage.getHeight() * sine >> 16) - logoImage.getHeight();
                    }
                } else {
                    int speed;
                    if ((speed = logoImage.getHeight() >> 2) < 2) {
                        speed = 2;
                    }
                    if (logoStage == 0) {
                        if (logoY < logoBounceY) {
                            logoY += speed;
                            if (logoY >= logoBounceY) {
                                logoY = logoBounceY;
                                logoStage++;
                            }
                        }
                    } else if (logoStage == 1) {
                        speed++;
                        if (logoY > logoRestY) {
                            logoY -= speed;
                            if (logoY <= logoRestY) {
                                logoY = logoRestY;
                                logoStage++;
                            }
                        }
                    }
                }
                // promptBlink rises by 32 per frame and the prompt bar shows while it is above
                // 128; it wraps back by 256 after passing 256, which gives an eight-frame blink.
                if (promptBlink >= 0 && fadeOffset == 0 && logoStage > 0) {
                    promptBlink += 32;
                    if (promptBlink > 128) {
                        int barHeight = font.height() + (font.height() >> 1);
                        if (alphaSupported) {
                            fillAlphaRect(graphics, 0, (screenHeight >> 1) - (barHeight >> 1), screenWidth, barHeight, 0, 128);
                        } else {
                            graphics.setColor(4473924);
                            graphics.fillRect(0, (screenHeight >> 1) - (barHeight >> 1), screenWidth, barHeight);
                        }
                        Menu.font.drawString(graphics, promptText, screenWidth >> 1, screenHeight >> 1, 3);
                        if (promptBlink > 256) {
                            promptBlink -= 256;
                        }
                    }
                    // A tap anywhere injects KEY_NUM5, which processInput treats as leaving the
                    // splash.
                    if (isTapIn(0, 0, screenWidth, screenHeight)) {
                        injectKey(KEY_NUM5);
                        releaseAfter = true;
                        requestVibrate();
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a decimal string from the ten-glyph strip, passing -digit times the glyph width as the
     * source offset so each glyph comes from its own column.
     */
    private static void drawNumber(Graphics graphics, Image digits, int x, int y, String text) {
        int digitWidth = digits.getWidth() / 10;
        int height = digits.getHeight();
        for (int index = 0; index < text.length(); index++) {
            Menu.drawRegion(graphics, digits, x, y, 20, digitWidth, height,
                    -Integer.parseInt(text.substring(index, index + 1)) * digitWidth, 0);
            x += digitWidth;
        }
    }

    public static final void drawAtlasFrame(Graphics graphics, int x, int y, int frame, int anchor) {
        // Each atlas frame takes 7 bytes: source x and y, width and height (unsigned), signed x
        // and y draw offsets, and the image index.
        int base = frame * 7;
        byte imageIndex = atlasFrames[base + 6];
        if (atlasImages[imageIndex] == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = atlasFrames[base + 2] & 0xff;
        int height = atlasFrames[base + 3] & 0xff;
        int offsetX = 0;
        int offsetY = 0;
        // Anchor bits follow Graphics: BOTTOM (0x20) and VCENTER (2) move the frame up, RIGHT (8)
        // and HCENTER (1) move it left.
        if ((anchor & 0x20) > 0) {
            offsetY = 0 - height;
        }
        if ((anchor & 2) > 0) {
            offsetY -= height >> 1;
        }
        if ((anchor & 8) > 0) {
            offsetX = 0 - width;
        }
        if ((anchor & 1) > 0) {
            offsetX -= width >> 1;
        }
        int left = x + (offsetX + atlasFrames[base + 4]);
        int top = y + (offsetY + atlasFrames[base + 5]);
        int visibleLeft = left;
        int visibleTop = top;
        int visibleWidth = width;
        int visibleHeight = height;
        // The clip is narrowed to where the frame rectangle meets the caller's clip, so drawing
        // the whole atlas image shows only this frame.
        if (visibleLeft < clipX) {
            visibleWidth -= clipX - left;
            visibleLeft = clipX;
        }
        if (visibleTop < clipY) {
            visibleHeight -= clipY - top;
            visibleTop = clipY;
        }
        if (visibleLeft + visibleWidth > clipX + clipWidth) {
            visibleWidth -= visibleLeft + visibleWidth - (clipX + clipWidth);
        }
        if (visibleTop + visibleHeight > clipY + clipHeight) {
            visibleHeight -= visibleTop + visibleHeight - (clipY + clipHeight);
        }
        graphics.setClip(visibleLeft, visibleTop, visibleWidth, visibleHeight);
        // The whole image is offset so the frame's source corner lands on left and top: source
        // (32,16) drawn at (100,50) puts the image at (68,34). The caller's clip is restored
        // afterwards.
        int imageX = left - (atlasFrames[base + 0] & 0xff);
        int imageY = top - (atlasFrames[base + 1] & 0xff);
        graphics.drawImage(atlasImages[imageIndex], imageX, imageY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Dropping these references makes loadHudImages reload each image, since it loads only fields
     * that are null.
     */
    private void releaseHudImages() {
        digitsImage = null;
        softKeyImages = null;
        softKeyFrames = null;
        livesImage = null;
        levelIcon = null;
        timeIcon = null;
        countdownImage = null;
        lifeLossImage = null;
        floorImage = null;
        faceImages = null;
        faceFrames = null;
        coinImage = null;
    }

    private void releaseLevel() {
        releaseHudImages();
        backgroundImage = null;
        backgroundPixels = null;
        world = null;
        trackNames = null;
        levelReady = false;
    }

    /**
     * Drops the world and the renderer texture but keeps the HUD images and background pixels.
     */
    private void clearLevelRef() {
        world = null;
        try {
            Renderer.instance.texture = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Plays the level music chosen by loadLevelSounds, only while the canvas is shown and sound is
     * on.
     */
    private static void playLevelMusic() {
        if (!hidden && hideState == 0) {
            if (soundOn != 0) {
                SoundPlayer.pickSound("g" + musicIndex);
            }
            return;
        }
    }

    /**
     * Defaults used when no valid settings record can be read; also clears all progress.
     */
    private void resetSettings() {
        soundOn = 0;
        volume = 3;
        vibration = 1;
        hints = 1;
        extraSetting = 0;
        difficulty = 0;
        resetProgress();
    }

    /**
     * Reads the settings record. Bytes 0 to 8 are single settings, 9 to 12 are bestTotal, 13 is
     * the name length; from 14 come two bytes per name character, then four per level score. Any
     * failure, such as a missing record or a name longer than the buffer, falls back to
     * resetSettings. Either way the values are pushed to the menu and read back.
     */
    private void loadSettings() {
        try {
            byte[] data = ResourceManager.loadRecord(savePrefix + "cfg");
            int position = 14;
            soundOn = data[0];
            // The stored volume step times 20 becomes the player volume, so step 3 gives 60.
            SoundPlayer.volumeLevel = (volume = data[1]) * 20;
            vibration = data[2];
            hints = data[3];
            extraSetting = data[4];
            maxLevel = data[5];
            difficulty = data[6];
            saveVersion = data[7];
            savedLevel = data[8];
            // bestTotal and the level scores are big-endian, while each name character is stored
            // low byte first.
            bestTotal = (data[9] & 0xff) << 24 | (data[10] & 0xff) << 16 | (data[11] & 0xff) << 8 | data[12] & 0xff;
            nameLength = data[13];
            for (int index = 0; index < nameLength; index++) {
                playerName[index] = (char) (data[position++] & 0xff | (data[position++] & 0xff) << 8);
            }
            for (int index = 0; index < levelScores.length; index++) {
                levelScores[index] = (data[position++] & 0xff) << 24 | (data[position++] & 0xff) << 16
                        | (data[position++] & 0xff) << 8 | data[position++] & 0xff;
            }
        } catch (Exception e) {
            resetSettings();
        }
        applySettingsToMenu(true);
    }

    /**
     * Game keys act once per press: keyConsumed blocks repeats until resetInput runs. Nothing
     * happens before the level is ready.
     */
    private void handleGameKey(int key) {
        if (!levelReady) {
            return;
        }
        if (keyConsumed) {
            return;
        }
        // Pound pauses the game; the switch then matches nothing for it.
        if (key == KEY_POUND) {
            pause();
        }
        switch (key) {
            case KEY_NUM2:
                moveSelection(0, 1);
                keyConsumed = true;
                return;
            case KEY_NUM4:
                moveSelection(-1, 0);
                keyConsumed = true;
                return;
            case KEY_NUM5:
                pressSelected();
                keyConsumed = true;
                break;
            case KEY_NUM6:
                moveSelection(1, 0);
                keyConsumed = true;
                return;
            case KEY_NUM7:
                // KEY_NUM7 loses and KEY_NUM9 wins the level only while the cheat flag is on; both
                // still consume the key.
                if (cheatsEnabled) {
                    loseLevel();
                }
                keyConsumed = true;
                return;
            case KEY_NUM8:
                moveSelection(0, -1);
                keyConsumed = true;
                return;
            case KEY_NUM9:
                if (cheatsEnabled) {
                    winLevel(1000);
                }
                keyConsumed = true;
                return;
            default:
                break;
        }
    }

    /**
     * Clears unlocked level, name, best total and level scores; saveVersion is reset to 1.
     */
    private void resetProgress() {
        maxLevel = 0;
        nameLength = 0;
        bestTotal = 0;
        saveVersion = 1;
        savedLevel = 0;
        for (int index = 0; index < levelScores.length; index++) {
            levelScores[index] = 0;
        }
    }

    /**
     * Writes the layout loadSettings reads into 64 + 400 bytes. Score offsets follow the name, so
     * both methods must use the same nameLength: a full 16-character name ends at byte 46 and the
     * scores at 446, leaving zero bytes at the end.
     */
    public final void saveSettings() {
        byte[] data = new byte[64 + levelScores.length * 4];
        int position = 14;
        data[0] = soundOn;
        data[1] = volume;
        data[2] = vibration;
        data[3] = hints;
        data[4] = extraSetting;
        data[5] = maxLevel;
        data[6] = difficulty;
        data[7] = saveVersion;
        data[8] = savedLevel;
        data[9] = (byte) (bestTotal >> 24 & 0xff);
        data[10] = (byte) (bestTotal >> 16 & 0xff);
        data[11] = (byte) (bestTotal >> 8 & 0xff);
        data[12] = (byte) (bestTotal & 0xff);
        data[13] = nameLength;
        for (int index = 0; index < nameLength; index++) {
            data[position++] = (byte) (playerName[index] & 0xff);
            data[position++] = (byte) (playerName[index] >> 8 & 0xff);
        }
        for (int index = 0; index < levelScores.length; index++) {
            int score = levelScores[index];
            data[position++] = (byte) (score >> 24 & 0xff);
            data[position++] = (byte) (score >> 16 & 0xff);
            data[position++] = (byte) (score >> 8 & 0xff);
            data[position++] = (byte) (score & 0xff);
        }
        ResourceManager.saveRecord(savePrefix + "cfg", data);
    }

    /**
     * Shows this canvas, then starts the thread that runs run().
     */
    public final void start() {
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        levelReady = false;
        thread.start();
    }

    /**
     * Performs the loading steps of the start-up sequence, called on every loop pass while the
     * splash is active; states other than 1, 3, 6 and 666 do nothing here and are advanced by
     * paintSplash or the player. Exceptions end the step silently.
     */
    private void advanceSplash() {
        splashActive = true;
        try {
            switch (splashState) {
                case 1:
                    splashImage = GraphicsUtil.loadImage("/lz.png");
                    // Rescales to the screen width with the aspect ratio kept when wider than the
                    // screen or no wider than three quarters of it; if memory runs out the
                    // original is kept.
                    if (splashImage.getWidth() > screenWidth || splashImage.getWidth() <= screenWidth * 3 >> 2) {
                        int targetWidth = screenWidth;
                        try {
                            splashImage = GraphicsUtil.scaleImage(splashImage, 0, 0, splashImage.getWidth(), splashImage.getHeight(),
                                    targetWidth, splashImage.getHeight() * targetWidth / splashImage.getWidth(), 0, false, true);
                        } catch (OutOfMemoryError e) {}
                    }
                    progressImage = loadImage("ld.png");
                    logoImage = null;
                    splashOffset = screenHeight >> 4;
                    splashSpeed = 1;
                    splashState = 2;
                    promptBlink = -1;
                    fadeOffset = 0;
                    progressBar = 0;
                    // The progress bar spans three quarters of the screen width.
                    progressWidth = screenWidth - (screenWidth >> 2);
                    break;
                case 3:
                    {
                        splashImage = null;
                        progressImage = null;
                        try {
                            // Keeps the first splash on screen for 2.5 s before the second picture
                            // loads.
                            Thread.sleep(2500L);
                        } catch (Exception e) {}
                        splashImage = loadPicture("/or.png");
                        try {
                            if (splashImage != null
                                    && (splashImage.getWidth() != screenWidth || splashImage.getHeight() != screenHeight)) {
                                splashImage = GraphicsUtil.scaleImage(splashImage, 0, 0, splashImage.getWidth(), splashImage.getHeight(),
                                        screenWidth, screenHeight, 0, false, true);
                            }
                        } catch (OutOfMemoryError e) {}
                        if (splashImage != null) {
                            logoImage = loadImage("/or_f.png");
                            if (logoImage.getWidth() > screenWidth || logoImage.getWidth() <= screenWidth * 3 >> 2) {
                                int targetWidth = screenWidth;
                                try {
                                    logoImage = GraphicsUtil.scaleImage(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(),
                                            targetWidth, logoImage.getHeight() * targetWidth / logoImage.getWidth(), 0, true, true);
                                } catch (OutOfMemoryError e) {}
                            }
                            if (logoImage != null) {
                                // The earlier assignments are replaced: the logo starts just above
                                // the top edge, rests at 9/16 of its height below the top, bounces
                                // a quarter height above that, and is horizontally centred so
                                // logoTravel is 0.
                                logoY = screenHeight + 1;
                                logoRestY = screenHeight - logoImage.getHeight() - (logoImage.getHeight() >> 3);
                                logoBounceY = logoRestY - (logoImage.getHeight() >> 2);
                                logoY = -logoImage.getHeight() - 1;
                                logoRestY = (logoImage.getHeight() >> 4) + (logoImage.getHeight() >> 1);
                                logoBounceY = logoRestY - (logoImage.getHeight() >> 2);
                                logoStage = 0;
                                logoX = screenWidth + (logoImage.getWidth() >> 1) + (logoImage.getWidth() >> 3);
                                logoX = screenWidth >> 1;
                                logoTravel = logoX - (screenWidth >> 1);
                            }
                        }
                        // Without a second picture the sequence ends here and the game opens the
                        // start menu at once.
                        if (splashImage == null) {
                            logoImage = null;
                            startGame();
                            if (altStartScreen) {
                                menu.show(200);
                            } else {
                                menu.show(100);
                            }
                            splashActive = false;
                            break;
                        }
                        splashOffset = 0;
                        fadeOffset = screenHeight >> 4;
                        splashState = 4;
                        // Touch devices get the second prompt text, keypad devices the first.
                        if (touchScreen) {
                            promptText = menu.texts[10][1];
                        } else {
                            promptText = menu.texts[10][0];
                        }
                        promptBlink = 0;
                        // Without alpha support the fade is skipped and the logo can appear at
                        // once.
                        if (!alphaSupported) {
                            fadeOffset = 0;
                        }
                        break;
                    }
                case 6:
                    splashImage = null;
                    logoImage = null;
                    splashActive = false;
                    break;
                case 666:
                    // Paints a frame, starts the game and opens the start menu, pausing 100 ms
                    // between.
                    flipFrame();
                    startGame();
                    splashActive = false;
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}
                    if (altStartScreen) {
                        menu.show(200);
                        break;
                    }
                    menu.show(100);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {}
    }

    /**
     * Score is (removed x 10 - lost x 5) x (difficulty + 2) / 2, minus one point per 2 s played,
     * never below 0. Example: 6 removed, 1 lost, difficulty 0 and 30 s give 55 - 15 = 40.
     */
    private int computeScore() {
        int multiplier = difficulty + 2;
        int score;
        if ((score = (removedCount * 10 - lostCount * 5) * multiplier / 2 - playTime / 2000) < 0) {
            score = 0;
        }
        return score;
    }

    public static final int sumLevelScores() {
        int total = 0;
        for (int index = 0; index < levelScores.length; index++) {
            total += levelScores[index];
        }
        return total;
    }

    /**
     * Marks the canvas hidden and stops sound; hideState 1 lets showNotify and resumeAfterHide
     * restore sound only after the next input.
     */
    public final void hideNotify() {
        try {
            visible = false;
            hidden = true;
            hideState = 1;
            stopSound();
            super.hideNotify();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * running takes setup's result, and frameTime is reset so the first update does not count the
     * start-up time.
     */
    private void startGame() {
        running = setup();
        frameTime = 0;
    }

    /**
     * Must run before setup: it opens the resources, creates the menu and loads the text and math
     * tables that later code indexes.
     */
    private void initGame() {
        ResourceManager.init();
        font = Menu.font;
        loadMathTables();
        gameTexts = ResourceManager.parseTable("game_s");
        menu = new Menu();
        menu.load("menu");
    }

    /**
     * One-time set-up after the splash. It loads settings and scale factors, counts backgrounds
     * and levels, builds the menu, and sizes the dialog box for the longest boss dialog. It also
     * derives screen scaling and loads the high-score table.
     */
    private boolean setup() {
        resetKeys();
        resetInput();
        if (Renderer.instance == null) {
            new Renderer(screenWidth, screenHeight);
        }
        inGame = false;
        loadSettings();
        // Sound starts off whatever the saved value.
        soundOn = 0;
        byte[] textureScaleData;
        // Optional 4-byte big-endian overrides for the texture scales; any other length is
        // ignored.
        if ((textureScaleData = ResourceManager.instance.loadBytes("tsf")) != null) {
            if (textureScaleData.length == 4) {
                textureScale = textureScaleData[3] & 0xff | (textureScaleData[2] & 0xff) << 8 | (textureScaleData[1] & 0xff) << 16
                        | (textureScaleData[0] & 0xff) << 24;
            }
        }
        byte[] menuTextureScaleData;
        if ((menuTextureScaleData = ResourceManager.instance.loadBytes("mtsf")) != null) {
            if (menuTextureScaleData.length == 4) {
                menuTextureScale = menuTextureScaleData[3] & 0xff | (menuTextureScaleData[2] & 0xff) << 8
                        | (menuTextureScaleData[1] & 0xff) << 16 | (menuTextureScaleData[0] & 0xff) << 24;
            }
        }
        countBackgrounds();
        countLevels();
        initQuadrants();
        menu.attach(this);
        menu.build();
        dialogLines = 0;
        // dialogLines becomes the largest wrapped line count among the four boss dialogs, or 4 if
        // none load.
        for (int index = 0; index < 4; index++) {
            String text;
            String[] lines;
            if ((text = ResourceManager.decodeText("dlg_b" + (index + 1) + "_s")) != null
                    && (lines = ResourceManager.splitWithImages(text, Menu.font, menu.textWidth, true)).length > dialogLines) {
                dialogLines = lines.length;
            }
        }
        if (dialogLines == 0) {
            dialogLines = 4;
        }
        inMenu = true;
        gameActive = false;
        font = Menu.font;
        TextFormatter.init(this, Menu.font);
        // screenScale is the smaller of height/320 and width/240 in 16.16. At 176x208 this is
        // 42598 (about 0.65), precisionBase becomes 340784 and inverseScale 12603.
        int scale = 65536 * screenHeight / 320;
        int widthScale;
        if ((widthScale = 65536 * screenWidth / 240) < scale) {
            scale = widthScale;
        }
        screenScale = scale;
        // precisionBase is scaled from its current value, so the result assumes setup has run only
        // once since class initialisation.
        precisionBase = (int) ((long) precisionBase * scale >> 16);
        inverseScale = (int) (4294967296L / precisionBase);
        levelDialogs = ResourceManager.parseTable("dlg_s");
        // A single high-score table of up to 64 entries.
        tableNames = new String[1][64];
        tableScores = new int[1][64];
        tableSizes = new int[1];
        for (int index = 0; index < 1; index++) {
            tableSizes[index] = 0;
        }
        loadHighScores();
        return true;
    }

    private void countBackgrounds() {
        backgroundCount = 0;
        for (int index = 0; index < 64 && (GraphicsUtil.instance.getResourceSize("bg" + index) > 0
                || GraphicsUtil.instance.getResourceSize("/bg" + index + ".jpg") > 0); index++) {
            backgroundCount++;
        }
    }

    /**
     * Tears down the previous level and menu resources, then builds the given level. It shows the
     * loading screen when the level changed, unlocks and saves progress, and starts the intro
     * dialog. Trial mode stops at level 4, and a level past the last one opens the completion
     * screen.
     */
    public final void startLevel(int level) {
        levelReady = false;
        trackNames = null;
        trackTitle = null;
        themeIndex = -1;
        stopSound();
        menu.resultMode = 0;
        menu.setItem(-1, true);
        menu.overlay = null;
        if (Renderer.instance != null) {
            Renderer.instance.texture = null;
        }
        releaseHudImages();
        backgroundImage = null;
        world = null;
        menu.unload();
        menu.setItem(-1, true);
        lifeAnim = 0;
        releaseLevel();
        inGame = true;
        // In trial mode, levels from index 4 on hand over to Session instead of loading.
        if (trialMode && level >= 4) {
            Session.show();
            Session.state = 7L;
            return;
        }
        if (level >= levelCount) {
            abortToMenu(1200);
            menu.gameCompleted = true;
            return;
        }
        savedLevel = (byte) level;
        boolean showIntro = false;
        // The loading screen and the reset to three lives happen only when moving to a different
        // level; skipLoading suppresses both.
        if (!skipLoading && currentLevel != level) {
            showIntro = true;
            lives = 3;
            loadLoadingScreen();
            for (int step = 0; step < 34; step++) {
                // 34 steps of 3% reach 100% (102 is clamped), about 41 ms apart.
                advanceLoading(3, 40L);
            }
            releaseLoadingScreen();
        }
        dimScreen = false;
        currentLevel = level;
        if (level > maxLevel) {
            maxLevel = (byte) level;
            saveHighScores();
            saveSettings();
        }
        byte[] data = GraphicsUtil.instance.readResource("level" + level, -1);
        levelFresh = true;
        dialogStage = 0;
        // If memory runs out, the level is loaded again without its background; any other failure
        // returns to menu screen 200.
        try {
            loadLevel(true, data);
        } catch (OutOfMemoryError e) {
            loadLevel(false, data);
        } catch (Exception e) {
            abortToMenu(200);
            return;
        }
        PhysicsWorld.highPrecision = difficulty == 0;
        // A new level opens with the intro dialog: stage 3 for the first level, stage 2 for the
        // others.
        if (showIntro) {
            if (level == 0) {
                dialogStage = 3;
            } else {
                dialogStage = 2;
            }
        }
        resultTime = -1L;
        levelOver = false;
        pressTimer = -1L;
        removingBody = null;
        playTime = 0;
        nextBlink = 0;
        blinkInterval = 10000;
        blinkTimer = 0;
        gameActive = true;
        inMenu = false;
        // Started here so the intro dialog, if any, shows before the first update.
        advanceDialog();
        redrawScene = true;
        skipLoading = false;
        countdown = -1;
        resetKeys();
        resetInput();
        resetPointer();
        pressFlash = -1;
        lifeAnim = -1;
        blinkClock = 0L;
        lostCount = 0;
        removedCount = 0;
        playLevelMusic();
        levelReady = true;
    }

    /**
     * Chooses the level music and the impact sound of each face, and loads only the distinct
     * sounds. Nothing happens while sound is off.
     */
    private void loadLevelSounds() {
        if (soundOn == 0) {
            return;
        }
        int musicSlot = currentLevel / 5;
        // The slot is the episode number, five levels each. When there are at least two
        // backgrounds but no more than the slot, it becomes the level modulo the background count:
        // 3 backgrounds and level 17 give slot 3, then 17 % 3 = 2.
        if (backgroundCount > 0 && backgroundCount <= musicSlot && backgroundCount > 1) {
            musicSlot = currentLevel % backgroundCount;
        }
        int faceCount = 1;
        if (world.faces != null) {
            faceCount = world.faces.length;
        }
        int soundCount = 0;
        int[] sounds = new int[faceCount];
        for (int index = 0; index < faceCount; index++) {
            int sound = 0;
            int kind;
            // Face kinds 1 and 2 map to sound 1, kinds 3 and 4 to sound 2, and every other kind to
            // sound 0; each distinct sound is kept once.
            if ((kind = (world.faces[index].kind & 0xff) - 1) == 4) {
                sound = 0;
            }
            if (kind == 3) {
                sound = 2;
            }
            if (kind == 2) {
                sound = 2;
            }
            if (kind == 1) {
                sound = 1;
            }
            if (kind == 0) {
                sound = 1;
            }
            boolean known = false;
            for (int other = 0; other < soundCount; other++) {
                if (sounds[other] == sound) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                sounds[soundCount++] = sound;
            }
        }
        String[] names = new String[soundCount];
        for (int index = 0; index < soundCount; index++) {
            names[index] = "d" + sounds[index];
        }
        // faceSounds maps each face to its sound's position in names. Kinds 1, 3, 1 give names d1,
        // d2 and faceSounds 0, 1, 0.
        faceSounds = new int[faceCount];
        for (int index = 0; index < faceCount; index++) {
            int sound = 0;
            int kind;
            if ((kind = (world.faces[index].kind & 0xff) - 1) == 4) {
                sound = 0;
            }
            if (kind == 3) {
                sound = 2;
            }
            if (kind == 2) {
                sound = 2;
            }
            if (kind == 1) {
                sound = 1;
            }
            if (kind == 0) {
                sound = 1;
            }
            for (int other = 0; other < soundCount; other++) {
                if (sound == sounds[other]) {
                    faceSounds[index] = other;
                    break;
                }
            }
        }
        musicIndex = MUSIC_TABLE[musicSlot % MUSIC_TABLE.length];
        loadSounds(names);
    }

    /**
     * Counts consecutive level resources from level0 and stops at the first missing one, at most
     * 64.
     */
    private void countLevels() {
        levelCount = 0;
        for (int index = 0; index < 64 && GraphicsUtil.instance.getResourceSize("level" + index) > 0; index++) {
            levelCount++;
        }
    }

    /**
     * Loads the loading-screen art and builds a random stack of pieces that fits above the bar. If
     * the stack cannot be built, the pieces are dropped and paintLoading draws no stack.
     */
    private void loadLoadingScreen() {
        loadingProgress = 0;
        loading = true;
        loadingVisible = true;
        loadingBar = loadImage("/g1.png");
        loadingEdge = new Image[1];
        loadingEdge[0] = loadImage("/lde.png");
        loadingEdgeFrames = ResourceManager.instance.loadBytes("lde_c");
        loadingPieces = new Image[7];
        for (int index = 0; index < loadingPieces.length; index++) {
            loadingPieces[index] = loadImage("/lod" + index + ".png");
        }
        loadingBackground = opaque(loadPicture("/mbg.png"));
        try {
            if (loadingBackground != null
                    && (loadingBackground.getWidth() != screenWidth || loadingBackground.getHeight() < screenHeight)) {
                loadingBackground = GraphicsUtil.scaleImage(loadingBackground, 0, 0, loadingBackground.getWidth(),
                        loadingBackground.getHeight(), screenWidth, screenHeight, 0, false, true);
            }
        } catch (OutOfMemoryError e) {}
        try {
            int pieces;
            // The stack holds as many piece-1-high pieces as fit above the bar and one piece-0
            // height, at most 7.
            if ((pieces = (screenHeight - loadingBar.getHeight() - loadingPieces[0].getHeight())
                    / loadingPieces[1].getHeight()) > 7) {
                pieces = 7;
            }
            loadingStack = new int[pieces];
            for (int index = 0; index < loadingStack.length; index++) {
                loadingStack[index] = ResourceManager.randomInt(loadingPieces.length - 1) + 1;
            }
            // The last slot, drawn on top, is always piece 0; the others are random picks offset
            // by one.
            loadingStack[loadingStack.length - 1] = 0;
            return;
        } catch (Exception e) {
            loadingStack = null;
            loadingPieces = null;
            return;
        }
    }

    /**
     * Four descriptors whose texel origins are (0,0), (32,0), (32,32) and (0,32).
     */
    private static void initQuadrants() {
        quadrants = new Bounds[4];
        quadrants[0] = new Bounds();
        quadrants[0].startX = 0;
        quadrants[0].startY = 1;
        quadrants[0].texelX = 0;
        quadrants[0].texelY = 0;
        quadrants[1] = new Bounds();
        quadrants[1].startX = 0;
        quadrants[1].startY = 1;
        quadrants[1].texelX = 32;
        quadrants[1].texelY = 0;
        quadrants[2] = new Bounds();
        quadrants[2].startX = 0;
        quadrants[2].startY = 2;
        quadrants[2].texelX = 32;
        quadrants[2].texelY = 32;
        quadrants[3] = new Bounds();
        quadrants[3].startX = 0;
        quadrants[3].startY = 2;
        quadrants[3].texelX = 0;
        quadrants[3].texelY = 32;
    }

    /**
     * Reads table_sc: a little-endian scale, a little-endian entry count, then 8 bytes per entry
     * of which the first 4 are the little-endian sine value and the rest skipped. It also builds
     * 16.16 reciprocals of 1 up to 5/4 of the larger screen side: 401 entries at 240x320, each
     * 65536 / i, with entry 0 set to 1.
     */
    private static void loadMathTables() {
        byte[] data = ResourceManager.instance.loadBytes("table_sc");
        int position = 8;
        tableScale = data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
        int entries;
        angleRange = (entries = data[4] & 0xff | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16
                | (data[7] & 0xff) << 24) << 16;
        quarterAngle = angleRange >> 2;
        sineTable = new int[entries];
        for (int index = 0; index < entries; index++) {
            sineTable[index] = data[position++] & 0xff | (data[position++] & 0xff) << 8 | (data[position++] & 0xff) << 16
                    | (data[position++] & 0xff) << 24;
            position += 4;
        }
        int size = screenHeight;
        if (screenWidth > size) {
            size = screenWidth;
        }
        int count;
        reciprocals = new int[count = (size * 5 >> 2) + 1];
        for (int index = 1; index < count; index++) {
            reciprocals[index] = 65536 / index;
        }
        reciprocals[0] = 1;
    }

    /**
     * Forgets the current key and any deferred release.
     */
    public final void resetKeys() {
        currentKey = 0;
        rawKey = 0;
        keyUp = true;
        releasePending = false;
        previousKey = -1;
    }

    /**
     * Records a key for the run loop instead of acting on it. Session and TextFormatter may take
     * it first. The directional codes -1 to -4 become KEY_NUM2, 8, 4 and 6, -5 and -6 become
     * KEY_NUM5, and -7 becomes menuKey.
     */
    public final void keyPressed(int keyCode) {
        try {
            keyCode = AlphaCanvas.identity(keyCode);
        } catch (Exception e) {}
        resumeAfterHide();
        if (Session.keyPressed(keyCode)) {
            return;
        }
        if (TextFormatter.keyPressed(keyCode)) {
            return;
        }
        // rawKey keeps the code before mapping; handleMenuKey reads it.
        this.rawKey = keyCode;
        keyMode = true;
        if (keyCode == -1) {
            keyCode = KEY_NUM2;
        }
        if (keyCode == -2) {
            keyCode = KEY_NUM8;
        }
        if (keyCode == -3) {
            keyCode = KEY_NUM4;
        }
        if (keyCode == -4) {
            keyCode = KEY_NUM6;
        }
        if (keyCode == -6 || keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        if (keyCode == -7) {
            keyCode = menuKey;
        }
        // Star, 0 and the menu key count as soft keys; the others as ordinary keys. Only one
        // pending flag is set at a time.
        if (keyCode != KEY_STAR && keyCode != menuKey && keyCode != KEY_NUM0) {
            keyPending = true;
            softKeyPending = false;
        } else {
            softKeyPending = true;
            keyPending = false;
        }
        keyUp = false;
        previousKey = currentKey;
        currentKey = keyCode;
    }

    /**
     * Same mapping as keyPressed for keys made up by touch handling, without the TextFormatter
     * check; Menu.externalKey marks the key as injected until handleKeyRelease clears it.
     */
    public final void injectKey(int keyCode) {
        if (Session.keyPressed(keyCode)) {
            return;
        }
        this.rawKey = keyCode;
        if (keyCode == -1) {
            keyCode = KEY_NUM2;
        }
        if (keyCode == -2) {
            keyCode = KEY_NUM8;
        }
        if (keyCode == -3) {
            keyCode = KEY_NUM4;
        }
        if (keyCode == -4) {
            keyCode = KEY_NUM6;
        }
        if (keyCode == -6 || keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        if (keyCode == -7) {
            keyCode = menuKey;
        }
        if (keyCode != KEY_STAR && keyCode != menuKey && keyCode != KEY_NUM0) {
            keyPending = true;
            softKeyPending = false;
        } else {
            softKeyPending = true;
            keyPending = false;
        }
        keyUp = false;
        previousKey = currentKey;
        currentKey = keyCode;
        Menu.externalKey = true;
    }

    /**
     * A key already handled (keyUp) is cleared at once; otherwise releasePending lets
     * processFrameInput handle the press first and clear it afterwards, so a short press is not
     * lost.
     */
    public final void keyReleased(int keyCode) {
        if (Session.keyReleased()) {
            return;
        }
        if (TextFormatter.keyReleased()) {
            return;
        }
        if (keyUp) {
            currentKey = 0;
            return;
        }
        releasePending = true;
    }

    /**
     * Release path for injected keys, called by processInput when releaseAfter is set.
     */
    private void handleKeyRelease(int keyCode) {
        if (Session.keyReleased()) {
            return;
        }
        if (keyUp) {
            currentKey = 0;
        } else {
            releasePending = true;
        }
        Menu.externalKey = false;
    }

    /**
     * Sends the current key to the splash, the menu or the game. keyUp is set first so a later
     * release clears the key at once.
     */
    private final void processInput() {
        keyUp = true;
        if (splashActive) {
            // KEY_NUM5 leaves the splash only once the prompt shows: the fade is done and the logo
            // has reached its bounce point.
            if (currentKey == KEY_NUM5 && promptBlink >= 0 && fadeOffset == 0 && logoStage > 0) {
                splashImage = null;
                logoImage = null;
                splashActive = false;
                resetKeys();
                resetInput();
                startGame();
                if (altStartScreen) {
                    menu.show(200);
                } else {
                    menu.show(100);
                }
            }
        } else if (inMenu) {
            handleMenuKey(currentKey);
        } else {
            handleGameKey(currentKey);
        }
        previousKey = currentKey;
        // An injected tap key is released in the same pass that handled it.
        if (releaseAfter) {
            handleKeyRelease(rawKey);
            releaseAfter = false;
        }
    }

    /**
     * Runs processInput and then applies a release that arrived before the key was handled.
     */
    private final void processFrameInput() {
        processInput();
        if (releasePending) {
            currentKey = 0;
            releasePending = false;
        }
    }

    /**
     * Starts removing the selected body when no earlier press is still counting down; bodies with
     * mass 0 cannot be removed. The body is flagged, its contacts are dropped and removedCount
     * grows, then updateRemoval shrinks and releases it.
     */
    private void pressSelected() {
        if (levelOver) {
            return;
        }
        if (pressTimer < 0L && removeTimer < 0L) {
            try {
                pressFlash = 3;
                Body selected;
                if (world.selected != null && (selected = world.selected).mass != 0) {
                    pressDuration = 1200L;
                    pressTimer = pressDuration;
                    removeTimer = 600L;
                    removeScaleStart = 65536;
                    removeScale = removeScaleStart;
                    // The shrink step is 65536 / (1200 / 100 + 1) = 5041 per update, so the body
                    // reaches scale 0 after 14 updates.
                    removeScaleStep = removeScaleStart / (int) (pressDuration / 100L + 1L);
                    removeScaleDir = -1;
                    removingBody = selected;
                    removingBody.flags |= 0x400;
                    world.spriteList.removeArbitersFor(removingBody);
                    removedCount++;
                    removingBody.flags &= ~0x100;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Loads each HUD image or frame table only if its field is null, so repeated calls cost
     * nothing after the first.
     */
    private void loadHudImages() {
        if (faceImages == null) {
            faceImages = new Image[1];
            faceImages[0] = loadImage("/e.png");
        }
        if (floorImage == null) {
            floorImage = loadImage("/g0.png");
        }
        if (digitsImage == null) {
            digitsImage = loadImage("/n.png");
        }
        if (softKeyImages == null) {
            softKeyImages = new Image[1];
            softKeyImages[0] = loadImage("/s0.png");
        }
        if (softKeyFrames == null) {
            softKeyFrames = ResourceManager.instance.loadBytes("s0_c");
        }
        if (livesImage == null) {
            livesImage = loadImage("/li.png");
        }
        if (levelIcon == null) {
            levelIcon = loadImage("/ilevel.png");
        }
        if (countdownImage == null) {
            countdownImage = loadImage("/utime.png");
        }
        if (timeIcon == null) {
            timeIcon = loadImage("/itime.png");
        }
        if (lifeLossImage == null) {
            lifeLossImage = loadImage("/live_a.png");
        }
        if (faceFrames == null) {
            faceFrames = ResourceManager.instance.loadBytes("e_c");
        }
        if (coinImage == null) {
            coinImage = loadImage("/coin.png");
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    public static final Image loadImage(String path) {
        return createImage(GraphicsUtil.resolvePath(path));
    }

    /**
     * Out-of-memory and other failures both give null.
     */
    private static Image createImage(String path) {
        Image image = null;
        try {
            image = GraphicsUtil.loadImage(path);
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {}
        return image;
    }

    // Tries the ".jpg" variant of the resolved path first, then the ".png" one.
    public static final Image loadPicture(String path) {
        String resolved = GraphicsUtil.resolvePath(path);
        String jpgPath;
        Image image;
        // Replaces the last three characters, so the path must end in a three-letter extension;
        // the jpg name is tried first, then png.
        if ((image = createImage(jpgPath = resolved.substring(0, resolved.length() - 3) + "jpg")) == null) {
            image = createImage(jpgPath.substring(0, jpgPath.length() - 3) + "png");
        }
        return image;
    }

    /**
     * Builds the level world from resource data and loads its sounds and HUD. When withBackground
     * is set, it also loads, scales and converts the themed background to a pixel array. The order
     * matters: sounds need the faces collected, and the scroll offset needs the floor image.
     */
    private void loadLevel(boolean withBackground, byte[] data) {
        releaseHudImages();
        backgroundImage = null;
        world = null;
        menu.unload();
        menu.setItem(-1, true);
        if (Renderer.instance != null) {
            Renderer.instance.texture = null;
        }
        dialogText = null;
        if (Renderer.instance == null) {
            new Renderer(screenWidth, screenHeight);
        }
        if (world == null) {
            world = new SceneView();
            world.init();
        }
        world.resetScene();
        world.parseLevelDefault(data, true, difficulty);
        world.collectFaces();
        world.fitGroundToScreen();
        loadLevelSounds();
        bossDialog = 1;
        world.loadSheets(false);
        world.selectFirstSelectable(false);
        world.loadCursors(true);
        loadHudImages();
        // Scrolls the view so half the ground body sits below the floor image, as a 16.16 value.
        int groundHeight = SceneView.screenHeightOf(world.grounds[0]);
        if (floorImage != null) {
            world.scrollY = -(groundHeight >> 1) + floorImage.getHeight() - 1 << 16;
        }
        if (withBackground) {
            // Two themes per five-level episode: stages 0 to 2 use the even theme and stages 3 and
            // 4 the odd one, so level 7 gets theme 2 and level 8 theme 3. themeIndex keeps this
            // value for the colour lookup.
            int episode = currentLevel / 5;
            int stage = currentLevel - episode * 5;
            int theme = episode << 1;
            if (stage > 2) {
                theme++;
            }
            themeIndex = theme;
            // When fewer backgrounds exist, the picture wraps to level modulo the count, or
            // picture 0 if there is only one.
            if (backgroundCount > 0 && backgroundCount <= theme) {
                if (backgroundCount > 1) {
                    theme = currentLevel % backgroundCount;
                } else {
                    theme = 0;
                }
            }
            backgroundImage = opaque(loadPicture("/bg" + theme + ".png"));
            try {
                if (backgroundImage != null
                        && (backgroundImage.getWidth() != screenWidth || backgroundImage.getHeight() != screenHeight)) {
                    backgroundImage = GraphicsUtil.scaleImage(backgroundImage, 0, 0, backgroundImage.getWidth(),
                            backgroundImage.getHeight(), screenWidth, screenHeight, 0, false, true);
                }
            } catch (OutOfMemoryError e) {}
            // Only the ARGB pixels are kept and the Image is dropped; if the array cannot be
            // allocated, backgroundPixels stays null.
            backgroundPixels = null;
            try {
                if (backgroundImage != null) {
                    backgroundWidth = backgroundImage.getWidth();
                    backgroundHeight = backgroundImage.getHeight();
                    backgroundPixels = new int[backgroundWidth * backgroundHeight];
                    backgroundImage.getRGB(backgroundPixels, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);
                }
            } catch (OutOfMemoryError e) {}
            backgroundImage = null;
        }
    }

    /**
     * Reads a high-score record: a count byte, then for each entry a length byte, two bytes per
     * character with the high byte first, and a 4-byte score. It returns -1 if the record is
     * missing or malformed.
     */
    private static int readTable(String recordName, String[] names, int[] scores) {
        byte count;
        try {
            byte[] data = ResourceManager.loadRecord(recordName);
            int position = 1;
            count = data[0];
            for (int index = 0; index < count; index++) {
                byte length = data[position++];
                names[index] = new String();
                for (int letter = 0; letter < length; letter++) {
                    char character = (char) (((data[position++] & 0xff) << 8) + (data[position++] & 0xff));
                    names[index] = names[index] + character;
                }
                scores[index] = ResourceManager.readInt(data, position);
                position += 4;
            }
            return count;
        } catch (Exception e) {
            count = -1;
        }
        return count;
    }

    /**
     * A table that cannot be read counts as empty.
     */
    private void loadHighScores() {
        for (int index = 0; index < 1; index++) {
            int count;
            if ((count = readTable("qktbl_" + 0, tableNames[0], tableScores[0])) < 0) {
                count = 0;
            }
            tableSizes[0] = count;
        }
    }

    /**
     * Also clears loading, so paintLoading stops owning the display and advanceLoading stops.
     */
    private void releaseLoadingScreen() {
        loadingBackground = null;
        loadingPieces = null;
        loadingStack = null;
        loadingBar = null;
        loadingEdge = null;
        loadingEdgeFrames = null;
        loading = false;
    }

    /**
     * Advances the loading percentage, clamped at 100, and paints a frame right away because it
     * runs inside startLevel rather than in the main loop.
     */
    private static void advanceLoading(int step, long delay) {
        if (!loading) {
            return;
        }
        loadingProgress += step;
        if (loadingProgress > 100) {
            loadingProgress = 100;
        }
        instance.flipFrame();
        try {
            Thread.sleep(delay + 1L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Ends the level as lost: every face shows frame 1 for 10 s, a life is taken and its loss
     * animation starts. A random text from gameTexts[7] is prepared, and updateGame leaves the
     * level after 3 s. Later calls do nothing.
     */
    private void loseLevel() {
        if (levelOver) {
            return;
        }
        levelOver = true;
        alarmTimer = 0;
        alarmCount = 2;
        if (world.faces != null) {
            for (int index = 0; index < world.faces.length; index++) {
                world.faces[index].frameIndex = 1;
                world.faces[index].state = 10000;
            }
        }
        lives--;
        lifeAnim = 6;
        resultTime = System.currentTimeMillis() + 3000L;
        int messageIndex = 0;
        if (gameTexts[7].length > 0) {
            messageIndex = ResourceManager.randomInt(gameTexts[7].length);
        }
        String text = "" + gameTexts[7][messageIndex];
        messageLines = null;
        messageLines = ResourceManager.splitText(text, Menu.font, screenWidth, true);
        messageType = 1;
    }

    /**
     * Returns an opaque copy drawn over black; if the copy cannot be made, the original image is
     * returned.
     */
    public static final Image opaque(Image image) {
        return flatten(image, 0);
    }

    /**
     * A mutable image cannot be transparent, so filling it with color and drawing the source on
     * top flattens any transparency.
     */
    private static Image flatten(Image image, int color) {
        if (image == null) {
            return image;
        }
        try {
            try {
                Image copy;
                Graphics graphics;
                (graphics = (copy = Image.createImage(image.getWidth(), image.getHeight())).getGraphics())
                        .setClip(0, 0, image.getWidth(), image.getHeight());
                graphics.setColor(color);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.drawImage(image, 0, 0, 20);
                return copy;
            } catch (OutOfMemoryError e) {
                return image;
            }
        } catch (Exception e) {
            return image;
        }
    }

    /**
     * Sends menu keys to the menu, with diagonals 1, 3, 7 and 9 doing a sideways then a vertical
     * move. On screen 1200 it also collects keys for the cheat and debug codes. While menuBusy is
     * set, keys are ignored.
     */
    private void handleMenuKey(int key) {
        if (menuBusy) {
            return;
        }
        if (menu.screenId == 1200) {
            if (rawKey == KEY_POUND) {
                key = -7;
            }
            // Each new key is appended and checked as a prefix of either code; a mismatch restarts
            // collection. Five matching keys toggle cheats (never in trial mode) or the debug
            // line.
            if (!comboLatch) {
                comboLatch = true;
                if (comboLength >= 0) {
                    if (comboLength >= 5) {
                        comboLength = -1;
                    } else {
                        comboKeys[comboLength++] = key;
                        if (!matchesCombo(CHEAT_CODE, comboLength) && !matchesCombo(DEBUG_CODE, comboLength)
                                && !matchesCombo(DEBUG_CODE, comboLength)) {
                            comboLength = 0;
                        } else if (comboLength >= 5) {
                            if (matchesCombo(CHEAT_CODE, comboLength)) {
                                if (!trialMode) {
                                    cheatsEnabled = !cheatsEnabled;
                                }
                                comboLength = 0;
                            } else if (matchesCombo(DEBUG_CODE, comboLength)) {
                                showDebug = !showDebug;
                                comboLength = 0;
                            }
                        }
                    }
                }
            }
        }
        // Diagonals clear menuBusy and menuTimer between their two moves.
        switch (key) {
            case KEY_POUND:
                menu.back();
                break;
            case KEY_NUM1:
                menu.left();
                menuBusy = false;
                menuTimer = 0;
                menu.up();
                return;
            case KEY_NUM2:
                menu.up();
                return;
            case KEY_NUM3:
                menu.right();
                menuBusy = false;
                menuTimer = 0;
                menu.up();
                return;
            case KEY_NUM4:
                menu.left();
                return;
            case KEY_NUM5:
                menu.activate(false);
                return;
            case KEY_NUM6:
                menu.right();
                return;
            case KEY_NUM7:
                menu.left();
                menuBusy = false;
                menuTimer = 0;
                menu.down();
                return;
            case KEY_NUM8:
                menu.down();
                return;
            case KEY_NUM9:
                menu.right();
                menuBusy = false;
                menuTimer = 0;
                menu.down();
                return;
            default:
                break;
        }
    }

    /**
     * Plays one of 16 random music tracks while the canvas is shown and sound is on.
     */
    public static final void playLoop() {
        if (!hidden && hideState == 0) {
            if (soundOn != 0) {
                try {
                    playSound(Math.abs(NET_Lizard.canvas.random.nextInt() % 16));
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }

    public static void playLose() {
        if (!hidden && hideState == 0) {
            if (soundOn != 0) {
                SoundPlayer.pickSound("loose");
            }
            return;
        }
    }

    public static void playWin() {
        if (!hidden && hideState == 0) {
            if (soundOn != 0) {
                SoundPlayer.pickSound("win");
            }
            return;
        }
    }

    /**
     * Called after every paint, so press and release events last exactly one painted frame. A
     * release seen before this paint (releaseHandled) clears pointerDown here.
     */
    private static void endPointerFrame() {
        if (releaseEvent) {
            pointerActive = false;
        }
        pressEvent = false;
        releaseEvent = false;
        pointerConsumed = true;
        if (releaseHandled) {
            pointerDown = false;
        }
    }

    /**
     * Physics callback. Any collision involving a face plays frame 1 for 500 ms on idle bodies. If
     * a face touches grounds[index], the face with the same index shows frame 1, the level is lost
     * and that face's sound plays.
     */
    private void onCollision(Body first, Body second) {
        if (!levelReady) {
            return;
        }
        if ((world.isFace(first) || world.isFace(second)) && !levelOver) {
            if (first.state < 0) {
                first.state = 500;
                first.frameIndex = 1;
            }
            if (second.state < 0) {
                second.state = 500;
                second.frameIndex = 1;
            }
            for (int index = 0; index < world.groundCount; index++) {
                if (first == world.grounds[index] && world.isFace(second)) {
                    world.faces[index].frameIndex = 1;
                    world.faces[index].state = 10000;
                    loseLevel();
                    playFaceSound(index);
                    return;
                }
                if (second == world.grounds[index] && world.isFace(first)) {
                    world.faces[index].frameIndex = 1;
                    world.faces[index].state = 10000;
                    loseLevel();
                    playFaceSound(index);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Static hook through which the physics code reports a contact pair.
     */
    public static final void collide(Body first, Body second) {
        instance.onCollision(first, second);
    }

    /**
     * Opens a menu screen from the game and blocks the key that caused it from acting again.
     */
    private void showMenuScreen(int screen) {
        inGame = false;
        menu.show(screen);
        if (soundOn != 0) {
            playLoop();
        }
        keyConsumed = true;
        menuBusy = true;
        gameActive = false;
        inMenu = true;
    }

    /**
     * Chooses the buffering mode once: when the platform check holds and the canvas is not
     * double-buffered, frames are drawn into an off-screen image and then copied.
     */
    public final void paint(Graphics graphics) {
        if (paintDisabled) {
            return;
        }
        try {
            if (bufferMode < 0) {
                bufferMode = 0;
                if (isNokiaS60() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }
            if (bufferMode > 0) {
                if (bufferImage == null) {
                    bufferImage = Image.createImage(screenWidth, screenHeight);
                }
                if (bufferGraphics == null) {
                    bufferGraphics = bufferImage.getGraphics();
                }
                paintScreen(bufferGraphics);
                graphics.drawImage(bufferImage, 0, 0, 20);
                return;
            }
            paintScreen(graphics);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A wrong orientation replaces the whole frame with the rotate message; pointer events are
     * still cleared after a normal frame.
     */
    private void paintScreen(Graphics graphics) {
        if (drawRotateWarning(graphics, 16777215, Menu.font)) {
            return;
        }
        paintContent(graphics);
        endPointerFrame();
    }

    /**
     * Session and TextFormatter may take the whole frame; otherwise the loading screen, the
     * splash, the menu or the game is drawn, in that order of priority.
     */
    private void paintContent(Graphics graphics) {
        if (Session.paint(graphics)) {
            return;
        }
        if (TextFormatter.paint(graphics)) {
            return;
        }
        try {
            if (paintLoading(graphics)) {
                return;
            }
            if (splashActive) {
                paintSplash(graphics);
                return;
            }
            if (inMenu) {
                menu.paint(graphics);
            } else {
                paintGame(graphics, false);
            }
        } catch (Exception e) {}
        try {
            // The debug line shows paint, update and physics timings in milliseconds.
            if (showDebug) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, font.height() + 2);
                font.drawString(graphics, "" + paintTime + "  " + updateTime + "   " + PhysicsWorld.totalTime + "   "
                        + PhysicsWorld.collideTime + "   " + PhysicsWorld.integrateTime, 10, 1, 20);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens screen 700, or the given screen if positive, unless the level has ended.
     */
    private void openPause(int screen) {
        if (levelOver) {
            return;
        }
        inMenu = true;
        gameActive = false;
        if (screen > 0) {
            menu.show(screen);
            return;
        }
        menu.show(700);
    }

    private void pause() {
        openPause(-1);
    }

    /**
     * Plays the sound that loadLevelSounds chose for this face.
     */
    private static void playFaceSound(int faceIndex) {
        if (soundOn != 0) {
            try {
                announceTrack(faceSounds[faceIndex]);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Sets up the sound player on first use, then plays the track only while the canvas is shown.
     */
    private static void playSound(int track) {
        if (soundOn == 0) {
            return;
        }
        if (!hidden && hideState == 0) {
            if (SoundPlayer.instance == null) {
                SoundPlayer.attach(NET_Lizard.canvas);
                if (SoundPlayer.players == null) {
                    SoundPlayer.init();
                }
            }
            SoundPlayer.playMidiIndex(track);
            return;
        }
    }

    /**
     * All three pointer callbacks share handlePointer, which only records positions and flags.
     */
    public final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
    }

    public final void pointerPressed(int x, int y) {
        handlePointer(x, y, true, false, false);
    }

    public final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    /**
     * Makes run leave its loop, save and exit.
     */
    public static void quit() {
        running = false;
    }

    /**
     * Drops the loading screen and the level, then shows the given menu screen with music.
     */
    public final void abortToMenu(int screen) {
        releaseLoadingScreen();
        inGame = false;
        releaseLevel();
        menu.setItem(-1, true);
        menu.show(screen);
        playLoop();
        gameActive = false;
        inMenu = true;
    }

    /**
     * Deletes the settings and save stores, then writes a fresh settings record with cleared
     * progress.
     */
    public final void resetProgressData() {
        ResourceManager.deleteStore(savePrefix + "cfg");
        ResourceManager.deleteStore("qk_save");
        resetProgress();
        TextFormatter.reset();
        saveSettings();
    }

    /**
     * Makes the next startLevel skip the loading screen, which also keeps the current life count.
     */
    public final void restartFromStart() {
        currentLevel = -1;
        skipLoading = true;
    }

    /**
     * Called on each key or pointer input: after the canvas returns from hiding, sound stays off
     * until this first input, then menu music restarts if no level is running.
     */
    private static void resumeAfterHide() {
        if (hideState < 2) {
            return;
        }
        hideState = 0;
        try {
            if (!inGame || NET_Lizard.canvas.splashActive) {
                playLoop();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * keyConsumed stays set so the key that closed the menu does not act in the game.
     */
    public final void resumeFromMenu() {
        inMenu = false;
        gameActive = keyConsumed = true;
        menu.setItem(-1, true);
    }

    /**
     * Uses the menu splash if one is set, otherwise renders the menu background pixels through
     * Renderer.
     */
    public final void paintMenuBackground(Graphics graphics) {
        Image splash;
        if ((splash = menu.splash) != null) {
            graphics.drawImage(splash, screenWidth >> 1, screenHeight >> 1, 3);
            return;
        }
        if (menu.bgPixels != null && Renderer.instance != null) {
            int height = menu.bgHeight;
            if (screenHeight < height) {
                height = screenHeight;
            }
            Renderer.instance.drawBackgroundBand(menu.bgPixels, menu.bgWidth, height, 0, 0, 2273536);
            blitBand(graphics, Renderer.instance, 0, height);
        }
    }

    /**
     * Detects a canvas whose reported size is swapped relative to the drawing surface and then
     * covers it with a centred message. The message comes from the rot_scr_err resource, with
     * built-in English text as fallback. Returns true whenever the orientation is wrong, even if
     * no text could be wrapped.
     */
    private final boolean drawRotateWarning(Graphics graphics, int color, FontInfo textFont) {
        int width = getWidth();
        int height = getHeight();
        // Rotated means each surface side is closer to the other canvas side than to its own.
        boolean rotated = Math.abs(getSurfaceWidth() - height) < Math.abs(getSurfaceWidth() - width)
                && Math.abs(getSurfaceHeight() - width) < Math.abs(getSurfaceHeight() - height);
        if (!rotated) {
            return false;
        }
        int displayWidth = getSurfaceWidth();
        int displayHeight = getSurfaceHeight();
        if (rotateMessage == null || rotateMessage.length <= 0) {
            try {
                rotateMessage = GraphicsUtil.instance.wrapText(GraphicsUtil.instance.readText("rot_scr_err"), textFont,
                        displayWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        if (rotateMessage == null || rotateMessage.length <= 0) {
            try {
                rotateMessage = GraphicsUtil.instance.wrapText(
                        "This screen orientation is not supported.  Please adjust your screen position to continue.",
                        textFont, displayWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        graphics.setClip(0, 0, displayWidth, displayHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, displayWidth, displayHeight);
        if (rotateMessage != null) {
            int lineHeight = textFont.height() * 2;
            // Lines are spaced at twice the font height, and the last line counts only its ascent.
            // Height 12, descent 2 and 3 lines give a 58-pixel block starting at (displayHeight -
            // 58) / 2.
            int y = displayHeight - (lineHeight * rotateMessage.length - (lineHeight - (textFont.height() - textFont.descent))) >> 1;
            for (int line = 0; line < rotateMessage.length; line++) {
                int x = displayWidth - textFont.stringWidth(rotateMessage[line]) >> 1;
                textFont.drawString(graphics, rotateMessage[line], x, y, 20);
                y += lineHeight;
            }
            return true;
        }
        return true;
    }

    /**
     * Game thread: detects touch and alpha support, loads the menu and resources, runs the
     * start-up session checks, then loops until running is cleared. On exit it saves the high
     * scores and settings.
     */
    public final void run() {
        paintDisabled = false;
        touchScreen = checkPointerEvents();
        alphaSupported = checkAlphaSupport();
        Menu.initialize();
        visible = true;
        splashActive = true;
        splashState = 1;
        initGame();
        Session.init(this, Menu.font);
        // Session may switch trial mode or ask to exit before anything is shown.
        trialMode = Session.resolveTrial(trialMode);
        if (Session.isExitRequested()) {
            NET_Lizard.exit();
            return;
        }
        sessionLabel = Session.getLabel();
        sessionFlag = Session.isEnabled();
        try {
            if (SoundPlayer.instance == null) {
                SoundPlayer.attach(NET_Lizard.canvas);
            }
            if (SoundPlayer.players == null) {
                SoundPlayer.init();
            }
        } catch (Exception e) {}
        frameTime = 0;
        keyTimer = 0;
        keyMode = !touchScreen;
        while (running) {
            long frameStart = System.currentTimeMillis();
            // When trial time runs out, the level is dropped and screen 200 opens.
            if (trialMode && Session.checkExpired(!inGame || splashActive)) {
                releaseLevel();
                showMenuScreen(200);
            }
            // While Session shows its own screen, only repainting happens.
            if (Session.isShowing()) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(7L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            if (splashActive) {
                advanceSplash();
            }
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
            if (visible) {
                if (keyTimer <= 0) {
                    // A pending key is handled at most once per pass; the latches are reset when
                    // the key is released or changes, so a held key acts only once.
                    if (currentKey != 0 && (softKeyPending || keyPending)) {
                        processFrameInput();
                        softKeyPending = false;
                    }
                    if (currentKey == 0 || previousKey != 0 && previousKey != currentKey) {
                        resetInput();
                        menuTimer = 0;
                    }
                    keyTimer = 0;
                }
                if (Session.isBusy()) {
                    continue;
                }
                if (!running) {
                    break;
                }
                if (!splashActive) {
                    if (gameActive) {
                        updateGame();
                    }
                    if (inMenu) {
                        menu.update();
                    }
                    // Touch code only requests vibration; the tap vibration is sent here, from the
                    // game thread, and only if vibration is enabled.
                    if (vibrateRequested) {
                        if (vibration != 0) {
                            vibrateTap = true;
                            instance.flushVibrate();
                        }
                        vibrateRequested = false;
                    }
                    if (cooldown > 0) {
                        cooldown -= frameTime;
                    }
                    if (menuTimer > 0) {
                        menuTimer -= frameTime;
                    }
                }
                keyTimer -= frameTime;
                if (!running) {
                    break;
                }
                flipFrame();
            }
            // The cap of 77 ms keeps timers and physics from jumping after a stall, such as the
            // 2.5 s splash pause.
            frameTime = (int) (System.currentTimeMillis() - frameStart);
            if (frameTime > 77) {
                frameTime = 77;
            }
        }
        saveHighScores();
        saveSettings();
        NET_Lizard.exit();
    }

    /**
     * Writes the table layout readTable expects, with the character's high byte first. The buffer
     * allows 37 bytes per entry, so names must fit nameRecordSize; failures are dropped.
     */
    private static void writeTable(String recordName, String[] names, int[] scores, int from, int count) {
        try {
            byte[] data = new byte[count * (nameRecordSize + 5) + 1];
            int position = 1;
            data[0] = (byte) count;
            for (int index = from; index < count; index++) {
                data[position++] = (byte) names[index].length();
                for (int letter = 0; letter < names[index].length(); letter++) {
                    char character = names[index].charAt(letter);
                    data[position++] = (byte) (character >> 8 & 0xff);
                    data[position++] = (byte) (character & 0xff);
                }
                ResourceManager.writeInt(scores[index], data, position);
                position += 4;
            }
            ResourceManager.saveRecord(recordName, data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Saves the single table under its fixed record name.
     */
    public final void saveHighScores() {
        for (int index = 0; index < 1; index++) {
            writeTable("qktbl_" + 0, tableNames[0], tableScores[0], 0, tableSizes[0]);
        }
    }

    /**
     * Substring search with restart: on a mismatch the scan returns to one past where the current
     * match began. "aab" with pattern "ab" fails at index 1, restarts there, and matches at index
     * 2.
     */
    private static boolean matchText(String text, String pattern, boolean ignoreCase) {
        if (text != null && pattern != null) {
            if (text.length() < pattern.length()) {
                return false;
            }
            int matched = 0;
            for (int index = 0; index < text.length() && matched < pattern.length(); index++) {
                if (charsMatch(text.charAt(index), pattern.charAt(matched), ignoreCase)) {
                    matched++;
                    if (matched >= pattern.length()) {
                        return true;
                    }
                } else {
                    index -= matched;
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Moves the world selection by a grid step; exceptions, such as a missing world, are ignored.
     */
    private void moveSelection(int dx, int dy) {
        try {
            world.moveSelection(dx, dy);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Counts one step in hideState so resumeAfterHide knows the canvas came back, and repaints at
     * once.
     */
    public final void showNotify() {
        try {
            super.showNotify();
            visible = true;
            hidden = false;
            if (hideState == 1) {
                hideState++;
            }
            flipFrame();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Queues a sound track unless it is out of range; lastTrack uses the extra index trackCount.
     * When track titles are shown and track names exist, the queued title becomes trackTitle.
     */
    private static void updateTrackTitle(int track, boolean lastTrack) {
        if (!hidden && hideState == 0) {
            if (!lastTrack && track >= trackCount) {
                return;
            }
            if (soundOn != 0) {
                if (SoundPlayer.instance == null) {
                    SoundPlayer.attach(NET_Lizard.canvas);
                }
                if (lastTrack) {
                    track = trackCount;
                }
                String title = SoundPlayer.queueSound(track);
                if (showTrackTitle) {
                    try {
                        if (trackNames != null) {
                            trackTitle = title;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            return;
        }
    }

    public static final void announceTrack(int track) {
        updateTrackTitle(track, false);
    }

    public static void stopSound() {
        SoundPlayer.stopAll();
    }

    /**
     * Centres the renderer buffer horizontally and aligns it to the bottom of the screen.
     */
    public static final void blit(Graphics graphics, Renderer renderer) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawRGB(renderer.pixels, 0, renderer.width, screenWidth - renderer.width >> 1,
                screenHeight - renderer.height, renderer.width, renderer.height, false);
    }

    /**
     * Copies only rows top to top + height, centred horizontally and clipped to that band.
     */
    public static final void blitBand(Graphics graphics, Renderer renderer, int top, int height) {
        graphics.setClip(0, top, screenWidth, height);
        graphics.drawRGB(renderer.pixels, 0, renderer.width, screenWidth - renderer.width >> 1, top, renderer.width, height,
                false);
    }

    // Draws a half-transparent pixel and reads it back to see whether blending works.
    private boolean checkAlphaSupport() {
        // Runs the test once and caches it in alphaCheck.
        if (alphaCheck < 0) {
            alphaCheck = 0;
            try {
                Image image;
                Graphics graphics;
                (graphics = (image = Image.createImage(1, 1)).getGraphics()).setColor(16777215);
                graphics.fillRect(0, 0, 1, 1);
                AlphaCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixel = new int[1];
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int blue;
                // White under 50% black should give a channel near 128, so 97 to 159 counts as
                // blending; the display must also report more than two alpha levels.
                if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
                    alphaCheck = 1;
                }
                if (alphaCheck > 0 && Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2) {
                    alphaCheck = 1;
                } else {
                    alphaCheck = 0;
                }
            } catch (Exception e) {
                alphaCheck = 0;
            }
        }
        if (alphaCheck > 0) {
            return true;
        }
        return false;
    }

    /**
     * Caches in platformCheck the result of matching a fixed text, so the test runs once.
     */
    private boolean isNokiaS60() {
        if (platformCheck < 0) {
            platformCheck = 0;
            if (matchText("Nokia_S60.2_176x208", "Fly", false)) {
                platformCheck = 1;
            }
        }
        if (platformCheck > 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPointerIn(int x, int y, int width, int height) {
        if (pointerDown && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }

    public static final boolean isPointerOn(SceneView target, Body body) {
        if (pointerDown && target.isOnScreen(body, pointerX, pointerY)) {
            return true;
        }
        return false;
    }

    /**
     * A tap: press and release both on the body, with movement of at most 10 pixels on each axis
     * and at most 410 ms between them.
     */
    public static final boolean isTapOn(SceneView target, Body body) {
        if (releaseEvent && target.isOnScreen(body, pressX, pressY) && target.isOnScreen(body, pointerX, pointerY)
                && Math.abs(pointerX - pressX) <= 10 && Math.abs(pointerY - pressY) <= 10
                && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    public static final boolean isPressOn(SceneView target, Body body) {
        if (pointerDown && pressEvent && target.isOnScreen(body, pressX, pressY)) {
            return true;
        }
        return false;
    }

    /**
     * Same tap test as isTapOn, against a screen rectangle.
     */
    public static final boolean isTapIn(int x, int y, int width, int height) {
        if (releaseEvent && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x
                && pointerX < x + width && pointerY >= y && pointerY < y + height && Math.abs(pointerX - pressX) <= 10
                && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    public static final boolean isPressIn(int x, int y, int width, int height) {
        if (pointerDown && pressEvent && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }

    public static final boolean isReleaseIn(int x, int y, int width, int height) {
        if (releaseEvent && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }

    /**
     * Any error while asking the platform counts as no touch support.
     */
    private boolean checkPointerEvents() {
        try {
            return hasPointerEvents();
        } catch (Exception e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void resetPointer() {
        pointerDown = false;
        pointerConsumed = false;
        releaseHandled = false;
        pressEvent = false;
        releaseEvent = false;
        pointerActive = false;
    }

    /**
     * Records pointer state for the frame: a drag while no pointer is active counts as a press.
     * Positions are kept on screen by adjusting pointerOffsetY. A release after a painted frame
     * clears pointerDown at once; otherwise it waits for endPointerFrame.
     */
    private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        clearKeyState();
        if (pressed || dragged) {
            if (!pointerActive) {
                pressed = true;
            }
            pointerActive = true;
            pointerX = x;
            pointerY = y + pointerOffsetY;
            // A point 5 pixels above the top with offset 0 raises the offset to 5 and reports y =
            // 0; later events keep that offset.
            if (pointerY < 0) {
                pointerOffsetY += -pointerY;
                pointerY = y + pointerOffsetY;
            }
            try {
                int bottom;
                if ((bottom = screenHeight - 1) > 0 && pointerY > bottom) {
                    pointerOffsetY -= pointerY - bottom;
                    pointerY = y + pointerOffsetY;
                }
            } catch (Exception e) {}
            if (pressed) {
                pointerDown = true;
                pointerConsumed = false;
                releaseHandled = false;
                pressEvent = true;
            }
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
            resumeAfterHide();
        }
        // Every press asks for a tap vibration.
        if (pressed) {
            NET_Lizard.canvas.vibrateTap = true;
        }
        if (released) {
            releaseEvent = true;
            releaseTime = System.currentTimeMillis();
            if (pointerConsumed) {
                pointerDown = false;
                return;
            }
            releaseHandled = true;
        }
    }

    private static void clearKeyState() {
        keyMode = false;
    }

    // Splits the screen into a 3x4 keypad; tapping "#" then the same key three times toggles a hidden option.
    public final void handleTapGrid(int width, int height) {
        // Cells are a third of the width and a quarter of the height; cell indices run row by row
        // over keys 1 to 9, star, 0 and pound.
        int cellWidth = width / 3;
        int cellHeight = height >> 2;
        int[] keys = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_NUM0, KEY_POUND};
        int cell = 0;
        // Taps are handled on a press, or on the first active frame after the pointer was up.
        if (pointerActive && (pressEvent || tapReady)) {
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 3; column++) {
                    if (isPointerIn(column * cellWidth, row * cellHeight, cellWidth, cellHeight)) {
                        try {
                            if (pressEvent) {
                                vibrateTap = true;
                            }
                            switch (keys[cell]) {
                                case KEY_POUND:
                                    cheatArmed = true;
                                    break;
                                case KEY_NUM1:
                                    for (int index = 0; index < tapCounts.length; index++) {
                                        if (index != 1) {
                                            tapCounts[index] = 0;
                                        }
                                    }
                                    if (!cheatArmed && tapCounts[1] <= 0) {
                                        break;
                                    }
                                    if (++tapCounts[1] == 3) {
                                        cheatArmed = false;
                                    }
                                    break;
                                case KEY_NUM2:
                                    for (int index = 0; index < tapCounts.length; index++) {
                                        if (index != 2) {
                                            tapCounts[index] = 0;
                                        }
                                    }
                                    // Pound arms the sequence; tapping 2 three times then toggles
                                    // cheats outside trial mode, and tapping 7 three times toggles
                                    // the debug line.
                                    if ((cheatArmed || tapCounts[2] > 0) && (++tapCounts[2] == 3 && !trialMode)) {
                                        cheatsEnabled = !cheatsEnabled;
                                    }
                                    cheatArmed = false;
                                    break;
                                case KEY_NUM3:
                                    for (int index = 0; index < tapCounts.length; index++) {
                                        if (index != 3) {
                                            tapCounts[index] = 0;
                                        }
                                    }
                                    if (!cheatArmed && tapCounts[3] <= 0) {
                                        break;
                                    }
                                    if (++tapCounts[3] == 3) {
                                        cheatArmed = false;
                                    }
                                    break;
                                case KEY_NUM7:
                                    for (int index = 0; index < tapCounts.length; index++) {
                                        if (index != 7) {
                                            tapCounts[index] = 0;
                                        }
                                    }
                                    if ((cheatArmed || tapCounts[7] > 0) && ++tapCounts[7] == 3) {
                                        showDebug = !showDebug;
                                    }
                                    cheatArmed = false;
                                    break;
                                case KEY_NUM8:
                                    for (int index = 0; index < tapCounts.length; index++) {
                                        if (index != 8) {
                                            tapCounts[index] = 0;
                                        }
                                    }
                                    if (!cheatArmed && tapCounts[8] <= 0) {
                                        break;
                                    }
                                    if (++tapCounts[8] == 3) {
                                        cheatArmed = false;
                                    }
                                    break;
                                case KEY_NUM9:
                                    for (int index = 0; index < tapCounts.length; index++) {
                                        if (index != 9) {
                                            tapCounts[index] = 0;
                                        }
                                    }
                                    if (!cheatArmed && tapCounts[9] <= 0) {
                                        break;
                                    }
                                    if (++tapCounts[9] == 3) {
                                        cheatArmed = false;
                                    }
                                    break;
                                default:
                                    cheatArmed = false;
                                    for (int index = 0; index < tapCounts.length; index++) {
                                        tapCounts[index] = 0;
                                    }
                                    break;
                            }
                        } catch (Exception e) {}
                    }
                    cell++;
                }
            }
        }
        // tapReady becomes true only on frames with no active pointer.
        if (pointerActive) {
            tapReady = false;
            return;
        }
        tapReady = true;
    }

    /**
     * Each face's state counts down in milliseconds. When it runs out, the face shows frame 3 for
     * 500 ms, or frame 2 for 250 ms while its vertical velocity is below -2048. winLevel and
     * loseLevel set 10000 to hold their frame.
     */
    private void updateFaces() {
        if (world == null) {
            return;
        }
        for (int index = 0; index < world.faces.length; index++) {
            Body face;
            if ((face = world.faces[index]).state >= 0) {
                face.state -= frameTime;
            }
            if (face.state < 0) {
                face.frameIndex = 3;
                face.state = 500;
                if (face.velocity.vecY < -2048) {
                    face.frameIndex = 2;
                    face.state = 250;
                }
            }
        }
    }

    /**
     * One game step. Dialogs run first and block play. Otherwise it animates faces, steps the
     * world, removes bodies that left the play area, runs the countdown and end-of-level handling,
     * the removal animation and the timer-icon shake.
     */
    private final void updateGame() {
        if (!levelReady) {
            return;
        }
        if (dialogStage != 0) {
            advanceDialog();
            return;
        }
        if (lifeAnim > 0) {
            lifeAnim--;
        }
        if (pressFlash >= 0) {
            pressFlash--;
        }
        updateTime = System.currentTimeMillis();
        updateFaces();
        if (world != null) {
            world.updateSprites();
            // Bodies leave below -20 world units (-1310720 in 16.16) or past the screen edges.
            int bottom = -1310720;
            int halfWidth;
            // Half the screen width is turned into world units: at 240 pixels with inverseScale
            // 8192, 120 px gives 983040, 15.0 in 16.16.
            int left = -(int) ((long) (halfWidth = screenWidth >> 1) * inverseScale);
            int right = (int) ((long) halfWidth * inverseScale);
            for (int index = 0; index < world.spriteList.bodyCount; index++) {
                Body body;
                if ((body = world.spriteList.bodies[index]).pos.vecY < bottom || body.pos.vecX + body.halfWidth < left
                        || body.pos.vecX - body.halfWidth > right) {
                    // Losing a face loses the level; a lost selected body passes the selection to
                    // its nearest neighbour.
                    if (world.isFace(world.spriteList.bodies[index])) {
                        loseLevel();
                    }
                    if (world.spriteList.bodies[index] == world.selected) {
                        world.selected = world.findNearestNeighbour(world.selected);
                    }
                    lostCount++;
                    world.spriteList.removeBody(world.spriteList.bodies[index]);
                    // The index steps back so the same slot is examined again after the removal.
                    index--;
                }
            }
            updateCountdown();
        }
        // After the level ends, two vibrations play 1 s apart; once resultTime has passed and the
        // life animation is over, the level is left.
        if (levelOver) {
            if (alarmCount > 0) {
                if (alarmTimer < 0) {
                    alarmTimer = 1000;
                    playVibrate();
                    alarmCount--;
                }
                alarmTimer -= frameTime;
            }
            if (System.currentTimeMillis() > resultTime && lifeAnim <= 0) {
                if (messageType == 2) {
                    dialogStage = 4;
                } else {
                    int total = sumLevelScores();
                    // A loss with no lives left and a level-score sum above bestTotal opens name
                    // entry; any other loss paints one dimmed frame and opens screen 810.
                    if (lives < 1 && total > bestTotal) {
                        String scoreText = menu.formatScore(total);
                        menu.openInput(7, scoreText);
                        menu.resultMode = 1;
                        menu.level = currentLevel;
                        Menu.scoreEntry = true;
                        keyConsumed = true;
                        menuBusy = true;
                        gameActive = false;
                        inMenu = true;
                    } else {
                        gameActive = true;
                        inMenu = false;
                        dimScreen = true;
                        redrawScene = true;
                        flipFrame();
                        clearLevelRef();
                        menu.show(810);
                        gameActive = false;
                        inMenu = true;
                    }
                }
            }
        }
        updateRemoval();
        // Every 10 s of play the timer icon shakes for 1 s, with blinkOffset flipping sign every
        // 77 ms of game time.
        if (!levelOver) {
            blinkClock += (long) frameTime;
            if (blinkClock > 77L) {
                if (blinkTimer > 0) {
                    blinkTimer -= frameTime;
                    if (blinkOffset < 0) {
                        blinkOffset = 1;
                    } else if (blinkOffset > 0) {
                        blinkOffset = -1;
                    }
                } else {
                    blinkOffset = 0;
                }
                blinkClock -= 77L;
            }
            playTime += frameTime;
            if (playTime >= nextBlink) {
                nextBlink += blinkInterval;
                blinkTimer = 1000;
                blinkOffset = -1;
            }
        }
        updateTime = System.currentTimeMillis() - updateTime;
    }

    /**
     * Shrinks the removing body while removeTimer runs and releases it when the timer expires,
     * moving the selection to the nearest neighbour. pressTimer keeps counting after that and
     * releases the body too if it is still held.
     */
    private void updateRemoval() {
        if (removeTimer >= 0L) {
            removeTimer -= (long) frameTime;
            // The scale changes once per update, not per millisecond, and stops at 0.
            removeScale += removeScaleDir * removeScaleStep;
            if (removeScale < 0) {
                removeScale = 0;
            }
            if (removeTimer < 0L && removingBody != null) {
                removingBody.torque = 0;
                removingBody.restTime = 0;
                removingBody.flags &= ~0x100;
                world.releaseBody(removingBody);
                Body next = world.findNearestNeighbour(removingBody);
                if (world.selected == removingBody) {
                    world.selected = next;
                }
                removingBody = null;
            }
        }
        if (pressTimer >= 0L) {
            try {
                pressTimer -= (long) frameTime;
                if (pressTimer <= 0L && removingBody != null) {
                    removingBody.torque = 0;
                    removingBody.restTime = 0;
                    removingBody.flags &= ~0x100;
                    world.releaseBody(removingBody);
                    Body next = world.findNearestNeighbour(removingBody);
                    if (world.selected == removingBody) {
                        world.selected = next;
                    }
                    removingBody = null;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Pushes vibration, hints, sound and volume into their menu options; with readBack it reads
     * them straight back through readSettingsFromMenu.
     */
    public final void applySettingsToMenu(boolean readBack) {
        menu.setOption(300, 302, (short) vibration);
        menu.setOption(700, 709, (short) hints);
        menu.setOption(300, 305, (short) soundOn);
        menu.setOption(300, 306, (short) volume);
        if (readBack) {
            readSettingsFromMenu(-1);
        }
    }

    /**
     * Runs one step of the dialog sequence. Stage 1 shows hints, stage 2 the level intro, stage 3
     * the boss dialog, and stages 4 and 5 follow a won level. With hints off, stages 1 and 2 only
     * advance, stage 3 ends, and stage 4 passes to 5, which opens the result screen on the next
     * update.
     */
    public final void advanceDialog() {
        if (dialogStage == 0) {
            return;
        }
        menu.instant = false;
        if (hints != 0) {
            gameActive = false;
            inMenu = true;
        }
        resetPointer();
        switch (dialogStage) {
            case 1:
                if (hints != 0) {
                    dialogTitle = gameTexts[5][2];
                    dialogText = ResourceManager.decodeText("dlg_h_s");
                    menu.show(1500);
                    menu.dialogStyle = 4;
                    menu.dialogPage = 0;
                }
                dialogStage = 2;
                break;
            case 2:
                if (hints != 0) {
                    dimScreen = true;
                    redrawScene = true;
                    // Levels with an entry in the dialog table show it; the level right after the
                    // table shows the ending text; later levels resume play at once.
                    if (currentLevel < levelDialogs.length) {
                        dialogTitle = levelDialogs[currentLevel][0];
                        dialogText = levelDialogs[currentLevel][1];
                        menu.show(1500);
                    } else if (currentLevel == levelDialogs.length) {
                        dialogTitle = gameTexts[5][3];
                        dialogText = ResourceManager.decodeText("dlg_e2_s");
                        menu.show(1500);
                    } else {
                        gameActive = true;
                        inMenu = false;
                    }
                }
                dialogStage = 0;
                break;
            case 3:
                if (hints != 0) {
                    menu.instant = true;
                    dialogTitle = null;
                    dialogText = ResourceManager.decodeText("dlg_b" + bossDialog + "_s");
                    menu.show(1500);
                    menu.instant = false;
                    menu.dialogShaded = menu.portrait != null && alphaSupported;
                }
                // With hints on, stage 3 stays set after showing the boss dialog and nothing
                // further happens in this method.
                if (hints == 0) {
                    dialogStage = 0;
                }
                break;
            case 4:
                dialogStage = 5;
                if (hints != 0) {
                    // After a win, a level closing an episode (level % 5 == 4) first shows that
                    // episode's text, and stage 4 is kept so the next call shows the result.
                    if (levelFresh) {
                        boolean showResult = true;
                        if (currentLevel < levelDialogs.length && currentLevel % 5 == 4) {
                            String[][] episodeTexts = ResourceManager.parseTable("dlg_e_s");
                            int episode;
                            if ((episode = currentLevel / 5) < episodeTexts.length) {
                                dialogTitle = levelDialogs[currentLevel][0];
                                dialogText = episodeTexts[episode][0] + "\n\r" + episodeTexts[episode][1];
                                menu.show(1500);
                                redrawScene = true;
                                dimScreen = true;
                                dialogStage = 4;
                                showResult = false;
                            }
                        }
                        // One dimmed game frame is painted before the world is dropped and result
                        // screen 820 opens.
                        if (showResult) {
                            redrawScene = true;
                            dimScreen = true;
                            inMenu = false;
                            flipFrame();
                            inMenu = true;
                            clearLevelRef();
                            menu.show(820);
                        }
                        levelFresh = false;
                        break;
                    }
                    // On a later call for the last dialog level, the ending text is shown before
                    // the result.
                    if (currentLevel == levelDialogs.length - 1) {
                        dialogTitle = gameTexts[5][1];
                        dialogText = ResourceManager.decodeText("dlg_e1_s");
                        menu.show(1500);
                        dimScreen = true;
                        redrawScene = true;
                        break;
                    }
                    dimScreen = true;
                    redrawScene = true;
                    inMenu = false;
                    flipFrame();
                    inMenu = true;
                    clearLevelRef();
                    menu.show(820);
                }
                break;
            case 5:
                gameActive = true;
                inMenu = false;
                dimScreen = true;
                redrawScene = true;
                flipFrame();
                gameActive = false;
                inMenu = true;
                clearLevelRef();
                menu.show(820);
                break;
            default:
                break;
        }
        try {
            if (dialogStage == 0 && world != null) {
                world.selectFirstSelectable(true);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the settings from the menu and applies changes. A changed volume (option 306) turns
     * sound off at 0, otherwise on at volume x 20. Sound turned on restarts menu music, or the
     * level sounds and music in a level, and vibration turned on gives a test pulse. -1 means no
     * option changed.
     */
    public final void readSettingsFromMenu(int changedOption) {
        byte oldVibration = vibration;
        byte oldSoundOn = soundOn;
        byte oldVolume = volume;
        vibration = (byte) menu.getOption(300, 302);
        hints = (byte) menu.getOption(700, 709);
        soundOn = (byte) menu.getOption(300, 305);
        volume = (byte) menu.getOption(300, 306);
        if (changedOption == 306 && (volume != oldVolume || soundOn == 0)) {
            if (volume == 0) {
                soundOn = 0;
            } else {
                soundOn = 1;
                SoundPlayer.volumeLevel = volume * 20;
                SoundPlayer.applyVolume();
            }
        }
        if (soundOn != oldSoundOn && soundOn == 0) {
            stopSound();
        }
        if (oldSoundOn != soundOn && soundOn > 0) {
            if (!inGame) {
                playLoop();
            } else {
                loadLevelSounds();
                playLevelMusic();
            }
        }
        if (vibration != oldVibration && vibration == 1) {
            playVibrate();
        }
        applySettingsToMenu(false);
    }

    /**
     * Sends a short vibration if the setting allows it.
     */
    public static void playVibrate() {
        if (vibration != 0) {
            try {
                SoundPlayer.vibrateShort();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Sends at most one vibration per frame for all requests since the last one: 130 ms for long,
     * 77 ms for medium, 36 ms otherwise. It is skipped when the platform check holds.
     */
    private void flushVibrate() {
        if (isNokiaS60()) {
            return;
        }
        if (vibrateTap || vibrateShort || vibrateMedium || vibrateLong) {
            int duration = 36;
            if (vibrateMedium) {
                duration = 77;
            }
            if (vibrateLong) {
                duration = 130;
            }
            if (GraphicsUtil.vibraSupported && vibration != 0) {
                try {
                    SoundPlayer.vibrate(duration);
                } catch (Exception e) {}
            }
            vibrateLong = false;
            vibrateMedium = false;
            vibrateShort = false;
            vibrateTap = false;
        }
    }

    /**
     * Only sets a flag that the run loop turns into a tap vibration, so touch and paint code can
     * call it.
     */
    public static final void requestVibrate() {
        vibrateRequested = true;
    }

    /**
     * Ends the level as won: every face shows frame 0 for 10 s and the result follows after delay
     * milliseconds, 3000 when 0 is passed. The win text is prepared, and the level score is stored
     * and saved only if it beats the previous one. Later calls do nothing.
     */
    private void winLevel(int delay) {
        if (levelOver) {
            return;
        }
        alarmTimer = 0;
        alarmCount = 2;
        if (world.faces != null) {
            for (int index = 0; index < world.faces.length; index++) {
                world.faces[index].frameIndex = 0;
                world.faces[index].state = 10000;
            }
        }
        if (delay == 0) {
            delay = 3000;
        }
        resultTime = System.currentTimeMillis() + delay;
        levelOver = true;
        String text = gameTexts[4][0];
        messageLines = null;
        messageLines = ResourceManager.splitText(text, Menu.font, screenWidth, true);
        messageType = 2;
        int score;
        if ((score = computeScore()) > levelScores[currentLevel]) {
            levelScores[currentLevel] = score;
            saveSettings();
        }
    }
}
