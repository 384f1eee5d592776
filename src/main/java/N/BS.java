/*
 * Shows a book as a full-screen paged reader. It loads an encoded text resource, splits it lazily
 * into screen-width lines, draws pages (optionally rotated or pixel-scrolled), handles keys, and
 * saves bookmarks, a line-layout cache and style settings to record stores. start() resets the
 * view and launches a thread whose run() loads the text, restores bookmarks and the layout cache
 * from the record store named after the book (or counts every line while a progress bar is
 * painted), and then drives auto-scroll. paint(), moveLines(), findText() and keyRepeated() all
 * work from the shared pair pageStart/lineIndex, taking line lengths from lineLength(), which
 * parses only as far as it is asked. The state field separates loading (positive, doubling as the
 * progress count), reading (0) and a chapter switch (-1), and style changes go through stop(),
 * which saves, and then start(), which rebuilds the layout.
 */
package N;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Two monitors are in use: this guards start(), stop(), the loading phase of run() and the
 * auto-scroll wait/notify, while textView guards the page position (pageStart, lineIndex) and
 * scrollPixels, so that paint() never sees a half-moved page.
 */
final class BS
    extends FullCanvas
    implements Runnable {
    
    /** Reference to MIDlet. */
    private final ML midlet;

    /** Text view. */
    private final SF textView;

    /** View thread. */
    private volatile Thread thread = null;
    
    /** Screen parameters. */
    private int maxX, viewHeight, linesPerPage;

    /** Text position of current page and index of its first line. */
    private int pageStart, lineIndex;
    
    /** Cached line lengths. */
    private final short initialSize = 128;
    /**
     * Each entry is the character count of one laid-out line, negated when the line breaks inside
     * a word and needs a hyphen. Being signed bytes, lengths stay within 127, which is why
     * lineLength() caps a line at 126 characters plus one absorbed space.
     */
    private byte[] lineLengths = new byte[initialSize];
    /**
     * Always equal to lineLengths.length; it grows by initialSize steps and is saved with the
     * layout cache so that run() can restore it alongside the array.
     */
    private int    lineCapacity = initialSize;
    private int    lineCount = 0, textPos = 0;

    /** Line height, orientation. */
    private byte lineHeight, orientation;
    
    /** If auto-scroll thread is waiting. */
    private boolean waiting = false;

    /** Bookmarks: line indexes and text offsets. */
    private char[] bookmarkLines = new char[10];
    /**
     * Slot 0 holds the reading position written by stop(); slots 1 to 9 are filled by star
     * followed by a digit. Lines are saved in 2 bytes and offsets in 3 bytes per slot.
     */
    private int[] bookmarkOffsets = new int[10];

    /** Keyboard input mode: 0: the normal mode, 
     * 1: current line to be bookmarked.
     * 2: go to bookmark or repeat search.
     */
    private byte keyMode = 0;
    
    /** Application state. */
    private int state = 1;
    
    /** Pixel offset of smooth scrolling. */
    private int scrollPixels=0;
    
    /** Pixel indentation. */
    private int indent = 0;
    
    /** Border width, defined by screen size. */
    private int borderWidth = 2;
    
    /** Book resource name. */
    private String bookName;
    
    /** Logo image. */
    private javax.microedition.lcdui.Image logoImage = null;

    /** Figure.  */
    private javax.microedition.lcdui.Image inlineImage = null;
    
    /** Scrolling image buffer. */
    private javax.microedition.lcdui.Image scrollBuffer = null;
    
    /** Number of lines drawn on current page. */
    private int linesDrawn = 0;
    
    /** Background image. */
    private javax.microedition.lcdui.Image backImage = null;
    
    /** Current in-line image. */
    private String inlineImageName = "";
    
    /** Book text variables. */
    public byte chapter = 0, autoScroll;
    
    /** Book text data. */
    private char[] text = null;  

    /** Text length, the whole book's size and this chapter's offset in it. */
    private int textLength, bookSize, chapterOffset;
    
    /** Character classes. */
    private static final byte CLASS_VOWEL   = 0;
    private static final byte CLASS_LETTER  = 1;
    /**
     * The numeric order is relied on: tests such as "<= CLASS_SOFT" and "< CLASS_PUNCT" treat
     * vowels, letters and soft signs (0 to 2) together as word letters.
     */
    private static final byte CLASS_SOFT    = 2;
    private static final byte CLASS_PUNCT   = 3;
    private static final byte CLASS_NEWLINE = 4;
    private static final byte CLASS_OTHER   = 5;
    /**
     * Character code 1 marks the start of an image record in the text.
     */
    private static final byte CLASS_MARKER  = 6;

    /** Punctuation characters. */
    private static final String PUNCTUATION = ",.-!?:;\"''»)}";
    
    /** Russian letters vowels. */
    private static final String VOWELS =
        "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ";

    /* Russian letters - soft signs. */
    private static final String SOFT_SIGNS = "ьъйЬЪЙ";
    
    /** Extra characters for codes 0xA0-0xBF and 0x91-0x97. */
    private static final String EXTRA_CHARS =
        "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
    
    
    /** User keys mapping */
    private short[] keyCodes = null;
    
    /**
     * Constructs view window.
     */
    BS(final ML midlet) {
        
        this.midlet = midlet;
        // These lines bring Config.pageDelay to 16 bits, Config.brightness to a signed byte and the two colours to 24 bits.
        // That matches the widths that stop() saves to the "$" store.
        Config.pageDelay = (char) Config.pageDelay;
        Config.brightness = (byte) Config.brightness;
        Config.colorBack &= 0xFFFFFF;
        Config.colorFore &= 0xFFFFFF;

        // These values only size textView; start() recomputes maxX and viewHeight for the chosen
        // orientation and border width.
        maxX = getWidth() - 1;
        viewHeight = getHeight();
        textView = new SF(midlet, 0, 0, maxX + 1, viewHeight);

        // Any failure while reading the style store leaves the defaults set above.
        try {
            final RecordStore options = RecordStore.openRecordStore("$", true);
            
            // stop() deletes the "$" store and writes one 15-byte record, so the first enumerated
            // record is that one; a record of another length is ignored.
            if (options.getNumRecords() > 0) {
                final byte[] optStyle = options.enumerateRecords(
                    null, null, true
                ).nextRecord();

                /* Restore last style. */
                if (optStyle.length == 15) {
                    // Little-endian 16 bits from bytes 0 and 1; for example bytes 0xB8 and 0x0B
                    // give 0x0BB8, which is 3000.
                    Config.pageDelay = (char)((optStyle[0]&0xFF) + ((optStyle[ 1]&0xFF)<<8));
                    // Bytes 2 to 8 map one to one onto the fields that stop() writes in the same
                    // positions.
                    Config.flagsLight        = optStyle[ 2];
                    Config.scheme        = optStyle[ 3];
                    Config.vibrate        = optStyle[ 4];
                    Config.flagsView        = optStyle[ 5];
                    Config.flagsMisc        = optStyle[ 6];
                    Config.brightness        = optStyle[ 7];
                    // start() later overwrites chapter from the book name, so this value only
                    // lasts until then.
                    chapter    = optStyle[ 8];
                    // Three little-endian bytes per colour; bytes 0x33, 0x22, 0x11 give 0x112233.
                    Config.colorBack        = (optStyle[ 9]&0xFF) | ((optStyle[10]&0xFF)<<8)|((optStyle[11]&0xFF)<<16);
                    Config.colorFore        = (optStyle[12]&0xFF) | ((optStyle[13]&0xFF)<<8)|((optStyle[14]&0xFF)<<16);
                }
            }
            options.closeRecordStore();

        } catch (Exception e) {
        }
        
        // Without a logo, the loading screen draws only the text title.
        try {
            logoImage = javax.microedition.lcdui.Image.createImage("/Images/Reader.png");
        } catch (Exception e) {
        }
        try {
            // The resource holds 30 little-endian 16-bit key codes; slot k is turned into internal
            // code 101 + k by keyRepeated().
            final InputStream keys = getClass().getResourceAsStream("/Keys");
            // keyCodes is allocated before the first read, so a missing resource (a null stream,
            // which throws at the first read) leaves every slot at zero, and keyRepeated() skips
            // zero slots.
            keyCodes = new short[30];
            for (int k = 0; k < keyCodes.length; k++) {
                // Low byte first; at end of stream both reads return -1, which gives -257 rather
                // than zero.
                keyCodes[k] = (short)(keys.read() + (keys.read() << 8));
            }
            keys.close();
        } catch (Exception e) {
        }                
    }

    /**
     * Extracts text title. 
     * @param sourceName text file name.
     * @return text title.
     */
    public String ReadTitle(final String sourceName) throws Exception {
        // Reads the same encoded format as loadText(), but only up to the first line, so the title
        // can be shown without loading the whole book.
        final InputStream source = getClass().getResourceAsStream(sourceName);
        final StringBuffer title = new StringBuffer();
        // 24-bit little-endian character count in the header.
        final int documentSize = source.read() + ((source.read() & 0xFF) << 8) + ((source.read() & 0xFF) << 16);

        /* Decoder. */
        int key = ((Config.flagsMisc & 8) != 0) ? 0x92492492 : 0;

        // The first byte is read ahead, because the loop reads the next byte at its end.
        int c = source.read();
        int l = 0;
        
        // The title is capped at 50 characters, or at the document size when that is smaller.
        while (l < 50 && l < documentSize) {

            /* Decrypt. */
            if (key != 0) {
                // Each byte is XORed with the low byte of the key, and the key is then rotated
                // right by 3 bits, so this must consume bytes in exactly the same order as
                // loadText() does.
                c ^= key & 0xFF;
                key = (key << 29) | ((key >> 3) & 0x1FFFFFFF);
            }

            /* Remap characters. */
            if (c >= 0xC0) {                            // Letters.
                // Same letter and 0xA0-0xBF mapping as loadText(), without its 0x91-0x97 and
                // image-marker handling.
                c = c - 0xC0 + Config.firstLetter;
            } else if (c >= 0xA0) {
                c = EXTRA_CHARS.charAt(c - 0xA0);
            }

            // Any code up to 0x0A ends the title, which covers a newline, the image marker and the
            // -1 returned at end of stream.
            if (c <= 0x0A) {
                break;
            }

            title.append((char)c);
            c = source.read();
            l++;
        }
        
        source.close();
        return title.toString();
    }
    
    /** 
     * Opens text file. 
     * @param sourceName text file name.
     * @return false if the checksum does not match.
     */
    private boolean loadText(final String sourceName) {
        // bookSize and chapterOffset stay 0 unless the optional trailer after the checksum
        // supplies them.
        boolean loadSucceeded = true;
        text = null;
        textLength = 0;
        bookSize = 0;
        chapterOffset = 0;

        try {
            int checksum = 0, i = 0, c;
            // A missing resource gives a null stream; the read below then throws, which the
            // Throwable handler turns into the error text.
            final InputStream source = getClass().getResourceAsStream(sourceName);

            final int documentSize = source.read() + ((source.read() & 0xFF) << 8) + ((source.read() & 0xFF) << 16);
            // The array is sized exactly from the header; an oversized count that cannot be
            // allocated is also caught by the Throwable handler.
            text = new char[documentSize];

            /* Decoder. */
            int key = ((Config.flagsMisc & 8) != 0) ? 0x92492492 : 0;

            /* First character. */
            c = source.read();

            // i counts output characters; the marker branch can write three of them in one pass.
            while (i < documentSize) {

                /* Decrypt. */
                if (key != 0) {
                    c ^= key & 0xFF;
                    key = (key << 29) | ((key >> 3) & 0x1FFFFFFF);
                }

                /* Calculate checksum. */
                checksum += c;                          // Checksum.

                /* Remap characters. */
                if (c >= 0xC0) {                        // Letters.

                    // Bytes 0xC0 to 0xFF map to a 64-character letter range that starts at Config.firstLetter.
                    c = c - 0xC0 + Config.firstLetter;

                } else if (c >= 0xA0) {                 // 0xA0-0xBF extra characters.

                    // Bytes 0xA0 to 0xBF pick positions 0 to 31 of EXTRA_CHARS.
                    c = EXTRA_CHARS.charAt(c - 0xA0);

                } else if (c >= 0x91 && c <= 0x97) {    // Encoding specific.

                    // Bytes 0x91 to 0x97 pick positions 32 to 38; for example 0x93 gives position
                    // 34.
                    c = EXTRA_CHARS.charAt(c - 0x91 + 0x20);

                } else if (c == 0x01) {

                    /* Add marker placeholders. */
                    text[i++] = (char)c;

                    // The two bytes after the marker, and the byte that then falls through to the
                    // common store below, are copied without decryption or remapping, and the key
                    // is not advanced for them; only the checksum includes them. drawInlineImage()
                    // reads the first two as the image height and width.
                    c = source.read();
                    checksum += c;
                    text[i++] = (char)c;

                    c = source.read();
                    checksum += c;
                }
                
                text[i++] = (char)c;
                c = source.read();
            }

            /* Confirm checksum. */
            i = (checksum ^ documentSize ^ 0xDAC6C4A6) & 0x7FFFFFFF;

            /* Checksum is stored as base-58 letters. */
            while (i > 0) {
                // Digits are stored least significant first as 65 plus the digit; for i = 60 the
                // expected bytes are 67 (60 % 58 = 2) and then 66 (1), after which i is 0 and
                // checking stops.
                if (c != (i % 58) + 65) {
                    // The decoded text is kept, but run() replaces it with a message when this
                    // returns false.
                    loadSucceeded = false;
                    break;
                }
                i /= 58;
                // After the loop c is the byte following the checksum, which serves as the tag for
                // the optional trailer.
                c = (char)source.read();
            }

            // Tag 0xCC means a style block comes first and the two sizes follow it; tag 0xCD means
            // only the sizes follow.
            if (c == 0xCC) {
                // The styles are read from the same stream position, so this must happen before
                // the size fields are read.
                textView.readStyles(source);
            }

            if (c == 0xCD || c == 0xCC) {
                // Two 32-bit little-endian values; keyRepeated() passes bookSize and chapterOffset
                // + pageStart to the info dialog.
                bookSize = source.read()|(source.read() << 8)|(source.read() << 16)|(source.read() << 24);
                chapterOffset = source.read()|(source.read() << 8)|(source.read() << 16)|(source.read() << 24);
            }
            source.close();

        } catch (final Throwable e) {
            // The partial text is dropped before the message is created, so the two arrays are
            // never held at the same time.
            text = null;
            System.gc();

            /* Incorrectly converted file. */
            text = ML.Text(38).toCharArray();
        }
        // After either path text is non-null, so textLength always matches it; loadSucceeded is
        // still true after an exception, so the caller keeps this message.
        textLength = text.length;
        return loadSucceeded;
    }

    /**
     * Draws an image on page. An image line starts with marker 0x01,
     * followed by the image height and width characters (both 0x01 until
     * the image has been loaded) and a 7-character resource name.
     * @param line specified text line.
     * @param linePos position in text of first line character.
     * @param top vertical coordinate on screen, in pixels.
     * @param viewHeight image view height.
     * @return true if the line was recognized as image line.
     */
    private boolean drawInlineImage(final javax.microedition.lcdui.Graphics g,
                                    final String line, final int linePos,
                                    final int top, final int viewHeight) {
        // An image line needs at least 10 characters (marker, height, width and a 7-character
        // name), and the marker must be at the line's first position.
        if (line.length() < 10 || text[linePos] != 1) {
            return false;
        }
        // The image is loaded when its size is still unknown (both fields 1), or drawn when some
        // part of it lies below the top edge, which happens when paint() passes a negative top for
        // lines above the page.
        if ((text[linePos + 1] == 1 && text[linePos + 2] == 1) || top + text[linePos + 1] > 0) {

            // The resource name is the 7 characters that follow the marker, height and width.
            final String inlineImageNew =
                new String(text, linePos + 3, 7);
            if (inlineImageName != inlineImageNew) {
                try  {
                    // On failure the method returns false, so paint() draws the line as ordinary
                    // text.
                    inlineImage = javax.microedition.lcdui.Image.createImage(
                        "/".concat(inlineImageNew)
                    );
                    inlineImageName = inlineImageNew;
                } catch (Exception e) {
                    inlineImage = null;
                    inlineImageName = "";
                    return false;
                }
                // The real height and width are written back into the text; lineLength() reads
                // this height to reserve filler lines, so lines laid out while the height is still
                // 1 get none.
                text[linePos + 1] = (char)inlineImage.getHeight();
                text[linePos + 2] = (char)inlineImage.getWidth();
            }

            // Nothing is drawn when the bottom of the image is at or above the top edge.
            if (top + text[linePos + 1] > 0) {
                g.setClip(0, 0, maxX + 1, viewHeight);
                // The x position is derived from maxX and the stored width, clamped at 0, and
                // shifted left by indent so that a wide image can be panned.
                g.drawImage(
                    inlineImage, Math.max(0, maxX - text[linePos + 2] >> 1) - indent,
                    top, javax.microedition.lcdui.Graphics.TOP |
                    javax.microedition.lcdui.Graphics.LEFT
                );
            }
        }

        // True is returned for any recognised image line, even when nothing was drawn, so paint()
        // still blanks that line's text.
        return true;
    }

    /**
     * Draws scroll bar.
     * @param g graphics context.
     * @param offset image shift offset.
     */
    private void drawScrollbar(final javax.microedition.lcdui.Graphics g, int offset) {

        // An offset of 0 or less means the scroll buffer must be blitted first, shifted up by that
        // many pixels; paint() passes 1 when the page is already on screen, and -scrollPixels
        // during pixel scrolling.
        if (offset <= 0) {

            if (orientation == 0) {
                g.drawImage(
                    scrollBuffer, 0, offset,
                    javax.microedition.lcdui.Graphics.TOP |
                    javax.microedition.lcdui.Graphics.LEFT
                );

            } else {
                // Rotated screens need the Nokia DirectGraphics rotation; with ROTATE_270 during
                // auto-scroll the x offset is -viewHeight - offset, so with viewHeight 240 and
                // scrollPixels 10 the buffer is placed at x = -230.
                final com.nokia.mid.ui.DirectGraphics adapter =
                    DirectUtils.getDirectGraphics(g);

                adapter.drawImage(
                    scrollBuffer, (orientation > 1 && autoScroll > 0) ? (-viewHeight-offset) : offset,
                    (orientation > 1) ? 0 : borderWidth, 
                    javax.microedition.lcdui.Graphics.TOP |
                    javax.microedition.lcdui.Graphics.LEFT,
                    (orientation > 1) ? 
                    com.nokia.mid.ui.DirectGraphics.ROTATE_270 :
                    com.nokia.mid.ui.DirectGraphics.ROTATE_90
                );
            }
        }

        g.setColor(0x4499CC);

        // The scrollbar thumb is scaled from line indices to the bar height, viewHeight - 6. A
        // text with only one line is scaled as if it had two, so it does not divide by zero.
        final int pageTop =
            (viewHeight - 6) * lineIndex /
            Math.max(1, lineCount - 1) + 1;
        // Example: viewHeight 208, lineIndex 50, linesPerPage 10 and lineCount 101 give pageTop
        // 202 * 50 / 100 + 1 = 102 and pageBottom 202 * 60 / 100 + 2 = 123.
        final int pageBottom =
            (viewHeight - 6) * (lineIndex + linesPerPage) /
            Math.max(1, lineCount - 1) + 2;

        // The bar runs down the right edge when unrotated, along y = 0 for orientation 1, and
        // along y = maxX - 1 for orientation 2, where it is mirrored.
        switch (orientation) {
        case 0:

            // The 2-pixel track sits one pixel further right when the border is 4 pixels wide.
            g.fillRect(
                (borderWidth == 2) ? maxX - 1 : maxX, 0, 2, viewHeight
            );

            // A wider border gets two extra shading lines.
            if (borderWidth > 2) { 
                g.setColor(0x83BCDE);
                g.drawLine(maxX - 1, 0, maxX - 1, viewHeight);
                g.setColor(0x2F7EAE);
                g.drawLine(maxX + borderWidth - 2, 0, maxX + 2, viewHeight);
            }
            g.setColor(0xFFFFFF);

            // A white thumb 3 pixels longer than the page span is drawn first, then a blue fill
            // inset by one pixel at each end, which leaves a white outline.
            g.fillRect(
                maxX - 1, pageTop, borderWidth,
                pageBottom - pageTop + 3
            );
            g.setColor(0x0000CC);

            g.fillRect(
                maxX - 1, pageTop + 1, borderWidth,
                pageBottom - pageTop + 1
            );
            break;
        case 1:

            g.fillRect(
                0, (borderWidth == 2) ? 0 : 1, viewHeight, 2
            );
            if (borderWidth > 2) { 
                g.setColor(0x83BCDE);
                g.drawLine(0, borderWidth - 1, viewHeight, borderWidth - 1);
                g.setColor(0x2F7EAE);
                g.drawLine(0, 0, viewHeight, 0);
            }
            g.setColor(0xFFFFFF);

            g.fillRect(
                pageTop, 0, pageBottom - pageTop + 3,
                borderWidth
            );
            g.setColor(0x0000CC);

            g.fillRect(
                pageTop + 1, 0, pageBottom - pageTop + 1,
                borderWidth
            );
            break;
        case 2:

            g.fillRect(
                0, (borderWidth == 2) ? maxX - 1 : maxX, viewHeight, 2
            );

            if (borderWidth > 2) { 
                g.setColor(0x83BCDE);
                g.drawLine(0, maxX - 1, viewHeight, maxX - 1);
                g.setColor(0x2F7EAE);
                g.drawLine(0, maxX + borderWidth - 2, viewHeight, maxX + 2);
            }
            g.setColor(0xFFFFFF);

            // The x position is counted back from viewHeight, so the thumb moves from right to
            // left as reading advances; with the numbers above and viewHeight 208 it starts at 208
            // - 123 - 2 = 83.
            g.fillRect(
                viewHeight - pageBottom - 2, maxX - 1,
                pageBottom - pageTop + 3, borderWidth
            );
            g.setColor(0x0000CC);

            g.fillRect(
                viewHeight - pageBottom - 1, maxX - 1,
                pageBottom - pageTop + 1, borderWidth
            );
            break;
        // Orientation 3, which the two flag bits allow, draws no thumb.
        default:
            break;
        }
    }

    /**
     * Draws graphics.
     */
    public void paint(final javax.microedition.lcdui.Graphics externG) {
        // Uses the same lock as moveLines() and the scrollPixels updates, so pageStart and
        // lineIndex are read as a consistent pair.
        synchronized (textView) {
            javax.microedition.lcdui.Graphics g = externG;
            int bufferHeight = viewHeight;
        
            // In pixel auto-scroll mode the buffer is twice the view height, so the following page
            // is rendered below the current one and the screen shows a window that slides down by
            // scrollPixels.
            if (state == 0 && autoScroll > 0 && (Config.flagsMisc & 0x04) != 0) {
                bufferHeight = viewHeight << 1;

                // The buffer is created lazily; it is discarded (set to null) whenever scrolling
                // restarts or stops, so its size follows the current screen.
                if (scrollBuffer == null) {
                    try {
                        scrollBuffer = javax.microedition.lcdui.Image.createImage(maxX - 1, bufferHeight);
                    } catch (Exception e) {
                        // If the buffer cannot be allocated, bit 2 of Config.flagsMisc (pixel scrolling) is
                        // cleared, so the next paint falls back to drawing whole pages.
                        Config.flagsMisc &= 0xFB;
                        return;
                    }
                } else if (scrollPixels > 0) {
                    drawScrollbar(g, -scrollPixels);
                    return;
                }
                g = scrollBuffer.getGraphics();

            } else if (orientation > 0) { 
                if (scrollBuffer == null) {
                    try {
                        scrollBuffer = javax.microedition.lcdui.Image.createImage(maxX - 1, bufferHeight);
                    } catch (Exception e) {
                        // Clearing bits 3 and 4 of Config.flagsView resets the orientation to 0, but only from
                        // the next start().
                        Config.flagsView &= 0xE7;
                        return;
                    }
                }
                g = scrollBuffer.getGraphics();
            }
            g.setColor(Config.colorBack);

            // The fill width; during loading with a 4-pixel border it is widened by two pixels to
            // cover the border as well.
            int x = maxX + 1;

            if (state > 0 && borderWidth > 2) {
                x += 2;
            }

            // The background image is tiled across the whole area instead of a plain fill.
            if (backImage != null) {
                final int backW = backImage.getWidth();
                final int backH = backImage.getHeight();

                for (int y = 0; y < bufferHeight; y+=backH) {
                    for (int x1 = 0; x1 < x; x1+=backW) {
                        g.drawImage(
                            backImage, x1, y,
                            javax.microedition.lcdui.Graphics.TOP |
                            javax.microedition.lcdui.Graphics.LEFT
                        );
                    }
                }
            } else {
                g.fillRect(0, 0, x, bufferHeight);
            }
            g.setColor(Config.colorFore);

            if (state == 0) {

                // linePos tracks the text offset of the line being drawn, while lineIndex +
                // linesDrawn tracks its line number; the two must advance together.
                int linePos = pageStart;
                linesDrawn = 0;

                /* Center lines on screen if lines
                 * are not occupying all height.
                 */
                int top = Math.max(
                    Config.margins & 0x0F,
                    (viewHeight +
                     ((Config.margins >> 16) & 0x0F) -
                     linesPerPage * lineHeight) >> 1
                );

                // Config.margins packs the top margin in bits 0-3, the left margin in bits 8-11
                // and the extra line spacing in bits 16-19; for viewHeight 208, spacing 2, 10
                // lines of 20 pixels and a top margin of 2, top is max(2, (208 + 2 - 200) >> 1) =
                // 5.
                final int left = (Config.margins >> 8) & 0x0F;

                // tempPos walks backwards through the text from the page start.
                int tempPos = linePos;

                /* Draw an image that starts above the page. */
                for (int k = -1;
                        k >= -20 && lineIndex + k >= 0; k--) {
                    // Up to 20 earlier lines are checked, so that an image whose record starts
                    // above the page but whose picture reaches into it is drawn at a negative top;
                    // the first image line found ends the search.
                    final int length =
                        Math.abs(lineLength(lineIndex + k));
                    tempPos -= length;
                    if (drawInlineImage(
                            g, new String(text, tempPos, length),
                            tempPos, top + k * lineHeight,
                            bufferHeight
                        )) {
                        break;
                    }
                }
                // Bit 7 of Config.flagsView turns on justification.
                final boolean justify =
                    (Config.flagsView & 0x80) != 0;

                // Lines are drawn while they fit the buffer, which in pixel mode means two pages.
                while (top + lineHeight <= bufferHeight) {
                    final int length =
                        lineLength(lineIndex + linesDrawn);
                    // A length of 0 means the end of the text.
                    if (length == 0) {
                        break;
                    }
                    final boolean isShortened = length < 0;

                    final int actualLength =
                        isShortened ? -length : length;

                    // A trailing newline counts in the line length but is not drawn, and it turns
                    // justification off for that line.
                    final boolean endsParagraph =
                        text[linePos + actualLength - 1] == '\n';

                    String line = new String(
                        text, linePos, actualLength -
                        (endsParagraph ? 1 : 0)
                    );

                    // Image lines keep their character length for positioning, but their text is
                    // not shown.
                    if (drawInlineImage(
                            g, line, linePos, top,
                            bufferHeight
                        )) {
                        line = "";
                    }

                    // Lines starting with '|' are laid out without width wrapping, so they are
                    // panned left by indent and never justified.
                    final boolean isIndented =
                        text[linePos] == '|';

                    // The last argument is the text offset of the line; non-book strings pass -1.
                    textView.drawString(
                        g, isShortened ?
                        line.concat("-") : line,
                        left - (isIndented ? indent : 0), top,
                        justify && !endsParagraph &&
                        !isIndented, linePos
                    );
                    linePos += actualLength;
                    top += lineHeight;
                    linesDrawn++;
                }

                // externG is null when run() calls paint(null) only to refill the scroll buffer;
                // the bar is then skipped.
                if (externG != null) {
                    // When the page was drawn directly, or will be blitted rotated below, 1 stops
                    // drawScrollbar() from blitting the buffer; otherwise 0 blits it unshifted.
                    drawScrollbar(externG, (g == externG || orientation != 0) ? 1 : 0);
                }
            } else { 

                /* Application title. */
                int top = lineHeight;
                int left = 0;

                /* Draw logo. */
                if (logoImage != null) {
                    // The title is placed to the right of the logo and vertically centred on it.
                    left = logoImage.getWidth() + 3;
                    top = Math.max(logoImage.getHeight(), lineHeight);
                    g.drawImage(logoImage, 2, 2 + top / 2,
                                javax.microedition.lcdui.Graphics.VCENTER |
                                javax.microedition.lcdui.Graphics.LEFT
                    );
                }

                textView.drawString(g, "BookReader", 2 + left, 2 + ((top > lineHeight) ? top / 2 : 0), false, -1);

                textView.drawString(g, ML.Text(8),3, 4 + top, false, -1);

                // While loading, run() adds each parsed line's length to state, so the bar shows
                // characters laid out; for example maxX 175, state 5000 and textLength 20000 give
                // a fill of 165 * 5000 / 20000 = 41 pixels.
                if (text != null && textLength > 0) {
                    top += 6 + lineHeight;

                    /* Draw white background for progress bar. */
                    g.setColor(0xFFFFFF);
                    g.fillRect(4, top, maxX - 8, lineHeight);
                    g.setColor(0x000000);
                    g.drawRoundRect(3, top - 1, maxX - 7, lineHeight + 1, 2, 2);
                    g.setColor(0x0000DC);
                    g.fillRect(5, top + 1, (maxX - 10) * state / textLength, lineHeight - 2);
                }
            }

            // Rotated views reach the screen only here; drawScrollbar() was told not to blit, so
            // the page is not drawn twice.
            if (scrollBuffer != null && externG != null && orientation > 0) {
                final com.nokia.mid.ui.DirectGraphics adapter =
                    DirectUtils.getDirectGraphics(externG);

                adapter.drawImage(
                    scrollBuffer, 0, (orientation > 1) ? 0 : borderWidth,
                    javax.microedition.lcdui.Graphics.TOP |
                    javax.microedition.lcdui.Graphics.LEFT,
                    (orientation > 1) ? 
                    com.nokia.mid.ui.DirectGraphics.ROTATE_270 :
                    com.nokia.mid.ui.DirectGraphics.ROTATE_90
                );
            }
        }
    }
    
    /** 
     * Implements key press handler.
     * @param keyCode key code.
     */
    public void keyPressed(int keyCode) {
        // Presses and repeats are handled the same way.
        keyRepeated(keyCode);
    }

    /**
     * Moves to another line.
     * @param count increment of line position.
     */
    private void moveLines(int count) {
        // Holding the page lock keeps paint() from drawing a page whose pageStart and lineIndex
        // are out of step.
        synchronized (textView) {
            if (count > 0) {
                // Forward moves stop on the last line, because each step first checks that a
                // following line exists; that check may trigger more parsing.
                while (count > 0 && lineLength(lineIndex + 1) != 0) {
                    // pageStart grows by the absolute length of the line being left, before
                    // lineIndex moves on.
                    pageStart += Math.abs(lineLength(lineIndex));
                    lineIndex++;
                    count--;
                }

                /* End of text reached: go to the next chapter. */
                if (count > 0 & (Config.flagsMisc & 0x01) != 0) {
                    // A leftover count means the end was reached; state is -1 for the duration of
                    // midlet.Next() and is set back to 1 afterwards, even when Next() throws.
                    state = -1;
                    // A waiting thread is woken with auto-scroll off, so that it leaves the text
                    // alone while the chapter switches; the switch ends auto-scroll anyway.
                    if (waiting) {
                        autoScroll = 0;
                        synchronized (this) {
                            notify();
                        }
                    }
                    try {
                        midlet.Next();
                    } finally {
                        state = 1;
                    }
                }
            } else {
                while (lineIndex > 0 && count < 0) {
                    lineIndex--;
                    pageStart -= Math.abs(lineLength(lineIndex));
                    count++;
                }
            }
        }
    }
    
    /**
     * Opens specified book.
     * @param newName text resource name,
     * also used as the bookmark record store name.
     */
    public void ShowBook(final String newName) {
        // bookName serves as the resource name ("/" + name), as the record store name, and, in
        // start(), is parsed as a byte for the chapter; a name that is not a decimal number makes
        // Byte.parseByte throw before the thread starts.
        bookName = newName;
        start();
    }
    
    /**
     * Starts application.
     */
    synchronized void start() {
        indent = 0;
        text = null;
        textLength = 0;
        pageStart = 0;
        lineIndex = 0;
        // State 1 marks loading, so key presses are ignored until run() finishes.
        state = 1;

        // The layout cache is thrown away; run() either restores it from the record store or
        // rebuilds it.
        lineLengths = new byte[initialSize];
        lineCapacity = initialSize;
        lineCount = 0;
        textPos = 0;
        autoScroll = 0;
        chapter = (byte)(Byte.parseByte(bookName) - 1);

        textView.setSize();
        // Line height is the text view height plus the spacing from bits 16-19 of Config.margins,
        // stored in a byte.
        lineHeight = (byte) (textView.getHeight() + ((Config.margins >> 16) & 0x0F));
        // Bits 3 and 4 of Config.flagsView select the orientation: 0 for none, 1 for ROTATE_90 and 2 for
        // ROTATE_270. When rotated, width and height are swapped.
        orientation = (byte)((Config.flagsView & 0x18) >> 3);

        // When rotated, maxX is taken from the canvas height and viewHeight from its width.
        if (orientation == 0) {
            maxX = getWidth() - 1;
            viewHeight = getHeight();
        } else {
            maxX = getHeight() - 1;
            viewHeight = getWidth();
        }
        borderWidth = 2;
        
        // Screens wider than 200 pixels lose 2 more pixels to a 4-pixel border; a width of 240
        // gives maxX 239 - 2 = 237.
        if (maxX > 200) {
            maxX -= 2;
            borderWidth = 4;
        }
        textView.setClip(0, 0, maxX + 1, viewHeight);

        // Example: viewHeight 208, spacing 2, top margin 2 and lineHeight 20 give (208 + 2 - 4) /
        // 20 = 10 lines per page.
        linesPerPage = (viewHeight + ((Config.margins >> 16) & 0x0F) -
            (Config.margins & 0x0F) * 2) / lineHeight;

        // Bookmarks are cleared here and reloaded by run() from the book's record store.
        for (int k = bookmarkLines.length - 1; k >= 0; k--) {
            bookmarkLines[k] = 0;
            bookmarkOffsets[k] = 0;
        }

        try {
            // Bit 4 of Config.flagsMisc selects the background image; on a loading failure
            // backImage keeps its earlier value, which stop() sets to null.
            backImage = ((Config.flagsMisc & 0x10) != 0) ?
                Image.createImage("/Images/Back.png") : null;
        } catch (Exception e) {
        }
        (thread = new Thread(this)).start();
    }

    /**
     * Stops view thread.
     */
    synchronized void stop() {
        // State 1 makes keyRepeated() ignore further keys while the view is stopped.
        state = 1;

        // Bookmarks and the layout cache are saved only when a view thread is running; a second
        // stop() skips them.
        if (thread != null) {
            autoScroll = 0;

            // run() leaves its loop once this field no longer refers to its own thread.
            thread = null;

            try {
                /* Save text bookmarks to file. */
                bookmarkLines[0] = (char)(lineIndex & 0x7FFF);
                bookmarkOffsets[0] = pageStart;

                try {
                    // The store is deleted and recreated so that it holds exactly the records
                    // added below, in this order: bookmarks, then the optional header and line
                    // lengths.
                    RecordStore.deleteRecordStore(bookName);
                } catch (Exception e) {
                }
                final RecordStore bookmarks = RecordStore.openRecordStore(bookName, true);

                // 5 bytes per slot: a 2-byte line index and a 3-byte offset, little-endian; ten
                // slots give the 50-byte record that run() recognises by its length.
                byte[] data = new byte[bookmarkLines.length * 5];

                for (int k = bookmarkLines.length - 1; k >= 0; k--) {
                    final char p = bookmarkLines[k];

                    data[k * 5] = (byte)(p);
                    data[k * 5 + 1] = (byte)(p >> 8);

                    final int o = bookmarkOffsets[k];

                    data[k * 5 + 2] = (byte)(o);
                    data[k * 5 + 3] = (byte)(o >> 8);
                    data[k * 5 + 4] = (byte)(o >> 16);
                }
                bookmarks.addRecord(data, 0, data.length);

                // The layout cache is written only when no chapter switch is in progress. The
                // 15-byte header holds the style keys Config.flagsView and Config.scheme, the screen size and the parser
                // state. It is followed by the raw lineLengths array.
                if (state >= 0) {
                    // The bookmark buffer is reused; only its first 15 bytes form the header.
                    data[0] = Config.flagsView;

                    data[1] = Config.scheme;
                    data[2] = (byte)(lineCount);
                    data[3] = (byte)(lineCount >> 8);
                    data[4] = (byte)(lineCount >> 16);
                    data[5] = (byte)(lineCapacity);
                    data[6] = (byte)(lineCapacity >> 8);
                    data[7] = (byte)(lineCapacity >> 16);
                    data[8] = (byte)(textPos);
                    data[9] = (byte)(textPos >> 8);
                    data[10] = (byte)(textPos >> 16);
                    // maxX and viewHeight are saved as 16-bit values so that run() can reject a
                    // cache made for a different screen size or orientation.
                    data[11] = (byte)(maxX);
                    data[12] = (byte)(maxX >> 8);
                    data[13] = (byte)(viewHeight);
                    data[14] = (byte)(viewHeight >> 8);
                    bookmarks.addRecord(data, 0, 15);

                    // The whole array is written, unused capacity included; its length is a
                    // multiple of 128, so it never equals 15 or 50 and run() tells it apart by
                    // length.
                    bookmarks.addRecord(lineLengths, 0, lineLengths.length);
                }
                bookmarks.closeRecordStore();

            } catch (Exception e) {
            }
        }

        try {
            /* Save current style to file. */
            try {
                // The style record is rewritten on every stop, whether or not a view thread was
                // running.
                RecordStore.deleteRecordStore("$");
            } catch (Exception e) {
            }
            final RecordStore options = RecordStore.openRecordStore("$", true);
            final byte[] optStyle = new byte[15];

            // Byte positions match those read back in the constructor.
            optStyle[0] = (byte)(Config.pageDelay);
            optStyle[1] = (byte)(Config.pageDelay >> 8);
            optStyle[2] = Config.flagsLight;
            optStyle[3] = Config.scheme;
            optStyle[4] = Config.vibrate;
            optStyle[5] = Config.flagsView;
            optStyle[6] = Config.flagsMisc;
            optStyle[7] = (byte)(Config.brightness);
            optStyle[8] = chapter;
            optStyle[9] = (byte)(Config.colorBack);
            optStyle[10] = (byte)(Config.colorBack >> 8);
            optStyle[11] = (byte)(Config.colorBack >> 16);
            optStyle[12] = (byte)(Config.colorFore);
            optStyle[13] = (byte)(Config.colorFore >> 8);
            optStyle[14] = (byte)(Config.colorFore >> 16);
            options.addRecord(optStyle, 0, optStyle.length);
            options.closeRecordStore();

        } catch (Exception e) {}
        // Text and background are released so memory is freed while no book is shown.
        text = null;
        textLength = 0;
        backImage = null;
        System.gc();
    }
    
    /** 
     * Runnable implementation, handles thread.
     */
    public void run() {
        // Each run compares itself with the thread field; once stop() or start() changes that
        // field, this run ends.
        final Thread currentThread = Thread.currentThread();

        try {
            int i;

            // Loading is skipped when another start() has already replaced this thread.
            if (currentThread == thread) {
                // Holding the canvas monitor makes start() and stop() wait until loading has
                // finished.
                synchronized (this) {
                    // Shows the loading screen before the long text decoding starts.
                    repaint();

                    /* Open book. */
                    if (!loadText("/".concat(bookName))) {
                        text = ML.Text(9).toCharArray();
                        textLength = text.length;
                    }

                    /* Load saved style, bookmarks and
                     * number of lines for this book.
                     * If it is successfull (partially),
                     * these data are used instead of parsing on state=0.
                     */
                    try {
                        // The store is opened without creating it, so a book read for the first
                        // time throws here and falls through to full line counting.
                        final RecordStore bookmarks = RecordStore.openRecordStore(bookName, false);
                        final RecordEnumeration bookmarkEnum = bookmarks.enumerateRecords(null, null, true);

                        while (bookmarkEnum.hasNextElement()) {
                            final byte[] bookmarkRecord = bookmarkEnum.nextRecord();
                            // Records are told apart only by their length: 15 is the layout
                            // header, 50 the bookmarks, and any other length the line-length
                            // array.
                            switch (bookmarkRecord.length) {
                            case 15:
                                // The header is refused when the view flags, hyphenation scheme or
                                // screen size differ; lineCount then stays 0, so lines are parsed
                                // again from the start, overwriting whatever array the default
                                // case installs.
                                if (bookmarkRecord[0] != Config.flagsView ||
                                        bookmarkRecord[1] != Config.scheme ||
                                        ((bookmarkRecord[11] & 0xFF)|((bookmarkRecord[12] & 0xFF) << 8)) != maxX ||
                                        ((bookmarkRecord[13] & 0xFF)|((bookmarkRecord[14] & 0xFF) << 8)) != viewHeight) {
                                    break;
                                }

                                /* RS matches. */
                                lineCount = (bookmarkRecord[2] & 0xFF)|
                                    ((bookmarkRecord[3] & 0xFF) << 8)|((bookmarkRecord[4] & 0xFF) << 16);
                                lineCapacity = (bookmarkRecord[5] & 0xFF)|((bookmarkRecord[6] & 0xFF) << 8)|
                                    ((bookmarkRecord[7] & 0xFF) << 16);
                                textPos = (bookmarkRecord[8] & 0xFF)|((bookmarkRecord[9] & 0xFF) << 8)|
                                    ((bookmarkRecord[10] & 0xFF) << 16);
                                // State 2 marks an accepted layout cache, which skips the counting
                                // pass below.
                                state = 2;
                                break;
                            case 5 * 10:
                                for (i = bookmarkLines.length - 1; i >= 0; i--) {
                                    bookmarkLines[i] = (char)
                                        ((bookmarkRecord[i * 5] & 0xFF)|
                                         ((bookmarkRecord[i * 5 + 1] & 0xFF) << 8));
                                    bookmarkOffsets[i] =
                                        (bookmarkRecord[i * 5 + 2] & 0xFF)|((bookmarkRecord[i * 5 + 3] & 0xFF) << 8)|
                                        ((bookmarkRecord[i * 5 + 4] & 0xFF) << 16);
                                }
                                break;
                            default:
                                lineLengths = bookmarkRecord;
                                break;
                            }
                        }
                        bookmarks.closeRecordStore();

                    } catch (Exception e) {
                    }

                    // Without a cache the whole text is parsed, which gives lineCount for the
                    // scroll bar and percentage jumps and turns the saved bookmark offsets back
                    // into line numbers.
                    if (state != 2) {

                        /* Count lines. */
                        i = 0;
                        int tempLine;
                        // topBookmark is one more than the highest slot with a nonzero offset,
                        // which bounds the inner loop; offsets in slots 0 and 3 give 4.
                        int j = bookmarkLines.length - 1, topBookmark = 0;

                        /* Bookmark lines are recalculated from their text offsets. */
                        while (j >= 0) {
                            if (topBookmark == 0 && bookmarkOffsets[j] != 0) {
                                topBookmark = j + 1;
                            }
                            bookmarkLines[j--] = 0;
                        }

                        while ((tempLine = lineLength(i)) != 0) {
                            state += Math.abs(tempLine);

                            // Repainting every 100 lines moves the progress bar along without
                            // redrawing for each line.
                            if (i % 100 == 0) {
                                repaint();
                            }
                            j = topBookmark - 1;

                            while (j >= 0) {
                                if (bookmarkLines[j] == 0 &&
                                        bookmarkOffsets[j] != 0 &&
                                        state > bookmarkOffsets[j] + 1) {
                                    bookmarkLines[j] = (char)(i & 0xFFFF);
                                }
                                j--;
                            }
                            i++;
                        }
                    }
                    // start() reset the page to the top, so moving forward by the saved line count
                    // restores the last position; with no saved position the count is 0 and
                    // nothing moves.
                    moveLines(bookmarkLines[0]);

                    scrollPixels = 0;
                    scrollBuffer = null;
                    // State 0 enables reading keys and page drawing.
                    state = 0;
                    repaint();
                }
            }
            // lastAutoScroll is compared with autoScroll so that the backlight is switched on only
            // once when scrolling begins.
            byte lastAutoScroll = autoScroll;

            while (currentThread == thread) {

                // With auto-scroll off the loop only yields, checking again on each pass.
                if (autoScroll > 0) {
                    long timeOut = Config.pageDelay;
                    final boolean pixelMode =
                        (Config.flagsMisc & 0x04) != 0;

                    synchronized (this) {

                        if (autoScroll != lastAutoScroll) {
                            // Bit 0 of Config.flagsLight turns the backlight on at
                            // Config.brightness when auto-scroll starts.
                            if (autoScroll != 0 && (Config.flagsLight & 0x01) > 0) {
                                com.nokia.mid.ui.DeviceControl.setLights(0, Config.brightness);
                            }
                            lastAutoScroll = autoScroll;
                        }

                        if (autoScroll != 0) {
                            waiting = true;
                            // In pixel mode the page delay Config.pageDelay is spread over viewHeight
                            // single-pixel steps. For example, 3000 ms over 300 px is 10 ms per
                            // pixel.
                            wait(pixelMode ? timeOut / viewHeight : timeOut);
                            waiting = false;
                        }

                        // Checked again because a key handler may have cleared autoScroll and
                        // woken the thread early.
                        if (autoScroll > 0) {

                            // Vibration is used only for whole-page turns, not for pixel steps.
                            if (Config.vibrate > 0 && !pixelMode) {
                                try {
                                    com.nokia.mid.ui.DeviceControl.startVibra(100, 20);
                                } catch (Exception e) {
                                }
                            }

                            if (pixelMode) {
                                synchronized (textView) {
                                    // Incremented under the page lock so that paint() reads a
                                    // value that matches the page it draws.
                                    scrollPixels++;
                                }

                                // Each full line height of pixels moves the page down one line.
                                if (scrollPixels % lineHeight == 0) {
                                    moveLines(1);
                                    super.keyPressed(-2341235); // Dummy key event.
                                }

                                // Once a whole page of lines has scrolled (viewHeight rounded down
                                // to whole lines, so 200 pixels for viewHeight 208 and lineHeight
                                // 20), the offset restarts at 0 and the buffer is redrawn from the
                                // new position.
                                if (scrollPixels >= viewHeight / lineHeight * lineHeight) {
                                    synchronized (textView) {
                                        scrollPixels = 0;
                                    }
                                    paint(null); // Redraws offscreen buffer.
                                }
                                repaint();
                            } else {
                                // keyRepeated() stops auto-scroll for any key while it is on, so
                                // autoScroll is set back to 1 straight after the simulated page
                                // turn.
                                keyRepeated(112); // Next page.
                                autoScroll = 1;
                            }
                        }
                    }
                } else {
                    lastAutoScroll = autoScroll;
                    java.lang.Thread.yield();
                }
            }
        } catch (Exception e) {}
    }

    /** 
     * Implements key repeated handler, processes pressed key.
     * Also is used for emulating auto-scroll, must be synchronized then.
     * @param keyCode specified key code.
     */
    public void keyRepeated(final int keyCode) {
        int i;

        // Keys are ignored while state is positive, that is while loading, after stop(), or while
        // findText() searches past the text start.
        if (state > 0) {
            return;
        }
        int key = keyCode;

        /* Map user defined keys to codes 101-130. */
        if (keyCodes != null && (keyCode < 101 || keyCode > 128) && keyMode == 0) {
            for (i = 0; i < keyCodes.length;i++) {
                if (keyCodes[i] == keyCode && keyCodes[i] != 0) {
                    key = 101 + i;
                    break;
                }
            }
        }

        short backlight;

        // keyMode 1 (after star) or 2 (after pound) makes this the second key of a two-key
        // command.
        if (keyMode != 0) {
            backlight = 0;

            switch (key) {
            // Starting from 95, brightness becomes min(110, 115) = 110 here and then 100 below, so
            // one step up never goes past 100.
            case -1:
                Config.brightness = (short)Math.min(110, Config.brightness + 20);
                // Falls through: backlight goes up by 10 in total.
            case -2: {

                backlight = Config.brightness = (short)Math.max(0, Config.brightness - 10);
                autoScroll = 0;

                keyMode = 0;
                DeviceControl.setLights(0, backlight);
                return;
            }
            // A second star leaves key mode and sets the backlight to level 0.
            case KEY_STAR: {

                autoScroll = 0;

                keyMode = 0;
                DeviceControl.setLights(0, backlight);
                return;
            }
            // Pound then 0 repeats the last search starting one line further on; after star it
            // does nothing.
            case KEY_NUM0:
            case 103:

                if (keyMode == 2 && midlet.lastText.length() > 0) {
                    moveLines(1);
                    findText(midlet.lastText);
                }
                key = 0;
                break;
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:

                /* Move to bookmark or save this bookmark. */
                if (keyMode == 1) {
                    bookmarkLines[key - KEY_NUM1 + 1] = (char)(lineIndex & 0x7FFF);
                    bookmarkOffsets[key - KEY_NUM1 + 1] = pageStart;
                } else {
                    // A jump starts from the text's beginning and moves forward by the stored line
                    // count.
                    lineIndex = 0;
                    pageStart = 0;
                    moveLines(bookmarkLines[key - KEY_NUM1 + 1]);
                }
                key = 0;
                break;
            default:
                break;
            }
        }
        // Key mode lasts for a single key, whatever that key was.
        keyMode = 0;

        try {
            int newPos = 0;
            // autoFlag records whether auto-scroll was running; unless a branch clears it or
            // returns early, this key stops auto-scroll at the end.
            boolean autoFlag = autoScroll != 0;

            boolean incCount = false;

            switch (key) {
            case -11: {
                midlet.exitRequested();
                return;
            }
            case -10:
            case -8:
            case 102: {
                autoScroll = 0;
                // The last argument is the position in the whole book, the chapter offset plus the
                // current page offset.
                midlet.InfoDialog(lineIndex, lineCount, textLength, Config.pageDelay, linesPerPage, bookSize, chapterOffset + pageStart);
                break;
            }
            case -7:
            case 101: {
                // stop() saves bookmarks and the layout before the chapter list is shown; the
                // return skips the repaint below.
                stop();
                Display.getDisplay(midlet).setCurrent(midlet.ChapterList);
                return;
            }
            case -6:
            case 119:
                // While auto-scrolling, this key skips ahead: in pixel mode it moves linesPerPage
                // - 1 lines, then it wakes the waiting thread so the next step happens at once,
                // and auto-scroll keeps running.
                if (autoFlag) {
                    if ((Config.flagsMisc & 0x04) != 0) {
                        moveLines(linesPerPage - 1);
                    }
                    if (waiting) {
                        synchronized (this) {
                            notify();
                        }
                    }
                    return;
                }
                // Falls through to page down.
            case KEY_NUM9:
            case 112:
            case 113: {
                newPos = linesPerPage;
                break;
            }
            case -4: {
                // Rotated screens swap line and page steps; with orientation 1 this key moves one
                // line forward, with orientation 2 one line back.
                newPos = (orientation == 0) ? linesPerPage : ((orientation > 1) ? -1 : 1);
                break;
            }
            case -3: {
                newPos = (orientation == 0) ? -linesPerPage : ((orientation > 1) ? 1 : -1);
                break;
            }
            case -2: {
                newPos = (orientation == 0) ? 1 : ((orientation > 1) ? linesPerPage : -linesPerPage);
                break;
            }
            case -1: {
                newPos = (orientation == 0) ? -1 : ((orientation > 1) ? -linesPerPage : linesPerPage);
                break;
            }
            // A no-op; the key-mode branches set key to 0 so that only the common steps below run.
            case 0:
            case 122: {
                break;
            }
            case KEY_POUND:
            case 105: {

                // Pound and star only arm the two-key commands handled at the top of this method.
                keyMode = 2;
                break;
            }
            case KEY_STAR:
            case 104: {

                keyMode = 1;
                break;
            }
            case KEY_NUM0:
            case 103: {

                autoScroll = 0;
                midlet.searchDialog();
                break;
            }
            case KEY_NUM1:
            case 114: {

                // The first press clears horizontal panning; a further press jumps to the start of
                // the text.
                if (indent > 0) {
                    indent = 0;
                } else if (lineIndex > 0) {
                    lineIndex = 0;
                    pageStart = 0;
                }
                break;
            }
            case KEY_NUM2:
            case 106:
            case 107: {
                newPos = -1;
                break;
            }
            case KEY_NUM3:
            case 110:
            case 111: {
                newPos = -linesPerPage;
                break;
            }
            case KEY_NUM6:
            case 118:
            case 121:
                incCount = true;
                // Falls through.
            case KEY_NUM4:
            case 117:
            case 120: {
                // The page's first character decides what these keys change: a newline, '|' or
                // image marker means indentation, anything else the page delay.
                final char c = text[pageStart];

                /* Change scroll delay, or indentation on special lines. */
                if (key < 120 &&
                        (autoFlag || (c != '\n' && c != '|' && c != 1))) {
                    Config.pageDelay = Math.max(100, Math.min(65000, Config.pageDelay + (incCount ? -100 : 100)));
                } else {
                    indent = Math.max(0, Math.min(1000, indent + (incCount ? 20 : -20)));
                }
                // Clearing autoFlag lets auto-scroll continue after a speed change.
                autoFlag = false;
                break;
            }
            case KEY_NUM5:
            case 116:

                // Key 5 toggles auto-scroll; the scroll buffer is discarded in both directions so
                // that it is rebuilt from the current page.
                if (autoFlag) {
                    autoScroll = 0;
                }
                scrollPixels = 0;
                scrollBuffer = null;

                // In page mode starting auto-scroll turns one page at once, while pixel mode
                // starts from the current position.
                if (!autoFlag && (Config.flagsMisc & 0x04) == 0) {
                    moveLines(linesPerPage);
                }

                if (!autoFlag) {
                    autoScroll = 1;
                }
                repaint();
                return;
            case KEY_NUM7:
            case 115: {
                // Moves to the last line that is known, which after loading is the last line of
                // the text.
                newPos = lineCount - lineIndex - 1;
                break;
            }
            case KEY_NUM8:
            case 108:
            case 109: {
                newPos = 1;
                break;
            }
            // Codes 123 to 126 change view flags; they go through stop() and start() because the
            // layout depends on them, and the cache record is keyed by Config.flagsView.
            case 123: {
                stop();
                Config.flagsView ^= 0x80;
                start();
                break;
            }
            case 124: {
                stop();
                Config.flagsView &= 0xE7;

                // Orientation cycles 0, 1, 2 and back to 0; from orientation 1 the bits become 2
                // << 3 = 0x10.
                Config.flagsView |= ((orientation == 2) ? 0 : (orientation + 1)) << 3;
                start();
                break;
            }
            case 125: {
                stop();

                // The low two bits of Config.flagsView cycle through 0 to 3.
                if ((Config.flagsView & 0x03) == 0x03) {
                    Config.flagsView &= 0xFC;
                } else {
                    Config.flagsView++;
                }
                start();

                break;
            }
            case 126: {
                stop();

                Config.flagsView ^= 4;
                start();
                break;
            }
            default: {
                // Other keys are translated through the canvas game actions into the numeric-key
                // handlers by a recursive call.
                switch (getGameAction(key)) {
                case UP:
                    keyRepeated(KEY_NUM2);
                    break;
                case LEFT:
                    keyRepeated(KEY_NUM3);
                    break;
                case RIGHT:
                    keyRepeated(KEY_NUM9);
                    break;
                case DOWN:
                    keyRepeated(KEY_NUM8);
                    break;
                case FIRE:
                    keyRepeated(-7);
                    break;
                default:
                    break;
                }

                return;
            }
            }

            if (newPos != 0) {
                moveLines(newPos);
            }

            // Any key pressed while auto-scrolling discards the pixel buffer so the next draw
            // starts clean.
            if (autoFlag) {
                scrollPixels = 0;
                scrollBuffer = null;
            }
            repaint();

            // Bit 1 of Config.flagsLight turns the backlight on at each key press.
            if ((Config.flagsLight & 0x02) != 0) {
                DeviceControl.setLights(0, Config.brightness);
            }

            // Stopping auto-scroll also wakes the waiting thread, so it notices the change without
            // waiting out the delay.
            if (autoFlag) {
                autoScroll = 0;

                if (waiting) {
                    synchronized (this) {
                        notify();
                    }
                }
            }

            /* Screen size changed: restart the view. */
            if (viewHeight != (orientation == 0 ? getHeight() : getWidth())) {
                stop();
                start();
            }

        } catch (Exception e) {
        }
    }
    
    /** 
     * Implements hideNotify() method.
     */
    protected void hideNotify() {
        // Auto-scroll stops while the canvas is hidden; the view thread keeps looping.
        autoScroll = 0;
    }

    /**
     * Implements showNotify() method.
     */
    protected void showNotify() {
        repaint();
    }
    
    /**
     * Finds character class.
     */
    private byte charClass(final char c) {

        // Tests run in this order and the first match wins, so a character listed in VOWELS is a
        // vowel even if it falls inside the letter range; spaces are classed by the caller.
        if (c == '\n') {
            return CLASS_NEWLINE;
        }
        if (VOWELS.indexOf(c) >= 0) {
            return CLASS_VOWEL;
        } 
        if (SOFT_SIGNS.indexOf(c) >= 0) {
            return CLASS_SOFT;
        } 
        if (PUNCTUATION.indexOf(c) >= 0) {
            return CLASS_PUNCT;
        }
        if ((c >= Config.firstLetter && c <= Config.lastLetter) ||
            (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            return CLASS_LETTER;
        }
        if (c == 1) {
            return CLASS_MARKER;
        }
        return CLASS_OTHER;
    }
    
    /** 
     * Calculates length of specified line of text, according to screen.
     * Length of line is negative if the line is truncated and a hyphen is required.
     * All linefeed characters are considered as line separators,
     * also linefeeds at line ends.
     * @param lineIndex index of line.
     * @return if lineIndex is reached, length of text line
     * as text characters count, 0 otherwise.
     */
    private int lineLength(final int lineIndex) {
        // Lines already parsed come straight from the cache.
        if (lineCount > lineIndex) {
            return lineLengths[lineIndex];
        }
        // Parsing is lazy: it continues only until the requested line exists or the text runs out.
        while (lineCount <= lineIndex && textPos < textLength) {

            /* Increment lineLengths array, add if requires. */
            if (lineCount >= lineCapacity) {
                // The array grows in steps of initialSize, keeping the lines parsed so far.
                final byte[] newLineLengths = new byte[lineCapacity + initialSize];

                System.arraycopy(lineLengths, 0, newLineLengths, 0, lineCapacity);
                lineCapacity += initialSize;

                lineLengths = newLineLengths;
            }
            lineLengths[lineCount] = 0;

            // tempPos stays fixed for this line; textPos only moves once the line is complete, or
            // part-way through for an image record.
            final int tempPos = textPos;
            int currentChar = 0, breakPos = 0;

            /* Vowel and consonant counters for hyphenation. */
            byte vowelCount = 0, consonantCount = 0;
            byte nextCharClass = CLASS_OTHER;

            /* Total width of line. */
            int widthPixels = 1;

            final int spaceWidth = textView.charWidth(' ', 0);
            // A line that starts with '|' gets 999 extra pixels, so it is never wrapped by width
            // and ends at its newline, or after 126 characters, so that its length with a trailing
            // space or newline still fits the signed byte in lineLengths. The
            // (Config.margins>>7)&0x1E term subtracts an even margin of 0 to 30 pixels.
            final int maxWidthPixels =
                maxX - ((Config.margins>>7) & 0x1E) +
                ((tempPos < textLength && text[tempPos] == '|') ? 999 : -1);

            /* Parse line of text. */
            while (widthPixels < maxWidthPixels && currentChar < 126 &&
                    tempPos + currentChar < textLength) {

                final char currentCh = text[tempPos + currentChar];
                // Spaces are classed as CLASS_OTHER directly, without a lookup.
                final byte charClass = (currentCh == ' ') ?
                    CLASS_OTHER :
                    charClass(currentCh);

                /* See if current characters belongs to different words. */
                if (charClass == CLASS_NEWLINE) {
                    /* Current character is linebreak. */
                    breakPos = ++currentChar;
                    break;
                }

                /* Image line: reserve extra lines for the image height. */
                if (charClass == CLASS_MARKER && currentChar == 0) {
                    // An image line always takes 30 characters: the marker, height, width and a
                    // 7-character name, plus the rest. Both currentChar and breakPos are set to 30
                    // so the whole record is consumed as one line.
                    currentChar = breakPos = 30;
                    // The picture height less two line heights is spread over filler lines: a
                    // 100-pixel image with 20-pixel lines gives 60 pixels and 3 filler lines,
                    // stored as lengths 27, 1 and 1, with a final line of 1 added below, 30
                    // characters in all. While the height is still 1, no filler lines are made.
                    final int bodyHeight =
                        text[tempPos + 1] - lineHeight * 2;
                    if (bodyHeight > 0) {
                        final int bodyLines =
                            Math.min(20, bodyHeight / lineHeight +
                            ((bodyHeight % lineHeight == 0) ? 0 : 1));
                        // textPos moves forward by 29 here. Together with the final breakPos of 1,
                        // the total is 30. Each filler line of length 1 later consumes one more
                        // character.
                        textPos += currentChar - 1;
                        lineLengths[lineCount] =
                            (byte)(currentChar - bodyLines);
                        lineCount++;

                        // The array is grown first so that the filler lines below fit.
                        if (lineCount + bodyLines >= lineCapacity) {
                            final byte[] newLineLengths =
                                new byte[lineCapacity + initialSize];

                            System.arraycopy(lineLengths, 0, newLineLengths, 0, lineCapacity);
                            lineCapacity += initialSize;

                            lineLengths = newLineLengths;
                        }
                        // Starting at 1 adds bodyLines - 1 fillers; the final line of 1 is stored
                        // after the loop.
                        for (int k = 1; k < bodyLines; k++) {
                            lineLengths[lineCount] = 1;
                            lineCount++;
                        }
                        breakPos = 1;
                        currentChar = 1;
                    }
                    break;
                }
                // With scheme 0 there is no hyphenation, and lines break only after spaces and
                // other non-word characters, or where the width runs out.
                if (Config.scheme > 0) {
                    switch (charClass) {
                    case CLASS_VOWEL:

                        vowelCount++;
                        break;
                    case CLASS_LETTER:

                        consonantCount++;
                        // A hyphenation point is set before the current consonant when a vowel
                        // came earlier and either two or more consonants are followed by a vowel,
                        // or four or more consonants are followed by a letter-class character.
                        // nextCharClass is assigned only inside this short-circuit test.
                        if (vowelCount > 0 && tempPos + currentChar + 1 < textLength &&
                                ((consonantCount > 1 &&
                                  (nextCharClass = charClass(text[tempPos + currentChar + 1])) == CLASS_VOWEL) ||
                                 (consonantCount > 3 && nextCharClass < CLASS_PUNCT))) {
                            vowelCount = 0;
                            consonantCount = 1;

                            breakPos = currentChar;
                        }
                        break;
                    case CLASS_SOFT:

                        consonantCount++;
                        break;
                    case CLASS_OTHER:

                        // A non-word character allows a break before it; after it has been
                        // measured below, the break moves past it.
                        vowelCount = 0;
                        consonantCount = 0;
                        breakPos = currentChar;
                        break;
                    default:
                        break;
                    }
                }

                final int charWidth = currentCh == ' ' ? spaceWidth :
                        textView.charWidth(currentCh, tempPos + currentChar);

                /* See if current character is last for the line. */
                if (widthPixels + charWidth > maxWidthPixels) {
                    // No break point was found, so the word is cut where the width ran out.
                    if (breakPos == 0) {
                        breakPos = currentChar;
                    }
                    break;
                }
                currentChar++;
                widthPixels += charWidth;

                if (charClass == CLASS_OTHER) {
                    breakPos = currentChar;
                    consonantCount = 0;
                    vowelCount = 0;
                }

            } /* Current characters parsing. */

            // A final fallback for a line that ended without a break point, or at the end of the
            // text: it ends where it stopped, so the text's last word is not lost.
            if (breakPos == 0 || tempPos + currentChar >= textLength) {
                breakPos = currentChar;
            }

            /* See if hyphen is required. */
            boolean hyphenNeed = false;

            // The characters on each side of the break are checked only when at least two more
            // characters follow it.
            if (textLength > tempPos + breakPos + 1) {
                final char nextCharacter = text[tempPos + breakPos];
                final byte prevCharClass = charClass(text[tempPos + breakPos - 1]);

                // A space at the break is absorbed into this line, so the next line does not start
                // with one.
                if (nextCharacter == ' ' &&
                        prevCharClass != CLASS_NEWLINE) {
                    breakPos++;
                } else {
                    // A break between two word letters needs a hyphen; the length is then stored
                    // negated and paint() appends "-".
                    hyphenNeed =
                        prevCharClass <= CLASS_SOFT &&
                        charClass(nextCharacter) <= CLASS_SOFT;
                }
            }
            textPos += breakPos;
            // At most 126 characters plus an absorbed space, or 30 for an image record, so the
            // value always fits a signed byte.
            lineLengths[lineCount] = (byte)(hyphenNeed ? -breakPos : breakPos);
            lineCount++;

        } /* Scanning records. */

        // 0 tells callers that the requested line lies past the end of the text.
        return (lineCount > lineIndex) ? lineLengths[lineIndex] : 0;
    }

    /** 
     * Converts specified character to Uppercase version.
     */
    public char CharUpperCase(final char c) {

        if (c >= '\ufffd' && c <= '\ufffd') {

            return (char)(c - 32);

        } else if (c == '\ufffd') {
            return '\ufffd';

        } else {
            // Characters not caught by the tests above go through Character.toUpperCase;
            // findText() applies this to both the query and the text, so matching ignores case.
            return Character.toUpperCase(c);
        }
    }
    
    /**
     * Finds text or goes to specified line.
     * @param query string specified by user.
     */
    public void findText(final String query) {

        /* Check if request is percentage or line number. */
        if (query.charAt(0) == '%' || query.charAt(0) == '#') {

            // "%n" jumps to n percent of the lines and "#n" to line n; a suffix that is not a
            // number throws, is caught, and the whole query, prefix included, is then searched as
            // text.
            try {
                /* See if going to percentage of file. */
                int toLine = Integer.valueOf(query.substring(1)).intValue();

                if (query.charAt(0) == '%') {
                    toLine = (lineCount - 1) * (
                        (toLine < 0) ? 0 :
                        ((toLine > 100) ? 100 : toLine)) / 100;
                }
                // Jumps are measured from the start of the text.
                pageStart = lineIndex = 0;
                moveLines(toLine);
                return;
            } catch (Exception e) {
            }
        }
        final int queryLength = query.length();
        String upQuery = "";

        for (int k = 0; k < queryLength; k++) {
            upQuery += CharUpperCase(query.charAt(k));
        }
        state = 1;      // Percentage.

        boolean foundPos = false;
        // state doubles as the search cursor, starting at the current page's first character;
        // while it is positive, keyRepeated() ignores keys.
        state = pageStart;

        // The search starts at the current page and is case-insensitive. A match may end at the
        // last character.
        while (state <= textLength - queryLength) {
            foundPos = true;

            for (int k = 0; k < queryLength; k++) {
                if (CharUpperCase(text[state + k])
                        != upQuery.charAt(k)) {
                    foundPos = false;
                    break;
                }
            }

            if (foundPos) {
                break;
            }
            state++;
        }

        if (foundPos) {
            // Line lengths are summed from the current line until the running end passes the
            // match; with pageStart 1000, lines of 30 characters and a match at 1050, the second
            // line (ending at 1060) holds it, so the page moves down one line.
            int linePos = pageStart;
            int tempLine;
            int i = lineIndex;

            while ((tempLine = lineLength(i)) != 0) {
                linePos += Math.abs(tempLine);

                if (linePos > state) {
                    moveLines(i - lineIndex);
                    break;
                }
                i++;
            }
        } else {
            // An alert reports a missing match and then returns to this canvas.
            Display.getDisplay(midlet).setCurrent(
                new Alert(null, ML.Text(11),
                          null, AlertType.INFO), this);
        }
        // Restores the reading state, whatever value the search cursor had reached.
        state = 0;
        repaint();
    }
}
