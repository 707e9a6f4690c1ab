/*
 * Turns receipt HTML, logo data URLs and QR text into ESC/POS "GS v 0" raster commands. For HTML,
 * the calling thread posts work to the main thread and blocks on a latch. There a WebView is
 * attached to the Activity, the page loads, the view is resized to its content height, and it is
 * drawn in bands into bitmaps. The logo and QR paths each build a single bitmap instead. All three
 * paths feed their bitmaps to Encoder, which converts pixels to grey over white, thresholds them
 * and can diffuse error across calls.
 */
package my.zaldatec.pos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

// Rendu ticket local: WebView → bitmap hors-écran → ESC/POS raster. Aucun réseau sortant.
public final class ReceiptRaster {
  private ReceiptRaster() {}

  /**
   * The body is fixed to w px to match the viewport, so the layout width equals the printer dots.
   * The CSP admits only data: images and fonts plus inline styles. The caller's css comes after
   * the base style, so it can override those defaults.
   */
  public static String page(String html, String css, int w) {
    return "<!doctype html><html><head><meta charset='utf-8'>"
        + "<meta name='viewport' content='width=" + w + ",user-scalable=no'>"
        + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; img-src data:; style-src 'unsafe-inline'; font-src data:; script-src 'none'; frame-src 'none'; object-src 'none'\">"
        + "<style>html,body{margin:0;padding:0;width:" + w + "px;background:white;color:black;overflow:hidden;-webkit-text-size-adjust:none}*{box-sizing:border-box}img{max-width:100%}</style>"
        + "<style>" + css + "</style></head><body>" + html + "</body></html>";
  }

