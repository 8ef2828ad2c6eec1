/*
 * Parses a boolean expression into a tree of comparison and logic nodes whose numeric operands are
 * parsed as separate formulas, then evaluates that tree to true or false. The constructor runs
 * three steps in a fixed order: it registers operator prototypes, turns the tokens from
 * LogicalTokenizer into postfix order in output using an operator stack, and then collapses output
 * into one root node. Each numeric operand gets its own FormulaParser, which is kept in formulas
 * so that later data model and variable values reach every leaf. Evaluation starts at the root:
 * comparisons read numbers from their children, and logic nodes combine the boolean results of
 * child operations.
 */
package lt.selmera.math;

import java.util.ArrayList;
import java.util.Stack;

import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.util.DoubleComparator;

/**
 * Boolean expression parser. It recognizes numerical formulas inside logical 
 * expression.
 * 
 */
public class LogicalParser extends AbstractFormulaParser {

	private static final long serialVersionUID = 5260823303352856083L;

	/**
	 * Operator stack, live only while init builds the postfix list; it is set to null at the end
	 * of init, so isLast must not be called after construction.
	 */
	protected Stack<String> stack;

	// we need separate output from super class parent, because here we deal
	// with nodes
	private ArrayList<Object> output = new ArrayList<Object>();
	/**
	 * Every FormulaParser created for a numeric operand, so setDataModel, setVariable and
	 * eval(Double[]) can push values into all leaves of the tree.
	 */
	private ArrayList<FormulaParser> formulas = new ArrayList<FormulaParser>();
	/**
	 * Root of the built tree; createTree returns only once output has collapsed to a single
	 * AbstractOperation.
	 */
	private AbstractOperation rootNode;

	/**
	 * createTree clones prototypes from nodeHash and consumes the postfix list that init fills, so
	 * both must be ready before it runs.
	 */
	public LogicalParser(String expression) throws Exception {		
		super();
		// init the operators
		initOperators();
		// create a postfix notation
		init(expression);
		// the tree
		rootNode = createTree();
	}

	/**
	 * Registers one prototype per operator or keyword; createTree clones them so each occurrence
	 * in the formula gets its own node. The spellings .f and false share the False type, and .t
	 * and true share the True type.
	 */
	private void initOperators() {
		nodeHash.put("<", new Less());
		nodeHash.put(">", new Greater());
		nodeHash.put("<=", new LessOrEqual());
		nodeHash.put(">=", new GreaterOrEqual());
		nodeHash.put("==", new Equal());
		nodeHash.put("!=", new NotEqual());
		nodeHash.put("!", new Not());
		nodeHash.put("&&", new And());
		nodeHash.put("||", new Or());
		nodeHash.put("##", new XOr());
		nodeHash.put(".f", new False()); 
		nodeHash.put(".t", new True());
		nodeHash.put("false", new False());
		nodeHash.put("true", new True());
		nodeHash.put("null", new True());
	}

