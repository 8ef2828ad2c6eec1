package lt.selmera.image;

import lt.selmera.util.ColorUtil;

/**
 * Static operations on RGB bitmaps: copy, fill, blur and overlay.
 */
public class BitmapOperations {

  /**
   * Copies contents of src to dst.
   */
  public static void copy (RGBBitmap dst, RGBBitmap src) {
    // Copies as many pixels as dst holds, so src must be at least as large as dst.
    System.arraycopy(src.pixels(), 0, dst.pixels(), 0, dst.pixels().length);
  }

  /**
   * Copies a region of src to dst.
   */
  public static void copy (RGBBitmap dst, int x, int y, RGBBitmap src, int x_, int y_, int w, int h) {
    int indexD = dst.width() * y + x;
    int indexS = src.width() * y_ + x_;
    
    // Width is clipped to what remains right of x_ in src and right of x in dst. Example: w 10,
    // src width 8, x_ 3, dst width 20, x 0 gives ww 5. Offsets must be non-negative, since only
    // the far edges are clipped.
    int ww = Math.min( Math.min( w, src.width()-x_ ), dst.width()-x );
    int hh = Math.min( Math.min( h, src.height()-y_ ), dst.height()-y );
    
    // A clipped size of zero or less copies nothing.
    for ( ; hh>0; --hh ) {
      System.arraycopy( src.pixels(), indexS, dst.pixels(), indexD, ww );
      indexS += src.width();
      indexD += dst.width();
    }
  }

  /**
   * Fill image with given color.
   * @param argb Color.
   */
  public static void fill (RGBBitmap dst, int argb) {
    fill( dst, 0, 0, dst.width(), dst.height(), argb );
  }
  
  /**
   * Fill image with given color.
   * @param x Leftmost pixels to be effected.
   * @param y Topmost pixels to be effected.
   * @param w Width of box to be effected.
   * @param h Height of image box to be effected.
   * @param argb Color.
   */
  public static void fill (RGBBitmap dst, int x, int y, int w, int h, int argb) {
    int pix[] = dst.pixels();
    int offset = dst.width() * y + x;

    // Fill first row.
    for ( int i=0; i<w; ++i ) {
      pix[offset+i] = argb;
    }
    // Copy first row downwards.
    for ( int j=1; j<h; ++j ) {
      // The region is not clipped and must lie inside the bitmap.
      System.arraycopy( pix, offset,  pix, (j+y) * dst.width() + x, w );
    }
  }

  /**
   * Returns blurred image.
   * @param r Radius of blur kernel.
   */
  public static RGBBitmap blur ( RGBBitmap dst, int r, int argbDefault ) {
    int r_[], g_[], b_[], a_[], i, j;
    
    int R_   = 2*r+1;
    int R2   = R_*R_;
    int w    = dst.width();
    int h    = dst.height();
    int w2   = w+R_-1;
    int h2   = h+R_-1;
    
    r_ = new int[R_];
    g_ = new int[R_];
    b_ = new int[R_];
    a_ = new int[R_];
    
    RGBBitmap newImage = new RGBBitmap( w2, h2 );
    
    for ( j=h2-1; j>=0; --j ) { // Iterate through all image rows
      
      // Clear blur kernel
      for ( int ii=0; ii<R_; ++ii ) {
        r_[ii] = g_[ii] = b_[ii] = a_[ii] = 0;
      }
      
      for ( i=w2-1; i>=0; --i ) { // iterate over row, right to left
        int A, R, G, B, a__, r__, g__, b__, i_, k, kk, ii;
        for ( ii=R_-1; ii>0; --ii ) { // Shift values
          r_[ii] = r_[ii-1];
          g_[ii] = g_[ii-1];
          b_[ii] = b_[ii-1];
          a_[ii] = a_[ii-1];
        }
        // Going right to left, slot k of the window holds the column sum for source column i + k -
        // 2r. Output column i therefore averages source columns i - 2r through i.
        i_ = i-r-r; // pixel index
        if ( i_ >= 0 && i_ < w ) {
          // Vertical sum of the source column.
          A = R = G = B = 0;
          for ( k=-r, kk=j+k-r; k<=r; ++k, ++kk ) {
            int argb = ( kk >= 0 && kk < h ) ? dst.get(i_,kk) : argbDefault;
            A += ColorUtil.alpha(argb);
            R += ColorUtil.red(argb);
            G += ColorUtil.green(argb);
            B += ColorUtil.blue(argb);
          }
          r_[0] = R;
          g_[0] = G;
          b_[0] = B;
          a_[0] = A;
        } else { // just shift and set to 0.
          r_[0] = g_[0] = b_[0] = a_[0] = 0;
        }
        // Horizontal sum over the kernel.
        r__ = g__ = b__ = a__ = 0;
        for ( k=0; k<R_; ++k ) {
          r__ += r_[k];
          g__ += g_[k];
          b__ += b_[k];
          a__ += a_[k];
        }
        // The divisor is always the full kernel area, and integer division truncates: a channel
        // sum of 100 with r 1 gives 11.
        newImage.set( i, j,
            ColorUtil.argb( a__/R2, r__/R2, g__/R2, b__/R2 )
            );
      }
    }
    
    return newImage;
  }

  /**
   * Overlay src image on dst image at given location.
   * 
   * @param src Image for overlay.
   * @param x Position x.
   * @param y Position y.
   * @param x_ Position x of src image.
   * @param y_ Position y of src image.
   * @param w Render size x.
   * @param h Render size y.
   */
  public static void overlay (RGBBitmap dst, int x, int y, RGBBitmap src, int x_, int y_, int w, int h ) {
    // Clipped to both bitmaps exactly as in the region copy.
    int ww = Math.min( Math.min( w, src.width()-x_ ), dst.width()-x );
    int hh = Math.min( Math.min( h, src.height()-y_ ), dst.height()-y );
    for ( --hh; hh >= 0; --hh ) {
      for ( int i=ww-1; i>=0; --i ) {
        int a = x+i;
        int b = y+hh;
        int argb0 = dst.get(a,b);
        int argb1 = src.get(x_+i,y_+hh);
        int alpha0 = ColorUtil.alpha(argb0);
        int alpha1 = ColorUtil.alpha(argb1);
        // Channels are weighted by src alpha and divided by 256. A fully opaque src channel of 255
        // therefore comes out as 255 * 255 / 256 = 254.
        int ialpha1 = ( 255 - alpha1 );
        dst.set(a,b,
            ColorUtil.argb(
                alpha0+alpha1,
                ColorUtil.red(argb0) * ialpha1 / 256 + ColorUtil.red(argb1) * alpha1 / 256,
                ColorUtil.green(argb0) * ialpha1 / 256 + ColorUtil.green(argb1) * alpha1 / 256,
                ColorUtil.blue(argb0) * ialpha1 / 256 + ColorUtil.blue(argb1) * alpha1 / 256
            ));
      }
    }
  }
  
}
