/*
 * Checks what the page host serves at start and how launcher intents reach the page. request
 * builds a minimal WebResourceRequest so the WebViewClient's intercept and navigation rules can be
 * called directly. The first test then moves from the home page to the packaged guide and back,
 * checking that the bridge answers only on home; the second delivers a notification intent and an
 * update intent and reads the event scripts they inject into the page.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTest {
    /**
     * Returns fixed values for every getter; redirect and gesture are always false, which is all
     * the client's checks here need.
     */
    static WebResourceRequest request(String url, String method, boolean main, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void startServesHomeAndAnswersTheBridgeOnlyThere() throws Exception {
        Page page = new Page();
        assertEquals(PackagedWeb.HOME, page.web.getUrl());
        WebViewClient client = page.host.getWebViewClient();
        // The home page is served from the package as uncached HTML under a policy that allows
        // scripts from its own origin.
        WebResourceResponse home = client.shouldInterceptRequest(page.web,
                request(PackagedWeb.HOME, "GET", true, new HashMap<>()));
        assertEquals(200, home.getStatusCode());
        assertEquals("text/html", home.getMimeType());
        assertTrue(home.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertEquals("no-store", home.getResponseHeaders().get("Cache-Control"));
        // Requests to other hosts and non-GET requests to the app's own host get 403, while an
        // unknown path on that host gets 404.
        assertEquals(403, client.shouldInterceptRequest(page.web,
                request("https://example.com/x.js", "GET", false, new HashMap<>())).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(page.web,
                request("https://cabinet.invalid/index.html", "POST", false, new HashMap<>())).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(page.web,
                request("https://cabinet.invalid/missing.js", "GET", false, new HashMap<>())).getStatusCode());
        // false lets the guide load inside the WebView; true stops navigation to any other page.
        assertFalse(client.shouldOverrideUrlLoading(page.web,
                request("https://cabinet.invalid/guide/index.html", "GET", true, new HashMap<>())));
        assertTrue(client.shouldOverrideUrlLoading(page.web,
                request("https://cabinet.invalid/other.html", "GET", true, new HashMap<>())));

        JSONObject state = page.call("state", null);
        assertTrue(state.getBoolean("ok"));
        // Before login the state reply is ok but carries no user.
        assertTrue(state.isNull("user"));

        page.web.loadUrl("https://cabinet.invalid/guide/index.html");
        Page.idle();
        // From the guide page the activity's call returns 0, not a call number.
        assertEquals(0, page.activity.call("state", "{}"));
        // Back on the guide returns the WebView to the home page.
        page.activity.onBackPressed();
        Page.idle();
        assertEquals(PackagedWeb.HOME, page.web.getUrl());
    }

    @Test
    public void notificationAndUpdateTapsReachThePage() throws Exception {
        Page page = new Page();
        page.call("state", null);
        // The URI path carries user 17 and a percent-encoded target, which the event payload must
        // deliver decoded as @widget-record/client:3.
        page.controller.newIntent(new Intent(Reminders.OPEN)
                .setClassName(page.activity, "ru.raldara.cabinet.NotificationOpen")
                .setData(Uri.parse("raldara-notice://open/17/%40widget-record%2Fclient%3A3")));
        String open = page.script("event(\"open\",");
        // The payload is the JSON between the event prefix and the script's last character, the
        // closing parenthesis.
        JSONObject payload = new JSONObject(open.substring((Page.PREFIX + "event(\"open\",").length(), open.length() - 1));
        assertEquals("17", payload.getString("userId"));
        assertEquals("@widget-record/client:3", payload.getString("target"));
        // Cleared so the next lookup can only match the event injected by the update intent.
        page.host.scripts.clear();
        page.controller.newIntent(new Intent(UpdateJob.OPEN).setClassName(page.activity, "ru.raldara.cabinet.UpdateOpen"));
        assertTrue(page.script("event(\"open\"").contains("@update"));
    }
}
