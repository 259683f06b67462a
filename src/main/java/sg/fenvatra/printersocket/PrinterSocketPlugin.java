/*
 * Connects JavaScript calls to one shared PrinterSocket. send and probe check host and port, fill
 * in default timeouts and turn socket callbacks into resolve or reject. getLocalIPv4 returns the
 * address list, and setKeepAwake switches the window's keep-screen-on flag. The socket's thread
 * pools are stopped when the plugin is destroyed.
 */
package sg.fenvatra.printersocket;

import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transport-only raw-socket channel: bytes arrive base64-encoded and leave over
 * a TCP socket.
 */
@CapacitorPlugin(name = "PrinterSocket")
public class PrinterSocketPlugin extends Plugin {

    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 5_000;
    private static final int DEFAULT_OVERALL_TIMEOUT_MS = 15_000;
    private static final int DEFAULT_PROBE_TIMEOUT_MS = 5_000;

    private final PrinterSocket implementation = new PrinterSocket();

    @PluginMethod
    public void send(PluginCall call) {
        String host = call.getString("host");
        if (host == null || host.isEmpty()) {
            call.reject("host is required", "INVALID_INPUT");
            return;
        }
        Integer port = call.getInt("port");
        // The range check keeps InetSocketAddress from throwing on a bad port inside the worker,
        // where only IOException is handled.
        if (port == null || port <= 0 || port > 65535) {
            call.reject("port must be between 1 and 65535", "INVALID_INPUT");
            return;
        }
        String dataBase64 = call.getString("dataBase64");
        // Only null is rejected here; an empty string passes this check.
        if (dataBase64 == null) {
            call.reject("dataBase64 is required", "INVALID_INPUT");
            return;
        }
        byte[] data;
        try {
            // Malformed input makes decode throw IllegalArgumentException, which is caught below.
            data = Base64.decode(dataBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("dataBase64 is not valid base64", "INVALID_INPUT");
            return;
        }

        int connectTimeoutMs = call.getInt("connectTimeoutMs", DEFAULT_CONNECT_TIMEOUT_MS);
        int overallTimeoutMs = call.getInt("overallTimeoutMs", DEFAULT_OVERALL_TIMEOUT_MS);

        // These callbacks run on a PrinterSocket worker or watchdog thread, and the shared flag
        // lets only one of them run for each send.
        implementation.send(host, port, data, connectTimeoutMs, overallTimeoutMs, new PrinterSocket.SendCallback() {
            @Override
            public void onSuccess(int bytesSent) {
                JSObject result = new JSObject();
                result.put("bytesSent", bytesSent);
                call.resolve(result);
            }

            @Override
            public void onFailure(PrinterSocket.PrinterSocketError error) {
                call.reject(error.message, error.code);
            }
        });
    }

    @PluginMethod
    public void probe(PluginCall call) {
        String host = call.getString("host");
        if (host == null || host.isEmpty()) {
            call.reject("host is required", "INVALID_INPUT");
            return;
        }
        Integer port = call.getInt("port");
        if (port == null || port <= 0 || port > 65535) {
            call.reject("port must be between 1 and 65535", "INVALID_INPUT");
            return;
        }
        int timeoutMs = call.getInt("timeoutMs", DEFAULT_PROBE_TIMEOUT_MS);
        implementation.probe(host, port, timeoutMs, (reachable, respondedInMs) -> {
            JSObject result = new JSObject();
            result.put("reachable", reachable);
            // JSONObject.NULL keeps the key present with a null value; putting a Java null would
            // remove the key.
            result.put("respondedInMs", respondedInMs == null ? JSONObject.NULL : respondedInMs);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getLocalIPv4(PluginCall call) {
        JSObject result = new JSObject();
        result.put("addresses", new JSONArray(implementation.getLocalIPv4()));
        call.resolve(result);
    }

    /**
     * Keeps the screen on while enabled, and clears the flag otherwise.
     */
    @PluginMethod
    public void setKeepAwake(PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // Window flags are changed on the UI thread, and the call resolves only after the flag has
        // been applied.
        getActivity().runOnUiThread(() -> {
            if (enabled) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // After this the executors accept no new tasks, so a later send or probe would make
        // schedule or execute throw RejectedExecutionException.
        implementation.shutdown();
    }
}
