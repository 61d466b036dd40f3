/*
 * Builds MainActivity with Robolectric, takes its WebView and reads, through the HostWebView
 * shadow, the scripts the app evaluates on the page. A call goes in through activity.call and
 * returns an id. The reply is found by scanning the recorded scripts for one that starts with the
 * reply prefix and that id, idling the main looper between short sleeps.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import ru.raldara.host.HostWebView;

/** The page's side of the bridge, as its script would call it. */
final class Page {
    /**
     * Scripts the app hands the page start with this guard. Replies and events are therefore
     * matched by prefix, for example PREFIX + "reply(5," for call 5.
     */
    static final String PREFIX = "window.cabinetBridge&&cabinetBridge.";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final HostWebView host;

    Page() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Expects the WebView to be the first child of the content view. The idle call that
        // follows lets the initial load work run.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        host = Shadow.extract(web);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one call and waits for its reply. */
    JSONObject call(String action, Object argument) throws Exception {
        // A null argument is sent as an empty JSON object, and an id of 0 means the activity
        // refused the call.
        int id = activity.call(action, argument == null ? "{}" : argument.toString());
        assertNotEquals("call refused", 0, id);
        return reply(id);
    }

    JSONObject reply(int id) throws Exception {
        // The trailing comma keeps call 5 from matching the reply to call 51.
        String start = PREFIX + "reply(" + id + ",";
        // Waits up to 60 seconds, longer than the other waits, before failing.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            // Locked while iterating because the list is shared with the code that records
            // scripts.
            synchronized (host.scripts) {
                for (String script : host.scripts)
                    if (script.startsWith(start))
                        return new JSONObject(script.substring(start.length(), script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + id);
    }

    /** Waits until the app hands the page a script that starts with this text. */
    String script(String start) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            synchronized (host.scripts) {
                // Returns the whole script, prefix included, and callers cut out what they need.
                for (String script : host.scripts) if (script.startsWith(PREFIX + start)) return script;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no script " + start);
    }

    JSONObject login(String email, String password) throws Exception {
        return call("login", new JSONObject().put("email", email).put("password", password));
    }
}
