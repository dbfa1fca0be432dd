/*
 * Stand-in for the phone's Nokia UI API: a Canvas that covers the whole screen, soft keys
 * included, as the phone's FullCanvas does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
