package lt.selmera.image;

import java.util.Hashtable;

import lt.selmera.chart.android.stubs.java.awt.image.ColorModel;
import lt.selmera.chart.android.stubs.java.awt.image.ImageConsumer;
import lt.selmera.chart.android.stubs.java.awt.image.ImageProducer;

/**
 * Turns ImageConsumer callbacks into RGBBitmap frames for FrameConsumers, running production only
 * while it has consumers.
 */
public class FrameGrabber extends AbstractFrameProducer
  implements ImageConsumer, FrameProducer {

  // fields to store intermediate process
  protected RGBBitmap frame = null;
  protected RGBBitmap completeFrame = null;

  // producer
  protected ImageProducer source;

  // state
  protected boolean grabbing = false;
  protected boolean singleFrame = false;

  public FrameGrabber(ImageProducer imageProducer) {
    this.source = imageProducer;
  }

  public void addConsumer(final FrameConsumer frameConsumer) {
    // Returning early keeps an already registered consumer from getting the cached frame again or
    // restarting production.
    if (isConsumer(frameConsumer)) {
      return;
    }

    super.addConsumer(frameConsumer);

    // A consumer that joins late receives the last completed frame at once.
    if (completeFrame != null) {
      frameConsumer.updateFrame(completeFrame);
    }

    // Once a static image has completed, the cached frame is all there is, so production is not
    // restarted.
    if (singleFrame && completeFrame != null) {
      return;
    }

    startGrabbing();
  }

  /**
   * Creates the frame buffer of the given size.
   */
  public void setDimensions(int width, int height) {
    // Replaces the buffer that the setPixels calls write into.
    frame = new RGBBitmap(width, height );
  }

  /**
   * A rectangle of the specified colormodel and pixels.
   * <p>
   * This method may be called more than once to deliver the pixels
   * of the source image incrementally in top-down, left-to-right
   * order.  Each call may update only a subset of the pixels which
   * have changed since previous calls.
   */
  public void setPixels(int x, int y, int w, int h,
                        ColorModel model,
                        int[] pixels, int off, int scansize) {
    frame.setPixels(x, y, w, h, model, pixels, off, scansize);
  }

  /**
   * A rectangle of the specified colormodel and pixels.
   * <p>
   * This method may be called more than once to deliver the pixels
   * of the source image incrementally in top-down, left-to-right
   * order.  Each call may update only a subset of the pixels which
   * have changed since previous calls.
   */
  public void setPixels(int x, int y, int w, int h,
                        ColorModel model,
                        byte pixels[], int off, int scansize) {
    frame.setPixels(x, y, w, h, model, pixels, off, scansize);
  }

  /**
   * The image is done generating.
   */
  public void imageComplete(int status) {
    switch (status) {
      case 1: // error
      case 4: // aborted
        // On error or abort the cached frames are dropped and consumers are sent null.
        frame = null;
        completeFrame = null;
        stopGrabbing();
        updateConsumers(null);
        break;
      case 2: // single frame done
        // completeFrame shares the buffer with frame, so later setPixels calls write into what
        // consumers were given until setDimensions replaces it.
        completeFrame = frame;
        updateConsumers(frame);
        break;
      case 3: // static image done
        // singleFrame stays set, so later consumers are served from the cache without restarting
        // production.
        singleFrame = true;
        completeFrame = frame;
        stopGrabbing();
        updateConsumers(completeFrame);
        break;
      default:
        break;
    }
  }

  protected void startGrabbing() {
    // The flag keeps startProduction from being called again while production is already running.
    if (grabbing) {
      return;
    }
    grabbing = true;
    source.startProduction(this);
  }

  protected void stopGrabbing() {
    if (!grabbing) {
      return;
    }
    grabbing = false;
    source.removeConsumer(this);
  }

  protected void updateConsumers(final RGBBitmap image) {
    super.updateConsumers(image);
    // With no consumers left, production stops and the cached frame is dropped, except for a
    // static image, which stays cached for later consumers.
    synchronized (frameConsumers) {
      if (frameConsumers.isEmpty()) {
        // no consumers then dump object
        stopGrabbing();
        if (!singleFrame) {
          completeFrame = null;
        }
      }
    }
  }

  //------------------------
  // Unhandled Info

  public void setColorModel(ColorModel model) {
    // ignore color model
  }

  public void setHints(int hintflags) {
    // ignore hints
  }

  public void setProperties(Hashtable<?, ?> props) {
    // ignore properties
  }

}
