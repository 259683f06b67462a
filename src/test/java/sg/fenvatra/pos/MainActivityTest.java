/*
 * Checks how MainActivity sets up Capacitor under Robolectric: the bridge starts with ExternalLink
 * registered, and the WebView gets a document-start script limited to the vendor origins that
 * carries the packaged native-bridge.js. The second test reads the scripts that the
 * ShadowSystemWebView stub recorded, in the order they were added.
 */
package sg.fenvatra.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.chromium.support_lib_glue.ShadowSystemWebView;
import org.chromium.support_lib_glue.ShadowSystemWebView.DocumentStartScript;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithExternalLinkRegistered() {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        assertNotNull(bridge);
        assertNotNull(bridge.getPlugin("ExternalLink"));
    }

    @Test
    public void givesTenantOriginsTheBridgeScript() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSystemWebView webView = Shadow.extract(activity.getBridge().getWebView());
        List<DocumentStartScript> scripts = webView.getDocumentStartScripts();
        // Takes the last recorded script, so this relies on the tenant script being added after
        // any other document-start script.
        DocumentStartScript tenants = scripts.get(scripts.size() - 1);
        assertEquals(List.of("https://vendor.example", "https://*.vendor.example"), tenants.originRules());
        try (InputStream bridgeJs = activity.getAssets().open("native-bridge.js")) {
            // Trimming drops surrounding whitespace such as a final newline in the asset, which
            // the embedded copy may not keep.
            String bridgeScript = new String(bridgeJs.readAllBytes(), StandardCharsets.UTF_8).trim();
            assertTrue(tenants.script().contains(bridgeScript));
        }
    }
}
