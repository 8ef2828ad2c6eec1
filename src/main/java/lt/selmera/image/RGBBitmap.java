/*
 * Stores an image as a row-major int array of packed pixels: alpha in bits 24-31, red in 16-23,
 * green in 8-15 and blue in 0-7, as the channel accessors show. Pixels are addressed either by (x,
 * y) through getI or by linear index. Bulk writes convert source samples through a ColorModel, and
 * the mask methods move one byte per pixel to and from a MaskBitmap. The two float getters blend
 * four neighbouring pixels bilinearly, and no method checks bounds.
 */
package lt.selmera.image;

import lt.selmera.chart.android.stubs.java.awt.image.ColorModel;
import lt.selmera.util.ColorUtil;

public final class RGBBitmap
{
    final int width;

    final int height;

    final int [] pixels;

    public RGBBitmap(int width, int height)
    {
        this.width = width;
        this.height = height;
        // Every pixel starts as 0. The size is an int product, so it must not overflow, and a
        // negative result makes the allocation throw.
        this.pixels = new int [width * height];
    }

    public RGBBitmap(RGBBitmap bmp)
    {
        this(bmp.width(), bmp.height());
        // The this(...) call sizes the target from the source first, so the copy has matching
        // dimensions.
        BitmapOperations.copy(this, bmp);
    }
    
    /**
     * Copies a w-by-h block from rgbs into this bitmap with its top-left corner at (x, y), passing
     * each sample through mdl.getRGB. ofs is the index of the first source sample and line is the
     * source row stride.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel mdl, int [] rgbs, int ofs, int line)
    {
        int res = y * width + x;

        for(int ky = 0; ky < h; ky++){
            for(int kx = 0; kx < w; kx++){
                pixels[res++] = mdl.getRGB(rgbs[ofs++]);
            }
            // Skips the rest of the destination row and of the source row. With width 10, x 2 and
            // w 3, res goes 12, then 15, then 22, which is column 2 of the next row; ofs likewise
            // lands on the previous source row start plus line.
            res += width - w;
            ofs += line - w;
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel mdl, byte [] rgbs, int ofs, int line)
    {
        int res = y * width + x;

        for(int ky = 0; ky < h; ky++){
            for(int kx = 0; kx < w; kx++){
                // The mask turns a signed byte into 0-255, so byte -1 becomes index 255 rather
                // than a negative index.
                pixels[res++] = mdl.getRGB(rgbs[ofs++] & 0xFF);
            }
            res += width - w;
            ofs += line - w;
        }
    }

    public int validateX(int x)
    {
        if(x < 0) x = 0;

        // Clamps to the range 0..width inclusive; a large x comes back as width itself, one past
        // the last column.
        return x > width() ? width(): x;
    }

    public int validateY(int y)
    {
        if(y < 0) y = 0;

        return y > height() ? height(): y;
    }

    public int width()
    {
        return width;
    }
    
    public int height()
    {
        return height;
    }

    /**
     * Returns the live array, not a copy, so writes through it change this bitmap.
     */
    public int [] pixels()
    {
        return pixels;
    }

    public void get(int ofs, int [] rgb)
    {
        // Copies rgb.length pixels starting at linear index ofs; the run may cross row ends.
        System.arraycopy(pixels, ofs, rgb, 0, rgb.length);
    }

    public void set(int ofs, int [] rgb)
    {
        System.arraycopy(rgb, 0, pixels, ofs, rgb.length);
    }

    public void setAlphaMask(MaskBitmap mask)
    {
        for(int i = 0; i < pixels.length; i++){
            // Keeps the low 24 colour bits and puts the mask value read at the same linear index
            // into the alpha byte. The mask must cover width*height entries, and values above 255
            // would lose bits in the shift.
            pixels[i] = pixels[i] & 0xFFFFFF | mask.get(i) << 24;
        }
    }

    public MaskBitmap getAlphaMask()
    {
        MaskBitmap mask = new MaskBitmap(width, height);

        for(int i = pixels.length - 1; i >= 0; i--){
            mask.set(i, ColorUtil.alpha(pixels[i]) & 0xFF);
        }

        return mask;
    }

    public MaskBitmap getGrayMask()
    {
        MaskBitmap mask = new MaskBitmap(width, height);

        for(int i = pixels.length - 1; i >= 0; i--){
            mask.set(i, ColorUtil.gray(pixels[i]) & 0xFF);
        }

        return mask;
    }
    
    public int getI(int x, int y)
    {
        // No check is made, so an x past the right edge addresses a pixel in the next row.
        return y * width + x;
    }
    
    public int get(int x, int y)
    {
        return pixels[getI(x, y)];
    }
    
    public int get(int i)
    {
        return pixels[i];
    }
    
