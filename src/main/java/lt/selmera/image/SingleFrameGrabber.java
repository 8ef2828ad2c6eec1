/*
 * Takes a single frame from an ImageProducer and serves it as a fixed frame. The static grab
 * attaches a blocking consumer to a FrameGrabber, waits for the first non-null frame and detaches
 * it. addConsumer grabs once into the inherited frame before registering.
 */
package lt.selmera.image;

import lt.selmera.chart.android.stubs.java.awt.image.ImageProducer;

public class SingleFrameGrabber extends SimpleFrameProducer
{
    
    public static RGBBitmap grab(ImageProducer producer) throws InterruptedException
    {
        FrameGrabber grabber = new FrameGrabber(producer);
    	SimpleFameConsumer consumer = new SimpleFameConsumer();
    	grabber.addConsumer(consumer);
    	RGBBitmap frame = consumer.getFrame(); 
    	grabber.removeConsumer(consumer);
    	return frame;
    }
    
    protected ImageProducer source;

    public SingleFrameGrabber(ImageProducer source)
    {
        super(null);
        this.source = source;
    }

    public void addConsumer(FrameConsumer consumer)
    {
        try{
            if(frame == null) frame = grab(source);
        }
        catch (InterruptedException iex)
        {
            // Restores the interrupt flag; the consumer is then left unregistered.
            Thread.currentThread().interrupt();
            return;
        }
        super.addConsumer(consumer);
    }
    
    private static class SimpleFameConsumer implements FrameConsumer{
		RGBBitmap frame = null;
		public synchronized void updateFrame(RGBBitmap frame) {
			this.frame = frame;
			notify();
		}
		
		public synchronized RGBBitmap getFrame() throws InterruptedException{
			// The loop also covers spurious wakeups and null updates.
			while (frame == null)
				wait();
			return frame;
		}
	}
}
