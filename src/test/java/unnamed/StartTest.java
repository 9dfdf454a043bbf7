/*
 * Drives the MIDlet through its first screens in headless MicroEmulator, sharing one started
 * MIDlet across tests through a static field. Each test begins with start, which empties both
 * record stores and either launches the emulator or restarts the running MIDlet, so the language
 * screen comes first. fire and select then stand in for the soft keys and the select key, and
 * await polls until the emulator shows the next screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.mobile.MobileToDeviceMidlet;

/** Jobs 1-2: the MIDlet in headless MicroEmulator (record stores in memory). */
public class StartTest {
    /**
     * Shared by every test; once a test makes it exit, the emulator's current MIDlet differs and
     * start launches a fresh one.
     */
    static MobileToDeviceMidlet midlet;

    /** Empty record stores and a started MIDlet; the main screen when {@code english}. */
    static MobileToDeviceMidlet start(boolean english) throws Exception {
        for (String name : new String[] {"devicedatabase", "languagedatabase"}) {
            // Deleting fails when a store does not exist yet, and that is ignored, so first and
            // later runs begin alike.
            try { RecordStore.deleteRecordStore(name); } catch (Exception notThere) { }
        }
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            Headless.main(new String[] {"--appclassloader", "system", MobileToDeviceMidlet.class.getName()});
            midlet = (MobileToDeviceMidlet) MIDletBridge.getCurrentMIDlet();
            await(null, LanguageSelectScreen.class);
        } else {
            // The shown screen is kept so that await waits for the language screen the restart
            // builds, not the one already on display.
            Displayable old = current();
            MIDletBridge.getMIDletAccess(midlet).startApp();
            await(old, LanguageSelectScreen.class);
        }
        if (english) {
            fire(current(), "OK");
            await(null, MainCanvas.class);
        }
        return midlet;
    }

    static Displayable current() {
        return midlet.display == null ? null : midlet.display.getCurrent();
    }

    /** Waits for a screen of this type other than {@code old} (Display.setCurrent takes effect later). */
    static Displayable await(Displayable old, Class<?> type) throws InterruptedException {
        for (int i = 0; i < 200; i++, Thread.sleep(10)) {
            // 200 polls 10 ms apart give about two seconds. With old null, any screen of the type
            // counts, even one already shown.
            if (current() != old && type.isInstance(current())) return current();
        }
        fail("no " + type.getSimpleName() + " shown; shown: " + current());
        return null;
    }

    /** Presses the command with this label, as the phone's soft key does. */
    static void fire(Displayable d, String label) throws Exception {
        // getCommands is not public on Displayable, hence reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            // The first command with an equal label wins, and the displayable must be its own
            // CommandListener or the cast fails.
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) d).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Selects the item and presses the select key (FIRE, key code -5), which runs the list's select command. */
    static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        keys.keyPressed(-5);
        keys.keyReleased(-5);
    }

    @Before
    public void firstStart() throws Exception {
        start(false);
    }

    @Test
    public void firstStartAsksTheLanguageLaterStartsShowTheMainScreen() throws Exception {
        Displayable languages = current();
        fire(languages, "OK");
        Displayable first = await(languages, MainCanvas.class);
        assertEquals("Main Menu", first.getTitle());
        assertEquals("en", new StoreHelper().getLanguage().language);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // await needs a MainCanvas other than first, so this restart must build a new main screen
        // and skip the language question.
        await(first, MainCanvas.class);
    }

    @Test
    public void mainScreenOpensDeviceListAndLanguageListAndExits() throws Exception {
        Displayable languages = current();
        fire(languages, "OK");
        MainCanvas main = (MainCanvas) await(languages, MainCanvas.class);
        select(main, 0);
        fire(await(main, DeviceListCanvas.class), "Back");
        // With null as old, await accepts the very same MainCanvas, which the assertion requires
        // Back to bring back.
        assertEquals(main, await(null, MainCanvas.class));
        select(main, 1);
        languages = await(main, LanguageSelectScreen.class);
        select((List) languages, 0); // with a parent, the select command is Back
        assertEquals(main, await(languages, MainCanvas.class));
        select(main, 2);
        // Item 2 exits; the loop waits up to two seconds for the emulator to drop this MIDlet.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(10);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
