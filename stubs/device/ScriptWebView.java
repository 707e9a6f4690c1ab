/*
 * Stand-in for the WebView's script side (part of the device stand-in). Robolectric's WebView runs
 * no JavaScript: this shadow records every script the app evaluates in its page, in order, answers
 * evaluateJavascript callbacks as a page with no script of its own would, reports each page load
 * finished to the WebViewClient and keeps each loaded URL in the history, as a WebView does; it
 * reads a file chooser's result as the WebView does.
 */
package device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
    /** Every script evaluated in any WebView of the app, oldest first. */
    public static final List<String> SCRIPTS = new ArrayList<>();
    /** Called with each script as it is evaluated. */
    public static volatile Consumer<String> listener;

    @Implementation
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        performSuccessfulPageLoadClientCallbacks();
    }

    /** A page load enters the history, so that Back can return to it. */
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        pushEntryToHistory(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
        Consumer<String> each = listener;
        if (each != null) each.accept(script);
        // A page with no script of its own: dispatchEvent answers true, any check of its own
        // functions answers false.
        if (callback != null) {
            String answer = script.startsWith("window.dispatchEvent(") ? "true" : "false";
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
    }

    public static List<String> scripts() {
        synchronized (SCRIPTS) { return new ArrayList<>(SCRIPTS); }
    }

    /** The WebView's reading of a file chooser's activity result: the chosen file's Uri, if any. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }
}
