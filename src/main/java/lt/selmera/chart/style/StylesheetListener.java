package lt.selmera.chart.style;

/**
 * Told when a stylesheet changes: stylesheetKeyChanged when one entry was set, stylesheetChanged
 * when the sheet changed as a whole (its tag, its parent, a copy into it, or a change in a parent
 * it inherits from).
 */
public interface StylesheetListener {

	void stylesheetChanged(Stylesheet stylesheet);

	void stylesheetKeyChanged(Stylesheet stylesheet, Key key);
}
