/*
 * Opens the shipped chapters on the reading canvas BS and presses its keys through Phone.key,
 * checking lineIndex, pageStart, Config values and the painted page. BS scrolls on its own thread,
 * so the tests wait through Phone.until on its state or on its waiting flag before they press keys
 * that must reach a given phase. Helpers read lineIndex, linesPerPage and lineLengths, and test
 * whether a word starts on the top line.
 */
package N;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The reading canvas: opening, moving, searching, bookmarks, info, auto-scroll, turning. */
public class ReadingTest {

    private static int line(final BS book) {
        return (Integer) Phone.get(book, "lineIndex");
    }

    private static int perPage(final BS book) {
        return (Integer) Phone.get(book, "linesPerPage");
    }

    /** Whether the top line holds the start of word, the first one from the page on. */
    private static boolean topLineHolds(final BS book, final String text, final String word) {
        // pageStart is the text index of the top line, and the absolute value in lineLengths is
        // that line's length, so the word must be found inside [start, start + length).
        final int start = (Integer) Phone.get(book, "pageStart");
        final int length = Math.abs(((byte[]) Phone.get(book, "lineLengths"))[line(book)]);
        final int found = text.indexOf(word, start);

        return found >= 0 && found < start + length;
    }

    private static void awaitLine(final BS book, final int atLeast) throws Exception {
        Phone.until("line " + atLeast + " reached", () -> line(book) >= atLeast);
    }

    private static void awaitWaiting(final BS book) throws Exception {
        // waiting is true while the scrolling thread sits out its page delay.
        Phone.until("the thread waits out the page delay", () -> (Boolean) Phone.get(book, "waiting"));
    }

    @Test
    public void readOpensThePageAndRestoresTheLastPosition() throws Exception {
        final ML midlet = Phone.start();
        BS book = Phone.read(midlet, 0);
        final int[] page = Phone.page(book);

        assertTrue("text", Phone.count(page, 0x000000) > 500);
        assertTrue("scroll bar", Phone.count(page, 0x0000CC) > 10);
        Phone.key(book, '9', '9', -7);
        Phone.await(midlet, List.class);
        book = Phone.read(midlet, 0);
        assertEquals(2 * perPage(book), line(book));
    }

    @Test
    public void keysMoveThroughTheText() throws Exception {
        final BS book = Phone.read(Phone.start(), 0);
        final int page = perPage(book);
        final int lines = (Integer) Phone.get(book, "lineCount");

        // Each key acts on the line the previous one left: 8 and 2 move one line, 9 and 3 a page,
        // 7 and 1 go to the last and first lines, then -4/-3 move a page and -2/-1 a line, and -6
        // turns a page.
        final int[][] moves = {
            {'8', 1}, {'2', 0}, {'9', page}, {'3', 0}, {'7', lines - 1}, {'1', 0},
            {-4, page}, {-3, 0}, {-2, 1}, {-1, 0}, {-6, page},
        };
        for (int[] move : moves) {
            Phone.key(book, move[0]);
            assertEquals("key " + move[0], move[1], line(book));
        }
    }

