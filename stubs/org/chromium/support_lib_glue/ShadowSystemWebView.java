/*
 * Stand-in for the device's system WebView, which Robolectric lacks (registered for every run in
 * robolectric.properties): it reports an installed WebView package, hands androidx.webkit the
 * support-library glue beside it, and keeps each document-start script so a run can read it back.
 */
package org.chromium.support_lib_glue;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {

    public record DocumentStartScript(String script, List<String> originRules) {}

    private final List<DocumentStartScript> documentStartScripts = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // This always reports this fixed package, whereas Android's WebView reports the WebView
        // package actually installed on the device.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "130.0.6723.102";
        return info;
    }

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    void addDocumentStartScript(String script, String[] originRules) {
        documentStartScripts.add(new DocumentStartScript(script, Arrays.asList(originRules)));
    }

    public List<DocumentStartScript> getDocumentStartScripts() {
        return documentStartScripts;
    }
}
