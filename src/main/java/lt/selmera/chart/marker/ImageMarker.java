package lt.selmera.chart.marker;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.android.stubs.java.awt.image.BufferedImage;
import lt.selmera.chart.android.stubs.javax.imageio.ImageIO;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Image marker draws image at position relative to 2D chart.
 * 
 * @see AbstractMarker
 * 
 */
public class ImageMarker extends AbstractMarker
{
	/**
	 * Source priority: an Image set directly, else imageURL, else imageStr.
	 */
	private static final long serialVersionUID = 1830976099917233458L;

	private Image image;

	private String imageStr;

	private URL imageURL;

	private int width = 6;

	private int height = 6;

	/**
	 * Set image marker dimension
	 * 
	 * @param width the width of marker
	 * @param height the height of the marker
	 */
	public void setMarkerSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * Get the marker dimensions
	 * 
	 * @return the width and height of the marker
	 */
	public Dimension getMarkerDimension()
	{
		return new Dimension(width, height);
	}

	/**
	 * Set image as file.
	 * 
	 * @param img
	 *            the image to load.
	 */
	public void setImage(String img)
	{
		// The other source is cleared so loadImage reads this one, and the cached image is dropped
		// so the next draw reloads.
		this.imageStr = img;
		this.imageURL = null;
		resetImage();
	}

	/**
	 * Set image as URL.
	 * 
	 * @param img
	 *            image as URL.
	 */
	public void setImage(URL img)
	{
		this.imageURL = img;
		this.imageStr = null;
		resetImage();
	}

	/**
	 * Set image directly using the Image object.
	 * 
	 * @param img
	 *            the image to use
	 */
	public void setImage(Image img)
	{
		// imageStr and imageURL are kept, so passing null here makes the next draw reload from the
		// earlier source.
		resetImage();
		this.image = img;
	}

	@Override
	public Rectangle2D getBounds()
	{
		Point2D ppl = projectedLocation;
		// Centred on the projected location; e.g. a 6x6 marker at (10, 10) spans 7 to 13 on both
		// axes.
		return new Rectangle2D(ppl.x - width / 2.0, ppl.y - height / 2.0, width, height);
	}

	private Image loadImage()
	{
		// Returns null when no source is set or reading fails, and the marker is then drawn
		// without an image.
		if (imageStr == null && imageURL == null) return null;
		BufferedImage img = null;
		try
		{
			if (imageURL != null) img = ImageIO.read(imageURL);
			else if (imageStr != null) img = ImageIO.read(new File(imageStr));
		}
		catch (IOException e)
		{
			img = null;
		}
		return img;
	}

	@Override
	public void draw(AbstractGraphics engine, SeriesPaintTags paintInfo, Style paintStyle)
	{
		if (!isVisible()) return;

		Rectangle2D bounds = getBounds();
		// Outside the clip nothing is loaded, painted or mapped.
		if (engine.getClipBounds().intersects(bounds))
		{
			// Loaded lazily on first visible draw; a failed load leaves image null and is retried
			// on each draw.
			if (image == null) image = loadImage();

			int imgWidth, imgHeight;
			double cx = projectedLocation.x, cy = projectedLocation.y;

			Color oldColor = engine.getColor();

			// Without a style background the fill uses the engine's current colour, which is
			// restored afterwards.
			if (paintStyle.getBackground(paintInfo) != null) engine.setColor(paintStyle.getBackground(paintInfo));
			Rectangle2D bounds2 = new Rectangle2D(cx - width / 2.0, cy - height / 2.0, width, height);
			engine.fill(bounds2);
			mapChartObject(paintInfo, bounds2);

			if (image != null)
			{
				imgWidth = width;
				imgHeight = height;
				engine.drawImage(image, cx - imgWidth / 2.0, cy - imgHeight / 2.0, imgWidth, imgHeight, null);
			}
			engine.setColor(oldColor);

			// One pixel narrower and shorter than the fill; e.g. a 6x6 marker outlines a 5x5
			// rectangle.
			bounds2 = new Rectangle2D(cx - width / 2.0, cy - height / 2.0, width - 1, height - 1);
			ShapePainter.paintOutline(engine, paintInfo, bounds2, paintStyle);
			mapChartObject(paintInfo, bounds2);
		}
	}

	protected void resetImage()
	{
		if (image != null)
		{
			// Flushed so the old image's resources are released before the reference is dropped.
			image.flush();
			image = null;
		}
	}
}
