/*
 * Computes additive checksums over packet fields. Each int field contributes the sum of its four
 * big-endian bytes, and each byte-array field the sum of its bytes, all taken as signed values.
 * Field order does not affect the result.
 */
package unnamed;

public final class PacketChecksum {

	/**
	 * Addition ignores order, so each field just adds the sum of its bytes.
	 */
	public static final int sumFields(LoginPacket sendPacket) {
		int sum = 0;
		sum += sumIntBytes(sendPacket.command);
		sum += sumIntBytes(sendPacket.flags);
		sum += sumBytes(sendPacket.addressA);
		sum += sumBytes(sendPacket.addressB);
		sum += sumBytes(sendPacket.hardwareAddress);
		sum += sumBytes(sendPacket.padding);
		sum += sumBytes(sendPacket.userName);
		sum += sumBytes(sendPacket.password);
		return sum;
	}

	/**
	 * The heartbeat sum and the PacketHeader sum cover the same five fields.
	 */
	public static final int sumFields(HeartBeatPacket sendPacket) {
		int sum = 0;
		sum += sumIntBytes(sendPacket.command);
		sum += sumBytes(sendPacket.deviceAddress);
		sum += sumIntBytes(sendPacket.sessionId);
		sum += sumBytes(sendPacket.hardwareAddress);
		sum += sumBytes(sendPacket.padding);
		return sum;
	}

	/**
	 * Same as the header fields, plus channel and session.
	 */
	public static final int sumFields(VideoRequestPacket sendPacket) {
		int sum = 0;
		sum += sumIntBytes(sendPacket.command);
		sum += sumBytes(sendPacket.deviceAddress);
		sum += sumIntBytes(sendPacket.sessionId);
		sum += sumBytes(sendPacket.hardwareAddress);
		sum += sumBytes(sendPacket.padding);
		sum += sumIntBytes(sendPacket.channel);
		sum += sumIntBytes(sendPacket.session);
		return sum;
	}

	public static final int sumFields(PacketHeader sendPacket) {
		int sum = 0;
		sum += sumIntBytes(sendPacket.command);
		sum += sumBytes(sendPacket.deviceAddress);
		sum += sumIntBytes(sendPacket.sessionId);
		sum += sumBytes(sendPacket.hardwareAddress);
		sum += sumBytes(sendPacket.padding);
		return sum;
	}

	/**
	 * Same as the header fields, plus channel, control code and counter3.
	 */
	public static final int sumFields(PtzPacket sendPacket) {
		int sum = 0;
		sum += sumIntBytes(sendPacket.command);
		sum += sumBytes(sendPacket.deviceAddress);
		sum += sumIntBytes(sendPacket.sessionId);
		sum += sumBytes(sendPacket.hardwareAddress);
		sum += sumBytes(sendPacket.padding);
		sum += sumIntBytes(sendPacket.channel);
		sum += sumIntBytes(sendPacket.controlCode);
		sum += sumIntBytes(sendPacket.counter3);
		return sum;
	}

	/**
	 * Bytes are signed, so 0xFF adds -1 and the sum can be negative.
	 */
	public static final int sumBytes(byte[] packetData) {
		int sum = 0;
		for (int i = 0; i < packetData.length; i++) {
			sum += packetData[i];
		}
		return sum;
	}

	/**
	 * For example, 0x01020304 gives 1+2+3+4 = 10, and 0x000000FF gives -1.
	 */
	public static final int sumIntBytes(int v) {
		byte[] data = toBytes(v);
		return data[0] + data[1] + data[2] + data[3];
	}

	/**
	 * Big-endian split: 0x01020304 becomes {1, 2, 3, 4}, with index 0 taking bits 24 to 31.
	 */
	public static final byte[] toBytes(int v) {
		// Gets converted to 4 bytes.
		byte[] bytes = new byte[4];

		// Obtain byte at pos
		for (int pos = 0; pos < bytes.length; pos++) {
			// Starting at MSB
			bytes[pos] = (byte) (v >>> ((bytes.length - 1 - pos) * 8));
		}
		return bytes;
	}

}
