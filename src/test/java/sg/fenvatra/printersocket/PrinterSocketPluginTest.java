package sg.fenvatra.printersocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sg.fenvatra.pos.PageBridge.errorCode;
import static sg.fenvatra.pos.PageBridge.options;

import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import sg.fenvatra.pos.MainActivity;
import sg.fenvatra.pos.PageBridge;

@RunWith(RobolectricTestRunner.class)
public class PrinterSocketPluginTest {

    private static final String LOOPBACK = "127.0.0.1";

    private ActivityController<MainActivity> app;
    private PageBridge page;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        page = new PageBridge(app.get());
    }

    private JSONObject printer(String method, JSONObject options) throws Exception {
        return page.call("PrinterSocket", method, options);
    }

    private static ServerSocket listen() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = listen()) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void sendDeliversTheDecodedBytes() throws Exception {
        byte[] ticket = "\u001b@Table 4: 2 x laksa\n\u001dV\u0000".getBytes(StandardCharsets.ISO_8859_1);
        try (ServerSocket listener = listen()) {
            FutureTask<byte[]> received = new FutureTask<>(() -> {
                try (Socket socket = listener.accept()) {
                    return socket.getInputStream().readAllBytes();
                }
            });
            new Thread(received).start();
            JSONObject answer = printer("send", options("host", LOOPBACK, "port", listener.getLocalPort(),
                "dataBase64", Base64.getEncoder().encodeToString(ticket)));
            assertEquals(ticket.length, answer.getJSONObject("data").getInt("bytesSent"));
            assertArrayEquals(ticket, received.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void sendRejectsInvalidInput() throws Exception {
        JSONObject[] invalid = {
            options("host", "", "port", 9100, "dataBase64", "AQI="),
            options("host", LOOPBACK, "port", 0, "dataBase64", "AQI="),
            options("host", LOOPBACK, "port", 65536, "dataBase64", "AQI="),
            options("host", LOOPBACK, "port", 9100),
            options("host", LOOPBACK, "port", 9100, "dataBase64", "A"),
        };
        for (JSONObject options : invalid) {
            assertEquals(options.toString(), "INVALID_INPUT", errorCode(printer("send", options)));
        }
    }

    @Test
    public void sendReportsUnreachableAndTimeout() throws Exception {
        assertEquals("UNREACHABLE", errorCode(printer("send",
            options("host", LOOPBACK, "port", closedPort(), "dataBase64", "AQI="))));
        // A printer that never reads: once the socket buffers are full the write cannot finish.
        try (ServerSocket stalled = new ServerSocket()) {
            stalled.setReceiveBufferSize(4096);
            stalled.bind(new InetSocketAddress(LOOPBACK, 0), 1);
            String bulk = Base64.getEncoder().encodeToString(new byte[16 << 20]);
            assertEquals("TIMEOUT", errorCode(printer("send", options("host", LOOPBACK,
                "port", stalled.getLocalPort(), "dataBase64", bulk, "overallTimeoutMs", 500))));
        }
    }

    @Test
    public void probeTellsListeningFromClosedPorts() throws Exception {
        try (ServerSocket listener = listen()) {
            JSONObject data = printer("probe", options("host", LOOPBACK, "port", listener.getLocalPort()))
                .getJSONObject("data");
            assertTrue(data.getBoolean("reachable"));
            assertTrue(data.getInt("respondedInMs") >= 0);
        }
        JSONObject data = printer("probe", options("host", LOOPBACK, "port", closedPort())).getJSONObject("data");
        assertFalse(data.getBoolean("reachable"));
        assertTrue(data.has("respondedInMs") && data.isNull("respondedInMs"));
    }

    @Test
    public void getLocalIPv4ListsNoLoopbackAddress() throws Exception {
        JSONArray addresses = printer("getLocalIPv4", new JSONObject()).getJSONObject("data").getJSONArray("addresses");
        for (int i = 0; i < addresses.length(); i++) {
            assertFalse(addresses.getString(i), InetAddress.getByName(addresses.getString(i)).isLoopbackAddress());
        }
    }

    @Test
    public void setKeepAwakeSetsAndClearsTheScreenFlag() throws Exception {
        printer("setKeepAwake", options("enabled", true));
        assertTrue(keepsScreenOn());
        printer("setKeepAwake", options("enabled", false));
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        int flags = app.get().getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void destroyShutsBothExecutorsDown() throws Exception {
        Object plugin = app.get().getBridge().getPlugin("PrinterSocket").getInstance();
        app.pause().stop().destroy();
        Object printerSocket = field(plugin, "implementation");
        assertTrue(((ExecutorService) field(printerSocket, "workers")).isShutdown());
        assertTrue(((ExecutorService) field(printerSocket, "watchdogs")).isShutdown());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
