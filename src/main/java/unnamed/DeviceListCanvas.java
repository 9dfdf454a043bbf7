/*
 * Shows the stored devices as a paged list on a canvas and runs commands on the highlighted entry.
 * The list is loaded into deviceModel through StoreHelper at construction, and again on the next
 * paint after reloadPending is set. paint recomputes rowsPerPage and pageCount from the canvas
 * height, and key handling and command actions rely on those values to turn the 1-based page and
 * selectedRow into a vector index. Login runs on a LoginThread, delete asks for confirmation on
 * its own thread, and edit or add switch to a form.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeviceListCanvas extends Canvas implements CommandListener {

	// 当前状态为第几页
	public int page = 1;
	// 当前选择的行：1 - rowsPerPage
	public int selectedRow = 1;
	// 画布，设备列表显示画布的标题
	private String title;
	/**
	 * Set by paint as canvas height divided by 20-pixel rows, so it stays 0 until the first paint.
	 */
	private int rowsPerPage = 0;
	/**
	 * Ceiling of device count over rowsPerPage, computed in paint; it is 0 when the list is empty.
	 */
	private int pageCount = 0;
	public Display display = null;
	private MainCanvas parentScreen = null;
	private int canvasWidth;
	private int canvasHeight;

	private Image deviceIcon = null;

	private DeviceList deviceModel = new DeviceList();
	/**
	 * When true, the next paint refetches the list and clears the flag only if the fetch succeeds.
	 */
	public boolean reloadPending = false;
	public boolean loggedIn = false;

	private Command backCommand = new Command(LocaleResources
			.get("devicelist.cmd.back"), Command.BACK, 1);
	private Command loginCommand = new Command(LocaleResources
			.get("devicelist.cmd.login"), Command.ITEM, 1);
	private Command deleteCommand = new Command(LocaleResources
			.get("devicelist.cmd.delete"), Command.ITEM, 2);
	private Command editCommand = new Command(LocaleResources
			.get("devicelist.cmd.edit"), Command.ITEM, 3);
	private Command addCommand = new Command(LocaleResources
			.get("devicelist.cmd.add"), Command.ITEM, 4);

	/**
	 * page and selectedRow restore an earlier position, such as the one saved into MainCanvas
	 * before a login.
	 */
	public DeviceListCanvas(String title, Display display,
			MainCanvas parentScreen, int page, int selectedRow) {
		super();
		this.title = title;
		this.page = page;
		this.display = display;
		this.parentScreen = parentScreen;
		this.page = page;
		this.selectedRow = selectedRow;
		addCommands();
		setCommandListener(this);
		loadResources();
	}

	// 加载资源，读取设备列表
	private void loadResources() {
		// 加载图片
		try {
			// Cleared first so that a failed load leaves no earlier image behind.
			deviceIcon = null;
			deviceIcon = Image.createImage("/img/device.png");
		} catch (IOException e) {
			System.out.println("设备列表中创建图片失败!");
		}

		// 加载设备列表
		int result = fetchDevices();
		// 读取错误
		if (result == -1) {
			// On a load failure the alert returns to parentScreen rather than to this canvas.
			AlertHelper.showAlert(LocaleResources.get("app.error"),
					LocaleResources.get("devicelist.error.getdevice"), "alarm",
					AlertType.ALARM, -2, this.display, this.parentScreen);
			return;
		}
	}

	/**
	 * 获取设备列表
	 * 
	 * @return 读取结果，-1 表示读取错误
	 */
	private int fetchDevices() {
		// The same deviceModel is passed to getAllDevices and read afterwards, so old entries are
		// removed first.
		if (deviceModel.devices != null && !deviceModel.devices.isEmpty()) {
			deviceModel.devices.removeAllElements();
		}

		StoreHelper helper = new StoreHelper(display, this);
		int result = helper.getAllDevices(deviceModel);
		return result;
	}

	private void addCommands() {
		addCommand(backCommand);
		addCommand(loginCommand);
		addCommand(deleteCommand);
		addCommand(editCommand);
		addCommand(addCommand);
	}

	public final void commandAction(Command c, Displayable arg1) {
		// Back polls in 50 ms steps while busy is true, holding the event thread until the flag
		// clears.
		if (c == backCommand) {
			// 返回主界面
			while (busy) {
				// 等待
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			display.setCurrent(parentScreen);
			return;
		} else if (c == loginCommand) {
			System.out.println("****点击登陆设备菜单****");
			if (deviceModel.devices.isEmpty()) {
				AlertHelper.showAlert(LocaleResources.get("app.warning"),
						LocaleResources.get("devicelist.warning.login"),
						"alarm", AlertType.ALARM, -2, this.display, this);
				return;
			} else {

				// 记录选择的行
				parentScreen.page = page;
				parentScreen.selectedRow = selectedRow;

				// Vector index from page and row: with 10 rows per page, page 2 and row 3 give
				// (2-1)*10 + (3-1) = 12.
				DeviceInfo dev = (DeviceInfo) deviceModel.devices
						.elementAt((page - 1) * rowsPerPage + (selectedRow - 1));
				if (dev == null) {
					AlertHelper.showAlert(LocaleResources.get("app.warning"),
							LocaleResources.get("devicelist.warning.login"),
							"alarm", AlertType.ALARM, -2, this.display, this);
				}

				// Login runs on its own thread, so the command handler returns at once.
				LoginThread loginThread = new LoginThread(dev, display, this);
				Thread loginTh = new Thread(loginThread);
				loginTh.start();
				return;
			}
		} else if (c == deleteCommand) {
			System.out.println("****点击删除设备菜单****");
			if (deviceModel.devices.isEmpty()) {
				AlertHelper.showAlert(LocaleResources.get("app.warning"),
						LocaleResources.get("devicelist.warning.delete"),
						"alarm", AlertType.ALARM, -2, this.display, this);
				return;
			}

			DeviceInfo dev = (DeviceInfo) deviceModel.devices
					.elementAt((page - 1) * rowsPerPage + (selectedRow - 1));
			if (dev == null) {
				AlertHelper.showAlert(LocaleResources.get("app.warning"),
						LocaleResources.get("devicelist.warning.delete"),
						"alarm", AlertType.ALARM, -2, this.display, this);
				return;
			}

			// showDialog returns the user's choice, so it runs off the event thread. The display
			// goes back to this canvas whether or not the device was deleted.
			Thread confirmView = new Thread() {

				private DeviceListCanvas owner = null;

				public void run() {
					// 创建confirmation对话框
					ModalDialog dialog = new ModalDialog(display);
					int ret = dialog
							.showDialog(
									LocaleResources.get("app.warning"),
									LocaleResources
											.get("devicelist.confirm.delete"),
									LocaleResources
											.get("devicelist.confirm.delete.yes"),
									LocaleResources
											.get("devicelist.confirm.delete.no"));
					if (ret == ModalDialog.CODE_OK) {
						// 删除设备
						deleteDevice(owner);
					}
					display.setCurrent(owner);
				}

				{
					// The instance initializer captures the enclosing canvas for use inside run.
					owner = DeviceListCanvas.this;
				}
			};
			confirmView.start();
			return;
		} else if (c == editCommand) {
			System.out.println("****点击编辑设备菜单****");
			if (deviceModel.devices.isEmpty()) {
				AlertHelper.showAlert(LocaleResources.get("app.warning"),
						LocaleResources.get("devicelist.warning.edit"),
						"alarm", AlertType.ALARM, -2, this.display, this);
				return;
			}

			DeviceInfo dev = (DeviceInfo) deviceModel.devices
					.elementAt((page - 1) * rowsPerPage + (selectedRow - 1));
			if (dev == null) {
				AlertHelper.showAlert(LocaleResources.get("app.warning"),
						LocaleResources.get("devicelist.warning.edit"),
						"alarm", AlertType.ALARM, -2, this.display, this);
				return;
			}

			// The edit form receives this canvas and the selected DeviceInfo.
			EditDeviceForm edf = new EditDeviceForm(LocaleResources
					.get("editdeviceform.title"), display, this, dev);

			display.setCurrent(edf);
			return;
		} else if (c == addCommand) {
			System.out.println("****点击添加设备菜单****");
			AddDeviceForm adf = new AddDeviceForm(LocaleResources
					.get("adddeviceform.title"), display, this);

			display.setCurrent(adf);
			return;
		}
	}

	/**
	 * 正忙标志，为true时返回命令等待其清除
	 */
	public boolean busy = false;

	// 界面绘制
	public final void paint(Graphics g) {
		if (reloadPending) {
			int result = fetchDevices();
			// 读取错误
			if (result == -1) {
				AlertHelper.showAlert(LocaleResources.get("app.error"),
						LocaleResources.get("devicelist.error.getdevice"),
						"alarm", AlertType.ALARM, -2, this.display,
						this.parentScreen);
				// Nothing is drawn while the fetch fails; the alert leads back to parentScreen.
				return;
			} else {
				// 修改完成后刷新界面
				reloadPending = false;
			}
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();

		// A 200-pixel-high canvas gives 10 rows per page.
		rowsPerPage = canvasHeight / 20;
		// The page count below is a ceiling division: 23 devices at 10 rows give 3 pages, and 20
		// devices give 2.
		Vector devices = deviceModel.devices;

		// 总页数
		pageCount = (devices.size() % rowsPerPage == 0) ? devices.size()
				/ rowsPerPage : devices.size() / rowsPerPage + 1;
		setTitle(title + "----" + page + "/" + pageCount
				+ LocaleResources.get("devicelist.page"));

		int iRows = 0; // 当前页行数
		g.setColor(0);
		// Drawing starts at the first device of the current page and stops after a full page or at
		// the end of the list.
		int start = (page - 1) * rowsPerPage;
		for (int i = start; i < devices.size(); i++) {
			iRows++;
			DeviceInfo dev = (DeviceInfo) devices.elementAt(i);
			// The selected row gets a filled bar from x=50 over its 20-pixel band, with the number
			// and icon drawn in black and the name in white on the bar.
			if (iRows == selectedRow) {
				// 绘制选中效果
				g.fillRect(50, 20 * (iRows - 1), canvasWidth, 20);
				// Items are anchored bottom-left at y = 20*iRows, so row n spans y from 20(n-1) to
				// 20n.
				g.drawString(String.valueOf(i + 1), 5, 20 * iRows, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawImage(deviceIcon, 30, 20 * iRows, Graphics.BOTTOM
						| Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(dev.name, 55, 20 * iRows, Graphics.BOTTOM
						| Graphics.LEFT);
			} else {
				// Resets to black, because drawing a selected row leaves the colour white.
				g.setColor(0);
				g.drawString(String.valueOf(i + 1), 5, 20 * iRows, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawImage(deviceIcon, 30, 20 * iRows, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawString(dev.name, 55, 20 * iRows, Graphics.BOTTOM
						| Graphics.LEFT);
			}

			if (iRows == rowsPerPage)
				return;// 当前页绘制结束
		}

		return;
	}

	public final void keyPressed(int arg0) {
		int action = getGameAction(arg0);

		switch (action) {
		case UP: {
			selectedRow--;// 选择行数上移
			// UP only clamps at the first row; it never moves to the previous page.
			if (selectedRow < 1)
				selectedRow = 1;
			repaint();
			break;
		}
		case DOWN: {
			selectedRow++;// 选择行向下移动
			// On the last page the row is clamped to the items there: 23 devices at 10 rows leave
			// 3 on page 3, while a full last page (remainder 0) allows every row.
			if (page == pageCount) {
				// 如果是最后一页，注意最后一页的项目数
				int remain = deviceModel.devices.size() % rowsPerPage;
				if (remain == 0)
					remain = rowsPerPage;
				if (selectedRow > remain)
					selectedRow = remain;
			} else if (selectedRow > rowsPerPage) {
				selectedRow = rowsPerPage;
			}
			repaint();
			break;
		}
		// LEFT and RIGHT change page, reset the selection to row 1, and clamp the page to the
		// valid range.
		case LEFT: {
			// 显示上一页
			page--;
			// 选择行为1
			selectedRow = 1;
			if (page < 1)
				page = 1;
			repaint();
			break;
		}
		case RIGHT: {
			// 显示下一页
			page++;
			// 选择行为1
			selectedRow = 1;
			// Math.max keeps page at 1 when pageCount is 0, which happens with an empty list.
			if (page > pageCount)
				page = Math.max(pageCount, 1);

			repaint();
			break;
		}
		// FIRE repeats the login command on the highlighted device.
		case FIRE: {
			System.out.println("****点击登陆设备菜单****");
			if (deviceModel.devices.isEmpty()) {
				AlertHelper.showAlert(LocaleResources.get("app.warning"),
						LocaleResources.get("devicelist.warning.login"),
						"alarm", AlertType.ALARM, -2, this.display, this);
				return;
			} else {

				// 记录选择的行
				parentScreen.page = page;
				parentScreen.selectedRow = selectedRow;

				DeviceInfo dev = (DeviceInfo) deviceModel.devices
						.elementAt((page - 1) * rowsPerPage + (selectedRow - 1));
				if (dev == null) {
					AlertHelper.showAlert(LocaleResources.get("app.warning"),
							LocaleResources.get("devicelist.warning.login"),
							"alarm", AlertType.ALARM, -2, this.display, this);
				}

				LoginThread loginThread = new LoginThread(dev, display, this);
				Thread loginTh = new Thread(loginThread);
				loginTh.start();
				break;
			}
		}
		}
		super.keyPressed(arg0);
	}

	// 删除设备
	private void removeSelectedDevice() {
		// The index uses the list from before the delete, since the reload happens only at the
		// next paint.
		DeviceInfo dev = (DeviceInfo) deviceModel.devices
				.elementAt((page - 1) * rowsPerPage + (selectedRow - 1));
		StoreHelper helper = new StoreHelper(display, this);
		// -1 means failure and 1 means success; any other result changes nothing here.
		int result = helper.deleteDeviceInfo(dev);
		if (result == -1) {
			// 读取错误
			AlertHelper.showAlert(LocaleResources.get("app.error"),
					LocaleResources.get("devicelist.error.deletedevice"),
					"alarm", AlertType.ALARM, -2, this.display, this);
			return;
		} else if (result == 1) {
			// 如果当前在最后一页，删除之后没有项目
			if (page == pageCount && pageCount != 1) {
				int remain = deviceModel.devices.size() % rowsPerPage;
				if (remain == 1) {
					page--;
					selectedRow = 1;
				}
			}
			// 删除的是最后一项时，选中行上移一行
			if (selectedRow > 1 && (page - 1) * rowsPerPage + selectedRow == deviceModel.devices.size())
				selectedRow--;
			// 删除成功
			// 通知自身，重新绘制代码
			reloadPending = true;
			// Before this, the selection moved up a row when the deleted device was last in the
			// list (row 5 of 5 on page 1 becomes row 4). reloadPending makes this repaint refetch
			// the list.
			repaint();
		}
	}

	/**
	 * Static entry point used by the confirmation thread to reach the private delete.
	 */
	public static final void deleteDevice(DeviceListCanvas owner) {
		owner.removeSelectedDevice();
	}
}
