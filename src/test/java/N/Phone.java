package N;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and drives it as the host does: commands on the
 * current screen, keys on the canvas; reads what it shows.
 */
final class Phone {

    /** Config's values as the class starts with them, put back before each start. */
    private static final Object[] DEFAULTS = new Object[Config.class.getFields().length];

    static {
        for (int k = 0; k < DEFAULTS.length; k++) {
            // Taken once, when Phone is first loaded. Only Config's public fields are kept and put
            // back.
            DEFAULTS[k] = get(null, Config.class.getFields()[k]);
        }
    }

    private Phone() {
    }

    /** Starts the MIDlet anew, with fresh record stores and Config's first values. */
    static ML start() throws Exception {
        reset();
        return launch();
    }

    /** Ends a MIDlet still running, drops the record stores and puts Config's values back. */
    static void reset() throws Exception {
        // A MIDlet left running would hold its threads and state into the next test.
        if (MIDletBridge.getCurrentMIDlet() instanceof ML) {
            ((ML) MIDletBridge.getCurrentMIDlet()).exitRequested();
        }
        // There is no emulator before the first launch, so there are no stores to drop.
        if (MIDletBridge.getMicroEmulator() != null) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        for (int k = 0; k < DEFAULTS.length; k++) {
            Config.class.getFields()[k].set(null, DEFAULTS[k]);
        }
    }

    /** Starts the MIDlet in a new headless emulator. */
    static ML launch() throws Exception {
        // With the system class loader the MIDlet runs on the test's own classes. The ML casts and
        // the Config statics then refer to the same classes.
        Headless.main(new String[] {"--usesystemclassloader", "N.ML"});
        return awaitList();
    }

    /** Starts the MIDlet again in the same emulator, after it has exited: record stores stay. */
    static ML restart() throws Exception {
        // The host's launcher holds the emulator that started the MIDlet; it starts it again.
        final Field common = Launcher.class.getDeclaredField("common");

        common.setAccessible(true);
        ((CommonInterface) common.get(MIDletBridge.getCurrentMIDlet())).initMIDlet(true);
        return awaitList();
    }

