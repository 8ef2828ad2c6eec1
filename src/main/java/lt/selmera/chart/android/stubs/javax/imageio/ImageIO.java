/*
 * Supplies AWT ImageIO-style reading and writing of images on Android by wrapping Bitmap
 * compression and BitmapFactory decoding. Every read ends in decoding an InputStream, which throws
 * IOException when nothing decodes. Reads by name or File open assets through a Context that
 * setContext must store first.
 */
package lt.selmera.chart.android.stubs.javax.imageio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import lt.selmera.chart.android.stubs.java.awt.image.BufferedImage;
import lt.selmera.chart.android.stubs.javax.imageio.stream.MemoryCacheImageInputStream;
import lt.selmera.chart.android.stubs.javax.imageio.stream.MemoryCacheImageOutputStream;

public class ImageIO {

	private static boolean isJPGName(String format) {
		if (format == null) {
			return false;
		}
		
		format = format.toLowerCase();
		// The check ignores case, so "JPG" selects JPEG as well. Null or any other name falls back
		// to PNG in write.
		if (format.equals("jpg") || format.equals("jpeg")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	public static void write(BufferedImage bi, String format, MemoryCacheImageOutputStream memoryCacheImageOutputStream) throws IOException {
		// Quality 90 applies to JPEG. A false result from compress becomes an IOException.
		if (!bi.getBitmap().compress(isJPGName(format) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, memoryCacheImageOutputStream.getStream())) {
			throw new IOException();
		}
	}

	public static BufferedImage read(MemoryCacheImageInputStream memoryCacheImageInputStream) throws IOException {
		Bitmap b = BitmapFactory.decodeStream(memoryCacheImageInputStream.getStream());
		if (b == null) {
			throw new IOException();
		}
		return new BufferedImage(b);
	}

	public static BufferedImage read(InputStream is) throws IOException {
		Bitmap b = BitmapFactory.decodeStream(is);
		if (b == null) {
			throw new IOException();
		}
		return new BufferedImage(b);
	}
	
	public static BufferedImage read(File file) throws IOException {
		// Only the file's name is used, as an asset name; its directory path is ignored.
		return ImageIO.read(file.getName());
	}

	public static BufferedImage read(String name) throws IOException {
		Context context = ImageIO.getContext();
		if(context == null) {
			throw new IllegalArgumentException("Current activity is not set.");
		}
		InputStream is = context.getAssets().open(name);
		try {
			return read(is);
		} finally {
			is.close();
		}
	}

	/**
	 * I/O failures are printed and return null instead of being thrown.
	 */
	public static BufferedImage read(URL url) throws IOException {
		try {
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				return read(input);
			} finally {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * This field is static, so every caller shares one Context until it is replaced.
	 */
	private static Context context;
	
	public static void setContext(Context context) {
		ImageIO.context = context;
	}
	
	public static Context getContext() {
		return context;
	}
}
