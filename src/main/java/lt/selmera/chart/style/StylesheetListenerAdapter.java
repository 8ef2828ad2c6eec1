package lt.selmera.chart.style;

/**
 * Listener for those who only care that the stylesheet changed: a changed entry is reported to
 * stylesheetChanged as well.
 */
public class StylesheetListenerAdapter implements StylesheetListener {

	public void stylesheetChanged(Stylesheet stylesheet) {
	}

	public void stylesheetKeyChanged(Stylesheet stylesheet, Key key) {
		stylesheetChanged(stylesheet);
	}
}
