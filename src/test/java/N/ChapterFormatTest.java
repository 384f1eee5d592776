/*
 * Writes extra chapter resources with Phone.chapter, opens them on the reading canvas and checks
 * the decoded text, the line layout and the painted pixels that BS makes of them. The tests reach
 * BS's private fields through Phone.get. They compare rendered pages one text line at a time,
 * using band to cut out a line's rows and changed to count the pixels that differ. After each
 * test, dropTestChapters resets the emulator and deletes resources 4 and 5, so the next test sees
 * only the three shipped chapters.
 */
package N;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** The chapter format and its layout: checksum, key, style block, wrapping, justifying. */
public class ChapterFormatTest {

    @After
    public void dropTestChapters() throws Exception {
        // Reset ends a MIDlet that is still running and puts Config back to its first values
        // before the chapter files are removed.
        Phone.reset();
        Phone.chapterFile(4).delete();
        Phone.chapterFile(5).delete();
    }

    private static String text(final BS book) {
        return new String((char[]) Phone.get(book, "text"));
    }

    /** The rows of page line k, as BS places them with the default margins. */
    private static int[] band(final int[] page, final BS book, final int k) {
        // The text block is centred vertically: its top is half the rows left over below
        // linesPerPage lines, and at least row 1. For example, a height of 200 with 12 lines of 15
        // gives (200 - 180) >> 1 = 10, so line k covers rows 10 + 15k up to 10 + 15(k + 1).
        final int height = (Byte) Phone.get(book, "lineHeight");
        final int top = Math.max(1, (book.getHeight() - (Integer) Phone.get(book, "linesPerPage") * height) >> 1);
        final int width = book.getWidth();

        return Arrays.copyOfRange(page, (top + k * height) * width, (top + (k + 1) * height) * width);
    }

    /** How many pixels of page line k differ between two pages. */
    private static int changed(final int[] one, final int[] other, final BS book, final int k) {
        final int[] a = band(one, book, k), b = band(other, book, k);
        int n = 0;

        for (int i = 0; i < a.length; i++) {
            // Only the low (blue) byte is compared, and it must differ by more than 0x20, so near
            // shades do not count as a change.
            n += (Math.abs((a[i] & 0xFF) - (b[i] & 0xFF)) > 0x20) ? 1 : 0;
        }
        return n;
    }

    private static boolean letter(final char c) {
        return Character.isLetter(c);
    }

    @Test
    public void aBadChecksumOrAnUnreadableChapterShowsItsMessageOnAPageWithItsBar() throws Exception {
        // The two added chapters take list indices 3 and 4, after the shipped ones; their first
        // line is the title the list shows. Chapter 4 gets a spoilt checksum, and chapter 5's body
        // is padded to eight bytes ending in 1.
        Phone.chapter(4, Phone.bytes("Проба\nПервая строка.\n"), false, true);
        final byte[] cut = Arrays.copyOf(Phone.bytes("Обрыв\nA"), 8);
        cut[7] = 1;
        Phone.chapter(5, cut, false, false);
        final ML midlet = Phone.start();

        assertEquals("Проба", midlet.ChapterList.getString(3));
        assertEquals("Обрыв", midlet.ChapterList.getString(4));
        assertEquals("Книга повреждена\n\n", text(Phone.read(midlet, 3)));
        // -7 goes back to the chapter list, which must be shown before the next chapter can be
        // opened from it.
        Phone.key((BS) Phone.screen(midlet), -7);
        Phone.await(midlet, List.class);
        final BS book = Phone.read(midlet, 4);
        assertEquals("Слишком большая глава\n", text(book));

        // The message lays out as a single line, and the page still paints the scroll bar colour
        // 0x0000CC.
        assertEquals("a text of one line", 1, Phone.get(book, "lineCount"));
        assertTrue(Phone.count(Phone.page(book), 0x0000CC) > 0);
        // 124 is the rotation key (see ReadingTest); the message must still draw in black after
        // the new layout.
        Phone.key(book, 124);
        Phone.awaitPage(book);
        assertTrue(Phone.count(Phone.page(book), 0x000000) > 50);
    }

    @Test
    public void codedChaptersAreDecodedWithTheKey() throws Exception {
        // With coded set, Phone.chapter XORs each body byte with its rotating key.
        Phone.chapter(4, Phone.bytes("Тайная глава\nТекст под ключом.\n"), true, false);
        // Flag 8 is set after the reset, because reset restores Config's defaults; launch is used
        // instead of start, which would reset them again.
        Phone.reset();
        Config.flagsMisc |= 8;
        final ML midlet = Phone.launch();

        assertEquals("Тайная глава", midlet.ChapterList.getString(3));
        assertEquals("Тайная глава\nТекст под ключом.\n", text(Phone.read(midlet, 3)));
    }

