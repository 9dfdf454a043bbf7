/*
 * Logs in to a device on a worker thread while an indeterminate progress screen is shown. At the
 * same time it starts a max-priority LoginTimeoutTask with the same DeviceConnector and home
 * canvas. It then blocks in DeviceConnector.login, fills a LoginInfo and branches on the returned
 * code. Success sets home.loggedIn and opens a ChannelListCanvas built from the LoginInfo; each
 * failure code maps to its own localized alert.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/**
 * 登陆类
 * 
 * 
 */
public final class LoginThread implements Runnable {
	// 设备代理类型对象
	private DeviceConnector loginClient = null;
	// 设备信息对象
	private DeviceInfo deviceInfo = null;
	// 显示器
	private Display display = null;
	// 初始化画布
	private DeviceListCanvas home = null;

	/**
	 * LoginThread类的构造方法
	 * 
	 * @param deviceInfo
	 *            设备信息对象
	 * @param display
	 *            显示器
	 * @param home
	 *            初始界面画布
	 */
	public LoginThread(DeviceInfo deviceInfo, Display display,
			DeviceListCanvas home) {
		this.deviceInfo = deviceInfo;
		this.display = display;
		this.home = home;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public synchronized final void run() {
		System.out
				.println("%%%%%%%%%%%%%%%%%%%%%%%%%创建登陆线程%%%%%%%%%%%%%%%%%%%%%%%%%");
		// 创建一个灰色进度条
		Form progressGaugeScreen = new Form(
				LocaleResources.get("login.gauge.title"));
		Gauge progressGauge = new Gauge(
				LocaleResources.get("login.gauge.content"), false,
				Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_BOTTOM
				| Item.LAYOUT_EXPAND);
		progressGaugeScreen.append(progressGauge);
		// The progress screen stays up until a result case replaces it; the default case leaves it
		// on display.
		this.display.setCurrent(progressGaugeScreen);
		// 登陆
		System.out.println("----开始登陆服务器----");
		LoginInfo loginRetinfo = new LoginInfo();
		// 生成设备代理对象
		this.loginClient = new DeviceConnector();
		// The timeout task gets a fresh Thread wrapping this runnable plus the shared home and
		// connector, so it can act on the same login attempt.
		LoginTimeoutTask loginTimeoutThread = new LoginTimeoutTask(new Thread(
				this), this.home, this.loginClient);
		Thread t = new Thread(loginTimeoutThread);
		t.setPriority(Thread.MAX_PRIORITY);
		// Set before the task starts, so a login that fails at once still shows its alert.
		this.home.busy = true;
		t.start();
		// login blocks this thread until the device answers or the attempt fails.
		switch (this.loginClient.login(deviceInfo, loginRetinfo)) {
		case 1:
			System.out.println("----登陆成功----");
			// 登陆成功
			this.home.loggedIn = true;
			// connected is set to true in every handled case, failures included, not only on
			// success.
			this.loginClient.connected = true;
			ChannelListCanvas channelListCanvas = new ChannelListCanvas(
					LocaleResources.get("channellist.title"), deviceInfo,
					loginRetinfo, display, home);
			this.display.setCurrent(channelListCanvas);
			break;
		case -1:
			// 通信失败
			this.loginClient.connected = true;
			// Each failure alert is shown only if home.busy is still true at this point, so
			// anything that clears busy during login suppresses the alert.
			if (this.home.busy) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources.get("login.fail.errordata"), "alarm",
						AlertType.ALARM, -2,
						this.display, this.home);
			}
			break;
		case -2:
			// 此IP对应的用户数目达到最大
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources.get("login.fail.exceedlink"), "alarm",
						AlertType.ALARM, -2,
						this.display, this.home);
			}
			break;
		case -3:
			// 用户名或密码错误
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper
						.show(LocaleResources.get("app.error"),
								LocaleResources
										.get("login.fail.errorusernameorpwd"),
								"alarm", AlertType.ALARM,
								-2, this.display,
								this.home);
			}
			break;
		case -4:
			// 设备IP不存在
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources.get("login.fail.ipnotexist"), "alarm",
						AlertType.ALARM, -2,
						this.display, this.home);
			}
			break;
		case -5:
			// 禁止访问网络
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper.show(
						LocaleResources.get("app.error"),
						LocaleResources.get("login.fail.forbidnetwork"),
						"alarm", AlertType.ALARM, -2,
						this.display, this.home);
			}
			break;
		case -6:
			// 访问设备地址无效
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources.get("login.fail.invalidip"), "alarm",
						AlertType.ALARM, -2,
						this.display, this.home);
			}
			break;
		case -7:
			// 空异常
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources.get("login.fail.nullerror"), "alarm",
						AlertType.ALARM, -2,
						this.display, this.home);
			}
			break;
		case -11:
			// 登陆操作执行失败
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources.get("login.fail"), "alarm",
						AlertType.ALARM, -2,
						this.display, this.home);
			}
			break;
		case -12:
			// 与设备的接口错误
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper
						.show(LocaleResources.get("app.error"),
								LocaleResources
										.get("login.fail.errorinterface"),
								"alarm", AlertType.ALARM,
								-2, this.display,
								this.home);
			}
			break;
		case 0x27:
			// 与服务器版本不一致
			this.loginClient.connected = true;
			if (this.home.busy) {
				AlertHelper.show(LocaleResources.get("app.error"),
						LocaleResources.get("login.fail.errorversion"),
						"alarm", AlertType.ALARM, -2,
						this.display, this.home);
			}
			break;
		// Unlisted codes show no alert and change no screen.
		default:
			break;
		}
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%登陆线程结束%%%%%%%%%%%%%%%%%%%%%%%%%");
	}
}
