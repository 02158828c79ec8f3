// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils: a DirectGraphics over a MIDP Graphics.
// A MIDP Graphics cannot blend, so the colour's alpha is dropped (AlphaCanvas's probe finds that out).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics() {

            public void setARGBColor(int argb)
            {
                g.setColor(argb & 0xffffff);
            }
        };
    }
}
