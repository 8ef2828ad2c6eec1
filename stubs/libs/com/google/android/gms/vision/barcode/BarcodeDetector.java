/*
 * Stand-in for Google Play services, a part of a device that is not here: a plain replacement
 * written for this app from its callers.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

/** Decodes barcodes (QR codes and the other formats ZXing reads) from a frame's luminance. */
public class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
    }

    @Override
    protected synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getWidth();
        int height = frame.getHeight();
        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(
                luminanceBytes(frame.getImageData(), width * height), width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(luminance)));
            Barcode barcode = new Barcode();
            barcode.displayValue = result.getText();
            found.put(0, barcode);
        } catch (ReaderException e) {
            // No readable barcode in this frame.
        } finally {
            reader.reset();
        }
        return found;
    }

    /** The bytes from the buffer's position on, without copying when the buffer wraps an array. */
    private static byte[] luminanceBytes(ByteBuffer data, int length) {
        if (data.hasArray() && data.arrayOffset() + data.position() == 0) {
            return data.array();
        }
        byte[] bytes = new byte[length];
        data.duplicate().get(bytes);
        return bytes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Only Barcode.ALL_FORMATS is asked for, and the decoder reads all formats it knows. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
