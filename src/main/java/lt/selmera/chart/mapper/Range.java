/*
 * Gives lower and upper bounds of any type T, and declares no setters.
 */
package lt.selmera.chart.mapper;

public interface Range<T> {

	T getMinimum();

	T getMaximum();
}
