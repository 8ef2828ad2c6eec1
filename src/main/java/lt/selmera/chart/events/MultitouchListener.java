package lt.selmera.chart.events;

/**
 * Receives two-finger touches: begin, change of spread or centre, and end.
 */
public interface MultitouchListener {

	void multiTouchBegin(MultitouchEvent event);

	void multiTouchChange(MultitouchEvent event);

	void multiTouchEnd(MultitouchEvent event);
}
