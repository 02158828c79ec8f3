/*
 * Edits the name in a static buffer that init fills from GameScreen2.playerName. The caller must
 * then set lines and active, since nothing in this class sets active to true. While active,
 * keyPressed edits the buffer and consumes every key, and paint draws the editor. finish(),
 * reached from fire, the left soft key or a soft-key tap, copies the buffer back and clears
 * active. The name never grows past GameScreen2.maxNameLength.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The keypad text editor for the player's name (Menu.openInput): multi-tap on 2-9 gives letters, 0 a space,
// * deletes; fire or the left soft key (or a tap on it) ends it and keeps the name in GameScreen2.playerName.
public final class TextFormatter {
    /**
     * Indexed by keyCode - KEY_NUM2, so '2' (code 50) maps to "ABC" and '9' to "WXYZ".
     */
    private static final String[] LETTERS = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    public static boolean active;
    // The title and the prompts drawn above the name.
    public static String[] lines;
    private static GameScreen2 canvas;
    private static FontInfo font;
    private static StringBuffer text = new StringBuffer();
    /**
     * With lastTime, tells a repeated tap from a new letter; 0 matches no digit key.
     */
    private static int lastKey;
    private static long lastTime;
    private static int letter;

    public static void init(GameScreen2 screen, FontInfo textFont) {
        canvas = screen;
        font = textFont;
        reset();
        // Requires playerName to hold at least nameLength characters.
        text.append(GameScreen2.playerName, 0, screen.nameLength);
    }

    public static void reset() {
        text.setLength(0);
        lastKey = 0;
    }

    public static boolean keyPressed(int keyCode) {
        if (!active) {
            return false;
        }
        long now = System.currentTimeMillis();
        int length = text.length();
        if (keyCode == -5 || keyCode == -6) {
            finish();
        } else if (keyCode == Canvas.KEY_STAR) {
            if (length > 0) {
                text.setLength(length - 1);
            }
        } else if (keyCode == Canvas.KEY_NUM0 && length < GameScreen2.maxNameLength) {
            text.append(' ');
        } else if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9) {
            String letters = LETTERS[keyCode - Canvas.KEY_NUM2];
            // The same key again within 1000 ms cycles the last letter: 2, 2 gives 'B', a third
            // press gives 'C' and a fourth wraps to 'A'.
            if (keyCode == lastKey && now - lastTime < 1000L && length > 0) {
                letter = (letter + 1) % letters.length();
                text.setCharAt(length - 1, letters.charAt(letter));
            } else if (length < GameScreen2.maxNameLength) {
                letter = 0;
                text.append(letters.charAt(0));
            } else {
                // With the buffer full, clearing lastKey keeps the next press of this key from
                // cycling the last letter.
                keyCode = 0;
            }
        }
        lastKey = keyCode;
        lastTime = now;
        return true;
    }

    public static boolean keyReleased() {
        return active;
    }

    private static void finish() {
        active = false;
        int length = text.length();
        for (int index = 0; index < length; index++) {
            // Only indices 0 to length-1 are written; nameLength, set next, marks where the name
            // ends.
            GameScreen2.playerName[index] = text.charAt(index);
        }
        canvas.nameLength = (byte) length;
    }

    public static boolean paint(Graphics graphics) {
        if (!active) {
            return false;
        }
        int width = GameScreen2.screenWidth;
        int height = GameScreen2.screenHeight;
        int lineHeight = font.getLineHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0x202848);
        graphics.fillRect(0, 0, width, height);
        // Titles start a quarter of the way down and are 1.5 line heights apart, so 18 pixels for
        // 12-pixel lines.
        int y = height >> 2;
        for (int line = 0; line < lines.length; line++) {
            font.drawString(graphics, lines[line], width >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight + (lineHeight >> 1);
        }
        graphics.setColor(0xffffff);
        // The box is inset by 1/8 of the width on each side: at 176 wide it starts at x 22 and is
        // 132 wide.
        graphics.drawRect(width >> 3, y, width - (width >> 2), lineHeight + 4);
        String name = text.toString();
        // The cursor is on while currentTimeMillis / 400 is even, so 400 ms on and 400 ms off.
        if ((System.currentTimeMillis() / 400L & 1L) == 0L) {
            name += "_";
        }
        font.drawString(graphics, name, (width >> 3) + 3, y + 2, Graphics.LEFT | Graphics.TOP);
        // A result of 1 ends the input just as the left soft key does.
        if (canvas.menu.paintSoftKeys(graphics, true, false) == 1) {
            finish();
        }
        return true;
    }
}
