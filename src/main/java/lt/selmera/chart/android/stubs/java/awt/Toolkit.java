/*
 * Supplies images and the screen size on Android. URL and string sources go through ImageIO.read,
 * producers build an Image directly, and the screen size comes from the WindowManager of the
 * context that ImageIO holds.
 */
package lt.selmera.chart.android.stubs.java.awt;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.net.URL;

import lt.selmera.chart.android.stubs.java.awt.image.ImageProducer;
import lt.selmera.chart.android.stubs.javax.imageio.ImageIO;

public class Toolkit {

	/**
	 * Returns a new instance on each call; the class holds no state.
	 */
	public static Toolkit getDefaultToolkit() {
		return new Toolkit();
	}

	public Image getImage(URL url) throws HeadlessException {
		// An IOException is printed, then replaced by a HeadlessException with no cause attached.
		try {
			return ImageIO.read(url);
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new HeadlessException();
		}
	}
	
	public Image getImage(String url) throws HeadlessException {
		return createImage(url);
	}
	
	public Dimension getScreenSize() {
		// Needs a context set on ImageIO beforehand; without one, an IllegalArgumentException is
		// thrown.
		Context context = ImageIO.getContext();
		if (context == null) {
			throw new IllegalArgumentException("Current activity is not set.");
		}
		Display display =  ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return new Dimension(display.getWidth(), display.getHeight());
	}

	public Image createImage(String url) throws HeadlessException {
		try {
			return ImageIO.read(url);
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new HeadlessException();
		}		
	}

	public Image createImage(ImageProducer producer) {
		return new Image(producer);
	}

	/**
	 * Always returns null.
	 */
	public Cursor createCustomCursor(Image cursor,  Point hotSpot, String name) {
		return null;
	}
}
