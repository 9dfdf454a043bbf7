package unnamed;

/**
 * Plain field holder for the video size, interlacing, visibility, slice limit, entropy mode and profile. It has no logic.
 */
public final class DecoderConfig {

	// 视频宽
	public int width;
	// 视频高
	public int height;
	// 全屏
	public boolean interlaced;
	// 是否可显示
	public boolean visible;
	// 帧索引
	public int sliceLimit;
	// 总帧数
	public int entropyMode;
	// 质量
	public int profile;

}
