/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what DDR.java uses is here. The build compiles it for the emulator and leaves it out of the
 * MIDlet suite jar, since a handset brings its own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that runs full screen, so the soft keys reach keyPressed as KEY_SOFTKEY1 (left) and
 * KEY_SOFTKEY2 (right).
 */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
