package unnamed;

/**
 * Plain field holder for video size, visibility, frame progress and quality. It has no logic.
 */
public final class ConnectionState {

	// 视频宽
	public int width;
	// 视频高
	public int height;
	// 全屏
	public boolean fullscreen;
	// 是否可显示
	public boolean visible;
	// 帧索引
	public int frameIndex;
	// 总帧数
	public int frameCount;
	// 质量
	public int quality;

}
