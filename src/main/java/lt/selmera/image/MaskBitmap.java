package lt.selmera.image;

/**
 * MaskBitmap provides a single channel (byte per pixel) image buffer
 * with pixel random access.
 */
public final class MaskBitmap {

    // ------------------------
    // FIELDS
    int width,
            height;
    /**
     * Row-major storage: pixel (x, y) is at width * y + x, so with width 10, (3, 2) is index 23.
     * Coordinates are not range-checked.
     */
    byte[] pixels; // pixels

    public MaskBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new byte[width * height];
    }

    /**
     * Creates a copy of source bitmap.
     *
     * @param source Bitmap which contents to copy
     */
    public MaskBitmap(final MaskBitmap source) {
        this(source.width(), source.height());
        MaskOperations.copy(this, source);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public byte[] pixels() {
        return pixels;
    }

    public int getI(int x, int y) {
        return (width * y + x);
    }

    /**
     * Get pixel [0..255]
     */
    public int get(int x, int y) {
        // Masking undoes the sign of the byte: a stored -1 reads as 255.
        return (pixels[width * y + x] & 0xFF);
    }

    /**
     * Get pixel [0..255]
     */
    public int get(int index) {
        return (pixels[index] & 0xFF);
    }

    /**
     * Set pixel, clamped to [0..255]
     */
    public void set(int x, int y, int value) {
        // Clamping keeps, for example, 300 stored as 255; a plain byte cast would store 44.
        if (value > 255) {
            value = 255;
        }
        if (value < 0) {
            value = 0;
        }

        pixels[width * y + x] = (byte) value;
    }

    /**
     * Set pixel, clamped to [0..255]
     */
    public void set(int index, int value) {
        if (value > 255) {
            value = 255;
        }
        if (value < 0) {
            value = 0;
        }

        pixels[index] = (byte) value;
    }
}
