/*
 * Drives every menu screen from one parsed text table. load fills texts and sizes optionValues,
 * attach links the game, and initialize must set the shared font before show or paint measure
 * text. show(id) picks the screen's row, copies its items and ids, and builds any extras: the
 * level scene, result lines, score table, dialog text or splash. The key handlers (up, down, left,
 * right, activate, back) move the selection, cycle options or call into the game. paint lays out
 * the title, overlay lines and a scrolling window of items, then turns taps into key codes through
 * tap. update runs the slide-in countdown and stores a new best total once name input closes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The menus, dialogs and result screens between levels: one list menu read from the "menu" table. A screen's
// row is "id=title=" followed by "item id=label=" pairs; rows 7, 10, 12 and 13 hold the other texts.
public final class Menu {
    /**
     * Measures and draws all menu text; show and paint use it, so initialize has to run before
     * either.
     */
    public static FontInfo font;
    // True while the key being handled was sent by a tap (GameScreen2.injectKey), not by the keypad.
    public static boolean externalKey;
    // True while the name input for a new best total is open.
    public static boolean scoreEntry;
    public GameScreen2 game;
    public String[][] texts;
    /**
     * The id given to show; closeDialog sets it to 0 so it can tell whether advanceDialog opened
     * another screen.
     */
    public int screenId;
    // The current screen: slot 0 is its title, the others its items; itemCodes hold their ids.
    public String[] items;
    public short[] itemCodes;
    // The option values of every row's slots, and the current screen's row.
    public short[][] optionValues;
    public int currentRow;
    /**
     * Index into items and itemCodes; it stays at least 1 because slot 0 is the title.
     */
    public int selected;
    /**
     * First item slot drawn in the scrolling window; paint moves it so that selected stays
     * visible.
     */
    private int first;
    /**
     * The screen the options screen (300) returns to on back; activate sets it for ids 203 and
     * 704.
     */
    private int parent;
    /**
     * Frames left in the slide-in, which paint turns into a shift of opening * width/8; with width
     * 240 the text starts 120 px to the right, then moves to 90, 60, 30 and 0.
     */
    private int opening;
    public boolean instant;
    // The lines drawn above the items: the result, the dialog's text, the table, the about text.
    public String[] overlay;
    /**
     * Text wrap width, set in build to the screen width less an eighth: 240 gives 210.
     */
    public int textWidth;
    /**
     * Item slot under the pointer, or -1 for none; paint recomputes it every frame.
     */
    public int touchIndex = -1;
    public int touchedSoftKey;
    public Image portrait;
    public Image splash;
    public int[] bgPixels;
    public int bgWidth;
    public int bgHeight;
    private Image[] softKeyImages;
    private byte[] softKeyFrames;
    /**
     * When 1, the score table (1100) highlights line newEntry, which update sets to the slot of
     * the inserted score.
     */
    public int resultMode;
    private int newEntry;
    // The level played when the game ended (GameScreen2 sets it).
    public int level;
    public boolean gameCompleted;
    /**
     * Horizontal anchor for dialog lines; show resets it to HCENTER and the help dialog switches
     * it to LEFT.
     */
    public int dialogStyle = 1;
    public int dialogPage;
    public boolean dialogShaded;
    // The level select (screen 400): the game's own scene of level cells, one page of them at a time.
    public SceneView levelScene;

    /**
     * Must run before any show or paint, since both dereference the static font.
     */
    public static final void initialize() {
        font = new FontInfo(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }

    // A width x height window of image at the anchor point, the image shifted by offsetX, offsetY inside it.
    public static final void drawRegion(Graphics graphics, Image image, int x, int y, int anchor, int width, int height,
            int offsetX, int offsetY) {
        // 0x20, 2, 8 and 1 are the MIDP BOTTOM, VCENTER, RIGHT and HCENTER bits, applied here by
        // hand to find the window's top-left corner.
        if ((anchor & 0x20) != 0) {
            y -= height;
        } else if ((anchor & 2) != 0) {
            y -= height >> 1;
        }
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Narrows the clip to the window, then draws at TOP|LEFT (20) and restores the caller's
        // clip, so later drawing is not cut to this window.
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x + offsetX, y + offsetY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawFrame(Graphics graphics, Image[] images, byte[] frames, int x, int y, int frame, int anchor) {
        GameScreen2.atlasImages = images;
        GameScreen2.atlasFrames = frames;
        GameScreen2.drawAtlasFrame(graphics, x, y, frame, anchor);
    }

    /**
     * Frame tables use 7 bytes per frame, read unsigned; frame 2, field 3 is byte 17.
     * paintSoftKeys reads fields 2 and 3 of frame 0 as the key width and height.
     */
    public static final int frameValue(byte[] frames, int frame, int field) {
        return frames[frame * 7 + field] & 0xff;
    }

    /**
     * Each row keeps one option value per id/text pair: a row of 5 strings gets (5+1)>>1 = 3
     * slots, and slot s belongs to the id in texts[row][2s].
     */
    public final void load(String name) {
        texts = ResourceManager.parseTable(name);
        optionValues = new short[texts.length][];
        for (int row = 0; row < texts.length; row++) {
            optionValues[row] = new short[texts[row].length + 1 >> 1];
        }
    }

    public final void attach(GameScreen2 game) {
        this.game = game;
    }

    public final void build() {
        textWidth = GameScreen2.screenWidth - (GameScreen2.screenWidth >> 3);
        softKeyImages = new Image[]{GameScreen2.loadImage("/s0.png")};
        softKeyFrames = ResourceManager.instance.loadBytes("s0_c");
    }

    public final void unload() {
        bgPixels = null;
        splash = null;
        portrait = null;
    }

    /**
     * Scales the picture to the screen if the sizes differ and keeps only its pixels. When memory
     * runs out bgPixels stays null, so the next show that meets the condition at the end of show
     * tries again.
     */
    private void loadBackground() {
        Image image = GameScreen2.opaque(GameScreen2.loadPicture("/mbg.png"));
        if (image == null) {
            return;
        }
        try {
            if (image.getWidth() != GameScreen2.screenWidth || image.getHeight() != GameScreen2.screenHeight) {
                image = GraphicsUtil.scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), GameScreen2.screenWidth,
                        GameScreen2.screenHeight, 0, false, true);
            }
            bgWidth = image.getWidth();
            bgHeight = image.getHeight();
            bgPixels = new int[bgWidth * bgHeight];
            image.getRGB(bgPixels, 0, bgWidth, 0, 0, bgWidth, bgHeight);
        } catch (OutOfMemoryError e) {
            bgPixels = null;
        }
    }

    /**
     * An unknown id falls back to row 0, not to an error.
     */
    private int rowOf(int id) {
        String key = "" + id;
        for (int row = 0; row < texts.length; row++) {
            if (key.equals(texts[row][0])) {
                return row;
            }
        }
        return 0;
    }

    /**
     * Looks only at even columns, where the ids are; an id that is not found maps to slot 0, the
     * title's slot.
     */
    private int slotOf(int row, int id) {
        String key = "" + id;
        for (int slot = 0; slot < optionValues[row].length; slot++) {
            if (key.equals(texts[row][slot << 1])) {
                return slot;
            }
        }
        return 0;
    }

    public final void setOption(int screen, int id, short value) {
        int row = rowOf(screen);
        optionValues[row][slotOf(row, id)] = value;
    }

    public final int getOption(int screen, int id) {
        int row = rowOf(screen);
        return optionValues[row][slotOf(row, id)];
    }

    /**
     * 0 means the item is not an option; other values are the top of its cycle, from 0 to max.
     * paint shows a max of 1 as the text texts[12][value] and a larger max as the plain number.
     */
    private static int optionMax(int id) {
        if (id == 306) {
            return 5;
        }
        if (id == 302 || id == 305 || id == 709) {
            return 1;
        }
        return 0;
    }

    /**
     * Clamps to 1 so the title slot is never selected; first is reset and then corrected by the
     * next paint.
     */
    public final void setItem(int item, boolean reset) {
        selected = item < 1 ? 1 : item;
        first = 1;
        if (reset) {
            touchIndex = -1;
            touchedSoftKey = 0;
        }
    }

    public final void show(int id) {
        screenId = id;
        // A key still held while a screen opens marks the menu busy, so the same press is not
        // handled again on the new screen.
        if (game.currentKey != 0) {
            game.menuBusy = true;
        }
        setItem(1, true);
        opening = instant ? 0 : 4;
        dialogStyle = Graphics.HCENTER;
        dialogPage = 0;
        dialogShaded = false;
        overlay = null;
        portrait = null;
        splash = null;
        // The lost-game screen (810) uses row 800 instead once no lives are left; screenId still
        // stays 810.
        currentRow = rowOf(id == 810 && game.lives < 1 ? 800 : id);
        String[] row = texts[currentRow];
        // Pairs of columns become slots: "200=Title=201=Play=" gives count 2, with items {Title,
        // Play} and itemCodes {200, 201}.
        int count = row.length >> 1;
        items = new String[count];
        itemCodes = new short[count];
        for (int slot = 0; slot < count; slot++) {
            itemCodes[slot] = (short) Integer.parseInt(row[slot << 1]);
            items[slot] = row[(slot << 1) + 1];
        }
        if (id == 400) {
            levelScene = new SceneView();
            levelScene.parseLevelDefault(GraphicsUtil.instance.readResource("lselect", -1), true, GameScreen2.difficulty);
            levelScene.loadSheets(false);
            levelScene.loadCursors(true);
            levelScene.classifySprites();
            levelScene.showLevelSelect(this);
            levelScene.selected = levelScene.focusTarget;
            if (levelScene.selected == null) {
                levelScene.selectFirstSelectable(false);
            }
        } else if (id == 810 || id == 820) {
            String[] message = game.messageLines;
            int lines = message == null ? 0 : message.length;
            overlay = new String[lines + 2];
            if (lines > 0) {
                System.arraycopy(message, 0, overlay, 0, lines);
            }
            // The result screens add two padded lines under the game's message: the current
            // level's score and the sum of all level scores.
            overlay[lines] = texts[12][3] + formatScore(GameScreen2.levelScores[GameScreen2.currentLevel]);
            overlay[lines + 1] = texts[12][4] + formatScore(GameScreen2.sumLevelScores());
            if (id == 810) {
                GameScreen2.playLose();
            } else {
                GameScreen2.playWin();
            }
        } else if (id == 1100) {
            int size = GameScreen2.tableSizes[0];
            // Caps the table at the lines that fit, less four; with height 320 and 16 px lines
            // that is 20 - 4 = 16 entries.
            int room = GameScreen2.screenHeight / font.getLineHeight() - 4;
            if (size > room) {
                size = room;
            }
            // An empty table shows only texts[12][5]; any entries replace that line with one
            // numbered line each.
            overlay = new String[]{texts[12][5]};
            if (size > 0) {
                overlay = new String[size];
            }
            for (int entry = 0; entry < size; entry++) {
                overlay[entry] = (entry + 1) + ". " + GameScreen2.tableNames[0][entry] + "  "
                        + formatScore(GameScreen2.tableScores[0][entry]);
            }
        } else if (id == 1500) {
            overlay = ResourceManager.splitText(game.dialogText, font, textWidth, true);
            if (game.dialogStage == 3) {
                portrait = GameScreen2.loadImage("/b" + game.bossDialog + ".png");
            }
        } else if (id == 100) {
            splash = GameScreen2.opaque(GameScreen2.loadPicture("/or.png"));
        }
        // The menu background is only needed with no world and no level ready, and is loaded once
        // until unload clears it.
        if (game.world == null && !game.levelReady && bgPixels == null) {
            loadBackground();
        }
    }

    /**
     * Left-pads with zeros to six characters, so 1234 becomes "001234"; longer numbers pass
     * through unchanged.
     */
    public final String formatScore(int score) {
        String text = "" + score;
        while (text.length() < 6) {
            text = "0" + text;
        }
        return text;
    }

    public final void openInput(int row, String text) {
        TextFormatter.lines = new String[]{texts[row][0], texts[12][4] + text, texts[row][1]};
        TextFormatter.active = true;
    }

    public final void update() {
        if (opening > 0) {
            opening--;
        }
        if (screenId == 400) {
            levelScene.updateSprites();
        }
        // Runs once after the name input closes. It starts at the first free slot, or the last
        // slot when the table is full, then shifts each lower score down one place. With scores
        // {900, 500, 100}, 5 slots and a total of 600, the 100 and the 500 move down and 600 lands
        // in slot 1. Equal scores stay ahead of the new entry.
        if (scoreEntry && !TextFormatter.active) {
            scoreEntry = false;
            int total = GameScreen2.sumLevelScores();
            String[] names = GameScreen2.tableNames[0];
            int[] scores = GameScreen2.tableScores[0];
            int size = GameScreen2.tableSizes[0];
            int entry = size < names.length ? size : names.length - 1;
            for (; entry > 0 && scores[entry - 1] < total; entry--) {
                names[entry] = names[entry - 1];
                scores[entry] = scores[entry - 1];
            }
            names[entry] = new String(GameScreen2.playerName, 0, game.nameLength);
            scores[entry] = total;
            if (size < names.length) {
                GameScreen2.tableSizes[0] = size + 1;
            }
            newEntry = entry;
            GameScreen2.bestTotal = total;
            game.saveSettings();
            game.saveHighScores();
            // The scores are saved before leaving, and the table screen then shows the new entry.
            game.abortToMenu(1100);
        }
    }

    public final void up() {
        game.menuBusy = true;
        if (screenId == 1500) {
            if (dialogPage > 0) {
                dialogPage--;
            }
        } else if (screenId == 400) {
            moveCell(0, 1);
        } else if (items.length > 1 && --selected < 1) {
            selected = items.length - 1;
        }
    }

    public final void down() {
        game.menuBusy = true;
        if (screenId == 1500) {
            // Pages forward only while another page of dialogLines lines remains in the overlay.
            if (overlay != null && (dialogPage + 1) * GameScreen2.dialogLines < overlay.length) {
                dialogPage++;
            }
        } else if (screenId == 400) {
            moveCell(0, -1);
        } else if (items.length > 1 && ++selected >= items.length) {
            selected = 1;
        }
    }

    public final void left() {
        changeOption(-1);
    }

    public final void right() {
        changeOption(1);
    }

    /**
     * Cycles the selected option with wraparound: with max 5, stepping past 5 gives 0 and stepping
     * below 0 gives 5. The game then reads the new value and saves settings at once.
     */
    private void changeOption(int step) {
        game.menuBusy = true;
        if (screenId == 400) {
            moveCell(step, 0);
            return;
        }
        if (screenId == 1500 || selected >= items.length) {
            return;
        }
        int id = itemCodes[selected];
        int max = optionMax(id);
        if (max == 0) {
            return;
        }
        // optionValues is indexed by selected, which works because show fills items slot for slot
        // from the same row.
        int value = optionValues[currentRow][selected] + step;
        if (value < 0) {
            value = max;
        } else if (value > max) {
            value = 0;
        }
        optionValues[currentRow][selected] = (short) value;
        game.readSettingsFromMenu(id);
        game.saveSettings();
    }

    // The level select's cursor goes to the page's next cell that way; past the page's edge the page turns.
    private void moveCell(int dx, int dy) {
        Body from = levelScene.selected;
        levelScene.moveSelection(dx, dy);
        int page = levelScene.currentPage + dx;
        if (levelScene.selected == from && dx != 0 && page >= 0
                && page * levelScene.slotSprites.length < game.levelCount) {
            levelScene.currentPage = page;
            levelScene.setScrollTarget(this, page);
            levelScene.selectFirstSelectable(false);
        }
    }

    public final void activate(boolean skip) {
        game.menuBusy = true;
        if (externalKey) {
            GameScreen2.requestVibrate();
        }
        if (screenId == 400) {
            Body cell = levelScene.selected;
            // Cells with extra above 100 are levels, and the 0x800 flag blocks them; extra 101
            // starts level 0, which paintLevelSelect labels "1".
            if (cell != null && cell.extra > 100 && !cell.hasFlag(0x800)) {
                startFrom(cell.extra - 101);
            }
            return;
        }
        if (screenId == 1500) {
            if (!skip && overlay != null && (dialogPage + 1) * GameScreen2.dialogLines < overlay.length) {
                dialogPage++;
            } else {
                closeDialog();
            }
            return;
        }
        if (screenId == 1100) {
            back();
            return;
        }
        if (selected >= items.length) {
            return;
        }
        int id = itemCodes[selected];
        if (optionMax(id) > 0) {
            changeOption(1);
            return;
        }
        switch (id) {
            case 101:
            case 102:
                // Items 101 and 102 set option 305 to 1 and 0, then go on to the main menu (200).
                setOption(300, 305, (short) (102 - id));
                game.readSettingsFromMenu(305);
                game.saveSettings();
                show(200);
                return;
            case 201:
                startFrom(GameScreen2.savedLevel);
                return;
            case 202:
                show(400);
                return;
            case 203:
            case 704:
                parent = screenId;
                show(300);
                return;
            case 204:
                game.dialogTitle = game.gameTexts[5][2];
                game.dialogText = ResourceManager.decodeText("dlg_h_s");
                show(1500);
                dialogStyle = Graphics.LEFT;
                return;
            case 205:
                show(1100);
                return;
            case 206:
                show(1200);
                return;
            case 207:
                GameScreen2.quit();
                return;
            case 308:
                game.resetProgressData();
                return;
            case 701:
                game.resumeFromMenu();
                return;
            case 703:
                game.restartFromStart();
                game.startLevel(GameScreen2.savedLevel);
                return;
            case 811:
            case 822:
                game.startLevel(GameScreen2.currentLevel);
                return;
            case 821:
                game.startLevel(GameScreen2.currentLevel + 1);
                return;
            // Any other id, including ones missing from this switch, returns to the main menu.
            default:
                game.abortToMenu(200);
                return;
        }
    }

    // A level started from the main menu starts afresh: three lives, the loading screen and its dialogs.
    private void startFrom(int start) {
        GameScreen2.currentLevel = -1;
        game.startLevel(start);
    }

    // The boss dialogs follow each other, then the help; the game's advanceDialog goes on from there.
    private void closeDialog() {
        // A dialog closed with no level loaded returns to the main menu. During boss dialogs it
        // moves to the next boss text, and falls back to stage 1 once no text exists for it.
        if (!game.levelReady) {
            show(200);
            return;
        }
        if (game.dialogStage == 3) {
            game.bossDialog++;
            if (ResourceManager.decodeText("dlg_b" + game.bossDialog + "_s") == null) {
                game.dialogStage = 1;
            }
        }
        screenId = 0;
        game.advanceDialog();
        // Still 0 means advanceDialog opened no new screen, so play resumes.
        if (screenId == 0) {
            game.resumeFromMenu();
        }
    }

    /**
     * The screens that show a right (back) soft key and take back.
     */
    private boolean hasBack() {
        return screenId == 300 || screenId == 400 || screenId == 700 || screenId == 1100 || screenId == 1200
                || screenId == 1500;
    }

    /**
     * Back from options returns to the screen that opened it, from the pause screen (700) resumes
     * play, and in a dialog skips the remaining pages. Other back screens clear the result state
     * and show the main menu.
     */
    public final void back() {
        game.menuBusy = true;
        if (screenId == 300) {
            show(parent);
        } else if (screenId == 700) {
            game.resumeFromMenu();
        } else if (screenId == 1500) {
            activate(true);
        } else if (hasBack()) {
            gameCompleted = false;
            resultMode = 0;
            show(200);
        }
    }

    // Draws the soft keys (left: choose, right: back) and returns the one tapped (1 left, 2 right) or 0.
    public final int paintSoftKeys(Graphics graphics, boolean left, boolean right) {
        int width = GameScreen2.screenWidth;
        int height = GameScreen2.screenHeight;
        // Without a frame table each key is a square twice the font height; with one, frame 0
        // gives its size.
        int keyWidth = font.height() << 1;
        int keyHeight = keyWidth;
        if (softKeyFrames != null) {
            keyWidth = frameValue(softKeyFrames, 0, 2);
            keyHeight = frameValue(softKeyFrames, 0, 3);
        }
        // Vertical centre of the key images: a 20 px key gives height - 20 + 10 - 1 = height - 11.
        int y = height - keyHeight + (keyHeight >> 1) - 1;
        graphics.setClip(0, 0, width, height);
        // The hit area is 4 px larger than the image in each direction.
        keyWidth += 4;
        keyHeight += 4;
        int tapped = 0;
        touchedSoftKey = 0;
        for (int key = 1; key <= 2; key++) {
            if (key == 1 ? !left : !right) {
                continue;
            }
            int x = key == 1 ? 0 : width - keyWidth;
            if (GameScreen2.isPointerIn(x, height - keyHeight, keyWidth, keyHeight)) {
                touchIndex = selected;
                touchedSoftKey = key;
            }
            if (GameScreen2.isTapIn(x, height - keyHeight, keyWidth, keyHeight)) {
                tapped = key;
            }
            if (softKeyFrames != null) {
                // The left key uses frames 2 and 3 and the right key 0 and 1, the odd frame being
                // the pressed look.
                int frame = (key == 1 ? 2 : 0) + (touchedSoftKey == key ? 1 : 0);
                drawFrame(graphics, softKeyImages, softKeyFrames, x + (keyWidth >> 1), y, frame, 3);
            }
        }
        return tapped;
    }

    public final void paint(Graphics graphics) {
        int width = GameScreen2.screenWidth;
        int height = GameScreen2.screenHeight;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        int top = 0;
        if (game.levelReady) {
            // Read before paintGame, so the shading decision uses the values from before this
            // frame's game paint.
            boolean dimmed = game.redrawScene && game.dimScreen;
            game.paintGame(graphics, game.world == null || portrait != null);
            graphics.setClip(0, 0, width, height);
            if (portrait != null) {
                top = portrait.getHeight();
                graphics.drawImage(portrait, width >> 1, 0, 17);
            } else if (!dimmed && GameScreen2.alphaSupported) {
                GameScreen2.fillAlphaRect(graphics, 0, 0, width, height, 0, 128);
            }
        } else {
            game.paintMenuBackground(graphics);
            graphics.setClip(0, 0, width, height);
        }
        if (screenId == 400) {
            paintLevelSelect(graphics);
        }
        if (screenId == 1200) {
            if (overlay == null) {
                overlay = ResourceManager.splitText(texts[13][gameCompleted ? 1 : 0], font, textWidth, true);
            }
            game.handleTapGrid(width, height);
        }
        String title = items[0];
        if (screenId == 1500) {
            title = game.dialogTitle;
        } else if (screenId == 1200 && gameCompleted) {
            title = texts[12][6];
        }
        int from = 0;
        int to = overlay == null ? 0 : overlay.length;
        if (screenId == 1500) {
            from = dialogPage * GameScreen2.dialogLines;
            if (to > from + GameScreen2.dialogLines) {
                to = from + GameScreen2.dialogLines;
            }
        }
        int lineHeight = font.getLineHeight();
        int rowHeight = lineHeight + (lineHeight >> 1);
        int titleHeight = title == null ? 0 : rowHeight;
        // The layout's lower limit sits just above the soft keys.
        int bottom = height - (softKeyFrames == null ? font.height() << 1 : frameValue(softKeyFrames, 0, 3)) - 2;
        // Rows left for items after the portrait, title and overlay lines. With height 320, 30 px
        // keys, 16 px lines and 2 overlay lines: bottom 288, rows of 24 px, room 288 - 24 - 32 =
        // 232, so up to 9 items.
        int room = bottom - top - titleHeight - (to - from) * lineHeight;
        int shown = items.length - 1;
        if (shown > room / rowHeight) {
            shown = room / rowHeight;
        }
        if (shown < 0) {
            shown = 0;
        }
        // Scrolls the window so the selection stays inside it: selecting slot 12 with 9 shown sets
        // first to 4.
        if (selected < first) {
            first = selected;
        }
        if (shown > 0 && selected >= first + shown) {
            first = selected - shown + 1;
        }
        int total = titleHeight + (to - from) * lineHeight + shown * rowHeight;
        // Centres the block between top and bottom, except the level select, which is pinned to
        // the top.
        int y = top + (bottom - top - total >> 1);
        if (y < top || screenId == 400) {
            y = top;
        }
        int shift = opening * (width >> 3);
        if (GameScreen2.alphaSupported && (screenId != 1500 || dialogShaded)) {
            // A shaded band under the text; with width 240 and textWidth 210 it starts at x = 7
            // and is 225 wide, moved right with the slide-in.
            GameScreen2.fillAlphaRect(graphics, (width - textWidth >> 2) + shift, y - 2, width - (width - textWidth >> 1),
                    total + 4, 0, 144);
        }
        if (title != null) {

            font.drawString(graphics, title, (width >> 1) + shift, y + (rowHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            y += titleHeight;
        }
        int anchor = screenId == 1500 ? dialogStyle : Graphics.HCENTER;
        int textX = (anchor == Graphics.LEFT ? width - textWidth >> 1 : width >> 1) + shift;
        for (int line = from; line < to; line++) {
            if (resultMode == 1 && screenId == 1100 && line == newEntry) {
                graphics.setColor(0x2080ff);
                graphics.fillRect(width >> 3, y, width - (width >> 2), lineHeight);
            }
            font.drawString(graphics, overlay[line], textX, y, anchor | Graphics.TOP);
            y += lineHeight;
        }
        touchIndex = -1;
        boolean tapped = false;
        // An item under the pointer also becomes the selection, so a tap on a row activates that
        // row.
        for (int slot = first; slot < first + shown; slot++) {
            if (GameScreen2.isPointerIn(0, y, width, rowHeight)) {
                touchIndex = slot;
                selected = slot;
            }
            if (GameScreen2.isTapIn(0, y, width, rowHeight)) {
                tapped = true;
            }
            if (slot == selected) {
                graphics.setColor(0x2080ff);
                graphics.fillRect(width >> 3, y + 1, width - (width >> 2), rowHeight - 2);
            }
            String label = items[slot];
            int max = optionMax(itemCodes[slot]);
            if (max == 1) {
                label += ": " + texts[12][optionValues[currentRow][slot]];
            } else if (max > 1) {
                label += ": " + optionValues[currentRow][slot];
            }
            font.drawString(graphics, label, (width >> 1) + shift, y + (rowHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            y += rowHeight;
        }
        int key = paintSoftKeys(graphics, screenId != 1200, hasBack());
        // A left-key tap or an item tap sends the select code -6, and in a dialog so does a tap
        // anywhere; the right key sends -7 for back.
        if (key == 1 || tapped || key == 0 && screenId == 1500 && GameScreen2.isTapIn(0, 0, width, height)) {
            tap(-6);
        } else if (key == 2) {
            tap(-7);
        }
    }

    // The level select's scene through the Renderer, each open cell's number and the cursor; a tap chooses a cell.
    private void paintLevelSelect(Graphics graphics) {
        levelScene.renderAll(Renderer.instance);
        GameScreen2.blit(graphics, Renderer.instance);
        for (int index = 0; index < levelScene.spriteList.bodyCount; index++) {
            Body cell = levelScene.spriteList.bodies[index];
            // Cells with extra of 100 or less are not levels and get neither a label nor a tap.
            if (cell.extra <= 100) {
                continue;
            }
            if (!cell.hasFlag(0x800)) {
                font.drawString(graphics, "" + (cell.extra - 100), levelScene.screenX(cell), levelScene.screenY(cell),
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            if (GameScreen2.isTapOn(levelScene, cell)) {
                levelScene.selected = cell;
                tap(-6);
            }
        }
        levelScene.drawSelection(graphics, 0, false);
    }

    /**
     * Feeds the key code back through the game's own key handling, and sets releaseAfter on
     * GameScreen2.
     */
    private void tap(int keyCode) {
        game.injectKey(keyCode);
        GameScreen2.releaseAfter = true;
    }
}
