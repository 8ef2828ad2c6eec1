package lt.selmera.image;

import java.util.ArrayList;

/**
 *
 * Implements FrameProducer interface. Use this to attach consumers (FrameConsumer)
 * and notify them of updates to frame.
 */
public abstract class AbstractFrameProducer implements FrameProducer {

  /**
   * Every access to the list synchronizes on the list itself; subclasses must take the same lock.
   */
  protected final ArrayList<FrameConsumer> frameConsumers = new ArrayList<FrameConsumer>();

  /**
   * Is frame consumer registered with this producer.
   * @param frameConsumer consumer to look up.
   * @return true - registered, false - not registered
   */
  public boolean isConsumer(final FrameConsumer frameConsumer) {
    synchronized (frameConsumers) {
      return frameConsumers.contains(frameConsumer);
    }
  }

  public void addConsumer(final FrameConsumer frameConsumer) {
    synchronized (frameConsumers) {
      // Duplicates are ignored, so each consumer receives each frame once.
      if (!frameConsumers.contains(frameConsumer)) {
        frameConsumers.add(frameConsumer);
      }
    }
  }

  public void removeConsumer(final FrameConsumer frameConsumer) {
    synchronized (frameConsumers) {
      frameConsumers.remove(frameConsumer);
    }
  }

  /**
   * The list is copied under the lock and callbacks run outside it. This lets a consumer add or
   * remove consumers from updateFrame. The most recently added consumer is notified first.
   */
  protected void updateConsumers(final RGBBitmap image) {
    FrameConsumer consumers[];
    synchronized (frameConsumers) {
      consumers = new FrameConsumer[frameConsumers.size()];
      consumers = frameConsumers.toArray(consumers);
    }
    for (int i = consumers.length - 1; i >= 0; i--) {
      consumers[i].updateFrame(image);
    }
  }
}
