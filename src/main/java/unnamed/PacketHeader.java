/*
 * Holds the shared request header fields, which VideoRequestPacket.toBytes writes at fixed
 * big-endian offsets.
 */
package unnamed;

public class PacketHeader {
	public int length = 0;
	public byte version = 0;
	/**
	 * Array lengths here match the byte counts toBytes copies.
	 */
	public byte[] reserved = new byte[3];
	public int checksum = 0;
	public int command = 0;
	public byte[] deviceAddress = new byte[4];
	public int sessionId = 0;
	public byte[] hardwareAddress = new byte[6];
	public byte[] padding = new byte[2];
}