	/**
	 * Builds the postfix list in output: literals and expressions go straight out, while operators
	 * wait on the stack until a lower-priority operator, a closing bracket or the end of input
	 * releases them.
	 */
	private void init(String expression) throws Exception {
		stack = new Stack<String>();

		LogicalTokenizer tokenizer = new LogicalTokenizer(expression);
		
		while (tokenizer.hasMoreTokens()) {
			String ltoken = tokenizer.nextToken();

			// A literal completes a pending negation, so "!" is emitted right after its operand,
			// as postfix order requires.
			if (FormulaUtil.isBoolean(ltoken)) {
				output.add(ltoken);
				if (isLast("!")) {
					output.add(stack.pop());
				}
				continue;
			}

			if (tokenizer.isOperator()) {
				// neither a left bracket nor a negation
				if (!tokenizer.isLeftBracket() && !tokenizer.isNegation() ) {
					if (!stack.isEmpty()) {
						// top should get assigned with the last token
						String top = stack.peek();
						// operators with lower priority than the top of the stack
						// pop it to the output, brackets are never compared
						if (!tokenizer.isLeftBracket() && !tokenizer.isRightBracket()) {
							if (!FormulaUtil.isLeftBracket(top)
									&& !FormulaUtil.isRightBracket(top)) {
								// A lower-priority incoming operator pops every higher-priority
								// operator down to the nearest bracket before it is pushed.
								if (FormulaUtil.compareOperators(ltoken, top) < 0) {
									output.add(stack.pop());
									while (!stack.isEmpty() && !FormulaUtil.isLeftBracket(stack.peek())
											&& !FormulaUtil.isRightBracket(stack.peek())
											&& FormulaUtil.compareOperators(ltoken, stack.peek()) < 0) {
										output.add(stack.pop());
									}
									stack.push(ltoken);
									continue;
								}
							}
						}

						// some rocket science for handling negation operator
						// concerns negation situation,
						// when brackets start to follow negation
						// ! ( expression .t || (expression .f || example .f)
						// peek might throw an exception in this situation
						if (tokenizer.isRightBracket()) {
							// Pops operators back to the matching left bracket; if none is left,
							// Stack.peek throws EmptyStackException, which is reported as
							// mismatched parentheses.
							try {
								while (!FormulaUtil.isLeftBracket(top)) {
									output.add(stack.pop());
									top = stack.peek();
								}
								stack.pop();
								// A "!" that stood before the bracket applies to the whole group,
								// so "!(x||y)" yields the group's postfix followed by "!".
								if (isLast("!")) {
									output.add(stack.pop());
								}
								continue;							
							} catch (Exception e) {
								throw(new Exception("Missmatched paranthesis in formula."));
							}
						}
					}
					// Reached when the stack is empty, the top is a bracket, or the incoming
					// operator does not have lower priority; on a tie nothing pops, so the later
					// operator sits above the earlier one and is popped first.
					stack.push(ltoken);
					continue;
				} else { // left bracket or negation
					stack.push(ltoken);
					continue;
				}
			}
			

			// Any other non-operator token must be "null" in any case or pass
			// FormulaUtil.isExpression; otherwise construction fails.
			if (ltoken.equalsIgnoreCase("null") || tokenizer.isExpression()) {
				output.add(ltoken); // the expression goes on to output
			} else {
				throw(new Exception("Error in formula detected. Please, check the formula."));
			}
		}

		// Pop off the remaining operators.
		while (!stack.isEmpty()) {
			// Leftover operators come out in stack order, last pushed first.
			output.add(stack.pop());
		}
		stack.clear();
		stack = null;
		// then our output holds the postfix notation
		// which will be used later by createTree method
	}

	/**
	 * Checks emptiness first, so it is safe to call on an empty stack.
	 */
	private boolean isLast(String operator) {
		return (!stack.isEmpty() && stack.peek().equals(operator));
	}
	
