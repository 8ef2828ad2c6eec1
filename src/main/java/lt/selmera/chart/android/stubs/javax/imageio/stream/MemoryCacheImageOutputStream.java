package lt.selmera.chart.android.stubs.javax.imageio.stream;

import java.io.OutputStream;

/**
 * The stream ImageIO writes encoded image bytes to.
 */
public class MemoryCacheImageOutputStream {

	private final OutputStream stream;

	public MemoryCacheImageOutputStream(OutputStream stream) {
		this.stream = stream;
	}

	public OutputStream getStream() {
		return stream;
	}
}
