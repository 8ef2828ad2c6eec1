/*
 * Defines the node kinds of a binary expression tree and evaluates it: eval on a node recurses
 * into its children and returns a Double. Binary operators read both children, one-argument
 * functions read only the right child, and Number, PI, E, Rnd and Variable read neither. Nodes are
 * non-static inner classes, so each one reaches its parser's dataModel, which the statistical
 * nodes need, and serializing a node also serializes the enclosing parser. clone copies only a
 * node's kind, never its children.
 */
package lt.selmera.math;

import java.io.Serializable;
import java.util.Hashtable;

import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.util.DoubleComparator;

public abstract class AbstractFormulaParser implements Serializable
{
    private static final long serialVersionUID = -8726738779624025411L;

    public abstract void dispose();

    /**
     * Keyed by string. It starts empty, and this class only creates it; Hashtable locks each
     * individual call.
     */
    protected Hashtable<String, AbstractNode> nodeHash;

    /**
     * Base of all nodes. left and right are null until set, and eval on a node whose needed child
     * is null throws NullPointerException.
     */
    protected abstract class AbstractNode implements Cloneable, Serializable
    {

        private static final long serialVersionUID = -6856308097111688110L;
        protected AbstractNode left;
        protected AbstractNode right;

        /**
         * Implementations return a fresh node of the same kind without children, except PI and E,
         * which return themselves.
         */
        protected abstract Object clone();

        protected AbstractNode getLeft() throws NullPointerException
        {
            return left;
        }

        public void setLeft(AbstractNode left)
        {
            this.left = left;
        }

        protected AbstractNode getRight() throws NullPointerException
        {
            return right;
        }

        public void setRight(AbstractNode right)
        {
            this.right = right;
        }

        /**
         * The result is boxed. A null result, as from an unset Variable, throws
         * NullPointerException once a parent unboxes it.
         */
        public abstract Double eval() throws NullPointerException;

    }

    class Number extends AbstractNode
    {

        private static final long serialVersionUID = 7982407900763206671L;
        double number;

        public Number(double number)
        {
            super();
            this.number = number;
        }

        /**
         * Uses Double.parseDouble, so text such as 1e3 is accepted and malformed text throws
         * NumberFormatException.
         */
        public Number(String num)
        {
            super();
            this.number = Double.parseDouble(num);
        }

        @Override
        public Double eval()
        {
            return number;
        }

        @Override
        public Object clone()
        {
            // Carries the value over, unlike operator clones, which have no state of their own to
            // copy.
            return new Number(number);
        }
    }

    public AbstractFormulaParser()
    {
        super();
        nodeHash = new Hashtable<String, AbstractNode>();
    }

    class Plus extends AbstractNode
    {

        private static final long serialVersionUID = 3137111289037094003L;

        @Override
        public Double eval() throws NullPointerException
        {
            return getRight().eval() + getLeft().eval();
        }

        @Override
        public Object clone()
        {
            return new Plus();
        }

    }

    class Minus extends AbstractNode
    {

        private static final long serialVersionUID = 2394396233923379823L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Computes left minus right, so operand order matters here, unlike in Plus and
            // Multiply.
            return getLeft().eval() - getRight().eval();
        }

