// Stand-in for the phone's Nokia UI API (not served for MicroEmulator): only what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen, soft keys included. */
public abstract class FullCanvas extends Canvas {
    /** The key codes MicroEmulator sends for its left and right soft keys. */
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
