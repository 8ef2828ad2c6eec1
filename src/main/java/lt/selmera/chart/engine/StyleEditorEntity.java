package lt.selmera.chart.engine;

/**
 * An object whose styles can be edited once it is found in a {@link ChartObjectsMap}.
 */
public interface StyleEditorEntity {

	/**
	 * The object this one is part of; a top-level object returns itself or null.
	 */
	Object getParent();
}
