/*
 * Splits a logical expression into a queue of tokens in which logical operators and brackets stand
 * alone, and each run of text between them is kept whole if FormulaUtil.isExpression accepts it.
 * The constructor removes spaces, lowercases the text, cuts it at operator characters with
 * tokenize, and then regroups the pieces. LogicalParser then drains the queue through nextToken
 * and inspects the current token with the is-methods.
 */
package lt.selmera.math;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Basically tokenizes the input following the logical operators and boolean expressions ( lcs(*s,*d) == 4 )
 * 
 */
public class LogicalTokenizer extends AbstractTokenizer {
	
	/**
	 * Start of the current token within the spaceless, lowercased text; nextPosition is where the
	 * following token starts.
	 */
	private int position = 0;
	private int nextPosition = 0;
	private String previousToken = null;
	
	/**
	 * Queue of final tokens, consumed from the front by nextToken.
	 */
	ArrayList<String> tokens = new ArrayList<String>(); 
	
	public LogicalTokenizer(String expression) throws Exception {
		expression = expression.replace(" ", ""); // remove all spaces
		expression = expression.toLowerCase();
		
		ArrayList<String> list = new ArrayList<String>();
		tokenize(expression, list);

		int lastIndex = 0;
		String block = "";
		
		// Each non-bracket operator flushes the text gathered since the last one through
		// handleBrackets; the last piece flushes with index i + 1 so that the range includes it.
		for (int i = 0; i < list.size(); i++) {
			String token = list.get(i);
			if (FormulaUtil.isLogOperator(token) && !FormulaUtil.isLeftBracket(token) && !FormulaUtil.isRightBracket(token)) {
				handleBrackets(i, block, lastIndex, list); //handle brackets if present in expression
				
				tokens.add(token);
				lastIndex = i + 1;
				block = "";
			} 
			else {
				if (i + 1 == list.size()) {
					block += token;
					handleBrackets(i + 1, block, lastIndex, list);
				}
				else {
					block += token;
				}
			}
		}
	}

	/**
	 * Decides how the raw pieces in list between lastIndex and index are emitted: bracket tokens
	 * are split off at the edges, and the remaining text is kept whole when it forms an
	 * expression.
	 */
	private void handleBrackets(int index, String block, int lastIndex, ArrayList<String> list) {
		ArrayList<Integer> leftBrackets = new ArrayList<Integer>();
		ArrayList<Integer> rightBrackets = new ArrayList<Integer>();
		
		for (int i = 0; i < block.length(); i++) {
			if (FormulaUtil.isLeftBracket(String.valueOf(block.charAt(i)))) {
				leftBrackets.add(i);
			}
		}
		
		for (int i = block.length() - 1; i >= 0; i--) {
			if (FormulaUtil.isRightBracket(String.valueOf(block.charAt(i)))) {
				rightBrackets.add(i);
			}
		}
		
		// A block with balanced brackets is tried as a whole.
		if (leftBrackets.size() != rightBrackets.size()) {
			if (leftBrackets.size() > rightBrackets.size()) {
				int count = 0;
				int iterator = 0;
				// !(expression)
				// (expression)
				// !expression
				// expression
				for (int i = 0; i < leftBrackets.size(); i++) {
					// Counts leading "(" at positions 0, 1, 2, ... until the surplus is used up.
					// For "(x" with one raw piece each, count is 1, the "(" piece is copied, and
					// "x" is then tried as an expression.
					if (leftBrackets.size() - count != rightBrackets.size() && 
							leftBrackets.get(i) == i) {
						count++;
						iterator = i;
					} else {
						break;
					}
				}
				
				if (count > 0) {
					int tempIndex = count + lastIndex;
					
					addToList(lastIndex, tempIndex, list);
					
					String tempBlock = block.substring(leftBrackets.get(iterator) + 1);
					
					evaluateExpression(tempIndex, index, tempBlock, list);
				}
				else {
					// Surplus left brackets that do not lead the block: the raw pieces are copied
					// unchanged.
					addToList(lastIndex, index, list);
				}
			} else {
				int count = 0;
				int iterator = 0;
								
				for (int i = 0; i < rightBrackets.size(); i++) {
					// Mirror case for trailing ")". For "x))", the right brackets are at 2 and 1,
					// count is 2, "x" is tried first, and then the two ")" pieces are copied.
					if (leftBrackets.size() != rightBrackets.size() - count && 
							rightBrackets.get(i) == block.length() - i - 1) {
						count++;
						iterator = i;
					} else {
						break;
					}
				}
				
				if (count > 0) {					
					String tempBlock = block.substring(0, rightBrackets.get(iterator));
					 
					int tempIndex = index - count;
					
					evaluateExpression(lastIndex, tempIndex, tempBlock, list);
					
					addToList(tempIndex, index, list);
				}
				else {
					addToList(lastIndex, index, list);
				}
			}
		} else {
			evaluateExpression(lastIndex, index, block, list);
		}
		
		leftBrackets.clear();
		rightBrackets.clear();
	}

	
	/**
	 * Keeps the block as one token if it is an expression; otherwise it falls back to the raw
	 * pieces in that range.
	 */
	private void evaluateExpression(int lastIndex, int index, String block, ArrayList<String> list) {
		boolean isExpression = FormulaUtil.isExpression(block);
		
		if (isExpression) {
			tokens.add(block);
		} else {
			addToList(lastIndex, index, list);
		}
	}
	
	/**
	 * Copies the raw pieces from lastIndex inclusive to index exclusive.
	 */
	private void addToList(int lastIndex, int index, ArrayList<String> list) {
		for (int i = lastIndex; i < index; i++) {				
			tokens.add(list.get(i));
		}
	}

	/**
	 * Pairs of adjacent delimiters that form an operator are merged: "<" followed by "=" becomes
	 * "<=", while "<" followed by "b" stays as two tokens and "b" is handled on the next pass.
	 */
	private void tokenize(String expression, ArrayList<String> tokens) {
		String delimeters = "&|!=<>()#"; 
		StringTokenizer tokenizer = new StringTokenizer(expression, delimeters, true);
		
		String temp = null;
		
		while(tokenizer.hasMoreTokens() || temp != null) {
			if (temp == null) { 
				temp = tokenizer.nextToken(); 
			}
				
			if (delimeters.contains(temp)) {
				if (tokenizer.hasMoreTokens()) {
					String temp2 = tokenizer.nextToken();
					
					// two delimiters forming one operator, e.g. "&&" or "<="
					if (FormulaUtil.isLogOperator(temp + temp2)) {
						tokens.add(temp + temp2);
						temp = null;
					}
					else {
						tokens.add(temp);
						temp = temp2;
					}
				}
				else {
					tokens.add(temp);
					temp = null;
				}
			}
			else {
				tokens.add(temp);
				temp = null;
			}
		}
	}

	@Override
	public boolean hasMoreTokens() {
		return !tokens.isEmpty();
	}

	@Override
	public String nextToken() {
		position = nextPosition;
		previousToken = token;
		
		token = tokens.get(0);
		tokens.remove(0);
		
		nextPosition += token.length();
		
		return token;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public String getPreviousToken() {
		return previousToken;
	}

	public boolean isExpression() {
		return FormulaUtil.isExpression(token);
	}
	
	public boolean isOperator() {
		return FormulaUtil.isLogOperator(token);
	}
	
	public boolean isNegation() {
		return token.equals("!");
	}

}