    /**
     * Weights red, green and blue of pixels (xl,yl), (xl+1,yl), (xl,yl+1) and (xl+1,yl+1); alpha
     * is not read. For (2.25, 3.5) the weights are 0.375, 0.125, 0.375 and 0.125, summing to 1.
     * Channels are truncated by the int cast, and the reads need xl below width-1 and yl below
     * height-1.
     */
    public int get(float xs, float ys)
    {
        int xl = (int) xs;
        int yl = (int) ys;

        float xd = xs - xl;
        float yd = ys - yl;

        xs = 1 - xd;
        ys = 1 - yd;

        float d00 = xs * ys;
        float d01 = xs * yd;
        float d10 = ys * xd;
        float d11 = xd * yd;

        int i = width * yl + xl;

        int a = pixels[i];
        int b = pixels[i + 1];
        int c = pixels[i + width];
        int d = pixels[i + width + 1];

        return ColorUtil.rgb(
                (int) (d00 * ColorUtil.red(a) + d10 * ColorUtil.red(b) + d01 * ColorUtil.red(c) + d11 * ColorUtil.red(d)),
                (int) (d00 * ColorUtil.green(a) + d10 * ColorUtil.green(b) + d01 * ColorUtil.green(c) + d11 * ColorUtil.green(d)),
                (int) (d00 * ColorUtil.blue(a) + d10 * ColorUtil.blue(b) + d01 * ColorUtil.blue(c) + d11 * ColorUtil.blue(d))
        );
    }

    /**
     * Uses the same blend as get(float, float), but also weights the alpha channel and packs the
     * result with ColorUtil.argb.
     */
    public int getA(float xs, float ys)
    {
        int xl = (int) xs;
        int yl = (int) ys;

        float xd = xs - xl;
        float yd = ys - yl;

        xs = 1 - xd;
        ys = 1 - yd;

        float d00 = xs * ys;
        float d01 = xs * yd;
        float d10 = ys * xd;
        float d11 = xd * yd;

        int i = width * yl + xl;

        int a = pixels[i];
        int b = pixels[i + 1];
        int c = pixels[i + width];
        int d = pixels[i + width + 1];

        return ColorUtil.argb(
                (int) (d00 * ColorUtil.alpha(a) + d10 * ColorUtil.alpha(b) + d01 * ColorUtil.alpha(c) + d11 * ColorUtil.alpha(d)),
                (int) (d00 * ColorUtil.red(a) + d10 * ColorUtil.red(b) + d01 * ColorUtil.red(c) + d11 * ColorUtil.red(d)),
                (int) (d00 * ColorUtil.green(a) + d10 * ColorUtil.green(b) + d01 * ColorUtil.green(c) + d11 * ColorUtil.green(d)),
                (int) (d00 * ColorUtil.blue(a) + d10 * ColorUtil.blue(b) + d01 * ColorUtil.blue(c) + d11 * ColorUtil.blue(d))
        );
    }
    
    public void set(int x, int y, int i)
    {
        pixels[getI(x, y)] = i;
    }
    
    public void set(int i, int rgb)
    {
        pixels[i] = rgb;
    }
    
    public int red(int x, int y)
    {
        return pixels[getI(x, y)] >> 16 & 0xff;
    }
    
    public int red(int i)
    {
        return pixels[i] >> 16 & 0xff;
    }
    
    public int green(int x, int y)
    {
        return pixels[getI(x, y)] >> 8 & 0xff;
    }
    
    public int green(int i)
    {
        return pixels[i] >> 8 & 0xff;
    }
    
    public int blue(int x, int y)
    {
        return pixels[getI(x, y)] & 0xff;
    }
    
    public int blue(int i)
    {
        return pixels[i] & 0xff;
    }
    
    public int alpha(int x, int y)
    {
        // The arithmetic shift copies the sign bit upward and & 0xff removes it, so alpha values
        // 128-255 do not come out negative.
        return pixels[getI(x, y)] >> 24 & 0xff;
    }
    
    public int alpha(int i)
    {
        return pixels[i] >> 24 & 0xff;
    }
    
    public void setRGB(int x, int y, int r, int g, int b)
    {
        pixels[getI(x, y)] = ColorUtil.rgb(r,  g, b);
    }
    
    public void setRGB(int i, int r, int g, int b)
    {
        pixels[i] = ColorUtil.rgb(r,  g, b);
    }
    
    public void setARGB(int x, int y, int a, int r, int g, int b)
    {
        pixels[getI(x, y)] = ColorUtil.argb(a, r,  g, b);
    }
    
    public void setARGB(int i, int a, int r, int g, int b)
   {
       pixels[i] = ColorUtil.argb(a, r,  g, b);
   }
}