    @Test
    public void theStyleBlockDrawsItsBoldAndItalicRuns() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 2);
        // The titled page has the title line in force, and quoted has the search hit on its top
        // line.
        final SF view = (SF) Phone.get(book, "textView");
        final int[] titled = Phone.page(book);
        Phone.search(midlet, book, "«Учёные");
        final int[] quoted = Phone.page(book);

        // setSize drops the style runs without laying the text out again, so the next paint shows
        // the same lines in plain style.
        view.setSize();
        final int last = (Integer) Phone.get(book, "linesPerPage") - 1;
        final int[] plainQuoted = Phone.page(book);
        // The top line must change by more than 100 pixels and the last line by fewer than 10, so
        // only the styled run differs.
        assertTrue("italic", changed(quoted, plainQuoted, book, 0) > 100);
        assertTrue(changed(quoted, plainQuoted, book, last) < 10);
        // '1' goes back to the first line, where the title is.
        Phone.key(book, '1');
        final int[] plainTitled = Phone.page(book);
        assertTrue("bold", changed(titled, plainTitled, book, 0) > 100);
        assertTrue(changed(titled, plainTitled, book, last) < 10);
    }

    @Test
    public void linesWrapByWordsOrHyphenateBySyllables() throws Exception {
        final ML midlet = Phone.start();

        // The chapter is opened again for each scheme, so lineLengths is laid out under that
        // scheme.
        for (byte scheme = 0; scheme <= 1; scheme++) {
            Config.scheme = scheme;
            final BS book = Phone.read(midlet, 0);
            final String text = text(book);
            final byte[] lengths = (byte[]) Phone.get(book, "lineLengths");
            int hyphens = 0, position = 0;

            for (int k = 0; k < (Integer) Phone.get(book, "lineCount") - 1; k++) {
                // The absolute value of a length is the number of characters in the line, so the
                // running sum is the start of the next line; a negative length marks a break
                // inside a word.
                position += Math.abs(lengths[k]);
                final boolean inWord = letter(text.charAt(position - 1)) && letter(text.charAt(position));
                assertEquals("line " + k, inWord, lengths[k] < 0);
                if (inWord) {
                    hyphens++;
                    int start = position;
                    while (letter(text.charAt(start - 1))) {
                        start--;
                    }
                    // The piece of the word left on the broken line must hold a vowel, that is, at
                    // least one syllable.
                    assertTrue(text.substring(start, position).matches(".*[аеёиоуыэюяАЕЁИОУЫЭЮЯ].*"));
                }
            }
            // Only scheme 1 breaks words.
            assertEquals(scheme == 1, hyphens > 0);
            Phone.key(book, -7);
            Phone.await(midlet, List.class);
        }
    }

    @Test
    public void aBarLineLongerThanALengthByteKeepsTheLinesInStep() throws Exception {
        final StringBuilder bar = new StringBuilder("Таблица\n|");
        // "Таблица\n|" has 9 characters and each append adds 6, so the loop stops at 9 + 6·26 =
        // 165; that puts the bar line well over the 127 a signed length byte holds.
        while (bar.length() < 160) {
            bar.append(" и так");
        }
        Phone.chapter(4, Phone.bytes(bar + "\nКонец.\n"), false, false);
        final BS book = Phone.read(Phone.start(), 3);
        final byte[] lengths = (byte[]) Phone.get(book, "lineLengths");
        int position = 0;

        // The sum stops at the first line start past 165; "Конец" begins at 166, after the bar
        // line's newline, so the sum must land exactly there.
        for (int k = 0; k < (Integer) Phone.get(book, "lineCount") && position <= bar.length(); k++) {
            position += Math.abs(lengths[k]);
        }
        assertEquals("the line after the bar line", text(book).indexOf("Конец"), position);
    }

    @Test
    public void justifiedLinesEndFlushAtTheRightMargin() throws Exception {
        final ML midlet = Phone.start();
        // Justify (0x80) is set before the chapter opens, so the layout and the paint use it.
        Config.flagsView |= 0x80;
        final BS book = Phone.read(midlet, 0);
        final int[] page = Phone.page(book);
        final byte[] lengths = (byte[]) Phone.get(book, "lineLengths");
        final String text = text(book);
        final int width = book.getWidth();
        int position = 0;

        for (int k = 0; k < 10; k++) {
            position += Math.abs(lengths[k]);
            final int[] band = band(page, book, k);
            int right = 0;
            for (int i = 0; i < band.length; i++) {
                final int c = band[i];
                // A pixel whose RGB sum is under 300 counts as dark; the last two columns are left
                // out because the scroll bar draws there.
                if (i % width < width - 2 && ((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) < 300) {
                    right = Math.max(right, i % width);
                }
            }
            // A line that ends a paragraph is not widened; every other line must reach within 7
            // pixels of the right edge.
            if (text.charAt(position - 1) != '\n') {
                assertTrue("line " + k + " ends at " + right, right >= width - 7);
            }
        }
    }
}
