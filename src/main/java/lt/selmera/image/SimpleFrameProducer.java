package lt.selmera.image;

/**
 * Producer of one fixed frame: each consumer receives it when it is added.
 */
public class SimpleFrameProducer extends AbstractFrameProducer {

	protected RGBBitmap frame;

	public SimpleFrameProducer(RGBBitmap frame) {
		this.frame = frame;
	}

	@Override
	public void addConsumer(FrameConsumer frameConsumer) {
		if (isConsumer(frameConsumer)) return;
		super.addConsumer(frameConsumer);
		if (frame != null) frameConsumer.updateFrame(frame);
	}
}
