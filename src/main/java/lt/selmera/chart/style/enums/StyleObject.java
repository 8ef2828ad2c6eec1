package lt.selmera.chart.style.enums;

/**
 * Marks the enums whose constants can be kept as values in a style.
 */
public interface StyleObject {
}
