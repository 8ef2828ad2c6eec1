package lt.selmera.chart.android.stubs.java.awt.image;

/**
 * A source of image pixels that delivers them to its registered ImageConsumers.
 */
public interface ImageProducer {

	void addConsumer(ImageConsumer ic);

	boolean isConsumer(ImageConsumer ic);

	void removeConsumer(ImageConsumer ic);

	/**
	 * Registers ic and starts sending it the image.
	 */
	void startProduction(ImageConsumer ic);
}
