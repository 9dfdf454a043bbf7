/*
 * Runs DeviceConnector, HandshakeClient, PtzClient and LogoutHelper against a RecorderStub. Each
 * test starts the stub on a free loopback port with user id 7 and 4 channels from 1, and stops it
 * afterwards. Failure cases use plain ServerSockets instead: one already closed, one that sends a
 * short reply, and one that never answers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import recorder.RecorderStub;

/** Login, heartbeat, PTZ and logout against the recorder stand-in on a free local port. */
public class ProtocolTest {
    private RecorderStub recorder;
    private DeviceInfo device;

    @Before
    public void startRecorder() throws Exception {
        // Port 0 lets the stub take any free port; device is built from the port it gets.
        recorder = new RecorderStub(0);
        recorder.userId = 7;
        recorder.channels = 4;
        recorder.firstChannel = 1;
        recorder.start();
        device = new DeviceInfo(0, "d", "127.0.0.1", recorder.getPort(), "admin", "12345");
    }

    @After
    public void stopRecorder() throws Exception {
        recorder.stop();
    }

    private LoginInfo login() {
        LoginInfo info = new LoginInfo();
        assertEquals(1, new DeviceConnector().login(device, info));
        return info;
    }

    @Test
    public void loginFillsUserIdAndChannels() {
        LoginInfo info = login();
        assertEquals(7, info.userId);
        assertEquals(4, info.channelCount);
        assertEquals(1, info.firstChannel);
    }

    @Test
    public void loginFailures() throws Exception {
        device.password = "wrong";
        assertEquals(-3, new DeviceConnector().login(device, new LoginInfo()));
        try (ServerSocket bad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket closes at the end of the try, leaving nothing listening on that port;
            // login reports this as -12.
            device.port = bad.getLocalPort();
        }
        assertEquals(-12, new DeviceConnector().login(device, new LoginInfo()));
        try (ServerSocket bad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // This server reads the request, answers with 12 bytes that login rejects with -1, and
            // keeps the connection open briefly.
            new Thread(() -> {
                try (Socket s = bad.accept(); OutputStream out = s.getOutputStream()) {
                    s.getInputStream().read(new byte[100]);
                    out.write(new byte[] {0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 1});
                    out.flush();
                    Thread.sleep(500);
                } catch (Exception e) {
                    // test ends
                }
            }).start();
            device.port = bad.getLocalPort();
            assertEquals(-1, new DeviceConnector().login(device, new LoginInfo()));
        }
    }

    @Test
    public void closeConnectionEndsAHangingLogin() throws Exception {
        // Nothing answers here, so login would block; closeConnection from another thread after
        // 500 ms must make it return 0 well within 5 seconds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            device.port = silent.getLocalPort();
            final DeviceConnector connector = new DeviceConnector();
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // closes at once
                }
                connector.closeConnection();
            }).start();
            long start = System.currentTimeMillis();
            assertEquals(0, connector.login(device, new LoginInfo()));
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void heartbeatSucceedsForTheLoggedInUser() {
        int userId = login().userId;
        // The heartbeat returns 2 only for the id the stub issued; any other id gets -21.
        assertEquals(2, new HandshakeClient(userId).handshake(device));
        assertEquals(-21, new HandshakeClient(userId + 1).handshake(device));
    }

    @Test
    public void ptzSendsTheCodeThenItsComplement() {
        LoginInfo info = login();
        // BrowseScreen passes the user id as the channel and the channel number as the speed.
        new PtzClient(device, 21, info.userId, 2).run();
        // The stub logs the code and then its bitwise complement: ~21 is -22.
        assertTrue(recorder.lines().contains("ptz user id 7 channel 2 code 21"));
        assertTrue(recorder.lines().contains("ptz user id 7 channel 2 code -22"));
    }

    @Test
    public void logoutMakesTheRecorderForgetTheUser() throws Exception {
        int userId = login().userId;
        assertEquals(3, new LogoutHelper().sendLogoutPacket(device, userId));
        // Polls the stub's log up to 100 times, 20 ms apart, before checking that the old id's
        // heartbeat is refused.
        for (int i = 0; i < 100 && !recorder.lines().contains("logout user id 7"); i++) {
            Thread.sleep(20);
        }
        assertEquals(-21, new HandshakeClient(userId).handshake(device));
    }
}
