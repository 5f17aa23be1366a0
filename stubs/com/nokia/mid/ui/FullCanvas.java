/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves.
 * It is a plain Canvas that asks the host (MicroEmulator) for the whole screen,
 * so that the soft keys reach keyPressed as -6 / -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
