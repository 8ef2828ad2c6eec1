/*
 * Stand-in for Google Play services, a part of a device that is not here: a plain replacement
 * written for this app from its callers.
 */
package com.google.android.gms.vision;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

/** One camera image handed to a Detector. */
public class Frame {

    private ByteBuffer imageData;
    private int width;
    private int height;

    private Frame() {
    }

    /** The image bytes; the first width * height bytes are the luminance (Y) plane. */
    public ByteBuffer getImageData() {
        return imageData;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * format: ImageFormat.NV21 (camera preview frames) or ImageFormat.YV12; both start with the
         * full-size Y plane, which is what detectors read.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
