/*
 * Keeps the activation offer's state in static fields shared by all its methods: resolveTrial sets
 * the trial flag that isEnabled reports, and show() raises the overlay. While the overlay is up,
 * keyPressed, keyReleased and paint each take over and return true. In state 7, fire, the left
 * soft key or 5 sends the SMS from row 3 of the table and moves to state 8. The right soft key
 * closes the overlay in any state, and paint maps taps on the bottom two lines to those two keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The trial: past its last level (GameScreen2.startLevel) the activation offer shows over the game.
// Its texts, the SMS text and the number come from the "sms" table.
public final class Session {
    public static long state;
    private static GameScreen2 canvas;
    private static FontInfo font;
    private static String[][] texts;
    private static boolean trial;
    private static boolean showing;

    public static void init(GameScreen2 screen, FontInfo textFont) {
        canvas = screen;
        font = textFont;
        // Row 0 holds the title and the two soft-key labels, rows 1 and 2 hold the body text for
        // state 7 and for other states, and row 3 is passed to SmsSender.
        texts = ResourceManager.parseTable("sms");
    }

    public static boolean resolveTrial(boolean trialBuild) {
        trial = trialBuild;
        return trial;
    }

    public static boolean isExitRequested() {
        return false;
    }

    public static String getLabel() {
        return texts[0][0];
    }

    public static boolean isEnabled() {
        return trial;
    }

    public static void show() {
        showing = true;
    }

    public static boolean isShowing() {
        return showing;
    }

    public static boolean isBusy() {
        return showing;
    }

    /**
     * True at most once per nonzero state: the state is cleared here whether or not the caller is
     * at the menu.
     */
    public static boolean checkExpired(boolean atMenu) {
        if (showing || state == 0L) {
            return false;
        }
        state = 0L;
        return !atMenu;
    }

    public static boolean keyPressed(int keyCode) {
        if (!showing) {
            return false;
        }
        // Moving to state 8 means a second press cannot send again.
        if (state == 7L && (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5)) {
            SmsSender.sendSms(texts[3][0], texts[3][1]);
            state = 8L;
        } else if (keyCode == -7) {
            showing = false;
        }
        return true;
    }

    public static boolean keyReleased() {
        return showing;
    }

    public static boolean paint(Graphics graphics) {
        if (!showing) {
            return false;
        }
        int width = GameScreen2.screenWidth;
        int height = GameScreen2.screenHeight;
        int lineHeight = font.height();
        graphics.setClip(0, 0, width, height);
        canvas.paintMenuBackground(graphics);
        AlphaCanvas.fillAlphaRect(graphics, 0, 0, width, height, 0, 160);
        font.drawString(graphics, texts[0][0], width >> 1, lineHeight, 17);
        // Wraps to 7/8 of the screen width, so 154 pixels on a 176-wide screen.
        String[] lines = GraphicsUtil.instance.wrapText(texts[state == 7L ? 1 : 2][0], font, width * 7 >> 3, true);
        for (int line = 0; line < lines.length; line++) {
            font.drawString(graphics, lines[line], width >> 1, lineHeight * (line + 3), 17);
        }
        if (state == 7L) {
            font.drawString(graphics, texts[0][1], 2, height - lineHeight - 2, 20);
        }
        font.drawString(graphics, texts[0][2], width - 2, height - lineHeight - 2, 24);
        // The bottom two lines are split into halves: a tap on the left half acts as -6, one on
        // the right half as -7; with 208 rows and 14-pixel lines both zones start at y 180.
        if (GameScreen2.isTapIn(0, height - lineHeight * 2, width >> 1, lineHeight * 2)) {
            keyPressed(-6);
        } else if (GameScreen2.isTapIn(width >> 1, height - lineHeight * 2, width >> 1, lineHeight * 2)) {
            keyPressed(-7);
        }
        return true;
    }
}
