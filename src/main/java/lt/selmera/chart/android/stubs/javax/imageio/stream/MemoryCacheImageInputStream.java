package lt.selmera.chart.android.stubs.javax.imageio.stream;

import java.io.InputStream;

/**
 * The stream ImageIO reads encoded image bytes from.
 */
public class MemoryCacheImageInputStream {

	private final InputStream stream;

	public MemoryCacheImageInputStream(InputStream stream) {
		this.stream = stream;
	}

	public InputStream getStream() {
		return stream;
	}
}
