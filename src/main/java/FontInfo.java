import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text for the HUD and the menus, drawn and measured with the phone's system font: white with a dark shadow.
public final class FontInfo
{
	// Space added after each character; the system font has its own.
	public int spacing;

	// Pixels below the baseline.
	public int descent;

	private Font font;



	public FontInfo(Font systemFont)
	{
		font = systemFont;
		// Font height minus baseline position: a 14-pixel font with baseline 11 gives 3.
		descent = font.getHeight() - font.getBaselinePosition();
	}



	public final int height()
	{
		return font.getHeight();
	}



	public final int getLineHeight()
	{
		return font.getHeight();
	}



	public final int charWidth(char c)
	{
		return font.charWidth(c);
	}



	public final int stringWidth(String s)
	{
		return font.stringWidth(s);
	}



	// Graphics.drawString takes no VCENTER: it becomes TOP half a line higher. No horizontal anchor means LEFT.
	public final void drawString(Graphics graphics, String s, int x, int y, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			// For a 12-pixel font, the text's top moves 6 pixels above y.
			y -= font.getHeight() >> 1;
		}
		// A nonzero anchor needs both a horizontal and a vertical bit, or drawString throws.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
		{
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
		{
			anchor |= Graphics.TOP;
		}
		// The caller's colour is restored at the end.
		int color = graphics.getColor();
		graphics.setFont(font);
		graphics.setColor(0);
		// The shadow is drawn first, one pixel down and right, so the white text lies over it.
		graphics.drawString(s, x + 1, y + 1, anchor);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(s, x, y, anchor);
		graphics.setColor(color);
	}
}