	/**
	 * Repeatedly sweeps output, replacing strings with nodes in place, until one AbstractOperation
	 * remains. For [L, R, "&&"], where L and R are nodes, the pass at i=2 builds And(L,R) in slot
	 * 0 and the list becomes a single element.
	 */
	private AbstractOperation createTree() throws Exception {

		boolean cycle = true;
		boolean unhealthy = false;
		while (cycle && !unhealthy) {

			// Set to true at the start of each pass and cleared once a String is handled; if a
			// pass finds no String and the list has not collapsed, the loop ends and the method
			// throws below.
			unhealthy = true;

			for (int i = 0; i < output.size(); i++) {
				if (output.get(i) instanceof String) {// this is expression
					try {
						String op = (String) output.get(i);

						if (op.equals("!")) { // unary, so we don't operate with
												// brackets here
							AbstractNode nl = ((AbstractNode) nodeHash.get(op).clone());
							setRightSide(i, nl, op);
							output.remove(i);
							output.set(i - 1, nl);
							i--;
							if (i < 0) {
								i = 0;
							}
						} else if (!FormulaUtil.isLogOperator(op)) {
							// this is not a logical expression
							if (FormulaUtil.isBoolean(op)) {
								AbstractNode operation = ((AbstractNode) nodeHash.get(op).clone());
								output.set(i, operation);
							} else if (op.equalsIgnoreCase("null")) {
								// The Null leaf returns null from eval; Equal and NotEqual compare
								// that null as a value, and ordering comparisons turn it into
								// false.
								output.set(i, new Null());
								continue;
							} else {
								try {
									// Any other operand is parsed as a numeric formula; a parse
									// failure is rethrown here and then replaced again by the
									// outer catch's generic message.
									addFormula(i, op);
								} catch (Exception e) {
									throw(new Exception("Error in logical expresion detected. No logical operations defined."));
								}
								continue;
							}
						} else {
							AbstractNode nl = null;
							// Binary operator: the left operand is at i-2 and the right at i-1.
							// For example, at i=2 the three slots become one node in slot 0, i is
							// set to 0, and the loop's i++ moves on to slot 1.
							nl = ((AbstractNode) nodeHash.get(op).clone());

							setRightSide(i, nl, op);
							setLeftSide(i, nl, op);
							
							// Removing i before i-1 keeps the lower index valid, since removal
							// shifts later elements left.
							output.remove(i);
							output.remove(i-1);
							output.set(i-2, nl);
							i-=2;
							if (i < 0) {
								i = 0;
							}
						}
					} catch (Exception e) {
						// Any failure while building is reported with this one message, including
						// IndexOutOfBoundsException from an operator that has too few operands
						// before it.
						throw(new Exception("Error in formula detected. Please, check the formula."));
					}
					unhealthy = false;

				}
			}

			// the code below does the trick
			// when tree is created assembled operands output contains only one operation
			// meaning that the tree is built
			if (output.size() == 1) {
				// Having one element is not enough: if it is not an AbstractOperation the loop
				// continues until a pass finds no String and throws.
				if (output.get(0) instanceof AbstractOperation) {
					cycle = false;
				}
			}
		}

		if (unhealthy) {
			throw(new Exception("Error in formula encountered."));
		}
		return (AbstractOperation) output.get(0);
	}

	/**
	 * Parses op as its own FormulaParser, gives it the current data model, stores its root node in
	 * slot i, and records the parser so later model and variable updates reach it.
	 */
	private void addFormula(int i, String op) throws Exception {
		FormulaParser p = new FormulaParser(op);
		p.setDataModel(dataModel);
		output.set(i, p.rootNode);
		formulas.add(p);
	}
	
	@Override
	public void setDataModel(DataModel model) {
		// The model is also forwarded to every sub-formula created during construction.
		super.setDataModel(model);
		for (FormulaParser p : formulas) {
			p.setDataModel(model);
		}
	}
	
	/**
	 * Forwards the tag and value to every numeric sub-formula; the logic nodes hold no variables.
	 */
	public void setVariable(String tag, int val) {
		for (FormulaParser p : formulas) {

			p.setVariable(tag, val);
		}
	}

	/**
	 * A node at i-2 becomes the left child; a String there is parsed through addFormula instead,
	 * and a parse failure names the offending text.
	 */
	private void setLeftSide(int i, AbstractNode nl, String op) throws Exception {
		AbstractNode leftOp = null;

		if (output.get(i - 2) instanceof AbstractNode) {
			leftOp = (AbstractNode) output.get(i - 2);
			nl.setLeft(leftOp);
		} else { // create formulaParser instance
			String str = (String) output.get(i - 2);
			try {
				addFormula(i, str);
			} catch (Exception e) {
				throw(new Exception("Illegal symbol in formula -> " + str));
			}
		}
	}

	/**
	 * A node at i-1 becomes the right child; a String there goes through addFormula, with the same
	 * error reporting as setLeftSide.
	 */
	private void setRightSide(int i, AbstractNode nl, String op) throws Exception {
		AbstractNode rightOp = null;

		if (output.get(i - 1) instanceof AbstractNode) {
			rightOp = (AbstractNode) output.get(i - 1);
			nl.setRight(rightOp);
		} else { // create formulaParser Instance
			String str = (String) output.get(i - 1);
			try {
				addFormula(i, str);
			} catch (Exception e) {
				throw(new Exception("Illegal symbol in formula -> " + str));
			}
		}
	}