  /**
   * Text zoom 100 and minimum font size 1 keep user font settings from changing the printed
   * layout. The software layer keeps drawing on the CPU path used by draw(Canvas).
   */
  public static void secure(WebView wv) {
    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setBlockNetworkLoads(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
    s.setMinimumFontSize(1); s.setTextZoom(100); wv.setBackgroundColor(Color.WHITE); wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    wv.setVerticalScrollBarEnabled(false); wv.setHorizontalScrollBarEnabled(false);
  }

  /**
   * EXACTLY measure specs force a w×h size regardless of the parent. Layout params are updated too
   * once the view is attached, so later parent layout passes keep that size.
   */
  private static void size(WebView wv, int w, int h) {
    ViewGroup.LayoutParams lp = wv.getLayoutParams();
    if (lp != null) { lp.width = w; lp.height = h; wv.setLayoutParams(lp); }
    wv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    wv.layout(0, 0, w, h);
  }

  /**
   * Must run off the main thread, because it waits up to 12 s while the main thread does the
   * rendering. Each failing or finishing path on the main thread sets fail or out and counts the
   * latch down once.
   */
  public static byte[] html(Context context, String html, String css, int widthDots, int threshold, boolean dither) throws Exception {
    if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("L’impression HTML ne peut pas bloquer l’interface Android");
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<byte[]> out = new AtomicReference<>(); AtomicReference<Exception> fail = new AtomicReference<>();
    AtomicBoolean cancelled = new AtomicBoolean(); Handler main = new Handler(Looper.getMainLooper());
    AtomicReference<WebView> holder = new AtomicReference<>();
    Runnable start = new Runnable() { @Override public void run() {
      try {
        if (cancelled.get()) return;
        // The holder is set before the Activity check, so a non-Activity context still gets its
        // WebView destroyed by the cleanup in finally.
        WebView wv = new WebView(context); holder.set(wv); secure(wv); size(wv, widthDots, 32);
        if (!(context instanceof Activity)) throw new IOException("Le rendu du ticket nécessite une fenêtre Android");
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(wv, 0, new FrameLayout.LayoutParams(widthDots, 32));
        wv.setWebViewClient(new WebViewClient() {
          // Every subresource request gets an empty text/plain response, and
          // shouldOverrideUrlLoading returning true suppresses navigation. The finished flag
          // ignores repeated onPageFinished calls.
          boolean finished; @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
          @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) { return true; }
          @Override public void onPageFinished(WebView view, String url) {
            if (finished || cancelled.get()) return; finished = true;
            main.postDelayed(new Runnable() { @Override public void run() { try {
              // Height is the content height times the scale, rounded up; for example, 900 × 1.0
              // gives 900 rows. A value of 0 or over 16000 is rejected. The 400 ms and 250 ms
              // delays give the view time before it is measured and before it is drawn at its new
              // size.
              if (cancelled.get()) return; int h = (int) Math.ceil(wv.getContentHeight() * wv.getScale()); if (h < 1 || h > 16000) throw new IOException("Hauteur de ticket invalide : " + h); size(wv, widthDots, h);
              main.postDelayed(new Runnable() { @Override public void run() { try {
                if (cancelled.get()) return; ByteArrayOutputStream os = new ByteArrayOutputStream(); Encoder enc = new Encoder(widthDots, threshold, dither); int band = 256;
                // Each band bitmap is translated by -y so the WebView paints only that slice; for
                // example, h = 600 gives bands of 256, 256 and 88 rows. One Encoder serves all
                // bands, so dither error carries across band edges. The bitmap is recycled even if
                // append throws.
                for (int y = 0; y < h; y += band) { int bh = Math.min(band, h - y); Bitmap bmp = Bitmap.createBitmap(widthDots, bh, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(bmp); c.drawColor(Color.WHITE); c.translate(0, -y); wv.draw(c); try { enc.append(os, bmp); } finally { bmp.recycle(); } }
                out.set(os.toByteArray());
              } catch (Exception e) { fail.set(e); } finally { done.countDown(); } } }, 250L);
            } catch (Exception e) { fail.set(e); done.countDown(); }
          } }, 400L);
          }
        });
        wv.loadDataWithBaseURL("https://receipt.invalid/", page(html, css, widthDots), "text/html", "UTF-8", null);
      } catch (Exception e) { fail.set(e); done.countDown(); }
    } };
    main.post(start);
    try {
      // The cancelled flag stops any pending runnable. Removal and destroy are posted to the main
      // thread rather than done on this thread.
      if (!done.await(12000, TimeUnit.MILLISECONDS)) throw new IOException("Délai de rendu du ticket dépassé");
      if (fail.get() != null) throw fail.get(); if (out.get() == null) throw new IOException("Ticket HTML vide"); return out.get();
    } finally { cancelled.set(true); main.post(new Runnable() { @Override public void run() { WebView wv = holder.get(); if (wv != null) { if (wv.getParent() instanceof ViewGroup) ((ViewGroup) wv.getParent()).removeView(wv); wv.destroy(); } } }); }
  }

  /**
   * The bounds-only decode sizes the image first. inSampleSize then doubles until both sides are
   * at most 2048; for example, 5000×3000 goes from 1 to 2 to 4, giving 1250×750.
   */
  public static byte[] logo(String dataUrl, int maxWidth, int threshold, boolean dither) throws Exception {
    if (dataUrl.length() > 6_291_456 || !dataUrl.startsWith("data:image/") || !dataUrl.contains(";base64,")) throw new IOException("Logo invalide ou trop grand");
    byte[] raw = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
    BitmapFactory.Options b = new BitmapFactory.Options(); b.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(raw, 0, raw.length, b);
    if (b.outWidth < 1 || b.outHeight < 1) throw new IOException("Logo illisible"); b.inSampleSize = 1;
    while (b.outWidth / b.inSampleSize > 2048 || b.outHeight / b.inSampleSize > 2048) b.inSampleSize *= 2; b.inJustDecodeBounds = false;
    Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length, b); if (source == null) throw new IOException("Logo illisible");
    // Width is never enlarged, and height keeps the aspect ratio; for example, 1250×750 with
    // maxWidth 384 becomes 384×230. createScaledBitmap may return the source itself, so the guard
    // avoids recycling it twice.
    try { int w = Math.min(maxWidth, source.getWidth()), h = Math.max(1, source.getHeight() * w / source.getWidth()); if (h > 2048) throw new IOException("Logo trop haut");
      Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true); try { ByteArrayOutputStream os = new ByteArrayOutputStream(); new Encoder(w, threshold, dither).append(os, scaled); return os.toByteArray(); } finally { if (scaled != source) scaled.recycle(); }
    } finally { source.recycle(); } }

  public static byte[] qr(String text, int width) throws Exception {
    // The side is width/2 clamped to 128..320; for example, width 576 gives 288, and width 200
    // gives 128.
    if (text.length() > 2048) throw new IOException("QR trop long"); int q = Math.min(320, Math.max(128, width / 2));
    Map<EncodeHintType,Object> h = new EnumMap<>(EncodeHintType.class); h.put(EncodeHintType.MARGIN, 4);
    BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, q, q, h); Bitmap bmp = Bitmap.createBitmap(q, q, Bitmap.Config.ARGB_8888);
    try { int[] px = new int[q*q]; for (int y=0;y<q;y++) for (int x=0;x<q;x++) px[y*q+x] = m.get(x,y) ? Color.BLACK : Color.WHITE; bmp.setPixels(px,0,q,0,0,q,q);
      // A fixed threshold of 160 without dither suffices, because every pixel is pure black or
      // white.
      ByteArrayOutputStream os = new ByteArrayOutputStream(); new Encoder(q, 160, false).append(os, bmp); return os.toByteArray(); } finally { bmp.recycle(); } }

  private static final class Encoder {
    /**
     * cur and nxt hold diffused error for the current and next row. Pixel x sits at index x + 1,
     * leaving a spare slot on each side for neighbour writes.
     */
    final int w, threshold; final boolean dither; float[] cur, nxt;
    Encoder(int width, int threshold, boolean dither) { this.w = width; this.threshold = threshold; this.dither = dither; cur = new float[width + 2]; nxt = new float[width + 2]; }
    void append(ByteArrayOutputStream os, Bitmap bmp) throws IOException {
      int h = bmp.getHeight(); int bytes = (w + 7) / 8;
      // Bytes 29, 118, 48 and 0 are the GS v 0 header with mode 0, followed by the width in bytes
      // and the row count as little-endian 16-bit values. bytes = (w + 7) / 8, so 384 dots give 48
      // and 385 give 49, with unused trailing bits left white. Blocks hold at most 256 rows.
      for (int y0 = 0; y0 < h; y0 += 256) { int rows = Math.min(256, h - y0); os.write(new byte[]{29, 118, 48, 0, (byte) bytes, (byte) (bytes >> 8), (byte) rows, (byte) (rows >> 8)});
        int[] pixels = new int[w];
        for (int y = 0; y < rows; y++) { bmp.getPixels(pixels, 0, w, 0, y0 + y, w, 1); byte[] row = new byte[bytes];
          // Grey uses 299/587/114 weights and is blended over white by alpha; for example, a = 0
          // gives 255 (white), and half-transparent black (a = 128) gives 127. The leftmost pixel
          // lands in the most significant bit.
          for (int x = 0; x < w; x++) { int p = pixels[x]; int a = Color.alpha(p); float g = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000f; float tone = (g * a / 255f) + 255f - a; if (dither) tone += cur[x + 1]; boolean black = tone < threshold;
            // Floyd–Steinberg split of the error: 7/16 goes right (cur[x + 2]), 3/16 down-left
            // (nxt[x]), 5/16 down (nxt[x + 1]) and 1/16 down-right (nxt[x + 2]).
            if (black) row[x / 8] |= 1 << (7 - x % 8); if (dither) { float err = tone - (black ? 0 : 255); cur[x + 2] += err * 7 / 16; nxt[x] += err * 3 / 16; nxt[x + 1] += err * 5 / 16; nxt[x + 2] += err / 16; } }
          // The rows swap, and the new next row is cleared so it starts with no error.
          os.write(row); if (dither) { float[] t = cur; cur = nxt; nxt = t; Arrays.fill(nxt, 0f); } } }
    } } }
