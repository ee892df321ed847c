/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what DDR.java uses is here. The build compiles it for the emulator and leaves it out of the
 * MIDlet suite jar, since a handset brings its own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /**
     * Returns a DirectGraphics that draws through g.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
