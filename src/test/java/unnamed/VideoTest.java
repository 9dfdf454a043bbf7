package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import recorder.RecorderStub;
import recorder.VideoStream;

/** Job 9: live video through VideoFetcher's stream reader and VideoDecoder onto the BrowseScreen's pixels. */
public class VideoTest {
    /**
     * The picture as a PNG file for VideoStream to read; it is deleted when the JVM exits.
     */
    private static File png;
    private static BufferedImage picture;

    @BeforeClass
    public static void phone() throws Exception {
        // The emulator is a private field of Headless; initParams on it sets up in-memory record
        // stores and the default device.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(new Headless())).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        picture = new BufferedImage(176, 144, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 176, 144);
        g.setColor(Color.BLUE);
        g.fillRect(16, 16, 64, 64);
        g.setColor(Color.MAGENTA);
        g.fillOval(96, 32, 64, 64);
        g.dispose();
        png = File.createTempFile("picture", ".png");
        png.deleteOnExit();
        ImageIO.write(picture, "png", png);
    }

    /** As ChannelListCanvas starts it: user id from the login, channel 1. */
    private static VideoFetcher browse(int port, boolean login) {
        DeviceInfo device = new DeviceInfo(0, "d", "127.0.0.1", port, "admin", "12345");
        LoginInfo info = new LoginInfo();
        if (login) assertEquals(1, new DeviceConnector().login(device, info));
        ChannelListCanvas list = new ChannelListCanvas("c", device, info, null, null);
        BrowseScreen screen = new BrowseScreen("b", null, list, 1, 0);
        VideoFetcher fetcher = new VideoFetcher(list, null, screen, device, info.userId, 1);
        screen.browseSession = fetcher;
        new Thread(fetcher).start();
        return fetcher;
    }

    /** The screen shows the picture: mean error per colour channel under 4 of 255 (the moving square's rows left out). */
    private static void assertShowsPicture(VideoFetcher fetcher) throws Exception {
        // Allows up to ten seconds for the first decoded picture.
        for (int i = 0; i < 100 && fetcher.canvas.pixels == null; i++) Thread.sleep(100);
        try {
            int[] pixels = fetcher.canvas.pixels;
            assertNotNull("no picture decoded", pixels);
            long[] error = new long[3];
            // 176 * 128 pixels cover rows 0 to 127; the moving square is drawn at rows 128 to 139.
            for (int i = 0; i < 176 * 128; i++) {
                int expected = picture.getRGB(i % 176, i / 176);
                // Shift 8 * c takes blue (c 0), green (1) and red (2) from both RGB values.
                for (int c = 0; c < 3; c++) error[c] += Math.abs((pixels[i] >> 8 * c & 255) - (expected >> 8 * c & 255));
            }
            // A sum under 4 * 176 * 128 = 90112 means a mean error under 4 per pixel.
            for (long e : error) assertTrue("mean error " + e / (176 * 128.0), e < 4 * 176 * 128);
            assertTrue(fetcher.started);
        } finally {
            // Done in finally, so the fetcher is told to stop and its connection is closed even
            // when an assertion fails.
            fetcher.running = false;
            fetcher.closeConnection();
        }
    }

    @Test
    public void liveVideoShowsTheRecordersPicture() throws Exception {
        RecorderStub recorder = new RecorderStub(0);
        recorder.picture = png.getPath();
        recorder.start();
        try {
            assertShowsPicture(browse(recorder.getPort(), true));
        } finally {
            recorder.stop();
        }
    }

    @Test
    public void readerSkipsABrokenFrameAndJoinsALargeFrameSentInPieces() throws Exception {
        // The test plays the recorder itself and accepts the one connection the fetcher opens.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VideoFetcher fetcher = browse(server.getLocalPort(), false);
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                // A 64-byte video reply, big-endian: length 64 in bytes 0-3 and status 1 (ok) in
                // bytes 8-11.
                byte[] reply = new byte[64];
                reply[3] = 64;
                reply[11] = 1;
                out.write(reply);
                // A fresh VideoStream's first frame is an intra picture (count 0), so this one
                // frame alone decodes to the whole picture.
                byte[] frame = new VideoStream(png.getPath()).nextFrame();
                // zero bytes behind the video data make the record longer than the reader's 20480-byte buffer
                frame = Arrays.copyOf(frame, 30000);
                // The little-endian record length at offset 64 is the data after the 68 header
                // bytes: 30000 - 68 = 29932.
                ByteBuffer.wrap(frame, 64, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(30000 - 68);
                // a frame header with a record of 5 bytes (8 or less: broken), right in front of a whole frame
                byte[] broken = Arrays.copyOf(frame, 68);
                broken[64] = 5;
                broken[65] = 0;
                out.write(broken);
                // Pieces of 30, 30, 640 and 29300 bytes. The first two split the 68 header bytes,
                // and each piece is flushed with 100 ms between, so they arrive apart.
                int[] cuts = {0, 30, 60, 700, frame.length};
                for (int i = 1; i < cuts.length; i++) {
                    out.write(frame, cuts[i - 1], cuts[i] - cuts[i - 1]);
                    out.flush();
                    Thread.sleep(100);
                }
                assertShowsPicture(fetcher);
            }
        }
    }
}
