package lt.selmera.chart.events;

/**
 * An event passed to {@link ChartEventListener}s.
 */
public interface AbstractEvent {
}
