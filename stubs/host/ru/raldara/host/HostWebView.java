/*
 * Host stand-in for the WebView engine (named in robolectric.properties): Robolectric's WebView runs
 * no script, so this one reports every load as started and finished (at full progress), as a phone
 * would, and keeps each script the app hands to the page, in order, for the tests and the start
 * launcher to read.
 */
package ru.raldara.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    private int progress;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        progress = 100;
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
