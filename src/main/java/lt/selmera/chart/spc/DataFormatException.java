package lt.selmera.chart.spc;

/**
 * Thrown when the data of an SPC chart does not have the form the chart needs.
 */
public class DataFormatException extends Exception {

	private static final long serialVersionUID = 3092683453071263391L;

	public DataFormatException(String message) {
		super(message);
	}
}
