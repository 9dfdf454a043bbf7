/*
 * Edits the connection details of an existing device and saves them. The constructor fills the
 * five text fields from the DeviceInfo, and pressing save checks them in a fixed order. If the
 * input is valid, the values are copied into that same DeviceInfo and passed to
 * StoreHelper.updateDeviceInfo. Back returns to the DeviceListCanvas without saving.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EditDeviceForm extends Form implements CommandListener {
	// 显示
	private Display display;
	// 设备信息对象
	private DeviceInfo deviceInfo;
	// 初始界面画布
	private DeviceListCanvas home;
	// 名字输入框
	private TextField nameField = new TextField(
			LocaleResources.get("editdeviceform.field.devicename"), "", 20,
			TextField.ANY);
	// IP输入框
	private TextField ipField = new TextField(
			LocaleResources.get("editdeviceform.field.deviceip"), "", 20,
			TextField.ANY);
	// 端口输入框
	private TextField portField = new TextField(
			LocaleResources.get("editdeviceform.field.deviceport"), "", 20,
			TextField.NUMERIC);
	// 用户名输入框
	private TextField usernameField = new TextField(
			LocaleResources.get("editdeviceform.field.deviceusername"), "", 30,
			TextField.ANY);
	// 密码输入框
	private TextField passwordField = new TextField(
			LocaleResources.get("editdeviceform.field.devicepassword"), "", 30,
			TextField.PASSWORD);
	// 返回
	private Command backCommand = new Command(
			LocaleResources.get("editdeviceform.cmd.back"), Command.BACK, 1);
	// 保存
	private Command saveCommand = new Command(
			LocaleResources.get("editdeviceform.cmd.save"), Command.ITEM, 1);

	public EditDeviceForm(String title, Display display, DeviceListCanvas home,
			DeviceInfo deviceInfo) {
		super(title);
		this.display = display;
		this.deviceInfo = deviceInfo;
		this.home = home;
		buildForm();
	}

	private void buildForm() {
		// With a null deviceInfo the fields simply start empty; name, IP and port hold at most 20
		// characters, username and password at most 30.
		if (this.deviceInfo != null) {
			this.nameField.setString(this.deviceInfo.name);
			this.ipField.setString(this.deviceInfo.host);
			this.portField.setString(Integer.toString(this.deviceInfo.port));
			this.usernameField.setString(this.deviceInfo.username);
			this.passwordField.setString(this.deviceInfo.password);
		}
		this.append(this.nameField);
		this.append(this.ipField);
		this.append(this.portField);
		this.append(this.usernameField);
		this.append(this.passwordField);
		this.addCommand(this.backCommand);
		this.addCommand(this.saveCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == this.backCommand) {
			this.display.setCurrent(this.home);
		} else if (cmd == this.saveCommand) {
			String name = this.nameField.getString();
			String ip = this.ipField.getString();
			String port = this.portField.getString();
			String username = this.usernameField.getString();
			String password = this.passwordField.getString();
			// Only the first empty field found is reported, and the alert returns to this form so
			// the user can correct it and press save again.
			if (name.equals("")) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources
								.get("adddeviceform.error.emptyname"), "alarm",
						AlertType.ALARM, -2,
						this.display, this);
			} else if (ip.equals("")) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources.get("adddeviceform.error.emptyip"),
						"alarm", AlertType.ALARM, -2,
						this.display, this);
			} else if (port.equals("")) {
				// An empty port is not rejected outright: the field is set to 8000 and the user is
				// told, so a second save goes through with port 8000.
				this.portField.setString(String.valueOf(8000));
				AlertHelper.show(
						LocaleResources.get("app.error"),
						LocaleResources
								.get("adddeviceform.error.emptyport")
								+ 8000 + "!", "alarm", AlertType.ALARM,
						-2, this.display, this);
			} else if (username.equals("") || password.equals("")) {
				AlertHelper
						.show(LocaleResources.get("app.error"),
								LocaleResources
										.get("adddeviceform.error.emptyusernameorpwd"),
								"alarm", AlertType.ALARM,
								-2, this.display, this);
			} else {
				// The shared DeviceInfo is changed before the store call, so it keeps the new
				// values even when the update returns -1.
				this.deviceInfo.name = name;
				this.deviceInfo.host = ip;
				this.deviceInfo.port = Integer.parseInt(port);
				this.deviceInfo.username = username;
				this.deviceInfo.password = password;
				StoreHelper storeHelper = new StoreHelper(this.display, this);
				// A result of 1 sets home.reloadPending and returns to home after the alert. A
				// result of -1 keeps this form on screen. Any other value shows nothing and leaves
				// the form as it is.
				int result = storeHelper.updateDeviceInfo(this.deviceInfo);
				if (result == 1) {
					this.home.reloadPending = true;
					AlertHelper
							.show(LocaleResources.get("app.warning"),
									LocaleResources
											.get("editdeviceform.warning.editdevicesuccess"),
									"alarm", AlertType.ALARM,
									-2, this.display,
									this.home);
				} else if (result == -1) {
					AlertHelper
							.show(LocaleResources.get("app.warning"),
									LocaleResources
											.get("editdeviceform.warning.editdevicefail"),
									"alarm", AlertType.ALARM,
									-2, this.display,
									this);
				}
			}
		}
	}

}
