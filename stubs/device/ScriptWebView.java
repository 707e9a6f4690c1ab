/*
 * Stand-in for the WebView's script side (part of the device stand-in). Robolectric's WebView runs
 * no JavaScript: this shadow records every script the app evaluates in its page, in order, answers
 * evaluateJavascript callbacks as a page with no script of its own would, reports each page load
 * finished to the WebViewClient and keeps each loaded URL in the history, as a WebView does; it
 * reads a file chooser's result as the WebView does.
 * The renderer is not rebuilt: a page loaded from data is laid out plainly, as the lines of its text
 * (one for each line break and block element) at a fixed line height, drawn in black from the top.
 * Its print adapter writes those lines, one a line of text, as the document the print system gets.
 */
package device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
    /** Every script evaluated in any WebView of the app, oldest first. */
    public static final List<String> SCRIPTS = new ArrayList<>();
    /** Called with each script as it is evaluated. */
    public static volatile Consumer<String> listener;
    /** Height of a line of the plain layout, in pixels at scale 1. */
    public static final int LINE_HEIGHT = 24;
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z0-9]*)[^>]*>");
    private static final Set<String> BLOCKS = Set.of("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "tr", "li", "pre");

    /** The lines of the page last loaded from data. */
    private List<String> lines = new ArrayList<>();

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
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        lines = layout(data);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected int getContentHeight() {
        return lines.size() * LINE_HEIGHT;
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(LINE_HEIGHT * 0.8f);
        for (int i = 0; i < lines.size(); i++) canvas.drawText(lines.get(i), 0, (i + 1) * LINE_HEIGHT - paint.descent(), paint);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        List<String> page = lines;
        return new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
            }

            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
                try {
                    new FileOutputStream(destination.getFileDescriptor()).write(String.join("\n", page).getBytes(StandardCharsets.UTF_8));
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (IOException error) {
                    callback.onWriteFailed(error.getMessage());
                }
            }
        };
    }

    /** A page's text without head, style or script: one line for each line break and block element. */
    static List<String> layout(String html) {
        String body = html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1\\s*>", "");
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        boolean pre = false;
        Matcher tag = TAG.matcher(body);
        for (int at = 0; ; at = tag.end()) {
            boolean more = tag.find(at);
            String text = body.substring(at, more ? tag.start() : body.length());
            if (pre) {
                String[] parts = text.split("\n", -1);
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) end(lines, line, true);
                    line.append(decode(parts[i]));
                }
            } else {
                text = text.replaceAll("\\s+", " ");
                line.append(decode(line.length() == 0 ? text.stripLeading() : text));
            }
            if (!more) break;
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            if (name.equals("br")) end(lines, line, true);
            else if (BLOCKS.contains(name)) {
                end(lines, line, false);
                if (name.equals("pre")) pre = tag.group(1).isEmpty();
            }
        }
        end(lines, line, false);
        return lines;
    }

    private static void end(List<String> lines, StringBuilder line, boolean always) {
        if (always || !line.toString().isBlank()) lines.add(line.toString().stripTrailing());
        line.setLength(0);
    }

    private static String decode(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", "\u00a0").replace("&amp;", "&");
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
