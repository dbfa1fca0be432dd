/*
 * Stand-in for the phone's Nokia UI API: the extended drawing of the phone's display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws img at the anchor; manipulation 8192 flips it horizontally, 0 leaves it as it is. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
