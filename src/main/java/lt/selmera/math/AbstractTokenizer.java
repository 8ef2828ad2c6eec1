package lt.selmera.math;

public abstract class AbstractTokenizer
{

    /**
     * Null until the first token is read. The bracket checks test this current token.
     */
    protected String token = null;

    public boolean isLeftBracket()
    {
        return FormulaUtil.isLeftBracket(token);
    }

    public boolean isRightBracket()
    {
        return FormulaUtil.isRightBracket(token);
    }

    public abstract boolean hasMoreTokens();

    public abstract String getPreviousToken();

    /**
     * Gets the current position of the pointer
     * 
     * @return the current position of the pointer.
     */
    public abstract int getPosition();

    public abstract String nextToken();

}
