/*
 * Hosts the Capacitor bridge and registers the link plugin. After the bridge is built, it adds
 * Capacitor's bridge script as a document-start script for each allowNavigation origin, so pages
 * from those origins get the same script. Injection stops with a log line when the WebView lacks
 * document-start support or the reflective lookup fails, and stops silently when the list is
 * empty.
 */
package sg.fenvatra.pos;

import android.os.Bundle;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "PosApp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register in-repo plugins before super.onCreate() initialises the bridge.
        registerPlugin(ExternalLinkPlugin.class);
        super.onCreate(savedInstanceState);
        // This must run after super.onCreate(), because the bridge that getBridge() returns is
        // built inside it.
        injectBridgeIntoTenantOrigins();
    }

    /**
     * Injects Capacitor's native bridge script at document start into every origin
     * listed in allowNavigation, reaching the bridge's JS injector through reflection.
     */
    private void injectBridgeIntoTenantOrigins() {
        Bridge bridge = getBridge();
        if (bridge == null || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Logger.warn(TAG, "Document-start scripts unsupported; tenant pages will not get the native bridge");
            return;
        }
        String[] allowNavigation = bridge.getConfig().getAllowNavigation();
        if (allowNavigation == null || allowNavigation.length == 0) {
            return;
        }
        Set<String> tenantOrigins = new LinkedHashSet<>();
        for (String navigation : allowNavigation) {
            tenantOrigins.add(navigation.startsWith("http") ? navigation : "https://" + navigation);
        }
        try {
            // getDeclaredMethod reaches non-public members, which is why setAccessible is needed;
            // a missing method or an origin rule the WebView rejects throws, the catch below logs
            // it, and the page gets no injection.
            Method getJsInjector = Bridge.class.getDeclaredMethod("getJSInjector");
            getJsInjector.setAccessible(true);
            Object jsInjector = getJsInjector.invoke(bridge);
            if (jsInjector == null) {
                Logger.warn(TAG, "Capacitor returned no JS injector; tenant pages will not get the native bridge");
                return;
            }
            Method getScriptString = jsInjector.getClass().getDeclaredMethod("getScriptString");
            getScriptString.setAccessible(true);
            String script = (String) getScriptString.invoke(jsInjector);
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script, tenantOrigins);
        } catch (Exception e) {
            Logger.error(TAG, "Could not inject the native bridge into tenant pages", e);
        }
    }
}
