/*
 * Drives the device book through its screens. Each test starts at the main canvas and opens the
 * device list from the first menu entry. It then checks paging, the add, edit and delete forms,
 * and the record-store limits. Devices are seeded and read back directly through StoreHelper, and
 * screen changes are awaited through StartTest, so each form outcome is read from the Alert that
 * replaces the form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.current;
import static unnamed.StartTest.fire;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3-6: the device book, from the main screen's device list, kept in the record store. */
public class DeviceBookTest {
    private Display display;
    private MainCanvas main;

    @Before
    public void mainScreen() throws Exception {
        display = StartTest.start(true).display;
        main = (MainCanvas) StartTest.await(null, MainCanvas.class);
    }

    /**
     * Seeds the store directly with a fixed port and credentials; a result above 0 means it was
     * stored.
     */
    private static int add(String name, String host) {
        return new StoreHelper().insertDeviceInfo(new DeviceInfo(0, name, host, 8000, "admin", "12345"));
    }

    private static DeviceList stored() {
        DeviceList list = new DeviceList();
        new StoreHelper().getAllDevices(list);
        return list;
    }

    /** The list as the main screen opens it, painted once (the paint sets the rows per page). */
    private DeviceListCanvas deviceList() throws Exception {
        StartTest.select(main, 0);
        DeviceListCanvas list = (DeviceListCanvas) StartTest.await(main, DeviceListCanvas.class);
        list.paint(Image.createImage(list.getWidth(), list.getHeight()).getGraphics());
        return list;
    }

    /**
     * Repaints after each key so the title, page and row are current before the next assertion.
     */
    private static void key(DeviceListCanvas list, int gameAction) {
        list.keyPressed(list.getKeyCode(gameAction));
        list.paint(Image.createImage(list.getWidth(), list.getHeight()).getGraphics());
    }

    /**
     * Keeps the current screen so await can wait for a different one, the Alert, and returns that
     * Alert's text.
     */
    private static String alertAfter(Form form, String command) throws Exception {
        Displayable old = current();
        fire(form, command);
        return ((Alert) StartTest.await(old, Alert.class)).getString();
    }

    private static void type(Form form, int field, String text) {
        ((TextField) form.get(field)).setString(text);
    }

    @Test
    public void listPagesWithLeftRightAndKeepsTheRowOnThePage() throws Exception {
        // Ten devices at 8 rows per page: page 1 is full and page 2 holds 2.
        for (int i = 1; i <= 10; i++) assertTrue(add("d" + i, "10.0.0." + i) > 0);
        DeviceListCanvas list = deviceList();
        assertEquals(8, list.getHeight() / 20); // 176 px rows of 20: 8 rows, pages of 8 and 2
        assertEquals("Devices----1/2 Pages", list.getTitle());
        key(list, Canvas.RIGHT);
        key(list, Canvas.DOWN);
        key(list, Canvas.DOWN);
        assertEquals("Devices----2/2 Pages", list.getTitle());
        assertEquals(2, list.selectedRow);
        // Right on the last page keeps page 2. Left then Up returns to page 1 with row 1.
        key(list, Canvas.RIGHT);
        assertEquals(2, list.page);
        key(list, Canvas.LEFT);
        key(list, Canvas.UP);
        assertEquals(1, list.page);
        assertEquals(1, list.selectedRow);
    }

    @Test
    public void rightOnAnEmptyListStaysOnPageOne() throws Exception {
        // With no devices there is no second page to move to.
        DeviceListCanvas list = deviceList();
        key(list, Canvas.RIGHT);
        assertEquals(1, list.page);
    }

