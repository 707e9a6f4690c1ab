/*
 * Shows a full-screen camera preview, samples its frames, decodes them on a background thread and
 * returns the first barcode found to the calling activity. onCreate builds the views and registers
 * the surface callback, and surfaceCreated then opens and configures the camera and installs a
 * preview callback that throttles frames and hands a luma copy to the single worker thread. The
 * decoding flag keeps at most one decode in flight, and the volatile stopped flag ends frame
 * handling once a result is posted or the activity pauses. Success returns text and format extras,
 * failure an error extra, both with RESULT_OK, while cancelling returns RESULT_CANCELED.
 */
package my.zaldatec.pos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen barcode/QR scanner built on the deprecated {@link Camera} API.
 */
public final class BarcodeActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Set by the preview callback before submitting a task and cleared in the task's finally or on
     * rejection, so frames arriving during a decode are dropped, not queued.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * One thread, so decodes run one after another; shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SurfaceView surface;
    private Camera camera;
    /**
     * Preview size actually applied, read back after setParameters; sizes each luma copy.
     */
    private int width;
    private int height;
    /**
     * Volatile because the worker and UI threads write it while the camera callback reads it.
     */
    private volatile boolean stopped;
    /**
     * Time of the last frame accepted for decoding.
     */
    private long lastFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on while scanning
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Returning before the views are built means no surface callback is registered and the
            // camera is never opened.
            if (Camera.getNumberOfCameras() == 0) { fail("Aucune caméra disponible sur cet appareil"); return; }
        } catch (Exception e) {
            fail("Service caméra indisponible");
            return;
        }
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The camera is opened only once the surface exists and is released when it is destroyed.
        surface.getHolder().addCallback(this);
        final TextView hint = new TextView(this);
        hint.setText("Placez le code-barres ou QR dans le champ de la caméra");
        hint.setTextColor(Color.WHITE);
        hint.setBackgroundColor(0x99000000);
        hint.setPadding(24, 24, 24, 24);
        hint.setTextSize(18);
        root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        final LinearLayout bar = new LinearLayout(this);
        bar.setPadding(16, 16, 16, 16);
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(0x99000000);
        final Button cancel = new Button(this);
        cancel.setText("Annuler");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
        });
        bar.addView(cancel);
        final Button torch = new Button(this);
        torch.setText("Lampe");
        torch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleTorch(); }
        });
        bar.addView(torch);
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            // Falls back to camera 0 when no back-facing camera exists; info is re-read below
            // because the loop may leave it holding the last camera checked.
            int camIndex = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { camIndex = i; break; }
            }
            Camera.getCameraInfo(camIndex, info);
            camera = Camera.open(camIndex);
            final Camera.Parameters params = camera.getParameters();
            // Largest preview size no wider than 1280
            Camera.Size best = null;
            for (final Camera.Size s : params.getSupportedPreviewSizes()) {
                // Example: from 1920x1080, 1280x720 and 640x480 this picks 1280x720, since 1920 is
                // too wide and 921600 beats 307200; if no size fits, the default stays.
                if (s.width <= 1280 && (best == null || s.width * s.height > best.width * best.height)) {
                    best = s;
                }
            }
            if (best != null) params.setPreviewSize(best.width, best.height);
            final List<String> focus = params.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);
            // Uses the size the camera reports after setParameters rather than the one requested.
            final Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            final int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            if (rotation == Surface.ROTATION_90) degrees = 90;
            else if (rotation == Surface.ROTATION_180) degrees = 180;
            else if (rotation == Surface.ROTATION_270) degrees = 270;
            final int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example for a front camera: orientation 270 with rotation 90 gives 0. For a back
                // camera with orientation 90, rotation 270 gives (90-270+360)%360 = 180.
                result = (info.orientation + degrees) % 360;
                camera.setDisplayOrientation((360 - result) % 360);
            } else {
                result = (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(result);
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] data, final Camera cam) {
                    if (stopped) return;
                    final long now = System.currentTimeMillis();
                    // Frames less than 200 ms after the last accepted one are skipped.
                    if (now - lastFrame < 200) return; // ~5 decode attempts/sec
                    // lastFrame is updated only after winning the flag, so skipped frames don't
                    // push the throttle window forward.
                    if (!decoding.compareAndSet(false, true)) return;
                    lastFrame = now;
                    // Copy the luma plane for the background decode
                    final byte[] luma = Arrays.copyOf(data, width * height);
                    // Captured locally so the task decodes with the dimensions matching this copy.
                    final int w = width;
                    final int h = height;
                    try {
                        worker.execute(new Runnable() { @Override public void run() {
                            try {
                                final Result hit = BarcodeDecoder.decodeFrame(luma, w, h);
                                // Re-checking stopped keeps a result from being delivered after a
                                // pause or an earlier hit.
                                if (hit != null && !stopped) {
                                    final String text = hit.getText();
                                    final String format = hit.getBarcodeFormat().name();
                                    // Set before posting to the UI thread so later frames are
                                    // ignored at once.
                                    stopped = true;
                                    runOnUiThread(new Runnable() { @Override public void run() {
                                        setResult(RESULT_OK, new Intent()
                                                .putExtra("text", text)
                                                .putExtra("format", format));
                                        finish();
                                    } });
                                }
                            } finally {
                                decoding.set(false);
                            }
                        } });
                    } catch (RejectedExecutionException shutdown) {
                        // The executor was shut down and the task never ran, so the flag must be
                        // cleared here.
                        decoding.set(false);
                    }
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            // Falls back to the exception's class name when it has no message.
            fail("Caméra indisponible : " + (e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    @Override
    public void onPause() {
        // Set before releasing so any decode still running won't post a result.
        stopped = true;
        release();
        super.onPause();
        // When the pause is not part of finishing, the activity ends as a cancel instead of
        // waiting to resume.
        if (!isFinishing()) {
            // Leaving the scanner counts as a cancel
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Interrupts a running decode and drops queued ones; later submissions throw
        // RejectedExecutionException, handled in the preview callback.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void toggleTorch() {
        try {
            if (camera == null) return;
            final Camera.Parameters params = camera.getParameters();
            final List<String> flash = params.getSupportedFlashModes();
            if (flash == null || !flash.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                Toast.makeText(this, "Lampe indisponible", Toast.LENGTH_SHORT).show();
                return;
            }
            // Toggles based on the camera's current flash mode.
            final boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
            params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
        } catch (Exception e) {
            Toast.makeText(this, "Lampe indisponible", Toast.LENGTH_SHORT).show();
        }
    }

    private void fail(String message) {
        // Failures also use RESULT_OK, so callers must check for the error extra rather than rely
        // on the result code alone.
        setResult(RESULT_OK, new Intent().putExtra("error", message));
        finish();
    }

    private void release() {
        if (camera != null) {
            try {
                // The callback is cleared first so no frame is delivered while stopping; errors
                // are ignored so release still runs, and the null check makes a second call from
                // surfaceDestroyed or onPause do nothing.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception ignored) { }
            camera.release();
            camera = null;
        }
    }
}
