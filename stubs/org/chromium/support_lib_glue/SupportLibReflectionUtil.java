/*
 * Stand-in for the support-library glue that a device's WebView ships, found by androidx.webkit
 * through WebView.getWebViewClassLoader(). It reports one feature, document-start scripts, and
 * hands each script to the WebView's ShadowSystemWebView.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.InvocationHandler;

public final class SupportLibReflectionUtil {

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        // Every other factory method returns null here, where the device's glue returns working
        // objects.
        return (factory, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] {"DOCUMENT_START_SCRIPT:1"};
            case "createWebView" -> webViewProvider((WebView) args[0]);
            default -> null;
        };
    }

    private static InvocationHandler webViewProvider(WebView webView) {
        return (provider, method, args) -> {
            if (!method.getName().equals("addDocumentStartJavaScript")) {
                return null;
            }
            ShadowSystemWebView shadow = Shadow.extract(webView);
            shadow.addDocumentStartScript((String) args[0], (String[]) args[1]);
            // The script handler: removing a script is not supported here.
            return (InvocationHandler) (handler, handlerMethod, handlerArgs) -> null;
        };
    }
}
