/*
 * Start of the device stand-in: runs MainActivity under Robolectric and takes typed bridge calls
 * from standard input, one a line, printing what each returns and every event the app dispatches
 * to its page. See README ("Start") for the line format. At the end of input it lets work in
 * progress finish, then destroys the activity as Android would.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Printers.Usb.class, Printers.UsbLink.class, Printers.Bluetooth.class, Printers.BluetoothLink.class, Printers.PrintSystem.class})
public class Main {
    private static final String END = "\u0000end";
    private Device device;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Main.class);
        result.getFailures().forEach(failure -> System.out.println("device: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        ScriptWebView.listener = script -> {
            String event = Device.event(script);
            System.out.println(event == null ? "script: " + script : "event: " + event);
        };
        start();
        System.out.println("device: MainActivity started; type a bridge call a line");
        for (String line; ; ) {
            line = lines.poll();
            if (line == null) { device.pumpOnce(); continue; }
            if (END.equals(line)) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                run(line);
            } catch (Exception error) {
                System.out.println("device: " + error);
            }
        }
        settle();
        device.close();
        System.out.println("device: activity destroyed");
    }

    private void start() {
        device = new Device();
        device.outside = started -> System.out.println("started: " + describe(started.intent)
            + (started.requestCode >= 0 ? ", for result " + started.requestCode : ""));
        device.say = System.out::println;
    }

    /** The app is closed once work in progress has finished, and opened again with its data kept. */
    private void restart() {
        settle();
        device.close();
        System.out.println("restart -> activity destroyed");
        start();
        System.out.println("restart -> MainActivity started again");
    }

    /** Runs until nothing new has happened for a second (at most a minute). */
    private void settle() {
        long end = System.currentTimeMillis() + 60_000;
        int seen = -1;
        while (System.currentTimeMillis() < end) {
            int now = ScriptWebView.scripts().size();
            if (now == seen && !working()) return;
            seen = now;
            device.pump(1000);
        }
    }

    /** Whether one of the app's own worker threads (update, bundle, photo, hardware queue) is running. */
    private static boolean working() {
        return Thread.getAllStackTraces().keySet().stream()
            .anyMatch(thread -> thread.getName().startsWith("zaldatec-") && thread.getState() == Thread.State.RUNNABLE);
    }

    private void run(String line) throws Exception {
        String[] head = line.split(" ", 2);
        String rest = head.length > 1 ? head[1] : "";
        switch (head[0]) {
            case "open": open(rest); return;
            case "wait": device.pump(Long.parseLong(rest.trim())); return;
            case "back": back(); return;
            case "nsd": nsd(rest.split(" ")); return;
            case "camera": device.camera(new File(rest.trim())); System.out.println("camera -> back camera sees " + rest.trim()); return;
            case "pick": device.pick = new File(rest.trim()); System.out.println("pick -> next picker returns " + rest.trim()); return;
            case "choose": System.out.println("choose -> " + device.choose()); return;
            case "link": System.out.println("link " + rest.trim() + " -> " + (device.link(rest.trim()) ? "loaded in the WebView" : "handled by the app")); device.pump(50); return;
            case "broadcast": broadcast(rest.trim().split(" +")); return;
            case "usb": usb(rest.trim().split(" ", 2)); return;
            case "bond": bond(rest.trim().split(" ", 2)); return;
            case "restart": restart(); return;
            case "torch": device.torch = true; System.out.println("torch -> in the next scan the user taps Lampe first"); return;
            default:
        }
        Method method = Device.method(device.bridge, head[0]);
        int count = method.getParameterCount();
        Object[] args = new Object[count];
        String[] parts = count == 0 || rest.isEmpty() ? new String[0] : rest.split(" ", count);
        System.arraycopy(parts, 0, args, 0, parts.length);
        System.out.println(head[0] + " -> " + device.call(head[0], args));
        device.pump(50);
    }

    private void open(String path) throws Exception {
        WebResourceResponse response = device.open("https://appassets.androidplatform.net" + path);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) { if (in != null) in.transferTo(body); }
        String mime = response.getMimeType();
        boolean text = mime != null && (mime.startsWith("text/") || mime.contains("json") || mime.contains("svg"));
        System.out.println("open " + path + " -> " + response.getStatusCode() + " " + response.getReasonPhrase() + ", " + mime
            + (text ? "\n" + body.toString("UTF-8") : ", " + body.size() + " bytes"));
    }

    private void back() {
        int wentBack = shadowOf(device.web()).getGoBackInvocations();
        device.activity.onBackPressed();
        device.pump(200);
        System.out.println("back -> " + (device.activity.isFinishing() ? "activity finishing"
            : shadowOf(device.web()).getGoBackInvocations() > wentBack ? "back in the WebView to " + device.web().getOriginalUrl()
            : "handled in the app"));
    }

    /** A broadcast sent on the device, with string extras, as a terminal's built-in scanner sends it. */
    private void broadcast(String[] args) {
        Intent intent = new Intent(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] extra = args[i].split("=", 2);
            intent.putExtra(extra[0], extra.length > 1 ? extra[1] : "");
        }
        device.activity.sendBroadcast(intent);
        System.out.println("broadcast -> sent " + describe(intent));
        device.pump(100);
    }

    private void usb(String[] args) {
        Printers.usb(device.activity, args[0], args.length > 1 ? args[1] : args[0]);
        System.out.println("usb -> printer " + args[0] + " attached");
    }

    private void bond(String[] args) {
        Printers.bond(device.activity, args[0], args.length > 1 ? args[1] : args[0]);
        System.out.println("bond -> printer " + args[0] + " bonded, Bluetooth on");
    }

    private void nsd(String[] args) throws Exception {
        device.announce(args[0], Integer.parseInt(args[1]), args[2]);
        System.out.println("nsd -> announced " + args[0] + ":" + args[1] + " store " + args[2]);
    }

    static String describe(Intent intent) {
        StringBuilder out = new StringBuilder("action=" + intent.getAction());
        if (intent.getType() != null) out.append(", type=").append(intent.getType());
        if (intent.getData() != null) out.append(", data=").append(intent.getData());
        if (intent.getComponent() != null) out.append(", component=").append(intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) for (String key : extras.keySet()) {
            Object value = extras.get(key);
            out.append(", ").append(key).append("=")
                .append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return out.toString();
    }
}
