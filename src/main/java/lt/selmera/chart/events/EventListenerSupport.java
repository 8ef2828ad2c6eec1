package lt.selmera.chart.events;

/**
 * Something that {@link ChartEventListener}s can be registered with.
 */
public interface EventListenerSupport {
}
