package lt.selmera.chart.exception;

/**
 * Thrown when a chart is given a parameter it cannot work with, such as a break line on an
 * unsupported axis.
 */
public class InvalidParameterException extends Exception {

	private static final long serialVersionUID = -6129718520484870432L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
