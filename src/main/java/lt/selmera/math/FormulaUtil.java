package lt.selmera.math;

import java.util.Arrays;
import java.util.List;

/**
 * Token tests shared by the formula and logical parsers. A null token matches nothing.
 */
public final class FormulaUtil {

	/**
	 * Logical operators from the lowest to the highest priority; the brackets count as operators
	 * too but have no priority.
	 */
	private static final List<List<String>> LOG_PRIORITIES = Arrays.asList(
			Arrays.asList("||"),
			Arrays.asList("##"),
			Arrays.asList("&&"),
			Arrays.asList("==", "!="),
			Arrays.asList("<", ">", "<=", ">="),
			Arrays.asList("!"));

	private FormulaUtil() {
	}

	public static boolean isLeftBracket(String token) {
		return "(".equals(token);
	}

	public static boolean isRightBracket(String token) {
		return ")".equals(token);
	}

	public static boolean isLogOperator(String token) {
		return isLeftBracket(token) || isRightBracket(token) || priority(token) >= 0;
	}

	/**
	 * ".t" and "true" are true, ".f" and "false" are false; "null" is not a boolean.
	 */
	public static boolean isBoolean(String token) {
		return token != null && (token.equalsIgnoreCase(".t") || token.equalsIgnoreCase(".f")
				|| token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"));
	}

	/**
	 * A variable is "x" followed by the index of a value slot of the point, as in x0 or x12.
	 */
	public static boolean isVariable(String token) {
		if (token == null || token.length() < 2 || Character.toLowerCase(token.charAt(0)) != 'x') {
			return false;
		}
		for (int i = 1; i < token.length(); i++) {
			if (token.charAt(i) < '0' || token.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the text is a whole numeric formula that FormulaParser accepts.
	 */
	public static boolean isExpression(String token) {
		if (token == null) {
			return false;
		}
		try {
			new FormulaParser(token);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Negative when op1 binds more loosely than op2, zero when both bind alike, positive
	 * otherwise. For example "||" against "&&" is negative.
	 */
	public static int compareOperators(String op1, String op2) {
		return Integer.compare(priority(op1), priority(op2));
	}

	private static int priority(String token) {
		for (int i = 0; i < LOG_PRIORITIES.size(); i++) {
			if (LOG_PRIORITIES.get(i).contains(token)) {
				return i;
			}
		}
		return -1;
	}
}
