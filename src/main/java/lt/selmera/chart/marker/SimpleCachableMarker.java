/*
 * Base for markers that can draw themselves once into an off-screen image and reuse that image on
 * later draws. Subclasses build cacheImage in their draw methods through the shared imageFactory.
 * While caching is on, this class drops the image whenever the marker size or the stylesheet
 * changes, so the next draw paints it again. The constructor registers the marker as a listener on
 * its style, and dispose removes it.
 */
package lt.selmera.chart.marker;

import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.android.stubs.java.awt.image.BufferedImage;
import lt.selmera.chart.style.Key;
import lt.selmera.chart.style.Stylesheet;
import lt.selmera.chart.style.StylesheetListener;

public abstract class SimpleCachableMarker extends AbstractMarker implements
		SymetricMarker, StylesheetListener {
	private static final long serialVersionUID = 8943066959700664088L;
	/**
	 * One factory shared by all instances and subclasses; it creates images with four bytes per
	 * pixel, including alpha.
	 */
	protected static final ImageFactory imageFactory = new BufferedImageFactory();

	/**
	 * Null means no image is cached; subclasses create it lazily on their next cached draw.
	 */
	protected Image cacheImage;

	protected double markerSize = 0;

	protected boolean cachingEnabled = false;

	/**
	 * Constructs an abstract marker.
	 */
	public SimpleCachableMarker() {
		super();
		style.addListener(this);
	}

	public void setCachingEnabled(final boolean cachingEnabled) {
		this.cachingEnabled = cachingEnabled;
	}

	public boolean isCachingEnabled() {
		return cachingEnabled;
	}

	public void stylesheetChanged(final Stylesheet stylesheet) {
		if (cachingEnabled) {
			resetCache();
		}
	}

	public void stylesheetKeyChanged(final Stylesheet stylesheet, final Key k) {
		if (cachingEnabled) {
			resetCache();
		}
	}

	/**
	 * The image is flushed before the reference is cleared, so the next cached draw builds a fresh
	 * one.
	 */
	protected void resetCache() {
		if (cacheImage != null) {
			cacheImage.flush();
			cacheImage = null;
		}
	}

	public void setMarkerSize(final double markerSize) {
		this.markerSize = markerSize;
		if (cachingEnabled) {
			resetCache();
		}
	}

	public double getMarkerSize() {
		return markerSize;
	}

	/**
	 * <p>
	 * Frees any resources that are being used by this object.
	 * </p>
	 */
	public void dispose() {
		super.dispose();
		style.removeListener(this);
		cacheImage = null;
	}

	public interface ImageFactory {
		Image createImage(int width, int height);
	}

	protected static final class BufferedImageFactory implements ImageFactory {
		public Image createImage(final int width, final int height) {
			// image type 6: 4 byte ABGR
			return new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		}
	}
}
