/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: drawing of
 * images turned counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Turns by 90 degrees counter-clockwise. */
    int ROTATE_90 = 90;

    /** Turns by 270 degrees counter-clockwise. */
    int ROTATE_270 = 270;

    /** Draws the image turned by manipulation, its turned top-left placed at x, y. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