    private static ML awaitList() throws Exception {
        until("the chapter list is shown", () -> MIDletBridge.getCurrentMIDlet() instanceof ML
              && screen(MIDletBridge.getCurrentMIDlet()) == ((ML) MIDletBridge.getCurrentMIDlet()).ChapterList);
        return (ML) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits up to five seconds for the program, which works in its own threads, to get there. */
    static void until(final String what, final BooleanSupplier done) throws InterruptedException {
        // 500 tries of 10 ms make the five seconds.
        for (int k = 0; k < 500 && !done.getAsBoolean(); k++) {
            Thread.sleep(10);
        }
        // Checked once more so that a state reached during the last sleep still counts.
        if (!done.getAsBoolean()) {
            throw new AssertionError("not so: " + what);
        }
    }

    static Displayable screen(final MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the host shows a screen of that class. */
    static <T> T await(final MIDlet midlet, final Class<T> type) throws Exception {
        until(type.getSimpleName() + " shown", () -> type.isInstance(screen(midlet)));
        return type.cast(screen(midlet));
    }

    /** The screen's command labelled so. */
    static Command command(final Displayable screen, final String label) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        final java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");

        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Gives the command labelled so on the current screen. */
    static void give(final ML midlet, final String label) throws Exception {
        final Displayable screen = screen(midlet);

        // Runs on the test thread, not the host's event thread.
        midlet.commandAction(command(screen, label), screen);
    }

    /** Opens the chapter at list index and waits for its page. */
    static BS read(final ML midlet, final int index) throws Exception {
        // Selecting first, then SELECT_COMMAND, is what choosing an entry in the list sends.
        midlet.ChapterList.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.ChapterList);
        return awaitPage(await(midlet, BS.class));
    }

    static BS awaitPage(final BS book) throws Exception {
        // The page counts as shown once state is 0 and thread is set.
        until("the page is shown", () -> (Integer) get(book, "state") == 0 && get(book, "thread") != null);
        return book;
    }

    /** Searches the text from the page, as 0, the box and Найти do. */
    static void search(final ML midlet, final BS book, final String query) throws Exception {
        key(book, '0');
        final TextBox box = await(midlet, TextBox.class);
        box.setString(query);
        give(midlet, "Найти");
        // The page has not been redrawn until the box is gone.
        until("the search box is left", () -> screen(midlet) != box);
    }

    /** Presses a key on the canvas, as the host does. */
    static void key(final BS book, final int... codes) {
        for (int code : codes) {
            // keyPressed is called on the test thread, one code after another.
            book.keyPressed(code);
        }
    }

    /** The page as the canvas paints it, RGB. */
    static int[] page(final BS book) {
        final int width = book.getWidth(), height = book.getHeight();
        final Image image = Image.createImage(width, height);
        final int[] rgb = new int[width * height];

        // Painting into an off-screen image lets the pixels be read whatever the display shows.
        book.paint(image.getGraphics());
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    static int count(final int[] rgb, final int color) {
        int n = 0;

        for (int c : rgb) {
            // The alpha byte is masked off before comparing.
            n += ((c & 0xFFFFFF) == color) ? 1 : 0;
        }
        return n;
    }

    /** Maps text to the chapter format's bytes: the 64 letters from 0xC0, the rest as they are. */
    static byte[] bytes(final String text) {
        final byte[] body = new byte[text.length()];

        for (int k = 0; k < body.length; k++) {
            final char c = text.charAt(k);

            // 'А' (U+0410) becomes 0xC0 and 'я' (U+044F) becomes 0xFF. Other characters keep only
            // their low 8 bits, so 'ё' (U+0451) becomes 0x51.
            body[k] = (byte) ((c >= 0x410 && c <= 0x44F) ? c - 0x410 + 0xC0 : c);
        }
        return body;
    }

    /**
     * Writes chapter resource /number beside the test classes, where the MIDlet finds it: count,
     * bytes (coded with the format's key if asked), checksum (spoilt if asked).
     */
    static File chapter(final int number, final byte[] body, final boolean coded,
                        final boolean damaged) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sum = 0, key = 0x92492492;

        // The count is three little-endian bytes; write(int) keeps only the low 8 bits of each.
        out.write(body.length);
        out.write(body.length >> 8);
        out.write(body.length >> 16);
        for (byte b : body) {
            // The sum is taken over the unsigned plain bytes, before any coding.
            sum += b & 0xFF;
            // Only the key's low byte reaches the output, since write(int) drops the rest.
            out.write(coded ? (b ^ key) : b);
            // Rotates the 32-bit key right by 3. The mask does what >>> would do, so 8 becomes 1
            // and 1 becomes 0x20000000.
            key = (key << 29) | ((key >> 3) & 0x1FFFFFFF);
        }
        // The check is made non-negative, then written as base-58 digits, least significant first,
        // each as 65 + digit. For example, 59 gives 'B', 'B', and a check of 0 writes nothing.
        for (int check = (sum ^ body.length ^ 0xDAC6C4A6 ^ (damaged ? 1 : 0)) & 0x7FFFFFFF;
                check > 0; check /= 58) {
            out.write(check % 58 + 65);
        }
        final File file = chapterFile(number);

        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.toByteArray());
        }
        file.deleteOnExit();
        return file;
    }

    /** Chapter resource /number beside the test classes. */
    static File chapterFile(final int number) throws Exception {
        // This is the test class directory. With the system class loader, a file named number here
        // is the resource /number.
        return new File(new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                        Integer.toString(number));
    }

    /** A field of the canvas, private ones too. */
    static Object get(final BS object, final String name) {
        try {
            // getDeclaredField finds fields declared in BS itself, not in its superclasses.
            return get(object, BS.class.getDeclaredField(name));
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(final Object object, final Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
