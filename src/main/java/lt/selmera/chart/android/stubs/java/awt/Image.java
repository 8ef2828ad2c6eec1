/*
 * Wraps an Android Bitmap behind an image API with pixel access, scaling and drawing. Pixels can
 * also come from an ImageProducer: the producer constructor hands an inner Consumer to the
 * producer. That Consumer gathers the pushed pixels into an int array, and on completion setImage
 * copies them into an ARGB_8888 bitmap. In the other direction, getSource lazily builds an
 * OffScreenImageSource that streams this bitmap row by row to one consumer. Most accessors
 * dereference bitmap directly, so they need it to be set.
 */
package lt.selmera.chart.android.stubs.java.awt;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Hashtable;

import lt.selmera.chart.android.stubs.java.awt.image.ColorModel;
import lt.selmera.chart.android.stubs.java.awt.image.ImageConsumer;
import lt.selmera.chart.android.stubs.java.awt.image.ImageObserver;
import lt.selmera.chart.android.stubs.java.awt.image.ImageProducer;

public class Image {

	public static final int SCALE_SMOOTH = 4;

	public static final int SCALE_AREA_AVERAGING = 16;

	protected Bitmap bitmap;

	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * bitmap stays null until the producer reports completion through the Consumer. The producer
	 * is also kept, so getSource returns it instead of building an off-screen source.
	 */
	protected Image(ImageProducer producer) {
		this.producer = producer;
		producer.startProduction(new Consumer());
	}

	protected Image(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * filter is forwarded to Bitmap.createScaledBitmap, and the result is a new bitmap rather than
	 * the source one.
	 */
	protected Image(Bitmap bitmap, int dstWidth, int dstHeight, boolean filter) {
		this.bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight,
				filter);
	}

