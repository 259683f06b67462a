/*
 * Each call posts one message through the MessageHandler that the bridge exposes as androidBridge.
 * It then idles the main looper and polls the WebView's last evaluated script until an answer
 * carrying the same callbackId appears, failing after twenty seconds. The constructor reads the
 * interface from an activity that is already set up, so a PageBridge must be built after setup.
 */
package sg.fenvatra.pos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

/**
 * Calls plugins the way a page does: a JSON message to the WebView's androidBridge interface, the
 * answer read back from the window.Capacitor.fromNative(...) that the bridge evaluates.
 */
public final class PageBridge {

    /**
     * The answer JSON is the text between this prefix and the closing parenthesis.
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";

    private final WebView webView;
    private final MessageHandler androidBridge;
    /**
     * Gives each call on this instance a distinct id, so a leftover answer from an earlier call is
     * never taken for the current one.
     */
    private int lastCallbackId;

    public PageBridge(MainActivity activity) {
        webView = activity.getBridge().getWebView();
        androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /**
     * Takes alternating String keys and values, e.g. options("url", "x") gives {"url":"x"} and no
     * arguments gives {}; an odd count throws when reading the missing last value.
     */
    public static JSONObject options(Object... keysAndValues) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /** Sends one call and waits for its answer, {success, data} or {success, error: {code}}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = "test-" + ++lastCallbackId;
        androidBridge.postMessage(options("type", "message", "callbackId", callbackId, "pluginId", pluginId,
            "methodName", methodName, "options", options).toString());
        // idle runs the tasks posted to the main thread, and the 5 ms sleep leaves time for plugin
        // work done off it before the next check.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER)) {
                // For "window.Capacitor.fromNative({...})" this keeps "{...}".
                JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    return answer;
                }
            }
        }
        throw new AssertionError("no answer to " + pluginId + "." + methodName);
    }

    public static String errorCode(JSONObject answer) throws Exception {
        // Null means the call succeeded.
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("code");
    }
}
