package unnamed;

public final class Picture {

	// 读取数据的缓冲区
	public byte[] luma;

	//数据发送缓冲区
	public byte[] cb;
	//数据回复缓冲区
	public byte[] cr;
	

	public Picture(){
		
	}
	
	/**
	 * The two chroma planes are both chromaLength long. The no-argument constructor leaves all
	 * three null.
	 */
	public Picture(int lumaLength,int chromaLength){
		this.luma = new byte[lumaLength];
		this.cb = new byte[chromaLength];
		this.cr = new byte[chromaLength];
	}
}
