package N;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text view: measures and draws the lines of BS in the font that the settings choose, each
 * character in the style run of the chapter that holds its text position.
 */
final class SF {

    /** Left edge and width of the view; text may go below its height. */
    private int left, width;

    /** Font face, size and style chosen by Config.flagsView. */
    private int face, size, baseStyle;

    /** Style runs: text positions in ascending order and their font styles. */
    private int[] runPositions = new int[0];
    /**
     * Kept the same length as runPositions: entry k of each array describes the same run.
     */
    private byte[] runStyles = new byte[0];

    /**
     * Constructs text view.
     */
    SF(final ML midlet, final int x, final int y, final int width, final int height) {
        setClip(x, y, width, height);
        // Sets the font fields before anything is measured, so getHeight and charWidth work from
        // the start.
        setSize();
    }

    /**
     * Sets view rectangle.
     */
    void setClip(final int x, final int y, final int width, final int height) {
        left = x;
        this.width = width;
    }

    /**
     * Takes the font from Config.flagsView: bits 0-1 are the size, bit 2 is bold. The style runs
     * of the chapter read before are dropped.
     */
    void setSize() {
        // choice is 0 to 3. For example, 3 gives FACE_SYSTEM with SIZE_LARGE, and 0 gives
        // FACE_PROPORTIONAL with SIZE_SMALL.
        final int choice = Config.flagsView & 0x03;

        // The two smallest choices share SIZE_SMALL and differ in face.
        face = (choice == 0) ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM;
        size = (choice < 2) ? Font.SIZE_SMALL :
            ((choice == 2) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        baseStyle = ((Config.flagsView & 0x04) != 0) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        // Runs read for an earlier chapter would otherwise style text positions of the next one.
        runPositions = new int[0];
        runStyles = new byte[0];
    }

    /**
     * Returns font height.
     */
    int getHeight() {
        // The height is that of the base style: -1 comes before every run position that readStyles
        // produces from a complete stream.
        return fontAt(-1).getHeight();
    }

    /**
     * Returns the font in force at text position textPos; -1 takes no style run.
     */
    private Font fontAt(final int textPos) {
        // Binary search for the last run that starts at or before textPos.
        int low = 0, high = runPositions.length - 1, run = -1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows an int.
            final int middle = (low + high) >>> 1;

            if (runPositions[middle] <= textPos) {
                run = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        // Run bits are ORed onto the base style, so with bold chosen an italic run is drawn bold
        // italic.
        return Font.getFont(face, (run < 0) ? baseStyle : (baseStyle | runStyles[run]), size);
    }

    /**
     * Returns character width in the font in force at text position textPos.
     */
    int charWidth(final char c, final int textPos) {
        return fontAt(textPos).charWidth(c);
    }

    /**
     * Draws string with its top-left at x, y. With justify, spaces are widened so the line ends
     * as far from the scroll bar at the right of the view as x is from its left edge.
     * @param textPos text position of the first character, -1 for no style runs.
     */
    void drawString(final Graphics g, final String s, final int x, final int y,
                    final boolean justify, final int textPos) {
        final int length = s.length();
        int end = length;
        int spaces = 0, extra = 0;

        if (justify) {
            // Trailing spaces are neither drawn wider nor counted in the line width.
            while (end > 0 && s.charAt(end - 1) == ' ') {
                end--;
            }
            int lineWidth = 0;

            for (int k = 0; k < end; k++) {
                if (s.charAt(k) == ' ') {
                    spaces++;
                }
                // Each character is measured in its own run's font, so the measured width matches
                // what the loop below draws.
                lineWidth += charWidth(s.charAt(k), (textPos < 0) ? -1 : textPos + k);
            }
            // The last two columns of the view are the scroll bar's.
            extra = (left + width - 2 - (x - left)) - (x + lineWidth);

            // With no spaces there is nothing to widen, and dividing by spaces would fail. A line
            // already too long is drawn as it is, not squeezed.
            if (spaces == 0 || extra < 0) {
                extra = 0;
            }
        }
        // The caller's clip is saved here and put back after drawing.
        final int clipX = g.getClipX(), clipY = g.getClipY();
        final int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

        // clipRect intersects with the current clip: drawing is held to the view's columns and
        // keeps the caller's vertical limits.
        g.clipRect(left, clipY, width, clipHeight);
        int px = x, space = 0;

        for (int k = 0; k < end; k++) {
            final char c = s.charAt(k);
            final Font font = fontAt((textPos < 0) ? -1 : textPos + k);

            g.setFont(font);
            g.drawChar(c, px, y, Graphics.TOP | Graphics.LEFT);
            px += font.charWidth(c);

            if (c == ' ' && extra > 0) {
                // The extra pixels are spread over the spaces, the first ones one pixel wider.
                px += extra / spaces + ((space < extra % spaces) ? 1 : 0);
                space++;
            }
        }
        // Restored so that the caller's later drawing is not cut to the view.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reads style block: a 16-bit little-endian count, then per run a 24-bit little-endian text
     * position and one byte of font style bits.
     */
    void readStyles(final InputStream in) throws java.io.IOException {
        // Bytes 0x03 0x00 give 3 runs. If the stream ends here, read() returns -1, count becomes
        // -1, and the arrays below throw NegativeArraySizeException.
        final int count = in.read() | (in.read() << 8);

        runPositions = new int[count];
        runStyles = new byte[count];

        for (int k = 0; k < count; k++) {
            // Bytes 0x10 0x27 0x00 give position 10000. The largest position is 16777215.
            runPositions[k] = in.read() | (in.read() << 8) | (in.read() << 16);
            // fontAt searches the positions by halving, so the block has to list them in ascending
            // order; nothing here checks it.
            runStyles[k] = (byte)in.read();
        }
    }
}