	/**
	 * Evaluates with whatever values the sub-formulas already hold; a NullPointerException that
	 * escapes the tree, for example after dispose has set rootNode to null, becomes an
	 * IllegalArgumentException.
	 */
	public boolean eval() {
		try {
			return rootNode.evalOperation();
		} catch (NullPointerException e) {
			throw(new IllegalArgumentException("The variable values probably wasn't set."));
		}
	}
	
	public boolean eval(double value) {
		// A single value is wrapped as a one-element variable array.
		return eval(new Double[] { value });
	}
	
	public boolean eval(Double[] variables) {
		// Inserting results into the tree.
		for (FormulaParser p : formulas) {
			// The same array is given to every sub-formula before evaluating, so the result
			// reflects these values.
			p.setVariables(variables);
		}
		
		try {
			return rootNode.evalOperation();
		} catch (NullPointerException e) {
			throw(new IllegalArgumentException("The variable values probably wasn't set."));
		}
	}

	@Override
	@Deprecated
	public void dispose() {
		for (FormulaParser p : formulas) {
			p.dispose();
		}
		formulas.clear();
		rootNode = null;
		nodeHash.clear();
	}
	
	/**
	 * Base of every boolean node; its numeric eval throws, so a logical node used where a number
	 * is needed fails when it is evaluated.
	 */
	abstract class AbstractOperation extends AbstractNode {

		private static final long serialVersionUID = 6169078777068798728L;

		public AbstractOperation() {
			super();
		}		

		@Override
		public Double eval() {
			throw new RuntimeException("Cannot calculate numerical value of the logical expression.");
		}

		public abstract boolean evalOperation() throws NullPointerException;
	}

	
	// operations

	class Less extends AbstractOperation {

		private static final long serialVersionUID = -8475064687356514723L;

		Less() {
		}

		/**
		 * A NullPointerException from a missing child, or from unboxing a null value such as a
		 * Null leaf, is swallowed and the result stays false; for example, a comparison with null
		 * as one side is false.
		 */
		@Override
		public boolean evalOperation() {
			boolean result = false;

			try {
				if (getLeft().eval() < getRight().eval()) {
					result = true;
				} else {
					result = false;
				}
			} catch (NullPointerException e) {
				// do nothing
			}

			return result;
		}

		@Override
		public Object clone() {
			return new Less();
		}
	}

	class Greater extends AbstractOperation {

		private static final long serialVersionUID = -737499051487864741L;

		Greater() {
		}

		@Override
		public boolean evalOperation() {
			// Same null handling as Less: any NullPointerException gives false.
			boolean result = false;

			try {
				if (getLeft().eval() > getRight().eval()) {
					result = true;
				}
			} catch (NullPointerException e) {
				// do nothing
			}

			return result;
		}

		@Override
		public Object clone() {
			return new Greater();
		}
	}

	class LessOrEqual extends AbstractOperation {

		private static final long serialVersionUID = -8538024677769114252L;

		LessOrEqual() {
		}

		@Override
		public boolean evalOperation() {
			// Same null handling as Less: any NullPointerException gives false.
			boolean result = false;

			try {
				if (getLeft().eval() <= getRight().eval()) {
					result = true;
				}
			} catch (NullPointerException e) {
			}

			return result;
		}

		@Override
		public Object clone() {
			return new LessOrEqual();
		}
	}

	class GreaterOrEqual extends AbstractOperation {

		private static final long serialVersionUID = -1228279455050615177L;

		GreaterOrEqual() {
		}

		@Override
		public boolean evalOperation() {
			// Same null handling as Less: any NullPointerException gives false.
			boolean result = false;

			try {
				if (getLeft().eval() >= getRight().eval()) {
					result = true;
				}
			} catch (NullPointerException e) {
				// do nothing
			}
			return result;
		}

		@Override
		public Object clone() {
			return new GreaterOrEqual();
		}
	}

	class Equal extends AbstractOperation {

		private static final long serialVersionUID = 3186705600140820810L;

		Equal() {
		}

