/*
 * Holds one device's connection settings, preset to defaults, and moves them to and from a binary
 * stream. write emits name, host, port, user name and password in a fixed order, and read consumes
 * them in the same order, so the two must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 保存需要存入数据库的设备属性
 */
public final class DeviceInfo {
	public int id = -1;
	public String name = "device";
	public String host = "127.0.0.1";
	public int port = 8000;
	public String username = "admin";
	public String password = "12345";

	/**
	 * 默认初始化
	 */
	public DeviceInfo() {
	}

	public DeviceInfo(int id, String name, String host, int port,
			String username, String password) {
		this.id = id;
		this.name = name;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	/**
	 * The id is not part of the stream, so the caller supplies it, for example the store's record
	 * key.
	 */
	public final void read(int id, DataInputStream input) throws IOException {
		this.id = id;
		name = input.readUTF();
		host = input.readUTF();
		port = input.readInt();
		username = input.readUTF();
		password = input.readUTF();
	}

	public final void write(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeUTF(host);
		output.writeInt(port);
		output.writeUTF(username);
		output.writeUTF(password);
	}
}
