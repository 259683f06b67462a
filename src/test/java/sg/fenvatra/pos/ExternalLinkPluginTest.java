/*
 * Tests the ExternalLink plugin's open method by calling it through PageBridge as a page would,
 * then checking which activity intent, if any, Robolectric recorded. launch gives each test a
 * fresh MainActivity and bridge, and makes unresolvable intents fail. Tests that expect a link to
 * open first register a fake browser with installBrowser. Per the expectations here, https links
 * on vendor.example or its subdomains are opened; anything else, including a missing url, is
 * refused with an error code.
 */
package sg.fenvatra.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.fenvatra.pos.PageBridge.errorCode;
import static sg.fenvatra.pos.PageBridge.options;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkPluginTest {

    private MainActivity activity;
    private PageBridge page;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new PageBridge(activity);
        // Starting an activity then fails as on a device when nothing resolves the intent.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    private JSONObject open(JSONObject options) throws Exception {
        return page.call("ExternalLink", "open", options);
    }

    /**
     * The filter needs CATEGORY_DEFAULT because implicit startActivity only matches filters that
     * carry it, and BROWSABLE because the plugin's intent carries that category; only https data
     * matches.
     */
    private void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void opensVendorLinksInTheBrowser() throws Exception {
        installBrowser();
        for (String url : new String[] {"https://vendor.example/help", "https://shop.vendor.example/orders/7"}) {
            assertTrue(open(options("url", url)).getBoolean("success"));
            // getNextStartedActivity removes the intent from the queue, so each loop pass checks
            // the intent from its own call.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void rejectsOtherTargets() throws Exception {
        installBrowser();
        // Plain http, a host that only ends in "vendor.example" without a dot before it, and no
        // url at all; a browser is installed, so the refusal comes from the URL check, not from
        // intent resolution.
        JSONObject[] notAllowed = {
            options("url", "http://vendor.example/help"),
            options("url", "https://evilvendor.example/help"),
            new JSONObject(),
        };
        for (JSONObject options : notAllowed) {
            // The options JSON is the failure message, so a failing case names its input.
            assertEquals(options.toString(), "URL_NOT_ALLOWED", errorCode(open(options)));
        }
        // Null shows that none of the refused calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rejectsWhenNoBrowserTakesTheLink() throws Exception {
        // No browser is installed, so with checkActivities(true) an allowed link resolves to
        // nothing and the plugin must answer NO_BROWSER.
        assertEquals("NO_BROWSER", errorCode(open(options("url", "https://vendor.example/help"))));
    }
}
