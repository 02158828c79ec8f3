/*
 * Fills rectangles with a translucent ARGB color and reports a fixed 176 by 208 logical size,
 * while getSurfaceWidth and getSurfaceHeight expose the real canvas size. fillAlphaRect first asks
 * supportsDirectAlpha, which tests Nokia DirectGraphics blending once and caches the result. If
 * blending works, it hands off to fillDirectRect. Otherwise it draws a cached one-row pixel buffer
 * with drawRGB, or paints an opaque fill when the display has two or fewer alpha levels or drawing
 * throws.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlphaCanvas extends FullCanvas
{

    public static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int color, int alpha)
    {
        if(supportsDirectAlpha())
        {
            fillDirectRect(g, x, y, width, height, color, alpha);
            return;
        }
        // draw with the current translation removed
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        int absX = x + translateX;
        int absY = y + translateY;
label0:
        {
            try
            {
                // The alpha byte is added above the RGB bits, so color must carry no alpha of its
                // own; color 0x000080 with alpha 0x80 gives 0x80000080.
                int argb = color + (alpha << 24);
                if(Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2)
                {
                    // The buffer holds a single row of at least width entries and never shrinks,
                    // because a longer existing length wins.
                    int size = java.lang.Math.max(352, width);
                    if(alphaBuffer != null)
                        size = java.lang.Math.max(alphaBuffer.length, size);
                    // The buffer is refilled only when it is new or resized, or when its first
                    // entry differs from argb, so repeated fills in one color reuse it.
                    if(alphaBuffer == null || alphaBuffer.length != size || alphaBuffer[0] != argb)
                    {
                        if(alphaBuffer == null || alphaBuffer.length != size)
                        {
                            if(alphaBuffer != null)
                                alphaBuffer = null;
                            alphaBuffer = new int[size];
                        }
                        for(int i = 0; i < alphaBuffer.length; i++)
                            alphaBuffer[i] = argb;

                    }
                    // A scan length of 0 makes drawRGB reread the same row for every line, so one
                    // row covers the whole height.
                    g.drawRGB(alphaBuffer, 0, 0, absX, absY, width, height, true);
                    break label0;
                }
            }
            catch(java.lang.Exception e) { }
            try
            {
                // The fallback ignores alpha and paints the plain color, then puts back the
                // previous color.
                int c = g.getColor();
                g.setColor(color);
                g.fillRect(absX, absY, width, height);
                g.setColor(c);
            }
            catch(java.lang.Exception e) { }
        }
        g.translate(translateX, translateY);
    }

    public static final void fillDirectRect(Graphics g, int x, int y, int width, int height, int color, int alpha)
    {
        try
        {
            int c = g.getColor();
            int argb = color + (alpha << 24);
            try
            {
                // If DirectGraphics is unavailable, the exception is swallowed and the fill uses
                // whatever color g already had.
                DirectUtils.getDirectGraphics(g).setARGBColor(argb);
            }
            catch(java.lang.Exception e) { }
            g.fillRect(x, y, width, height);
            g.setColor(c);
        }
        catch(java.lang.Exception e) { }
    }


    public final int getSurfaceWidth()
    {
        return super.getWidth();
    }

    public final int getSurfaceHeight()
    {
        return super.getHeight();
    }

    public int getWidth()
    {
        return 176;
    }

    public int getHeight()
    {
        return 208;
    }

    public void paint(Graphics g)
    {
    }

    // Probes once whether DirectGraphics blends a half-transparent fill correctly
    public static final boolean supportsDirectAlpha()
    {
        if(directAlphaState == 0)
        {
            // The state is marked as failed before the test, so an exception below leaves the
            // answer false and the test never reruns.
            directAlphaState = 60;
            try
            {
                java.lang.Class.forName("com.nokia.mid.ui.DirectUtils");
                java.lang.Class.forName("com.nokia.mid.ui.DirectGraphics");
                Image image = Image.createImage(1, 1);
                Graphics g = image.getGraphics();
                g.setColor(0xffffff);
                g.fillRect(0, 0, 1, 1);
                // This paints half-transparent black over a white pixel. The blue channel read
                // back must fall between 97 and 159 to count as working blending.
                DirectUtils.getDirectGraphics(g).setARGBColor(0x7f000000);
                g.fillRect(0, 0, 1, 1);
                int pixel[] = new int[1];
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int alpha;
                if((alpha = pixel[0] & 0xff) > 96 && alpha < 160)
                    directAlphaState = 40;
            }
            catch(java.lang.Exception e) { }
        }
        return directAlphaState == 40;
    }

    public static final int identity(int x)
    {
        return x;
    }

    // 0 = not probed yet, 40 = DirectGraphics alpha works, 60 = it does not
    public static int directAlphaState = 0;
    /**
     * This one-row ARGB buffer is shared by every fillAlphaRect call; its first entry shows which
     * color it holds.
     */
    public static int alphaBuffer[];
    
}
