/*
 * Logs out on a worker thread. It clears home.loggedIn first, which makes HeartBeatThread leave
 * its loop, and then shows a progress screen and sends the logout packet through LogoutHelper. The
 * result is only logged. In every path it waits until channelList.heartBeatRunning is false before
 * showing the home canvas again.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public final class LogoutThread implements Runnable {
	// 显示器
	private Display display = null;
	// 设备信息对象
	private DeviceInfo deviceInfo = null;
	// 初始界面画布
	private DeviceListCanvas home = null;
	// 通道列表画布
	private ChannelListCanvas channelList = null;
	// 用户登陆索引
	private int sessionId;
	// 注销指令执行结果
	private int logoutResult;

	/**
	 * LogoutThread类的构造方法
	 * 
	 * @param deviceInfo
	 *            设备信息对象
	 * @param display
	 *            显示器
	 * @param homeCanvas
	 *            初始界面画布
	 * @param channelListCanvas
	 *            通道列表画布
	 */
	public LogoutThread(DeviceInfo deviceInfo, int sessionId,
			Display display, DeviceListCanvas homeCanvas,
			ChannelListCanvas channelListCanvas) {
		this.deviceInfo = deviceInfo;
		this.sessionId = sessionId;
		this.display = display;
		this.home = homeCanvas;
		this.channelList = channelListCanvas;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public synchronized final void run() {
		LogoutHelper helper = new LogoutHelper();
		try {
			System.out
					.println("^^^^^^^^^^^^^^^^^^^^^^^^^创建注销线程^^^^^^^^^^^^^^^^^^^^^^^^^");
			// This is cleared before the packet is sent, so the heartbeat loop can already be
			// winding down during the logout round trip.
			this.home.loggedIn = false;
			// 创建一个灰色进度条
			Form lfform = new Form(LocaleResources.get("logout.gauge.title"));
			Gauge lfgui = new Gauge(
					LocaleResources.get("logout.gauge.content"), false,
					Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			lfgui.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_BOTTOM
					| Item.LAYOUT_EXPAND);
			lfform.append(lfgui);
			this.display.setCurrent(lfform);

			this.logoutResult = helper.sendLogoutPacket(this.deviceInfo,
					this.sessionId);
			// No case changes the screen or state; the codes differ only in the log line.
			switch (this.logoutResult) {
			case 3:
				System.out.println("----注销发送成功----");
				break;
			case -30:
				System.out.println("----注销失败, 注销失败, 未知错误----");
				break;
			case -1:
				System.out.println("----注销失败, 用户已掉线, 请重新登陆----");
				break;
			case -4:
				System.out.println("----注销失败, 注销失败, 设备IP不存在----");
				break;
			case -5:
				System.out.println("----注销失败, 注销失败, 禁止访问网络----");
				break;
			case -6:
				System.out.println("----注销失败, 注销失败, 无效的设备地址----");
				break;
			case -7:
				System.out.println("----注销失败, 注销失败, NULL异常----");
				break;
			case -21:
				System.out.println("----注销失败, 用户已掉线, 请重新登陆----");
				break;
			}
		} catch (NullPointerException npe) {
			System.out.println("----NullPointerException in LogoutThread----");
			// The return still runs finally, so even after an exception the thread waits for the
			// heartbeat and returns to home.
			return;
		} catch (Exception e) {
			System.out.println("----Exception in LogoutThread----");
			return;
		} finally {
			// close has already run inside sendLogoutPacket and nulled the fields, so this call
			// finds nothing to close there.
			helper.close();
			// 等待心跳线程结束后再返回初始界面
			while (this.channelList.heartBeatRunning) {
				// The heartbeat loop checks loggedIn once per second and may be in the middle of a
				// handshake, so this 50 ms poll can run for a second or longer. An interruption is
				// only printed, and the wait goes on.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Home is shown only once the heartbeat has finished, so it never gets an alert from
			// that thread pushed on top of it afterwards.
			this.display.setCurrent(this.home);
			System.out
					.println("^^^^^^^^^^^^^^^^^^^^^^^^^注销线程结束^^^^^^^^^^^^^^^^^^^^^^^^^");
		}
	}
}