    @Test
    public void theEndOfAChapterOpensTheNextAndTheLastExits() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 0);

        Phone.key(book, '7', '8');
        Phone.awaitPage(book);
        assertEquals(1, midlet.ChapterList.getSelectedIndex());
        assertEquals("2", Phone.get(book, "bookName"));
        assertEquals(0, line(book));

        // So too during auto-scroll: 5 turns to the last line, 8 goes past it while the thread
        // waits out its page delay.
        Config.pageDelay = 65000;
        Config.flagsMisc &= ~4;
        Phone.key(book, '7', '3', '5');
        awaitWaiting(book);
        Phone.key(book, '8');
        Phone.until("the third chapter is opened", () -> "3".equals(Phone.get(book, "bookName")));
        Phone.awaitPage(book);
        // Going past the end of the last chapter ends the MIDlet.
        Phone.key(book, '7', '8');
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void autoScrollTurnsPagesOrPixelsAndKeysChangeItsDelay() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 0);

        Config.pageDelay = 65000;
        Phone.key(book, '4');
        // At 65000, '4' leaves the delay unchanged, while '6' takes 100 off it.
        assertEquals(65000, Config.pageDelay);
        Phone.key(book, '6');
        assertEquals(64900, Config.pageDelay);
        // The soft key turns the page at once and 1 stops the scrolling, both waking the thread.
        Config.flagsMisc &= ~4;
        Phone.key(book, '5');
        awaitWaiting(book);
        Phone.key(book, -6);
        awaitLine(book, 2 * perPage(book));
        Phone.key(book, '1');

        // With a 300 ms delay, whole pages are turned, so the line stays a multiple of perPage.
        Config.pageDelay = 300;
        Phone.key(book, '5');
        awaitLine(book, 2 * perPage(book));
        assertEquals(0, line(book) % perPage(book));
        // 5 is pressed between two page turns, not while the thread turns one.
        Thread.sleep(100);
        Phone.key(book, '5');
        // A second press of 5 turns the scrolling off.
        assertEquals(0, book.autoScroll);
        // The scrolling thread takes up the mode once its page delay has run out.
        Thread.sleep(400);

        Phone.key(book, '1');
        Config.pageDelay = 2200;
        // With bit 4 set, the thread scrolls by pixels, so the line moves less than a page at a
        // time.
        Config.flagsMisc |= 4;
        Phone.key(book, '5');
        awaitLine(book, 2);
        assertTrue("less than a page at a time", line(book) < perPage(book));
    }

    @Test
    public void pauseAndHidingStopAutoScroll() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 0);

        Phone.key(book, '5');
        // 5 sets autoScroll to 1, and pauseApp, like hideNotify after it, puts it back to 0.
        assertEquals(1, book.autoScroll);
        midlet.pauseApp();
        assertEquals(0, book.autoScroll);
        Phone.key(book, '5');
        book.hideNotify();
        assertEquals(0, book.autoScroll);
    }

    @Test
    public void searchFindsTextPercentagesAndLines() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 0);
        // The text is upper-cased, so finding the lower-case query at an upper-case match shows
        // that the search ignores case.
        final String text = new String((char[]) Phone.get(book, "text")).toUpperCase();

        Phone.search(midlet, book, "трофим");
        final int first = (Integer) Phone.get(book, "pageStart");
        assertTrue(first > 0 && topLineHolds(book, text, "ТРОФИМ"));

        // '#' then '0' repeats the last search from the page, and the next match must lie further
        // on.
        Phone.key(book, '#', '0');
        assertTrue("repeated", (Integer) Phone.get(book, "pageStart") > first);
        assertTrue(topLineHolds(book, text, "ТРОФИМ"));

        final int lines = (Integer) Phone.get(book, "lineCount");
        Phone.search(midlet, book, "%50");
        assertEquals((lines - 1) / 2, line(book));
        Phone.search(midlet, book, "#20");
        assertEquals(20, line(book));
        Phone.search(midlet, book, "");
        assertEquals(20, line(book));

        // Not found, repeated from the page: the alert comes up and the page stays one line on.
        // (From the box, the host may show the alert before the page it was asked for first.)
        midlet.lastText = "нет такого слова";
        Phone.key(book, '#', '0');
        assertEquals("Текст не найден", Phone.await(midlet, Alert.class).getString());
        assertEquals(21, line(book));
    }

    @Test
    public void searchFindsTheLastWordOfAChapter() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 2);

        Phone.search(midlet, book, "Конец.");
        // A match on the last word puts its line, lineCount - 1, at the top, and no alert replaces
        // the canvas.
        assertEquals((Integer) Phone.get(book, "lineCount") - 1, line(book));
        assertTrue(Phone.screen(midlet) instanceof BS);
    }

    @Test
    public void bookmarksAreSetFollowedAndKeptAcrossRestartAndLayout() throws Exception {
        ML midlet = Phone.start();
        BS book = Phone.read(midlet, 0);

        Phone.key(book, '9', '*', '3', '1');
        final int mark = perPage(book);
        assertEquals(0, line(book));
        Phone.key(book, '#', '3');
        assertEquals(mark, line(book));

        Phone.key(book, '1', -11);
        midlet = Phone.restart();
        book = Phone.read(midlet, 0);
        Phone.key(book, '#', '3');
        assertEquals(mark, line(book));

        Phone.key(book, '*', -2);
        // '*' with -2 sets the brightness to 90, and '#' with -1 sets it to 100.
        assertEquals(90, Config.brightness);
        Phone.key(book, '#', -1);
        assertEquals(100, Config.brightness);

        final String text = new String((char[]) Phone.get(book, "text"));
        // The first 12 characters of the marked top line are kept, because the size change that
        // 125 makes lays the lines out anew; the mark must still bring those characters to the top
        // line.
        final String marked = text.substring((Integer) Phone.get(book, "pageStart")).substring(0, 12);
        Phone.key(book, '1', 125);
        Phone.awaitPage(book);
        Phone.key(book, '#', '3');
        assertTrue("the line laid out anew", topLineHolds(book, text, marked));
    }

    @Test
    public void theCallKeyShowsInfoWithThePositionInTheBook() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 2);

        // -10 opens the info form, and Back returns to the canvas.
        Phone.key(book, -10);
        final Form info = Phone.await(midlet, Form.class);
        assertEquals("Информация", info.getTitle());
        // Chapter 3 starts at 5365 of the book's 7296 characters.
        assertTrue(((StringItem) info.get(0)).getText().contains("(0%/73%)"));
        Phone.give(midlet, "Назад");
        Phone.await(midlet, BS.class);
    }

    @Test
    public void rotationTurnsThePageAndTheArrows() throws Exception {
        final BS book = Phone.read(Phone.start(), 0);

        // 124 sets the rotation bits 3–4 to 1, and row 1 is then mostly the bar colour 0x4499CC.
        Phone.key(book, 124);
        Phone.awaitPage(book);
        assertEquals(1 << 3, Config.flagsView & 0x18);
        final int[] page = Phone.page(book);
        final int width = book.getWidth();
        int barOnTop = 0;
        for (int x = 0; x < width; x++) {
            barOnTop += ((page[width + x] & 0xFFFFFF) == 0x4499CC) ? 1 : 0;
        }
        assertTrue("the scroll bar runs along the top", barOnTop > width / 2);
        assertTrue("text", Phone.count(page, 0x000000) > 500);

        // After rotation, -1 turns a page forward and -2 goes back, so the arrow keys turn with
        // the page.
        Phone.key(book, -1);
        assertEquals(perPage(book), line(book));
        Phone.key(book, -2);
        assertEquals(0, line(book));

        // Each press of 124 steps the rotation, and the third press brings it back to 0.
        Phone.key(book, 124);
        Phone.awaitPage(book);
        assertEquals(2 << 3, Config.flagsView & 0x18);
        Phone.key(book, 124);
        Phone.awaitPage(book);
        assertEquals(0, Config.flagsView & 0x18);
    }

    @Test
    public void hotkeysToggleJustifySizeBoldAndMoveTheIndent() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 0);

        // 123 toggles justify (0x80), 125 sets size 2, and 126 sets the bold bit 4.
        Phone.key(book, 123);
        Phone.awaitPage(book);
        assertEquals(0x80, Config.flagsView & 0x80);
        Phone.key(book, 125);
        Phone.awaitPage(book);
        assertEquals(2, Config.flagsView & 3);
        Phone.key(book, 126);
        Phone.awaitPage(book);
        assertEquals(4, Config.flagsView & 4);

        Phone.search(midlet, book, "Над озером");
        // Each '6' adds 20 to the indent, '4' takes 20 off, and '1' brings it back to 0.
        Phone.key(book, '6', '6');
        assertEquals(40, Phone.get(book, "indent"));
        Phone.key(book, '4');
        assertEquals(20, Phone.get(book, "indent"));
        Phone.key(book, '1');
        assertEquals(0, Phone.get(book, "indent"));
    }

    @Test
    public void anImageLineDrawsItsPicture() throws Exception {
        final ML midlet = Phone.start();
        final BS book = Phone.read(midlet, 1);

        Phone.search(midlet, book, "Под рисунком");
        // '3' turns one page back before the page is painted, and the picture's colour must cover
        // more than 50 pixels.
        Phone.key(book, '3');
        // The roof of the mill in pic.png.
        assertTrue(Phone.count(Phone.page(book), 0x781E1E) > 50);
    }
}
