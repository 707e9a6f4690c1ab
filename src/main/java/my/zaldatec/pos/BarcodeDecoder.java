package my.zaldatec.pos;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/** Decodes a luma frame, trying the upright orientation then one rotation. */
public final class BarcodeDecoder {
    private BarcodeDecoder() { }

    /**
     * @param luma luma plane of a preview frame
     * @return the first barcode/QR found, or null
     */
    public static Result decodeFrame(final byte[] luma, final int width, final int height) {
        // Guard against a buffer smaller than the given size - never index beyond what we have
        if (width <= 0 || height <= 0 || (long) width * height > luma.length) return null;
        final Result direct = decode(luma, width, height);
        if (direct != null) return direct;
        // Rotates 90° clockwise, so that a barcode held vertically reads horizontally. With width
        // 4 and height 2, pixel (0,0) lands at index 0*2+1 = 1, the top-right of a 2-wide image.
        final byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - y - 1)] = luma[y * width + x];
            }
        }
        // Width and height swap to match the rotated buffer.
        return decode(rotated, height, width);
    }

    private static Result decode(final byte[] data, final int width, final int height) {
        // A fresh reader per call keeps the two decode attempts from sharing state.
        final MultiFormatReader reader = new MultiFormatReader();
        final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            final PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (final ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
