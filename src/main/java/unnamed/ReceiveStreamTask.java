package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.SocketConnection;

/**
 * 视频请求心跳线程: while the fetcher runs, writes a handshake request (HandshakeClient's 32-byte
 * layout) on the video socket about every 5 seconds. Ends when running clears or a write fails.
 */
public final class ReceiveStreamTask implements Runnable {
    // 用户登陆索引
    private int sessionId;
    // 取视频线程
    private VideoFetcher fetcher = null;
    // 视频socket的输出流
    private DataOutputStream output = null;

    public ReceiveStreamTask(int sessionId, VideoFetcher fetcher, SocketConnection socket, DataOutputStream output) {
        this.sessionId = sessionId;
        this.fetcher = fetcher;
        this.output = output;
    }

    public final void run() {
        System.out.println("****创建视频请求心跳线程****");
        byte[] request = HandshakeClient.buildHandshake(this.sessionId);
        int count = 0;
        try {
            while (this.fetcher.running) {
                Thread.sleep(1000L);
                if (++count == 5 && this.fetcher.running) {
                    count = 0;
                    this.output.write(request, 0, request.length);
                    this.output.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("****视频请求心跳发送失败****");
        } catch (Exception e) {
            System.out.println("****Exception in ReceiveStreamTask****");
        } finally {
            System.out.println("****视频请求心跳线程结束****");
        }
    }
}