	protected void setImage(int width, int height, int[] pixels) {
		// The null check comes first, so an image built from a producer, which has no bitmap yet,
		// never calls getWidth on null. A bitmap of the same size is reused and overwritten.
		// pixels must hold at least width*height values, read with a row stride of width.
		if (bitmap == null || width != getWidth() || height != getHeight()) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		setRGB(0, 0, width, height, pixels, 0, width);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * The observer here, and the object below, are ignored; sizes are read straight from the
	 * bitmap.
	 */
	public int getWidth(ImageObserver observer) {
		return bitmap.getWidth();
	};

	public int getHeight(Object object) {
		return bitmap.getHeight();
	};

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public Image getScaledInstance(int width, int height, int flags) {
		// & binds tighter than |, so the test is (flags & 4) | (flags & 16). For example, flags 16
		// gives 16 and turns filtering on, while flags 1 gives 0 and a plain resize.
		return new Image(bitmap, width, height,
				(flags & SCALE_SMOOTH | (flags & SCALE_AREA_AVERAGING)) != 0);
	}

	public Graphics2D getGraphics() {
		// Each call wraps the bitmap in a fresh Canvas and Paint, so drawing through any returned
		// Graphics2D changes this image's pixels. Canvas needs a mutable bitmap.
		return new Graphics2D(new Canvas(bitmap), new android.graphics.Paint());
	}

	public Graphics2D createGraphics() {
		return getGraphics();
	}

	public void setRGB(int x, int y, int rgb) {
		bitmap.setPixel(x, y, rgb);
	}
	
	public int getRGB(int x, int y) {
		return bitmap.getPixel(x, y);
	}

	public void setRGB(int x, int y, int width, int height, int[] pixels,
			int offset, int scansize) {
		
		// Copies a width by height block from pixels, starting at offset and advancing scansize
		// per row, into the bitmap at x, y.
		bitmap.setPixels(pixels, offset, scansize, x, y, width, height);
	}

	public void getRGB(int x, int y, int width, int height, int[] pixels,
			int offset, int scansize) {
		
		bitmap.getPixels(pixels, offset, scansize, x, y, width, height);
	}

	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	private ImageProducer producer;

	public ImageProducer getSource() {
		// Created on first use and then cached, so later calls return the same producer.
		if (producer == null) {
			producer = new OffScreenImageSource(this);
		}
		return producer;
	}

	public void flush() {
	}

	public static final int TYPE_INT_RGB = 1;
	public static final int TYPE_INT_ARGB = 2;
	public static final int TYPE_3BYTE_BGR = 5;
	public static final int TYPE_4BYTE_ABGR = 6;

	public int getType() {
		// Returns the same constant for every image, whatever config the bitmap has.
		return Image.TYPE_4BYTE_ABGR;
	}

	/**
	 * Serves a single consumer: adding one replaces the previous consumer and runs production at
	 * once on the caller's thread.
	 */
	private static class OffScreenImageSource implements ImageProducer {

		private Image image;
		private int width;
		private int height;
		private ImageConsumer theConsumer;

		/**
		 * The size is captured here and used by sendPixels for every later production.
		 */
		public OffScreenImageSource(Image image) {
			this.image = image;
			this.width = image.getWidth();
			this.height = image.getHeight();
		}

		@Override
		public synchronized void addConsumer(ImageConsumer ic) {
			theConsumer = ic;
			produce();
		}

		@Override
		public synchronized boolean isConsumer(ImageConsumer ic) {
			return (ic == theConsumer);
		}

		@Override
		public synchronized void removeConsumer(ImageConsumer ic) {
			if (theConsumer == ic) {
				theConsumer = null;
			}
		}

		@Override
		public void startProduction(ImageConsumer ic) {
			addConsumer(ic);
		}

		private void sendPixels() {
			// One row buffer of width ints is reused: each row is read from the bitmap into it and
			// then passed on, so the consumer must copy what it keeps.
			int pix[] = new int[width];
			ColorModel model = image.getColorModel();

			theConsumer.setColorModel(image.getColorModel());
			for (int y = 0; y < height; y++) {
				image.getRGB(0, y, width, 1, pix, 0, width);
				theConsumer.setPixels(0, y, width, 1, model, pix, 0, width);
			}
		}

		private void produce() {
			try {
				// Calls go in the order setDimensions, then row pixels, then imageComplete(2). The
				// consumer relies on setDimensions coming first to size its buffer.
				theConsumer.setDimensions(image.getWidth(), image.getHeight());

				sendPixels();
				theConsumer.imageComplete(2);

			} catch (NullPointerException ex) {
				// consumer removed or image unavailable: report an error if still possible
				if (theConsumer != null) {
					theConsumer.imageComplete(1);
				}
				return;
			}
			return;
		}
	}

	/**
	 * Collects pixels pushed by the producer given to the producer constructor, then publishes
	 * them into the enclosing Image's bitmap.
	 */
	private class Consumer implements ImageConsumer {
		
		private int width, height;
		private int[] pixels;

		@Override
		public void imageComplete(int status) {
			// Statuses 2 and 3 both publish the buffer; 3 also releases it, so a later
			// setDimensions allocates anew. Any other status, such as the 1 sent on failure,
			// leaves the bitmap as it was.
			switch (status) {
			case 2:
				setImage(width, height, pixels);
				break;
			case 3:
				setImage(width, height, pixels);
				pixels = null;
				break;
			}
		}

		@Override
		public void setColorModel(ColorModel model) {
		}

		@Override
		public void setDimensions(int width, int height) {
			// The buffer is reused when the size is unchanged, keeping earlier pixels; otherwise a
			// zeroed width*height array replaces it.
			if (pixels == null || width != this.width || height != this.height) {
				this.width = width;
				this.height = height;
				pixels = new int[width * height];
			}
		}

		@Override
		public void setHints(int hintflags) {
		}

		@Override
		public void setPixels(int x, int y, int w, int h, ColorModel model,
				byte[] pixels, int off, int scansize) {
			
			// Each byte is read unsigned and mapped through the model to an int colour. After each
			// row, the source skips the stride gap and the destination jumps to the next row's x.
			// For example, with width 10, x 2, y 1 and w 3, dstOff runs from 12 to 15, then adds 7
			// to reach 22, which is 2 + 2*10.
			int srcOff = off;
			int maxy = y + h;
			int maxx = x + w;
			int dstOff = x + y * width;
			for (int y1 = y; y1 < maxy; y1++) {
				for (int x1 = x; x1 < maxx; x1++) {
					this.pixels[dstOff++] = model.getRGB(pixels[srcOff++] & 0xFF);
				}
				srcOff += (scansize - w);
				dstOff += (width - w);
			}
		}

		@Override
		public void setPixels(int x, int y, int w, int h, ColorModel model,
				int[] pixels, int off, int scansize) {
			
			// Same walk as the byte version, but ints are copied unchanged and model is ignored.
			int srcOff = off;
			int maxy = y + h;
			int maxx = x + w;
			int dstOff = x + y * width;
			int[] otherPixels = this.pixels;
			for (int y1 = y; y1 < maxy; y1++) {
				for (int x1 = x; x1 < maxx; x1++) {
					otherPixels[dstOff++] = pixels[srcOff++];
				}
				srcOff += (scansize - w);
				dstOff += (width - w);
			}
		}

		@Override
		public void setProperties(Hashtable<?, ?> props) {
		}
	}

}
