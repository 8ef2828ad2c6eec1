package lt.selmera.math;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric formula parser. A formula holds numbers, the variables x0, x1, ... (value slot i of the
 * point), the constants pi and e, rnd (a new random number in [0, 1) on every evaluation), the
 * operators + - * / % and ^ (power, right to left, binding tighter than a leading minus),
 * brackets, and the functions sin, cos, tan, asin, acos, atan, abs, exp, log (natural), lg (base
 * 10), sqrt, rad, deg, round, floor and ceil, each with its argument in brackets. mean, stdev and
 * variance take a single variable and work over that column of the data model. Spaces are
 * ignored and names may be written in any case; for example "2 * X1 + sin(pi / 2)".
 */
public class FormulaParser extends AbstractFormulaParser {

	private static final long serialVersionUID = -2563204941523470215L;

	/**
	 * Root of the formula's tree. LogicalParser links it into its own tree.
	 */
	AbstractNode rootNode;

	/**
	 * Every variable node of the tree, filled by setVariables.
	 */
	private final ArrayList<Variable> variables = new ArrayList<Variable>();

	private transient List<String> tokens;

	private transient int position;

	/**
	 * Any syntax problem surfaces here as an Exception.
	 */
	public FormulaParser(String expression) throws Exception {
		super();
		initOperators();
		tokens = tokenize(expression.toLowerCase());
		position = 0;
		rootNode = parseSum();
		if (position < tokens.size()) {
			throw new Exception("Illegal symbol in formula -> " + tokens.get(position));
		}
		tokens = null;
	}

	/**
	 * Prototypes that the parser clones, one new node per occurrence.
	 */
	private void initOperators() {
		nodeHash.put("+", new Plus());
		nodeHash.put("-", new Minus());
		nodeHash.put("*", new Multiply());
		nodeHash.put("/", new Divide());
		nodeHash.put("%", new Module());
		nodeHash.put("^", new Pow());
		nodeHash.put("sin", new Sin());
		nodeHash.put("cos", new Cos());
		nodeHash.put("tan", new Tan());
		nodeHash.put("asin", new ASin());
		nodeHash.put("acos", new ACos());
		nodeHash.put("atan", new ATan());
		nodeHash.put("abs", new Abs());
		nodeHash.put("exp", new Exp());
		nodeHash.put("log", new Log());
		nodeHash.put("lg", new Lg());
		nodeHash.put("rnd", new Rnd());
		nodeHash.put("sqrt", new Sqrt());
		nodeHash.put("rad", new Rad());
		nodeHash.put("deg", new Deg());
		nodeHash.put("round", new Round());
		nodeHash.put("floor", new Floor());
		nodeHash.put("ceil", new Ceil());
		nodeHash.put("pi", new PI());
		nodeHash.put("e", new E());
		nodeHash.put("mean", new Mean());
		nodeHash.put("stdev", new StDev());
		nodeHash.put("variance", new Variance());
	}

	/**
	 * Splits into numbers, names, and the one-character operators and brackets.
	 */
	private static List<String> tokenize(String expression) throws Exception {
		List<String> result = new ArrayList<String>();
		int i = 0;
		while (i < expression.length()) {
			char c = expression.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (Character.isDigit(c) || c == '.') {
				while (i < expression.length() && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
					i++;
				}
			} else if (Character.isLetter(c)) {
				while (i < expression.length() && Character.isLetterOrDigit(expression.charAt(i))) {
					i++;
				}
			} else if ("+-*/%^()".indexOf(c) >= 0) {
				i++;
			} else {
				throw new Exception("Illegal symbol in formula -> " + c);
			}
			result.add(expression.substring(start, i));
		}
		return result;
	}

	private boolean nextIs(String token) {
		return position < tokens.size() && tokens.get(position).equals(token);
	}

	private String next() throws Exception {
		if (position >= tokens.size()) {
			throw new Exception("Unexpected end of formula.");
		}
		return tokens.get(position++);
	}

	private void expect(String token) throws Exception {
		if (!next().equals(token)) {
			throw new Exception("Missmatched paranthesis in formula.");
		}
	}

	private AbstractNode operation(String op, AbstractNode left, AbstractNode right) {
		AbstractNode node = (AbstractNode) nodeHash.get(op).clone();
		node.setLeft(left);
		node.setRight(right);
		return node;
	}

	private AbstractNode parseSum() throws Exception {
		AbstractNode node = parseProduct();
		while (nextIs("+") || nextIs("-")) {
			String op = next();
			node = operation(op, node, parseProduct());
		}
		return node;
	}

	private AbstractNode parseProduct() throws Exception {
		AbstractNode node = parseSigned();
		while (nextIs("*") || nextIs("/") || nextIs("%")) {
			String op = next();
			node = operation(op, node, parseSigned());
		}
		return node;
	}

	/**
	 * A leading minus is read as 0 - operand, so -2^2 gives -4.
	 */
	private AbstractNode parseSigned() throws Exception {
		if (nextIs("-")) {
			next();
			return operation("-", new Number(0), parseSigned());
		}
		if (nextIs("+")) {
			next();
			return parseSigned();
		}
		AbstractNode base = parsePrimary();
		if (nextIs("^")) {
			next();
			return operation("^", base, parseSigned());
		}
		return base;
	}

	private AbstractNode parsePrimary() throws Exception {
		String token = next();
		if (FormulaUtil.isLeftBracket(token)) {
			AbstractNode node = parseSum();
			expect(")");
			return node;
		}
		char c = token.charAt(0);
		if (Character.isDigit(c) || c == '.') {
			return new Number(token);
		}
		if (FormulaUtil.isVariable(token)) {
			Variable variable = new Variable(Integer.parseInt(token.substring(1)));
			variables.add(variable);
			return variable;
		}
		if (token.equals("pi") || token.equals("e") || token.equals("rnd")) {
			return (AbstractNode) nodeHash.get(token).clone();
		}
		if (Character.isLetter(c) && nodeHash.containsKey(token)) {
			// Functions read their argument from the right side.
			expect("(");
			AbstractNode function = (AbstractNode) nodeHash.get(token).clone();
			function.setRight(parseSum());
			expect(")");
			return function;
		}
		throw new Exception("Illegal symbol in formula -> " + token);
	}

	/**
	 * Gives each variable xi the value values[i], or null when the array is shorter.
	 */
	public void setVariables(Double[] values) {
		for (Variable variable : variables) {
			int index = variable.getIndex();
			variable.setValue(index < values.length ? values[index] : null);
		}
	}

	/**
	 * Gives the value to every occurrence of the variable named tag, as in "x2".
	 */
	public void setVariable(String tag, int val) {
		int index = Integer.parseInt(tag.substring(1));
		for (Variable variable : variables) {
			if (variable.getIndex() == index) {
				variable.setValue((double) val);
			}
		}
	}

	/**
	 * A variable left without a value is reported as IllegalArgumentException, as in
	 * LogicalParser.
	 */
	public double eval(Double[] values) {
		setVariables(values);
		try {
			return rootNode.eval();
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("The variable values probably wasn't set.");
		}
	}

	/**
	 * After this the parser cannot be reused.
	 */
	@Override
	public void dispose() {
		variables.clear();
		rootNode = null;
		nodeHash.clear();
	}
}
