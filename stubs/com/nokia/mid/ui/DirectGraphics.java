/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what DDR.java uses is here. The build compiles it for the emulator and leaves it out of the
 * MIDlet suite jar, since a handset brings its own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Draws the whole image at x, y like Graphics.drawImage, mirrored left to right for
     * FLIP_HORIZONTAL and top to bottom for FLIP_VERTICAL.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
