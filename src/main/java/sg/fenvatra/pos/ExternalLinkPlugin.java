/*
 * Exposes one JavaScript-callable method that checks a URL string and opens it in a browser
 * activity through a VIEW intent only when it is https on DOMAIN or a subdomain of it, resolving
 * the call on launch and rejecting it otherwise.
 */
package sg.fenvatra.pos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens https links on the allowed domain and its subdomains in the system browser;
 * any other target is rejected.
 */
@CapacitorPlugin(name = "ExternalLink")
public class ExternalLinkPlugin extends Plugin {

    private static final String DOMAIN = "vendor.example";

    @PluginMethod()
    public void open(PluginCall call) {
        String candidate = call.getString("url");
        Uri uri = candidate == null ? null : Uri.parse(candidate);
        String host = uri == null ? null : uri.getHost();
        // The host must equal DOMAIN or end with a dot plus DOMAIN, so "shop." + DOMAIN passes
        // while a host that only ends in the same letters without the dot fails; the scheme
        // comparison is exact and case-sensitive.
        if (uri == null || !"https".equals(uri.getScheme()) || host == null
            || !(host.equals(DOMAIN) || host.endsWith("." + DOMAIN))) {
            call.reject("Only https vendor.example links can be opened", "URL_NOT_ALLOWED");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // BROWSABLE limits the match to activities that accept browsable links, and startActivity
        // throws ActivityNotFoundException when none matches.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No browser is installed", "NO_BROWSER");
        }
    }
}
