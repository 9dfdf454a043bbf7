/*
 * Sends a logout packet and reports the outcome as an int code. It does not wait for a reply from
 * the device.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Sends a single logout packet over a new socket. The connection fields are used only for the
 * length of one call and are cleared again by close.
 */
public final class LogoutHelper {
	// 设备连接对象
	private SocketConnection socket = null;
	// 输入流
	private DataInputStream inputStream = null;
	// 输出流
	private DataOutputStream outputStream = null;

	// 注销
	public final int sendLogoutPacket(DeviceInfo deviceInfo, int sessionId)
    {
        System.out.println("****Call sendLogoutPacket() in LogoutHelper****");
        // 注销结果
        int returnValue = -30;
        byte[] logoutBuffer = null;
        System.out.println("****发送注销报文时,开始连接设备****");
        // 以socket方式连接设备
        String url = new StringBuffer("socket://").append(deviceInfo.host).append(":")
                .append(deviceInfo.port).toString();
        try {
            // 连接设备
            socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            // 获得输入输出流
            inputStream = socket.openDataInputStream();
            outputStream = socket.openDataOutputStream();
            // 拼装注销报文
            logoutBuffer = generateLogoutPacket(sessionId);
            System.out.println("****发送注销报文****");
            // 发送注销报文
            outputStream.write(logoutBuffer, 0, logoutBuffer.length);
            outputStream.flush();
            // A result of 3 means only that the packet was written and flushed.
            returnValue = 3;
        }
        catch (ConnectionNotFoundException cnfe) {
            returnValue = -4;
        }
        catch (SecurityException se) {
            returnValue = -5;
        }
        catch (IllegalArgumentException iae) {
            // IP地址无效
            returnValue = -6;
        }
        catch (NullPointerException npe) {
            returnValue = -7;
        }
        catch (IOException e) {
            e.printStackTrace();
            returnValue = -30;
        }
        catch (Exception e) {
            returnValue = -30;
        }
        finally {
            // 关闭和设备的连接
            this.close();
        }
        return returnValue;
    }

	// 生成注销报文
	private byte[] generateLogoutPacket(int userId) {
		System.out.println("****Call generateLogoutPacket() in LogoutHelper****");
		HeartBeatPacket packet = new HeartBeatPacket();
		packet.length = 0x20;
		for (int i = 2; i >= 0; i--) {
			packet.reserved[i] = 0x00;
		}
		packet.version = Byte.parseByte("90"); // 协议版本
		packet.command = 0x00010100; // 命令类型
		for (int i = 3; i >= 0; i--) {
			packet.deviceAddress[i] = 0x0B; // 设备地址
		}
		packet.sessionId = userId;
		for (int i = 0; i <= 5; i++) {
			packet.hardwareAddress[i] = 0x0B; // 物理地址
		}
		for (int i = 1; i >= 0; i--) {
			packet.padding[i] = 0x00;
		}
		// The checksum is computed last because sumFields reads the fields set above; changing any
		// field after this line would leave it stale.
		packet.checksum = PacketChecksum.sumFields(packet);
		return packet.toBytes();
	}

	/**
	 * Closes input, output and socket in that order, nulling each one so a repeat call skips it. A
	 * single catch covers all three, so an IOException ends the sequence at the step that threw.
	 */
	public final void close() {
	        System.out.println("****Call close() in LogoutHelper****");
	        try {
	            if (inputStream != null) {
	                inputStream.close();
	                inputStream = null;
	            }
	            if (outputStream != null) {
	                outputStream.close();
	                outputStream = null;
	            }
	            if (socket != null) {
	                socket.close();
	                socket = null;
	            }
	        } catch (IOException e) {
	            System.out.println("关闭与设备的socket连接出错!");
	        }
	}
}
