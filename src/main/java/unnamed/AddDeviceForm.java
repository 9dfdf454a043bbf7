/*
 * Collects a device's name, address, port, user name and password and, on save, checks them and
 * stores them as a new device record. The save command checks the fields in a fixed order and
 * shows only the first problem, in an alert that returns to this form. A valid entry goes to
 * StoreHelper.insertDeviceInfo, and its result code picks the alert and the screen shown after it.
 * On success the shared DeviceListCanvas is rewound to its first page and row and flagged for
 * reload, so it rereads the stored devices when it is next shown.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AddDeviceForm extends Form implements CommandListener {
    private Command backCommand;
    private Command saveCommand;
    private Display display;
    private DeviceListCanvas deviceList;
    private TextField nameField;
    private TextField ipField;
    private TextField portField;
    private TextField userNameField;
    private TextField passwordField;

    /**
     * The caller's Display and DeviceListCanvas are kept for navigation; the back command and the
     * success alert both return to that list.
     */
    public AddDeviceForm(String title, Display display, DeviceListCanvas deviceList) {
        super(title);
        this.backCommand = null;
        this.saveCommand = null;
        this.display = null;
        this.deviceList = null;
        this.nameField = null;
        this.ipField = null;
        this.portField = null;
        this.userNameField = null;
        this.passwordField = null;
        this.display = display;
        this.deviceList = deviceList;
        this.nameField = new TextField(LocaleResources.get("adddeviceform.field.devicename"), "", 20, TextField.ANY);
        this.ipField = new TextField(LocaleResources.get("adddeviceform.field.deviceip"), "", 20, TextField.ANY);
        // The port field takes numeric input only, and the save path parses it with
        // Integer.parseInt once it is known to be non-empty.
        this.portField = new TextField(LocaleResources.get("adddeviceform.field.deviceport"), "", 20, TextField.NUMERIC);
        this.userNameField = new TextField(LocaleResources.get("adddeviceform.field.deviceusername"), "", 30, TextField.ANY);
        this.passwordField = new TextField(LocaleResources.get("adddeviceform.field.devicepassword"), "", 30, TextField.PASSWORD);
        this.append(this.nameField);
        this.append(this.ipField);
        this.append(this.portField);
        this.append(this.userNameField);
        this.append(this.passwordField);
        this.backCommand = new Command(LocaleResources.get("adddeviceform.cmd.back"), Command.BACK, 1);
        this.saveCommand = new Command(LocaleResources.get("adddeviceform.cmd.save"), Command.ITEM, 1);
        this.addCommand(this.backCommand);
        this.addCommand(this.saveCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(command == this.backCommand) {
            this.display.setCurrent(this.deviceList);
        }
        else if(command == this.saveCommand) {
            String name = this.nameField.getString();
            String ip = this.ipField.getString();
            String port = this.portField.getString();
            String userName = this.userNameField.getString();
            String password = this.passwordField.getString();
            // Checks run name, IP, port, then credentials; each failing branch ends the save, so a
            // form with several blank fields reports only the first.
            if(name.equals("")) {
                AlertHelper.showAlert(LocaleResources.get("app.error"), LocaleResources.get("adddeviceform.error.emptyname"), "alarm", AlertType.ALARM, -2, this.display, this);
            }
            else if(ip.equals("")) {
                AlertHelper.showAlert(LocaleResources.get("app.error"), LocaleResources.get("adddeviceform.error.emptyip"), "alarm", AlertType.ALARM, -2, this.display, this);
            }
            else if(port.equals("")) {
                // A blank port is filled with 8000 before the alert, so pressing save again after
                // the alert submits port 8000 instead of failing again.
                this.portField.setString(String.valueOf(8000));
                AlertHelper.showAlert(LocaleResources.get("app.error"), new StringBuffer(String.valueOf(LocaleResources.get("adddeviceform.error.emptyport"))).append(8000).append("!").toString(), "alarm", AlertType.ALARM, -2, this.display, this);
            }
            else if(userName.equals("") || password.equals("")) {
                AlertHelper.showAlert(LocaleResources.get("app.error"), LocaleResources.get("adddeviceform.error.emptyusernameorpwd"), "alarm", AlertType.ALARM, -2, this.display, this);
            }
            else {
                DeviceInfo deviceInfo = new DeviceInfo(0, name, ip, Integer.parseInt(port), userName, password);
                StoreHelper storeHelper = new StoreHelper(this.display, this);
                // Above 0 is success, -1 means the device already exists, -2 a failed add and -3
                // the device limit; any other value, such as 0, shows no alert and leaves this
                // form current.
                int result = storeHelper.insertDeviceInfo(deviceInfo);
                if(result > 0) {
                    // Page 1, row 1 and reloadPending make the list show the new contents from the
                    // top.
                    this.deviceList.page = 1;
                    this.deviceList.selectedRow = 1;
                    this.deviceList.reloadPending = true;
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("adddeviceform.warning.adddevicesuccess"), "alarm", AlertType.ALARM, -2, this.display, this.deviceList);
                    return;
                }

                if(result == -2) {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("adddeviceform.warning.adddevicefail"), "alarm", AlertType.ALARM, -2, this.display, this);
                    return;
                }

                if(result == -1) {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("adddeviceform.warning.deviceexist"), "alarm", AlertType.ALARM, -2, this.display, this);
                    return;
                }

                if(result == -3) {
                    // The limit message puts the number 64 between two localized parts, and this
                    // alert returns to the list, not the form.
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), new StringBuffer(String.valueOf(LocaleResources.get("adddeviceform.warning.devicemax1"))).append(64).append(LocaleResources.get("adddeviceform.warning.devicemax2")).toString(), "alarm", AlertType.ALARM, -2, this.display, this.deviceList);
                }
            }
        }
    }
}
