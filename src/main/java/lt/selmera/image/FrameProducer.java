package lt.selmera.image;

/**
 * Hands its frames to the registered consumers.
 */
public interface FrameProducer {

	void addConsumer(FrameConsumer frameConsumer);

	void removeConsumer(FrameConsumer frameConsumer);

	boolean isConsumer(FrameConsumer frameConsumer);
}
