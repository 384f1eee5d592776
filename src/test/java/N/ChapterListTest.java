/*
 * Drives the chapter list and the forms it opens through their labelled commands, the way the host
 * would. Phone.start gives each test fresh record stores and default Config values. Phone.restart
 * starts the MIDlet again with its record stores kept, so the settings test and the exit test can
 * check what the MIDlet stores on exit and reads back on start.
 */
package N;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet's screens: chapter list, settings, help, about, chapter search, exit. */
public class ChapterListTest {

    @Test
    public void startListsTheTitlesAndOffersTheCommands() throws Exception {
        final ML midlet = Phone.start();

        // These are the three chapters shipped with the MIDlet.
        assertEquals(3, midlet.ChapterList.size());
        assertEquals("Глава первая. Дорога к озеру", midlet.ChapterList.getString(0));
        assertEquals("Глава третья. Камень со знаками", midlet.ChapterList.getString(2));
        assertEquals(0, midlet.ChapterList.getSelectedIndex());
        // Phone.command throws when a label is missing, so this loop asserts that each of the six
        // commands is present.
        for (String label : new String[] {"Читать", "Выход", "Настройки", "Найти", "Помощь", "O программе"}) {
            Phone.command(midlet.ChapterList, label);
        }
    }

    @Test
    public void settingsAreStoredShownAgainUsedAndKeptAcrossRestart() throws Exception {
        ML midlet = Phone.start();
        final BS first = Phone.read(midlet, 0);
        final int smallLine = (Byte) Phone.get(first, "lineHeight");

        Phone.key(first, -7);
        Phone.await(midlet, List.class);
        Phone.give(midlet, "Настройки");
        Form form = Phone.await(midlet, Form.class);
        // Field 5 holds the text colour as hex, and it starts from colorFore's default of 0.
        assertEquals("0", ((TextField) form.get(5)).getString());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        ((TextField) form.get(5)).setString("FF0000");
        Phone.give(midlet, "Назад");
        Phone.await(midlet, List.class);
        // Leaving the form stores it: item 0's fourth choice gives size bits 3, and item 2's first
        // choice gives the bold bit 4.
        assertEquals(3 | 4, Config.flagsView);
        assertEquals(0xFF0000, Config.colorFore);

        Phone.give(midlet, "Настройки");
        form = Phone.await(midlet, Form.class);
        assertEquals(3, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals("FF0000", ((TextField) form.get(5)).getString());
        Phone.give(midlet, "Назад");
        Phone.await(midlet, List.class);

        final BS book = Phone.read(midlet, 1);
        // The larger size gives a taller line, and the text draws in the new red.
        assertTrue((Byte) Phone.get(book, "lineHeight") > smallLine);
        assertTrue(Phone.count(Phone.page(book), 0xFF0000) > 100);

        midlet.exitRequested();
        // Config is overwritten before the restart, so the values read afterwards must come from
        // the record stores.
        Config.flagsView = 65;
        Config.colorFore = 0;
        midlet = Phone.restart();
        assertEquals(3 | 4, Config.flagsView);
        assertEquals(0xFF0000, Config.colorFore);
        // The list selects the chapter that was read last, which is index 1.
        assertEquals("the chapter read last", 1, midlet.ChapterList.getSelectedIndex());
    }

    @Test
    public void aBadHexColourSkipsTheFieldsAfterIt() throws Exception {
        final ML midlet = Phone.start();

        Phone.give(midlet, "Настройки");
        final Form form = Phone.await(midlet, Form.class);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
        ((TextField) form.get(5)).setString("XZ");
        ((TextField) form.get(6)).setString("FFFFFF");
        Phone.give(midlet, "Назад");
        Phone.await(midlet, List.class);
        assertEquals("hyphenation before the bad field is stored", 0, Config.scheme);
        assertEquals(0, Config.colorFore);
        assertEquals(0xC0C0C0, Config.colorBack);
    }

    @Test
    public void helpAndAboutShowTheirFormsAndGoBack() throws Exception {
        final ML midlet = Phone.start();

        Phone.give(midlet, "Помощь");
        Form form = Phone.await(midlet, Form.class);
        assertEquals("Помощь", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Инструкция:\n8 - вниз"));
        Phone.give(midlet, "Назад");
        Phone.await(midlet, List.class);

        Phone.give(midlet, "O программе");
        form = Phone.await(midlet, Form.class);
        assertEquals("Книгу подготовил(а) Book Maker (maker@mail.example).\nСайт программы http://program.example",
                     ((StringItem) form.get(0)).getText());
        Phone.give(midlet, "Назад");
        Phone.await(midlet, List.class);
    }

    @Test
    public void chapterSearchSelectsTheFirstMatchingTitle() throws Exception {
        final ML midlet = Phone.start();

        // The upper-case query matches the second chapter's title, so the search ignores case; an
        // unknown query and an empty one both bring up the not-found alert.
        for (String query : new String[] {"МЕЛЬНИЦА", "нет такой", ""}) {
            // The Find command is taken from the list itself, and the query box it opens has its
            // own Find command.
            midlet.commandAction(Phone.command(midlet.ChapterList, "Найти"), midlet.ChapterList);
            Phone.await(midlet, TextBox.class).setString(query);
            Phone.give(midlet, "Найти");
            if (query.equals("МЕЛЬНИЦА")) {
                Phone.await(midlet, List.class);
                assertEquals(1, midlet.ChapterList.getSelectedIndex());
            } else {
                assertEquals("Текст не найден", Phone.await(midlet, Alert.class).getString());
            }
        }
    }

    @Test
    public void exitSavesTheStateAndEndsTheMIDlet() throws Exception {
        ML midlet = Phone.start();
        BS book = Phone.read(midlet, 2);

        // '9' turns a page and -11 ends the MIDlet, which is no longer the emulator's current one.
        Phone.key(book, '9', -11);
        final int line = (Integer) Phone.get(book, "lineIndex");
        assertTrue(line > 0);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());

        midlet = Phone.restart();
        assertEquals(2, midlet.ChapterList.getSelectedIndex());
        book = Phone.read(midlet, 2);
        // The line that was stored on exit is restored when the chapter is opened again.
        assertEquals(line, Phone.get(book, "lineIndex"));
        Phone.key(book, -7);
        Phone.await(midlet, List.class);
        Phone.give(midlet, "Выход");
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
