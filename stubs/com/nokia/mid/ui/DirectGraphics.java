// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics: only the ARGB colour of the next drawing.
package com.nokia.mid.ui;

public interface DirectGraphics
{

    public void setARGBColor(int argb);
}
