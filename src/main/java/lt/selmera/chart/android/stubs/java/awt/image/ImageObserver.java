package lt.selmera.chart.android.stubs.java.awt.image;

/**
 * Whatever an image is drawn for, passed along with drawImage. Bitmaps are loaded whole before they
 * are drawn, so there is no loading progress to tell it about.
 */
public interface ImageObserver {
}
