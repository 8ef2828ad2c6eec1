/*
 * Holds an image as a keyed style entry and makes it serializable by writing the image itself as
 * JPEG bytes to the object stream. writeObject encodes through ImageIO only when the image is a
 * BufferedImage, and writes nothing for any other image. readObject decodes whatever ImageIO reads
 * back from the stream and stores it as the image.
 */
package lt.selmera.chart.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.android.stubs.java.awt.image.BufferedImage;
import lt.selmera.chart.android.stubs.javax.imageio.ImageIO;
import lt.selmera.chart.android.stubs.javax.imageio.stream.MemoryCacheImageInputStream;
import lt.selmera.chart.android.stubs.javax.imageio.stream.MemoryCacheImageOutputStream;
import lt.selmera.chart.style.Entry;
import lt.selmera.chart.style.Key;

/**
 * Wraps the buffered image and makes it serializable
 * 
 * 
 */
public class BufferedImageWrapper extends Entry implements Serializable {

	private Image image = null;

	public BufferedImageWrapper(Key key) {
		super(key);
	}
	public BufferedImageWrapper(Key key, Image image) {
		this(key);		
		setImage(image);		
	}
	public BufferedImageWrapper(Image image) {
		// Uses a default key named "image" with an empty second part.
		this(new Key("image", ""), image); //$NON-NLS-1$
	}
	/**
	 * @return Returns the image.
	 */
	public Image getImage() {
		return this.image;
	}
	/**
	 * @param image The image to set.
	 */
	public void setImage(Image image) {
		this.image = image;
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		if (this.image instanceof BufferedImage) {
			// The image is encoded as lossy JPEG, so the pixels read back can differ from the ones
			// written.
			ImageIO.write((BufferedImage)this.getImage(),
				  "jpg", //$NON-NLS-1$
				  new MemoryCacheImageOutputStream(out));
		}
	}
	private void readObject(ObjectInputStream in) throws IOException {
	    // Reads the image back from the stream and stores it through setImage.
	    this.setImage (ImageIO.read(new MemoryCacheImageInputStream(in)));
	}
	public void dispose() {
		// Clears both the image and the inherited key.
		this.image = null;
		this.key = null;
	}
}
