/*
 * Stand-in for receipt printers attached to the device (part of the device stand-in, used by its
 * session): a USB printer (an interface with a bulk-OUT endpoint) and bonded Bluetooth printers
 * (serial port profile). The device user allows the app's USB permission request; every
 * connection the app opens takes what it sends as it comes, and when the app closes it the job is
 * shown as the network printer stand-in shows one (printer.EscPosPrinter.describe). A Bluetooth
 * connection to an address that is not bonded fails, as on a device.
 * It also plays the print system: each job the app hands to PrintManager is laid out and written by
 * its adapter, and shown as "system print: <job name>", then the lines of the document.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import printer.EscPosPrinter;

public final class Printers {
    private static final Map<String, Integer> JOBS = new HashMap<>();
    private static final Set<BluetoothDevice> BONDED = new HashSet<>();

    private Printers() {}

    /** A USB receipt printer is plugged in; the device is a USB host. */
    public static void usb(Context context, String name, String product) {
        UsbInterface printer = new UsbInterface(0, 0, product, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {printer});
        UsbDevice device = new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "USB printer", product, "1.0",
            new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String packageName) { return null; } });
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
    }

    /** A Bluetooth printer is bonded; the device has Bluetooth, switched on. */
    public static synchronized void bond(Context context, String address, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BONDED.add(device);
        shadowOf(adapter).setBondedDevices(new HashSet<>(BONDED));
        shadowOf(adapter).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
    }

    private static synchronized void show(String printer, byte[] job) {
        int number = JOBS.merge(printer, 1, Integer::sum);
        System.out.println("printer: " + printer + ": job " + number + ", " + job.length + " bytes");
        System.out.print(EscPosPrinter.describe(job));
        System.out.flush();
    }

    /** The user allows the app to use the USB device it asks for. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent answer) {
            grantPermission(device);
            try {
                answer.send(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    /** A connection to the USB printer: bulk transfers reach it whole. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection real;
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            sent.write(buffer, offset, length);
            return length;
        }

        @Implementation
        protected void close() {
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            if (sent.size() > 0) show("usb " + device.getDeviceName() + " (" + device.getProductName() + ")", sent.toByteArray());
            sent.reset();
        }
    }

    /** Each serial connection the app asks for is a new socket to that address. */
    @Implements(BluetoothDevice.class)
    public static class Bluetooth extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Shadow.<BluetoothLink>extract(socket).device = real;
            return socket;
        }
    }

    /** A serial connection: it connects to a bonded printer only; what is written reaches it as it comes. */
    @Implements(BluetoothSocket.class)
    public static class BluetoothLink {
        private BluetoothDevice device;
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private boolean connected;

        @Implementation
        protected void connect() throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean bonded;
            synchronized (Printers.class) {
                bonded = BONDED.stream().anyMatch(printer -> printer.getAddress().equals(device.getAddress()));
            }
            if (!adapter.isEnabled() || !bonded) throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            connected = true;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override public void write(byte[] b, int off, int len) throws IOException {
                    if (!connected) throw new IOException("socket closed");
                    sent.write(b, off, len);
                }
            };
        }

        @Implementation
        protected void close() {
            if (connected && sent.size() > 0) show("bluetooth " + device.getAddress() + " (" + device.getName() + ")", sent.toByteArray());
            connected = false;
        }
    }

    /** The print system: it asks the job's adapter for the document, then shows its lines. */
    @Implements(PrintManager.class)
    public static class PrintSystem {
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            System.out.println("system print: " + name);
            try {
                File document = File.createTempFile("print", ".txt");
                try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_WRITE)) {
                    adapter.onStart();
                    adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                        @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                                @Override public void onWriteFinished(PageRange[] pages) {
                                    try {
                                        Files.readAllLines(document.toPath()).forEach(line -> System.out.println("  " + line));
                                    } catch (IOException error) {
                                        onWriteFailed(error.toString());
                                    }
                                }

                                @Override public void onWriteFailed(CharSequence error) {
                                    System.out.println("system print: failed, " + error);
                                }
                            });
                        }

                        @Override public void onLayoutFailed(CharSequence error) {
                            System.out.println("system print: failed, " + error);
                        }
                    }, null);
                    adapter.onFinish();
                } finally {
                    document.delete();
                }
            } catch (IOException error) {
                System.out.println("system print: failed, " + error);
            }
            return null;
        }
    }
}
