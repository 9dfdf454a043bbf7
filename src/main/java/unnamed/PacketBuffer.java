package unnamed;

public final class PacketBuffer {

	// 读取数据的缓冲区
	public byte[] buffer;

	//数据发送缓冲区
	public byte[] sendBuffer;
	//数据回复缓冲区
	public byte[] receiveBuffer;
	

	public PacketBuffer(){
		
	}
	
	/**
	 * The send and receive buffers are both iolength long. The no-argument constructor leaves all
	 * three null.
	 */
	public PacketBuffer(int buflength,int iolength){
		this.buffer = new byte[buflength];
		this.sendBuffer = new byte[iolength];
		this.receiveBuffer = new byte[iolength];
	}
}
