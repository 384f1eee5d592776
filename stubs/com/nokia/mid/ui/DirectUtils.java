/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: hands out a
 * DirectGraphics that turns images through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(final Image image, final int x, final int y,
                                  final int anchor, final int manipulation) {
                // Sprite turns clockwise, so a counter-clockwise 90 is its 270 and back.
                final int transform = (manipulation == ROTATE_90) ? Sprite.TRANS_ROT270 :
                    ((manipulation == ROTATE_270) ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE);

                // Other manipulations, which Nokia's API flips or turns, draw unturned here.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                             transform, x, y, anchor);
            }
        };
    }
}
