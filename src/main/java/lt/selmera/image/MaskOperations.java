package lt.selmera.image;

/**
 * Static operations on mask bitmaps: copy, fill, join into RGB and blur.
 */
public class MaskOperations {

    /**
     * Copies contents of src to dst.
     */
    public static void copy(MaskBitmap dst, MaskBitmap src) {
        // Copies as many bytes as dst holds, so src must be at least as large as dst.
        System.arraycopy(src.pixels(), 0, dst.pixels(), 0, dst.pixels().length);
    }

    /**
     * Copies a region of src to dst.
     */
    public static void copy(MaskBitmap dst, int x, int y, MaskBitmap src, int x_, int y_, int w, int h) {
        int indexD = dst.getI(x, y);
        int indexS = src.getI(x_, y_);

        // Width and height are clipped to both bitmaps' far edges; offsets must be non-negative.
        int ww = Math.min(Math.min(w, src.width() - x_), dst.width() - x);
        int hh = Math.min(Math.min(h, src.height() - y_), dst.height() - y);

        for (; hh > 0; --hh) {
            System.arraycopy(src.pixels(), indexS, dst.pixels(), indexD, ww);
            indexS += src.width();
            indexD += dst.width();
        }
    }

    /**
     * Fill image with given value.
     *
     * @param argb Value.
     */
    public static void fill(MaskBitmap dst, int argb) {
        fill(dst, 0, 0, dst.width(), dst.height(), argb);
    }

    /**
     * Fill image with given value.
     *
     * @param x Leftmost pixels to be effected.
     * @param y Topmost pixels to be effected.
     * @param w Width of box to be effected.
     * @param h Height of image box to be effected.
     * @param argb Value.
     */
    public static void fill(MaskBitmap dst, int x, int y, int w, int h, int argb) {
        byte pix[] = dst.pixels();
        int offset = dst.getI(x, y);

        // Fill first row.
        for (int i = 0; i < w; ++i) {
            // The value is cast without clamping, unlike set: 300 is stored as 44.
            pix[offset + i] = (byte) argb;
        }
        // Copy first row downwards.
        for (int j = 1; j < h; ++j) {
            // The region is not clipped and must lie inside the bitmap.
            System.arraycopy(pix, offset, pix, dst.getI(x, j + y), w);
        }
    }

    /**
     * The output size comes from the alpha mask. Every other mask must have at least as many
     * pixels, and pixels are paired by index.
     */
    public static RGBBitmap join(MaskBitmap aMaskBitmap, MaskBitmap rMaskBitmap, MaskBitmap gMaskBitmap, MaskBitmap bMaskBitmap) {
        RGBBitmap ret = new RGBBitmap(aMaskBitmap.width(), aMaskBitmap.height());

        for (int i = 0, size = ret.pixels().length; i < size; i++) {
            ret.setARGB(i, aMaskBitmap.get(i), rMaskBitmap.get(i), gMaskBitmap.get(i), bMaskBitmap.get(i));
        }

        return ret;
    }

    public static RGBBitmap join(MaskBitmap rMaskBitmap, MaskBitmap gMaskBitmap, MaskBitmap bMaskBitmap) {
        RGBBitmap ret = new RGBBitmap(rMaskBitmap.width(), rMaskBitmap.height());

        for (int i = 0, size = ret.pixels().length; i < size; i++) {
            ret.setRGB(i, rMaskBitmap.get(i), gMaskBitmap.get(i), bMaskBitmap.get(i));
        }

        return ret;
    }

    /**
     * Returns blurred image.
     *
     * @param r Radius of blur kernel.
     */
    public static MaskBitmap blur(MaskBitmap dst, int r, int valueDefault) {
        // Same box blur as the RGB version on one channel. The output is larger by 2r in each
        // dimension. Rows outside the source read as valueDefault, columns outside it contribute
        // zero, and the divisor is always the full kernel area.
        int r_[], i, j;

        int R_ = 2 * r + 1;
        int R2 = R_ * R_;
        int w = dst.width();
        int h = dst.height();
        int w2 = w + R_ - 1;
        int h2 = h + R_ - 1;

        r_ = new int[R_];

        MaskBitmap newImage = new MaskBitmap(w2, h2);

        for (j = h2 - 1; j >= 0; --j) { // Iterate through all image rows
            // Clear blur kernel
            for (int ii = 0; ii < R_; ++ii) {
                r_[ii] = 0;
            }

            for (i = w2 - 1; i >= 0; --i) { // iterate over row, right to left
                int r_pos, k, kk, ii;
                for (ii = R_ - 1; ii > 0; --ii) { // Shift values
                    r_[ii] = r_[ii - 1];
                }
                int i_ = i - r - r; // pixel index
                if (i_ >= 0 && i_ < w) {
                    // Vertical sum of the source column.
                    r_pos = 0;
                    for (k = -r, kk = j + k - r; k <= r; ++k, ++kk) {
                        int argb = (kk >= 0 && kk < h) ? dst.get(i_, kk) : valueDefault;
                        r_pos += argb;
                    }
                    r_[0] = r_pos;
                } else { // just shift and set to 0.
                    r_[0] = 0;
                }
                // Horizontal sum over the kernel.
                r_pos = 0;
                for (k = 0; k < R_; ++k) {
                    r_pos += r_[k];
                }
                // set clamps the average to 0..255, so a valueDefault outside that range cannot
                // wrap.
                newImage.set(i, j, r_pos / R2);
            }
        }

        return newImage;
    }
}