    @Test
    public void addDeviceAlertsInFieldOrderThenSavesAndRefusesTheSameIp() throws Exception {
        DeviceListCanvas list = deviceList();
        fire(list, "Add");
        Form form = (Form) StartTest.await(list, AddDeviceForm.class);
        // Each Save with a gap alerts for the first empty field, in the order name, IP, port, user
        // and password. The empty port is instead filled with 8000 and still alerts.
        assertEquals("The device name is empty!", alertAfter(form, "Save"));
        type(form, 0, "cam");
        assertEquals("The device IP is empty!", alertAfter(form, "Save"));
        type(form, 1, "127.0.0.1");
        assertEquals("The port is empty, it is set to the default 8000!", alertAfter(form, "Save"));
        assertEquals("8000", ((TextField) form.get(2)).getString());
        type(form, 3, "admin");
        assertEquals("The user name or password is empty!", alertAfter(form, "Save"));
        type(form, 4, "12345");
        assertEquals("Device added!", alertAfter(form, "Save"));
        // A successful save flags the list to reload.
        assertTrue(list.reloadPending);
        assertEquals("cam", ((DeviceInfo) stored().devices.elementAt(0)).name);
        // Saving the same form again meets the IP just stored, so the store keeps one device.
        assertEquals("A device with this IP already exists!", alertAfter(form, "Save"));
        assertEquals(1, stored().devices.size());
    }

    @Test
    public void the65thDeviceIsRefused() throws Exception {
        // Fill the store to its 64-device limit first.
        for (int i = 1; i <= 64; i++) assertTrue(add("d" + i, "10.0.0." + i) > 0);
        DeviceListCanvas list = deviceList();
        fire(list, "Add");
        Form form = (Form) StartTest.await(list, AddDeviceForm.class);
        String[] values = {"d65", "10.0.0.65", "8000", "admin", "12345"};
        for (int i = 0; i < 5; i++) type(form, i, values[i]);
        assertEquals("At most 64 devices can be kept!", alertAfter(form, "Save"));
        assertEquals(64, stored().devices.size());
    }

    @Test
    public void editSavesTheChangedDevice() throws Exception {
        add("old", "10.0.0.1");
        DeviceListCanvas list = deviceList();
        fire(list, "Edit");
        Form form = (Form) StartTest.await(list, EditDeviceForm.class);
        // The edit form opens on the only device, with its IP in field 1.
        assertEquals("10.0.0.1", ((TextField) form.get(1)).getString());
        type(form, 0, "new");
        assertEquals("Device saved!", alertAfter(form, "Save"));
        assertEquals("new", ((DeviceInfo) stored().devices.elementAt(0)).name);
        assertTrue(list.reloadPending);
    }

    /** Delete asks first: No keeps the device, Yes deletes it; the selection stays on a device. */
    @Test
    public void deleteAsksYesOrNo() throws Exception {
        add("a", "10.0.0.1");
        add("b", "10.0.0.2");
        DeviceListCanvas list = deviceList();
        key(list, Canvas.DOWN);
        // Remember the second device's name to check, after both passes, that it is the one
        // deleted.
        String second = ((DeviceInfo) stored().devices.elementAt(1)).name;
        // The first pass answers No and the second Yes. Each waits for the list to come back and
        // repaints it.
        for (String answer : new String[] {"No", "Yes"}) {
            fire(list, "Delete");
            Displayable question = StartTest.await(list, ChoiceForm.class);
            fire(question, answer);
            StartTest.await(question, DeviceListCanvas.class);
            list.paint(Image.createImage(list.getWidth(), list.getHeight()).getGraphics());
        }
        DeviceList left = stored();
        assertEquals(1, left.devices.size());
        assertTrue(!second.equals(((DeviceInfo) left.devices.elementAt(0)).name));
        assertEquals(1, list.selectedRow);
    }

    @Test
    public void updateAndDeleteOfAMissingRecordFail() {
        add("a", "10.0.0.1");
        DeviceInfo missing = new DeviceInfo(99, "x", "10.0.0.9", 8000, "admin", "12345");
        // Id 99 matches no record: update and delete both return -1 and the store keeps its one
        // device.
        assertEquals(-1, new StoreHelper().updateDeviceInfo(missing));
        assertEquals(-1, new StoreHelper().deleteDeviceInfo(missing));
        assertEquals(1, stored().devices.size());
    }
}
