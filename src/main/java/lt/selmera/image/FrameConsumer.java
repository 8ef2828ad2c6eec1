package lt.selmera.image;

/**
 * Receives the frames of a FrameProducer it is registered with.
 */
public interface FrameConsumer {

	void updateFrame(RGBBitmap frame);
}
