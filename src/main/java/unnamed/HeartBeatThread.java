/*
 * While running, it keeps channelList.heartBeatRunning true, and LogoutThread waits on that flag.
 * Login and logout set home.loggedIn, which controls the loop. When failures pile up, it also
 * stops any live browse session before it alerts.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Keeps the session alive while home.loggedIn is true, with about one handshake a minute. It ends on
 * a fatal result or after five failures since the last success.
 */
public final class HeartBeatThread implements Runnable {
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
	// 心跳结果
	private int heartbeatResult = -20;

	/**
	 * HeartBeatThread类的构造方法
	 */
	public HeartBeatThread(DeviceInfo deviceInfo, int sessionId, Display display, DeviceListCanvas home,
			ChannelListCanvas channelList) {
		this.deviceInfo = deviceInfo;
		this.sessionId = sessionId;
		this.home = home;
		this.display = display;
		this.channelList = channelList;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public synchronized final void run() {
		// Every exit, including the returns and the two caught exceptions, passes through finally,
		// which clears heartBeatRunning.
		try {
			System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@创建心跳线程@@@@@@@@@@@@@@@@@@@@@@@@@");
			// 创建一个HandshakeClient对象
			HandshakeClient handshakeClient = new HandshakeClient(sessionId);
			// 设置开始发送心跳变量
			channelList.heartBeatRunning = true;
			// 定义心跳失败次数
			int failCount = 0;
			// The loop ticks once a second and handshakes on every 60th tick, so the first
			// handshake comes about 60 seconds after start.
			int count = 0;
			while (home.loggedIn) {
				count++;
				if (count == 60) {
					count = 0;
					heartbeatResult = handshakeClient.handshake(deviceInfo);
					// Only a result of 2 clears failCount, so the count adds up consecutive failed
					// handshakes. Results -1, -4, -6, -7 and -20 each add one. Unlisted values
					// neither add nor reset.
					if (heartbeatResult == 2) {
						System.out.println("----心跳发送成功----");
						failCount = 0;
					}
					switch (heartbeatResult) {
					case 2:
						break;
					// Both -21 and -5 alert and return at once, whatever failCount is; the finally
					// block still runs and clears heartBeatRunning again.
					case -21:
						AlertHelper.show(LocaleResources.get("app.warning"),
								LocaleResources.get("heartbeat.usertimeout"),
								"alarm", AlertType.ALARM, -2, display, home);
						// 允许设置开始发送心跳变量
						channelList.heartBeatRunning = false;

						return;
					case -20:
						// 心跳失败第一种方式
						failCount += 1;
						break;
					case -7:
						failCount += 1;
						break;
					case -6:
						failCount += 1;
						break;
					case -5:
						AlertHelper.show(
								LocaleResources.get("app.warning"),
								LocaleResources
										.get("heartbeat.forbidnetword"),
								"alarm", AlertType.ALARM, -2, display, home);
						// 允许设置开始发送心跳变量
						channelList.heartBeatRunning = false;

						return;
					case -4:
						failCount += 1;
						break;
					case -1:
						failCount += 1;
						break;
					default:
						break;
					}
					// Setting running to false only asks the browse session to stop. Polling every
					// 10 ms until loading, loaded and stopped are all false keeps the alert from
					// showing while the video teardown is still under way.
					if (failCount >= 5) {
						if (channelList.browseScreen != null) {
							// 停止浏览
							channelList.browseScreen.browseSession.running = false;
							// 等待停止浏览完成后再执行其它操作
							while (channelList.loading
									|| channelList.loaded
									|| channelList.stopped) {
								Thread.sleep(10);
							}
						}
						AlertHelper.show(LocaleResources.get("app.warning"),
								LocaleResources.get("heartbeat.errornetwork"),
								"alarm", AlertType.ALARM, -2, display, home);
						return;
					}
				}
				Thread.sleep(1000);
			}
			return;
		} catch (InterruptedException ie) {
			System.out.println("****InterruptedException in HeartBeatThread****");
			return;
		} catch(NullPointerException npe){
			System.out.println("****NullPointerException in HeartBeatThread****");
			return;
		}finally {
			// 允许设置开始发送心跳变量
			channelList.heartBeatRunning = false;
			System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@心跳线程结束@@@@@@@@@@@@@@@@@@@@@@@@@");
		}
	}
}