		@Override
		public boolean evalOperation() {
			// Boolean operands are compared by truth value; otherwise null equals only null, and
			// two numbers are compared with DoubleComparator.equals. For example, null == null is
			// true and 3 == null is false.
			if (getLeft() instanceof AbstractOperation || getRight() instanceof AbstractOperation) {
				return ((AbstractOperation) getLeft()).evalOperation() == ((AbstractOperation) getRight())
						.evalOperation();
			}
			
			// eval is called again for each test, so a side may be evaluated more than once.
			if (getLeft().eval() == null) {
				return (getRight().eval() == null);
			}
			
			if (getRight().eval() == null) {
				return (getLeft().eval() == null);
			}

			return DoubleComparator.equals(getLeft().eval().doubleValue(), getRight().eval().doubleValue());
		}

		@Override
		public Object clone() {
			return new Equal();
		}
	}

	class NotEqual extends AbstractOperation {

		private static final long serialVersionUID = -4579388835192105120L;

		NotEqual() {
		}

		@Override
		public boolean evalOperation() {
			// Exact negation of Equal's rules: boolean truth values, null against null, then
			// DoubleComparator.equals.
			if (getLeft() instanceof AbstractOperation
					|| getRight() instanceof AbstractOperation) {
				return ((AbstractOperation) getLeft()).evalOperation() != ((AbstractOperation) getRight())
						.evalOperation();
			}

			if (getLeft().eval() == null) {
				return (getRight().eval() != null);
			}
			
			if (getRight().eval() == null) {
				return (getLeft().eval() != null);
			}
			
			return !DoubleComparator.equals(getLeft().eval().doubleValue(), getRight().eval().doubleValue());
		}

		@Override
		public Object clone() {
			return new NotEqual();
		}
	}

	class Not extends AbstractOperation {

		private static final long serialVersionUID = -7757397058679250243L;

		Not() {
		}

		@Override
		public boolean evalOperation() {
			// The single operand is stored as the right child, and this cast requires it to be a
			// logical operation.
			return !((AbstractOperation) getRight()).evalOperation();
		}

		@Override
		public Object clone() {
			return new Not();
		}
	}

	class And extends AbstractOperation {

		private static final long serialVersionUID = -2964745060180086782L;

		And() {
		}

		@Override
		public boolean evalOperation() {
			// Java's && short-circuits, so the right subtree is not evaluated when the left is
			// false.
			return ((AbstractOperation) getLeft()).evalOperation()
					&& ((AbstractOperation) getRight()).evalOperation();
		}

		@Override
		public Object clone() {
			return new And();
		}
	}

	class Or extends AbstractOperation {

		private static final long serialVersionUID = 3162953735554657601L;

		Or() {
		}

		@Override
		public boolean evalOperation() {
			// Java's || short-circuits, so the right subtree is not evaluated when the left is
			// true.
			return ((AbstractOperation) getLeft()).evalOperation()
					|| ((AbstractOperation) getRight()).evalOperation();
		}

		@Override
		public Object clone() {
			return new Or();
		}
	}
	
	class XOr extends AbstractOperation {
		
		private static final long serialVersionUID = -8445608069347587731L;

		XOr() {
		}
		
		@Override
		public boolean evalOperation() {
			// ^ always evaluates both subtrees.
			return ((AbstractOperation) getLeft()).evalOperation()
					^ ((AbstractOperation) getRight()).evalOperation();
		}

		@Override
		public Object clone() {
			return new XOr();
		}
	}
	
	class False extends AbstractOperation {
		
		private static final long serialVersionUID = 8865925061459308335L;

		False() {
		}
		
		@Override
		public Object clone() {
			return new False();
		}

		@Override
		public boolean evalOperation() {
			return false;
		}
	}
	
	class True extends AbstractOperation {
		
		private static final long serialVersionUID = 3446513687818818127L;

		True() {
		}
		
		@Override
		public Object clone() {
			return new True();
		}

		@Override
		public boolean evalOperation() {
			return true;
		}
	}
	
	/**
	 * Numeric leaf for the keyword null; its eval returns null.
	 */
	class Null extends AbstractNode {

		private static final long serialVersionUID = 6582625148244655426L;

		Null() {		
		}
		
		@Override
		public Object clone() {
			return new Null();
		}

		@Override
		public Double eval() {
			return null;
		}
		
	}
	
}