        @Override
        public Object clone()
        {
            return new Minus();
        }

    }

    class Multiply extends AbstractNode
    {

        private static final long serialVersionUID = 8145715585282754063L;

        @Override
        public Double eval() throws NullPointerException
        {
            return getRight().eval() * getLeft().eval();
        }

        @Override
        public Object clone()
        {
            return new Multiply();
        }

    }

    class Divide extends AbstractNode
    {

        private static final long serialVersionUID = 4003226711047599310L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Double division by zero would give an infinity or NaN; this test throws
            // ArithmeticException instead, and -0.0 also matches because -0.0 == 0.
            if(getRight().eval() == 0)
                throw new ArithmeticException("Division by zero /" + "0");
            return getLeft().eval() / getRight().eval();
        }

        @Override
        public Object clone()
        {
            return new Divide();
        }

    }

    class Module extends AbstractNode
    {

        private static final long serialVersionUID = -3886683946855999020L;

        @Override
        public Double eval() throws NullPointerException
        {
            if(getRight().eval() == 0)
                throw new ArithmeticException("Division by zero /" + "0");
            // Java's remainder keeps the sign of the left operand: -7 % 3 gives -1.0, and 7.5 % 2
            // gives 1.5.
            return getLeft().eval() % getRight().eval();
        }

        @Override
        public Object clone()
        {
            return new Module();
        }

    }

    class Sin extends AbstractNode
    {

        private static final long serialVersionUID = 795103217254227933L;

        @Override
        public Double eval() throws NullPointerException
        {
            // The argument is taken in radians.
            return StrictMath.sin(getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Sin();
        }

    }

    class Cos extends AbstractNode
    {

        private static final long serialVersionUID = 1326450545812542270L;

        @Override
        public Double eval() throws NullPointerException
        {
            return StrictMath.cos(getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Cos();
        }

    }

    class Tan extends AbstractNode
    {

        private static final long serialVersionUID = 3553527106654451994L;

        @Override
        public Double eval() throws NullPointerException
        {
            // checking if tan parameter is from [-90 + k*PI; +90 + k*PI], where k = 0..n
            double rights = this.getRight().eval();
            // Converts the radian argument to degrees so the pole test can work with multiples of
            // 90.
            double AngleInDegrees = rights * 180 / StrictMath.PI;
            // Throws only for odd multiples of 90 degrees. For 270, 270 % 90 == 0 and (270 / 90) %
            // 2 == 1, so it throws; for 180, 2 % 2 == 0, so it passes. The first test is exact, so
            // an argument that rounds to slightly off a multiple of 90 goes on to StrictMath.tan.
            if(((Math.abs(AngleInDegrees) % 90) == 0) && DoubleComparator.equals(Math.abs((AngleInDegrees/90)%2), 1))
                throw new IllegalArgumentException(
                        "tan parameter should be between [-90+k*PI;90 + k*PI], where k = 0..n");
            return StrictMath.tan(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Tan();
        }

    }

    class ASin extends AbstractNode
    {

        private static final long serialVersionUID = 5603707691535941833L;

        @Override
        public Double eval() throws NullPointerException
        {
            // NaN fails both comparisons, so it reaches StrictMath.asin, which returns NaN.
            if(this.getRight().eval() > 1 || this.getRight().eval() < -1)
                throw new IllegalArgumentException("asin parameter should be between [-1;1]");
            return StrictMath.asin(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new ASin();
        }

    }

    class ACos extends AbstractNode
    {

        private static final long serialVersionUID = -2964558130429905217L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Uses the same range test as ASin: inputs outside [-1, 1] throw instead of producing
            // NaN.
            if(this.getRight().eval() > 1 || this.getRight().eval() < -1)
                throw new IllegalArgumentException("acos parameter should be between [-1;1]");
            return StrictMath.acos(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new ACos();
        }

    }

    class ATan extends AbstractNode
    {

        private static final long serialVersionUID = -760776364012475180L;

        @Override
        public Double eval() throws NullPointerException
        {
            return StrictMath.atan(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new ATan();
        }

    }

    class Abs extends AbstractNode
    {

        private static final long serialVersionUID = 501449842341576130L;

        @Override
        public Double eval() throws NullPointerException
        {
            return Math.abs(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Abs();
        }

    }

    class Exp extends AbstractNode
    {

        private static final long serialVersionUID = 1377362196590150694L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Large arguments overflow to positive infinity rather than throwing.
            return StrictMath.exp((this.getRight().eval()));
        }

        @Override
        public Object clone()
        {
            return new Exp();
        }

    }

    class Log extends AbstractNode
    {

        private static final long serialVersionUID = 7045033269130472232L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Zero and negative inputs throw rather than yielding negative infinity or NaN.
            if(this.getRight().eval() <= 0)
                throw new IllegalArgumentException("The log parameter must be greater than 0");
            return StrictMath.log(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Log();
        }

    }

    class Lg extends AbstractNode
    {

        private static final long serialVersionUID = -8242957208288708561L;

        @Override
        public Double eval() throws NullPointerException
        {
            if(this.getRight().eval() <= 0)
                throw new IllegalArgumentException("The log parameter must be greater than 0");
            // Base-10 logarithm by change of base: 1000 gives about 3, subject to floating-point
            // rounding.
            return StrictMath.log(this.getRight().eval()) / StrictMath.log(10);
        }

        @Override
        public Object clone()
        {
            return new Lg();
        }

    }

    class Rnd extends AbstractNode
    {

        private static final long serialVersionUID = 204285339566790331L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Ignores both children and draws a new value in [0, 1) on each call, so evaluating
            // one tree twice can give different results.
            return Math.random();
        }

        @Override
        public Object clone()
        {
            return new Rnd();
        }

    }

    class Sqrt extends AbstractNode
    {

        private static final long serialVersionUID = -8148303881395659920L;

        @Override
        public Double eval() throws NullPointerException
        {
            // -0.0 < 0 is false, so negative zero passes the test and Math.sqrt returns -0.0.
            if(this.getRight().eval() < 0)
                throw new IllegalArgumentException(
                        "The square can be calculated from parameter greater or equal to 0");
            return Math.sqrt(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Sqrt();
        }

    }

    class Rad extends AbstractNode
    {

        private static final long serialVersionUID = -2096170119244832618L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Converts degrees to radians: 180 gives PI.
            return Math.toRadians(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Rad();
        }

    }

    class Deg extends AbstractNode
    {

        private static final long serialVersionUID = -6854589760162824801L;

        @Override
        public Double eval() throws NullPointerException
        {
            return Math.toDegrees(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Deg();
        }

    }

    class Round extends AbstractNode
    {

        private static final long serialVersionUID = 3827073532125104836L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Math.round rounds halves toward positive infinity, so 2.5 gives 3.0 and -2.5 gives
            // -2.0; the long result is widened back to double.
            return (double) Math.round(this.getRight().eval().doubleValue());
        }

        @Override
        public Object clone()
        {
            return new Round();
        }

    }

    class Floor extends AbstractNode
    {

        private static final long serialVersionUID = -5541505828847758157L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Floor and Ceil differ on negatives: -1.5 floors to -2.0 and ceils to -1.0.
            return Math.floor(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Floor();
        }

    }

    class Ceil extends AbstractNode
    {

        private static final long serialVersionUID = 5389296860405895265L;

        @Override
        public Double eval() throws NullPointerException
        {
            return Math.ceil(this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Ceil();
        }

    }

    class PI extends AbstractNode
    {

        private static final long serialVersionUID = 6456682358130458709L;

        @Override
        public Double eval() throws NullPointerException
        {
            return StrictMath.PI;
        }

        @Override
        public Object clone()
        {
            // Returns this instance rather than a new node, so a clone shares any children that
            // have been set on it.
            return this;
        }

    }

    class E extends AbstractNode
    {

        private static final long serialVersionUID = 7173761129797093697L;

        @Override
        public Double eval() throws NullPointerException
        {
            return StrictMath.E;
        }

        @Override
        public Object clone()
        {
            return this;
        }

    }

    class Pow extends AbstractNode
    {

        private static final long serialVersionUID = -1520061269241100456L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Left is the base and right the exponent: 2 and 10 give 1024.0, and a negative base
            // with a non-integer exponent gives NaN.
            return StrictMath.pow(this.getLeft().eval(), this.getRight().eval());
        }

        @Override
        public Object clone()
        {
            return new Pow();
        }

    }

    /**
     * Holds a value supplied through setValue, plus the column index that the statistical nodes
     * read.
     */
    class Variable extends AbstractNode
    {

        private static final long serialVersionUID = 6571823664690050635L;
        private Double value = null;
        private int index = -1;

        private Variable()
        {
        }

        public Variable(int index)
        {
            super();
            this.index = index;
        }

        public void setValue(Double v)
        {
            value = v;
        }

        @Override
        public Double eval()
        {
            return value;
        }

        @Override
        public Object clone()
        {
            // The copy gets index -1 and a null value; neither field is carried over.
            return new Variable();
        }

        public int getIndex()
        {
            return index;
        }

    }

    class Mean extends AbstractNode
    {

        private static final long serialVersionUID = -6689324516830390098L;

        @Override
        public Double eval() throws NullPointerException
        {
            // Each statistical node needs a data model, and its right child must be a bare
            // Variable. Any other child, such as a Plus node, throws IllegalArgumentException.
            if(dataModel == null)
                throw new IllegalArgumentException(
                        "Can't perform statistical evaluation. Please set data model to the Formula parser.");
            if(!(getRight() instanceof Variable))
                throw new IllegalArgumentException(
                        "The mean function has to go with variable inside the brackets.");

            Variable var = (Variable) getRight();

            // Only the variable's index is used, to pick the DataColumnType column; its value is
            // ignored, and the whole model array is passed to Statistics.mean.
            return Statistics.mean(dataModel.castToArray(), DataColumnType
                    .getByIndex(var.getIndex()));
        }

        @Override
        public Object clone()
        {
            return new Mean();
        }

    }

    class StDev extends AbstractNode
    {

        private static final long serialVersionUID = -3642590404217581944L;

        @Override
        public Double eval() throws NullPointerException
        {
            if(dataModel == null)
                throw new IllegalArgumentException(
                        "Can't perform statistical evaluation. Please set data model to the Formula parser.");
            if(!(getRight() instanceof Variable))
                throw new IllegalArgumentException(
                        "The stdev function has to go with variable inside the brackets.");

            Variable var = (Variable) getRight();

            // As in Mean, the variable selects the column by index, and its value plays no part.
            return Statistics.stdev(dataModel.castToArray(), DataColumnType.getByIndex(var
                    .getIndex()));
        }

        @Override
        public Object clone()
        {
            return new StDev();
        }

    }

    class Variance extends AbstractNode
    {

        private static final long serialVersionUID = 1976882848641326719L;

        @Override
        public Double eval() throws NullPointerException
        {
            if(dataModel == null)
                throw new IllegalArgumentException(
                        "Can't perform statistical evaluation. Please set data model to the Formula parser.");
            if(!(getRight() instanceof Variable))
                throw new IllegalArgumentException(
                        "The variance function has to go with variable inside the brackets.");

            Variable var = (Variable) getRight();

            // Uses the same index-to-column mapping as Mean and StDev, delegating to
            // Statistics.variance.
            return Statistics.variance(dataModel.castToArray(), DataColumnType.getByIndex(var
                    .getIndex()));
        }

        @Override
        public Object clone()
        {
            return new Variance();
        }

    }

    /**
     * Read at eval time by the statistical nodes, so it can be set or replaced after a tree is
     * built; while it is null those nodes throw.
     */
    protected DataModel dataModel = null;

    /**
     * Getter for the data model to be used in the calculation.
     * 
     * @return the currently used data model.
     */
    public DataModel getDataModel()
    {
        return dataModel;
    }

    /**
     * Setter for the data model to be used in the calculation.
     * 
     * @param dataModel
     *            the data model to peform calculations on.
     */
    public void setDataModel(DataModel dataModel)
    {
        this.dataModel = dataModel;
    }
}
