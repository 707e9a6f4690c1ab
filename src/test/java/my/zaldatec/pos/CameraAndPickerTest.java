/*
 * Drives the camera scanner and the photo picker on the device with images made on the fly. The
 * scanner gets QR and EAN-13 codes from ZXing, a gradient photo with no code, or no camera at all.
 * Both barcode() and picked() note the event count before their call, so await only matches an
 * event raised after it and never one from an earlier step. A last test checks that the WebView's
 * file chooser hands back the chosen URI and that a new chooser answers the one still open.
 */
package my.zaldatec.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebChromeClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import device.Device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

public class CameraAndPickerTest extends AppTest {
    /**
     * Writes the image to a temporary PNG, which the device can then be given as a camera frame or
     * a picked file.
     */
    private static File png(BufferedImage image) throws Exception {
        File file = File.createTempFile("image", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Draws the encoded matrix one pixel per module, black for set bits and white elsewhere.
     */
    private static File code(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        return png(image);
    }

    private static File photo() throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Red rises across x and green down y over a fixed blue of 90, so the frame has detail but
        // no code. At x=200 the red is 200*255/400 = 127.
        for (int y = 0; y < 300; y++) for (int x = 0; x < 400; x++) image.setRGB(x, y, (x * 255 / 400) << 16 | (y * 255 / 300) << 8 | 90);
        return png(image);
    }

    private String barcode() {
        int seen = device.events().size();
        device.call("scanBarcode");
        // indexOf finds the first equal event, so an event is only taken if it sits at or past the
        // count seen before the call.
        return device.await(e -> e.startsWith("zaldatec-barcode") && device.events().indexOf(e) >= seen, 15_000);
    }

    @Test public void scansQrAndLinearCodesWithTheCamera() throws Exception {
        // Before any camera is set, the scan answers with the no-camera message.
        assertTrue(barcode().contains("Aucune caméra disponible"));
        device.camera(code("https://r.example/ticket/42", BarcodeFormat.QR_CODE, 300, 300));
        // org.json escapes "/" as "\/", hence the escaped URL in the expected event.
        assertEquals("zaldatec-barcode {\"text\":\"https:\\/\\/r.example\\/ticket\\/42\",\"format\":\"QR_CODE\"}", barcode());
        device.camera(code("3017620422003", BarcodeFormat.EAN_13, 400, 150));
        assertEquals("zaldatec-barcode {\"text\":\"3017620422003\",\"format\":\"EAN_13\"}", barcode());
        device.camera(photo());
        // Shortens how long a scan waits on a frame with no code before it reports cancelled.
        device.giveUpMs = 300;
        assertEquals("zaldatec-barcode {\"cancelled\":true}", barcode());
    }

    @Test public void aDeniedCameraPermissionIsReported() throws Exception {
        device.camera(photo());
        device.allowPermissions = false;
        assertTrue(barcode().contains("Autorisation caméra refusée"));
    }

    private String picked(File file) {
        int seen = device.events().size();
        device.pick = file;
        device.call("pickImage");
        return device.await(e -> e.startsWith("zaldatec-photo") && device.events().indexOf(e) >= seen, 15_000);
    }

    @Test public void picksAPhotoShrunkAsAJpegDataUrl() throws Exception {
        BufferedImage large = new BufferedImage(2400, 3600, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 3600; y++) for (int x = 0; x < 2400; x++) large.setRGB(x, y, x < 1200 ? 0xd02020 : 0x2020d0);
        // The sent image is 600x900, a quarter of 2400x3600 on each side. Its x=100 maps to about
        // 400 in the source, inside the red half below 1200, and x=500 maps to about 2000, inside
        // the blue half.
        String dataUrl = new JSONObject(picked(png(large)).substring("zaldatec-photo ".length())).getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1))));
        assertEquals(600, sent.getWidth());
        assertEquals(900, sent.getHeight());
        assertTrue("left half red", (sent.getRGB(100, 450) >> 16 & 0xff) > 150);
        assertTrue("right half blue", (sent.getRGB(500, 450) & 0xff) > 150);
        // A null pick cancels. A file that is not an image gives "Image illisible", and a missing
        // file gives ok false.
        assertEquals("zaldatec-photo {\"cancelled\":true}", picked(null));
        File text = File.createTempFile("notes", ".txt");
        Files.writeString(text.toPath(), "not a picture");
        assertTrue(picked(text).contains("Image illisible"));
        assertTrue(picked(new File("/nonexistent/photo.png")).startsWith("zaldatec-photo {\"ok\":false"));
    }

    @Test public void theFileInputGetsTheChosenFileAndAnEarlierChooserIsAnsweredNull() throws Exception {
        File chosen = photo();
        device.pick = chosen;
        assertEquals("[" + Uri.fromFile(chosen) + "]", device.choose());

        // Opening a second chooser while the first is open answers the first with null at once.
        // The second gets null after the pump, once the picker is cancelled.
        WebChromeClient client = shadowOf(device.web()).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        client.onShowFileChooser(device.web(), first::add, Device.fileInput());
        client.onShowFileChooser(device.web(), second::add, Device.fileInput());
        assertEquals(1, first.size());
        assertNull(first.get(0));
        device.pump(100);
        assertNull("the picker was cancelled", second.get(0));
    }
}
