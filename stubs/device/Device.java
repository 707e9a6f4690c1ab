/*
 * Device stand-in: runs MainActivity under Robolectric (the app's Android host here) and plays the
 * WebView's script side and the device user's part. Bridge calls run on a background thread, as
 * the WebView runs them, while the main looper keeps running with the clock following real time.
 * The device user answers permission requests ("allow" unless told otherwise), the system picker,
 * the "install unknown apps" screen and the package installer; the camera sees an image file and
 * the app's scanner runs on it. Other activities the app starts are handed to `outside`.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import api.Signing;

import keystore.AndroidKeyStoreProvider;

import my.zaldatec.pos.BarcodeActivity;
import my.zaldatec.pos.MainActivity;
import my.zaldatec.pos.hardware.HardwareBridge;
import my.zaldatec.pos.hardware.LocalRelay;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public Object bridge;
    /** Receives each activity the app starts that nobody answered: its intent and request code. */
    public Consumer<ShadowActivity.IntentForResult> outside = started -> {};
    /** Receives what the device user sees besides the page: each toast, the scanner's torch. */
    public Consumer<String> say = line -> {};
    /** Every activity the app started, oldest first. */
    public final List<ShadowActivity.IntentForResult> started = new ArrayList<>();
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /** The image the back camera sees; null while the device has no camera. */
    private File camera;
    /** The file the next system picker returns; null: the user cancels it. */
    public File pick;
    /** The user's answer to permission requests. */
    public boolean allowPermissions = true;
    /** How long the user waits for a scan before pressing "Annuler". */
    public long giveUpMs = 4000;
    /** In the next scan the user taps "Lampe" before the code is read. */
    public boolean torch;
    private int toastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
    private long lastPump = System.nanoTime();

    public Device() {
        ScriptWebView.SCRIPTS.clear();
        start();
    }

    /** Creates, starts and resumes the activity, as Android does when the app is opened. */
    public void start() {
        AndroidKeyStoreProvider.install();
        installedSignature();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = shadowOf(web()).getJavascriptInterface("Zaldatec");
        pump(50);
    }

    /** Destroys the activity as Android would, and lets the process-wide parts go with it. */
    public void stop() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        pump(20);
    }

    /** Ends the process: its singletons are dropped so that the next start builds them anew. */
    public void close() {
        stop();
        LocalRelay.get(activity).stop();
        clear(HardwareBridge.class);
        clear(LocalRelay.class);
    }

    private static void clear(Class<?> type) {
        ReflectionHelpers.setStaticField(type, "instance", null);
    }

    public WebView web() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static Method method(Object target, String name) {
        for (Method m : target.getClass().getMethods()) if (m.getName().equals(name)) return m;
        throw new IllegalArgumentException("no bridge method " + name);
    }

    /** Calls a bridge method on a background thread while the main looper runs. */
    public String call(String name, Object... args) {
        Method m = method(bridge, name);
        FutureTask<Object> task = new FutureTask<>(() -> m.invoke(bridge, args));
        new Thread(task, "JavaBridge").start();
        while (!task.isDone()) pumpOnce();
        try {
            return String.valueOf(task.get());
        } catch (Exception error) {
            throw new IllegalStateException(error.getCause());
        }
    }

    /** Runs the main looper for the given time. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) pumpOnce();
    }

    /** Runs the main looper with the clock following real time. */
    private void idle() {
        // Whole milliseconds, as the looper's clock counts them; the remainder waits for the next step.
        long millis = Math.max(0, System.nanoTime() - lastPump) / 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        lastPump += millis * 1_000_000;
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        while (toastsSeen < toasts.size()) say.accept("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen++)), "text"));
        try { Thread.sleep(2); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    public void pumpOnce() {
        idle();
        if (!activity.isDestroyed()) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                this.started.add(started);
                String action = started.intent.getAction();
                if (PERMISSIONS.equals(action)) allow(started);
                else if (started.intent.getComponent() != null && BarcodeActivity.class.getName().equals(started.intent.getComponent().getClassName())) scan(started);
                else if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) picker(started);
                else outside.accept(started);
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.intent.getAction())) allowInstalls();
            }
            installCommitted();
        }
    }

    /** The user taps Allow (or Deny). */
    private void allow(ShadowActivity.IntentForResult request) {
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (allowPermissions) shadowOf(activity.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, names, results);
    }

    /** From now on the device has one back camera, which sees this image. */
    public void camera(File image) {
        camera = image;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Runs the scanner as Android would: builds it with the app's intent, creates its surface, feeds
     * preview frames made from the camera's image until it finishes (the user gives up with
     * "Annuler" after giveUpMs) and hands its result back to the app.
     */
    private void scan(ShadowActivity.IntentForResult started) {
        ActivityController<BarcodeActivity> controller = Robolectric.buildActivity(BarcodeActivity.class, started.intent).setup();
        BarcodeActivity scanner = controller.get();
        if (!scanner.isFinishing()) {
            SurfaceView surface = find((ViewGroup) scanner.findViewById(android.R.id.content), SurfaceView.class, null);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            Camera opened = ReflectionHelpers.getField(scanner, "camera");
            if (opened != null) {
                Camera.Parameters parameters = opened.getParameters();
                shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (torch && !scanner.isFinishing()) {
                torch = false;
                find((ViewGroup) scanner.findViewById(android.R.id.content), Button.class, "Lampe").performClick();
                idle();
                say.accept("scanner: Lampe tapped, flash mode " + (opened == null ? null : opened.getParameters().getFlashMode()));
            }
            long giveUp = System.currentTimeMillis() + giveUpMs;
            while (!scanner.isFinishing()) {
                Camera open = ReflectionHelpers.getField(scanner, "camera");
                if (open != null) {
                    Camera.Size size = open.getParameters().getPreviewSize();
                    shadowOf(open).invokePreviewCallback(frame(size.width, size.height));
                }
                for (int i = 0; i < 25; i++) idle();
                if (System.currentTimeMillis() > giveUp) find((ViewGroup) scanner.findViewById(android.R.id.content), Button.class, "Annuler").performClick();
            }
        }
        int result = shadowOf(scanner).getResultCode();
        Intent data = shadowOf(scanner).getResultIntent();
        controller.pause().stop().destroy();
        shadowOf(activity).callOnActivityResult(started.requestCode, result, data);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && (text == null || text.contentEquals(((TextView) child).getText()))) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An NV21 preview frame: the image's grey levels, fitted on white, as the luma plane. */
    private byte[] frame(int width, int height) {
        try {
            BufferedImage image = ImageIO.read(camera);
            BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = grey.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, width, height);
            double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
            g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
            g.dispose();
            byte[] frame = new byte[width * height * 3 / 2];
            grey.getRaster().getDataElements(0, 0, width, height, frame);
            Arrays.fill(frame, width * height, frame.length, (byte) 128);
            return frame;
        } catch (Exception error) {
            throw new IllegalStateException("camera image " + camera + ": " + error);
        }
    }

    /** The system picker: returns the waiting file's Uri, or is cancelled. */
    private void picker(ShadowActivity.IntentForResult started) {
        File file = pick;
        pick = null;
        shadowOf(activity).callOnActivityResult(started.requestCode, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            file == null ? null : new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
    }

    /** What a page's file input asks the WebView's chrome client for: any openable file. */
    public static WebChromeClient.FileChooserParams fileInput() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); }
        };
    }

    /** The page's file input: asks the app's chrome client and waits for what its callback receives. */
    public String choose() {
        final String[] received = {null};
        boolean shown = shadowOf(web()).getWebChromeClient().onShowFileChooser(web(),
            uris -> received[0] = uris == null ? "null" : Arrays.toString(uris), fileInput());
        long end = System.currentTimeMillis() + 5000;
        while (shown && received[0] == null && System.currentTimeMillis() < end) pumpOnce();
        return received[0];
    }

    /** The installed APK's signing certificate: the stand-in key's (see api.Signing). */
    private static void installedSignature() {
        try {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(Signing.load(Signing.DEFAULT).chain[0].getEncoded())};
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** On the "install unknown apps" screen the user allows this app, then comes back to it. */
    private void allowInstalls() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
    }

    /** The package installer completes each session the app committed as installed. */
    private void installCommitted() {
        List<IntentSender> committed;
        synchronized (InstallerSession.COMMITTED) {
            committed = new ArrayList<>(InstallerSession.COMMITTED);
            InstallerSession.COMMITTED.clear();
        }
        for (IntentSender receiver : committed) {
            try {
                receiver.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            } catch (IntentSender.SendIntentException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** The events dispatched to the page so far, each as "name detail". */
    public List<String> events() {
        List<String> out = new ArrayList<>();
        for (String script : ScriptWebView.scripts()) {
            String event = event(script);
            if (event != null) out.add(event);
        }
        return out;
    }

    public static String event(String script) {
        String head = "window.dispatchEvent(new CustomEvent('";
        if (!script.startsWith(head) || !script.endsWith("}))")) return null;
        int quote = script.indexOf('\'', head.length());
        String detail = script.substring(script.indexOf("{detail:", quote) + 8, script.length() - 3);
        return script.substring(head.length(), quote) + " " + detail;
    }

    /** Waits until an event matches, and returns it. */
    public String await(Predicate<String> match, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (String event : events()) if (match.test(event)) return event;
            pumpOnce();
        }
        throw new AssertionError("no matching event; events: " + events());
    }

    public String await(String prefix) {
        return await(event -> event.startsWith(prefix), 10_000);
    }

    /** A relay announced on the network: found by the app's discovery, resolved to host and port. */
    public void announce(String host, int port, String storeId) throws Exception {
        NsdManager manager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("zaldatec-relay-" + storeId);
        found.setServiceType(LocalRelay.SERVICE);
        for (NsdManager.DiscoveryListener listener : shadowOf(manager).getDiscoveryListeners(LocalRelay.SERVICE)) listener.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(found.getServiceType());
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        resolved.setAttribute("store", storeId);
        for (NsdManager.ResolveListener listener : shadowOf(manager).getResolveListeners(found)) listener.onServiceResolved(resolved);
        pump(100);
    }

    /** The user follows a link on the page: true when the WebView loads it, false when the app's client takes it. */
    public boolean link(String url) {
        if (shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), request(url))) return false;
        web().loadUrl(url);
        return true;
    }

    /** The WebView's GET of a URL through the app's own WebViewClient. */
    public WebResourceResponse open(String url) {
        return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(url));
    }

    /** A main-frame GET of the URL, as the WebView asks its client. */
    public static WebResourceRequest request(String url) {
        final Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
