/*
 * Starts the MIDlet in a headless emulator and drives it by calling the command listener of
 * whatever screen is current, then polling the Display until the screen changes. The tests run in
 * name order and share one midlet and canvas, so each begins in the state the one before left; for
 * example, job07 saves metro hidden and zoom 3, and job08 relies on that. Pixel checks paint the
 * canvas into an off-screen image and read a single pixel.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order is required because the tests depend on one another's state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileMapTest {

    static MobileMap midlet;
    static Display display;
    static MapCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "MobileMap"});
        midlet = (MobileMap)MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // Passing null waits until a first screen is current.
        canvas = (MapCanvas)waitForChange(null);
    }

    static Displayable waitForChange(Displayable before) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, and then returns whatever is current
        // without failing.
        for(int tries = 0; tries < 100 && display.getCurrent() == before; ++tries) {
            Thread.sleep(50);
        }
        return display.getCurrent();
    }

    static Object call(String method, Displayable screen) throws Exception {
        java.lang.reflect.Method hidden = Displayable.class.getDeclaredMethod(method);
        // setAccessible allows the call even if the emulator's method is not public.
        hidden.setAccessible(true);
        return hidden.invoke(screen);
    }

    static Displayable send(Command command) throws Exception {
        Displayable screen = display.getCurrent();
        ((CommandListener)call("getCommandListener", screen)).commandAction(command, screen);
        return waitForChange(screen);
    }

    static int pixel(int x, int y) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Painting into an image makes the check independent of the emulator's screen.
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    static int center() {
        return pixel(canvas.getWidth() / 2, canvas.getHeight() / 2);
    }

    static void press(int action) {
        // getKeyCode maps the action to a key, so that getGameAction in keyPressed recovers it.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    @Test
    public void job01StartLoadsTheMapAndShowsTheGeneralPlan() throws Exception {
        assertEquals(1, midlet.showMetro);
        assertEquals(2, midlet.entryZoom);
        assertEquals("берёзовая аллея", midlet.streets[2].name);
        for(int index = 0; index < midlet.streets.length; ++index) {
            // Each name, searched exactly, is found at its own index.
            assertEquals(index, midlet.findStreet(midlet.streets[index].name));
            for(int k = 0; k < midlet.streets[index].segments.length; ++k) {
                Segment segment = midlet.streets[index].segments[k];
                assertEquals(index, segment.street);
                for(int p = 0; p < segment.xs.length; ++p) {
                    // Each point's cell, taken with the same >> 13 as paint, lists the segment.
                    assertTrue(Arrays.asList(midlet.grid[(segment.xs[p] & 65535) >> 13][(segment.ys[p] & 65535) >> 13]).contains(segment));
                }
            }
        }
        assertEquals("[1, 6, 8]", Arrays.toString(Arrays.copyOf(midlet.type7Indices, midlet.type7Count)));
        assertEquals("[3, 4]", Arrays.toString(Arrays.copyOf(midlet.type8Indices, midlet.type8Count)));
        assertEquals(8, midlet.findStreet("тверск"));

        // These are the eight commands the constructor adds.
        assertEquals(8, ((java.util.Vector)call("getCommands", canvas)).size());
        assertEquals(0, center());
    }

    @Test
    public void job02And03MapMovesZoomsAndFitsTheGeneralPlanAgain() {
        press(Canvas.RIGHT);
        // After moving right by a quarter width, what was at the center appears at x = width / 2 -
        // width / 4 = width / 4.
        assertEquals(0, pixel(canvas.getWidth() / 4, canvas.getHeight() / 2));
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        canvas.keyPressed(Canvas.KEY_POUND);
        // The second '#' at zoom 0 leaves the zoom at 0.
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(0, canvas.zoom);
        // Twenty presses go past the level where scale reaches 1, so the zoom stops rising.
        for(int presses = 0; presses < 20; ++presses) {
            press(Canvas.FIRE);
        }
        assertEquals(0, center());
        press(Canvas.DOWN);
        canvas.commandAction(MobileMap.generalCmd, canvas);
        assertEquals(32768, canvas.centerY);
        assertEquals(0, canvas.zoom);
    }

    @Test
    public void job04SearchShowsTheChosenEntry() throws Exception {
        ((TextBox)send(MobileMap.searchCmd)).setString("Арбат");
        List list = (List)send(MobileMap.selectCmd);
        assertEquals(2, list.size());
        // SELECT_COMMAND reaches the final else branch of commandAction, which selects the first
        // row.
        send(List.SELECT_COMMAND);
        assertEquals(0, canvas.selected);
        // 2 is the loaded entry zoom.
        assertEquals(2, canvas.zoom);
        assertEquals(0xFF0000, center());
    }

    @Test
    public void job04SearchWithoutAMatchAlerts() throws Exception {
        TextBox box = (TextBox)send(MobileMap.searchCmd);
        // The search box starts empty, so the search finds nothing.
        Alert alert = (Alert)send(MobileMap.selectCmd);
        assertEquals("Ничего не найдено", alert.getString());
        box.setString("Я");
        // The alert is current, so the box's listener is called directly.
        canvas.commandAction(MobileMap.selectCmd, box);
        Displayable second = waitForChange(alert);
        assertTrue(second instanceof Alert);
        canvas.commandAction(MobileMap.backCmd, box);
        waitForChange(second);
    }

    @Test
    public void job05And06ObjectsAndMetroListTheirEntries() throws Exception {
        assertEquals("кремль", ((List)send(MobileMap.objectsCmd)).getString(1));
        send(MobileMap.backCmd);
        send(MobileMap.metroCmd);
        // The first metro row maps through listIndices [1, 6, 8] to entry 1.
        send(MobileMap.selectCmd);
        assertEquals(1, canvas.selected);
    }

    @Test
    public void job07SettingsAreSavedAndHideTheMetro() throws Exception {
        Form form = (Form)send(MobileMap.settingsCmd);
        ChoiceGroup metro = (ChoiceGroup)form.get(0);
        ChoiceGroup scale = (ChoiceGroup)form.get(1);
        // 12 stands for metro 1 and zoom 2.
        assertEquals(12, metro.getSelectedIndex() * 10 + scale.getSelectedIndex());
        metro.setSelectedIndex(0, true);
        scale.setSelectedIndex(3, true);
        send(MobileMap.saveCmd);
        // Entry 1 is a metro station but is still drawn because it is selected.
        assertEquals(0xFF0000, center());
        // 5 is not a stored value, so the assertion shows that loadSettings overwrote it.
        midlet.showMetro = 5;
        midlet.loadSettings();
        assertEquals(0, midlet.showMetro);
        assertEquals(3, midlet.entryZoom);
        canvas.commandAction(MobileMap.generalCmd, canvas);
        // With metro hidden, the center of the general plan is white, unlike in job01.
        assertEquals(0xFFFFFF, center());
    }

    @Test
    public void job08To10HelpAboutAndBackKeepTheView() throws Exception {
        press(Canvas.FIRE);
        assertEquals("Помощь", send(MobileMap.helpCmd).getTitle());
        send(MobileMap.backCmd);
        // The about text ends with the entry count, 11.
        assertTrue(((StringItem)((Form)send(MobileMap.aboutCmd)).get(0)).getText().endsWith(": 11"));
        send(MobileMap.backCmd);
        ((ChoiceGroup)((Form)send(MobileMap.settingsCmd)).get(0)).setSelectedIndex(1, true);
        // Back discards the changed choice without saving, so showMetro stays 0.
        assertSame(canvas, send(MobileMap.backCmd));
        assertEquals(0, midlet.showMetro);
        // The zoom of 1 from the FIRE press survives the trip through the other screens.
        assertEquals(1, canvas.zoom);
    }

    @Test
    public void job11ExitEndsTheMidlet() {
        canvas.commandAction(MobileMap.exitCmd, canvas);
        // After quit, the bridge no longer returns this midlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
