/*
 * Stand-in for Google Play services, a part of a device that is not here: a plain replacement
 * written for this app from its callers.
 */
package com.google.android.gms.vision.barcode;

/** A barcode found in a frame. */
public class Barcode {
    /** Format set of BarcodeDetector.Builder.setBarcodeFormats: every format the decoder reads. */
    public static final int ALL_FORMATS = 0;

    /** The text the barcode encodes. */
    public String displayValue;
}
