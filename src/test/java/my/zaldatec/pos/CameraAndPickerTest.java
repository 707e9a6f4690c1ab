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
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CameraAndPickerTest extends AppTest {
    private static File png(BufferedImage image) throws Exception {
        File file = File.createTempFile("image", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private static File code(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        return png(image);
    }

    private static File photo() throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 400; x++) image.setRGB(x, y, (x * 255 / 400) << 16 | (y * 255 / 300) << 8 | 90);
        return png(image);
    }

    private String barcode() {
        int seen = device.events().size();
        device.call("scanBarcode");
        return device.await(e -> e.startsWith("zaldatec-barcode") && device.events().indexOf(e) >= seen, 15_000);
    }

    @Test public void scansQrAndLinearCodesWithTheCamera() throws Exception {
        assertTrue(barcode().contains("Aucune caméra disponible"));
        device.camera(code("https://r.example/ticket/42", BarcodeFormat.QR_CODE, 300, 300));
        assertEquals("zaldatec-barcode {\"text\":\"https:\\/\\/r.example\\/ticket\\/42\",\"format\":\"QR_CODE\"}", barcode());
        device.camera(code("3017620422003", BarcodeFormat.EAN_13, 400, 150));
        assertEquals("zaldatec-barcode {\"text\":\"3017620422003\",\"format\":\"EAN_13\"}", barcode());
        device.camera(photo());
        device.giveUpMs = 300;
        assertEquals("zaldatec-barcode {\"cancelled\":true}", barcode());
    }

    @Test public void aDeniedCameraPermissionIsReported() throws Exception {
        device.camera(photo());
        device.allowPermissions = false;
        assertTrue(barcode().contains("Autorisation caméra refusée"));
    }

    @Test public void picksAPhotoAsAJpegDataUrl() throws Exception {
        device.pick = photo();
        device.call("pickImage");
        assertTrue(device.await("zaldatec-photo").startsWith("zaldatec-photo {\"dataUrl\":\"data:image\\/jpeg;base64,"));
        device.call("pickImage");
        device.await("zaldatec-photo {\"cancelled\":true}");
        device.pick = new File("/nonexistent/photo.png");
        device.call("pickImage");
        device.await("zaldatec-photo {\"ok\":false");
    }

    @Test public void theFileInputGetsTheChosenFileAndAnEarlierChooserIsAnsweredNull() throws Exception {
        File chosen = photo();
        device.pick = chosen;
        assertEquals("[" + Uri.fromFile(chosen) + "]", device.choose());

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
