/*
 * Turns chart label values into text. Numbers and dates go through decimal and date formats that
 * are created on first use. Strings are read as templates, where text between a pair of $ signs is
 * replaced. Both public format methods first fill one shared Double buffer with the point's values
 * from the data model, then pass it to formatString. The first method reads by point index from an
 * array model, the second by row and column from a matrix model. Inside a template, index, row and
 * column insert the position, a variable name inserts a model value, and anything else is
 * evaluated as a formula over the buffer.
 */
package lt.selmera.chart.marker;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import lt.selmera.chart.android.stubs.javax.swing.text.NumberFormatter;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.MatrixDataModel;
import lt.selmera.math.FormulaParser;
import lt.selmera.math.FormulaUtil;

/**
 * Label Formatter for applying custom formating to Chart Labels.
 *
 */
public class LabelFormatter implements Serializable
{
	private static final long serialVersionUID = -8027090867736479348L;

	private SimpleDateFormat dateFormat;

	private NumberFormatter numberFormat;

	private DataModel model;

	public LabelFormatter(DataModel model)
	{
		this.model = model;
	}

	/**
	 * Reused across calls and reallocated only when the model's values-per-point count changes.
	 */
	private Double[] tempDoubleArray;

	public String format(Object value, int index)
	{
		return formatString(value, getArrayData(index), index, 0, 0);
	}

	/**
	 * Casts the model to ArrayDataModel and copies each column's value at the point into the
	 * buffer, converting any Number to Double; non-numeric entries are not written.
	 */
	private Double[] getArrayData(int index)
	{
		int size = model.getValuesInPoint();
		if (tempDoubleArray == null || tempDoubleArray.length != size)
		{
			tempDoubleArray = new Double[size];
		}
		for (int i = 0; i < size; i++)
		{
			Object obj = ((ArrayDataModel)model).getValueAt(DataColumnType.getByIndex(i), index);
			if (obj instanceof Number)
			{
				if (obj instanceof Double) tempDoubleArray[i] = (Double)obj;
				else tempDoubleArray[i] = ((Number)obj).doubleValue();
			}
		}
		return tempDoubleArray;
	}

	private Double[] getMatrixData(int row, int column)
	{
		int size = model.getValuesInPoint();
		if (tempDoubleArray == null || tempDoubleArray.length != size)
		{
			tempDoubleArray = new Double[size];
		}
		for (int i = 0; i < size; i++)
		{
			Object obj = ((MatrixDataModel)model).getValueAt(DataColumnType.getByIndex(i), row, column);
			if (obj instanceof Number)
			{
				if (obj instanceof Double) tempDoubleArray[i] = (Double)obj;
				else tempDoubleArray[i] = ((Number)obj).doubleValue();
			}
		}
		return tempDoubleArray;
	}

	private String formatString(Object value, Double[] doubleArray, int index, int row, int column)
	{
		if (value == null) return null;
		if (value instanceof Number || value instanceof Date)
		{
			return formatValue(value);
		}
		else
		{
			// Delimiters are returned as tokens of their own. For example, "Value $index$ costs
			// $$5" at index 3 yields "Value 3 costs $5".
			StringTokenizer tokens = new StringTokenizer((String)value, "$", true);
			StringBuffer label = new StringBuffer();
			String next, last = "";
			while (tokens.hasMoreTokens())
			{
				next = tokens.nextToken();
				// A lone $ opens an expression, and a second $ right after it appends a literal
				// dollar sign.
				if (next.equals("$") && !last.equals("$"))
				{
					last = "$";
				}
				else if (next.equals("$") && last.equals("$"))
				{
					label.append(next);
					last = "";
				}
				else if (!next.equals("$") && last.equals("$"))
				{
					if (next.equalsIgnoreCase("index"))
					{
						label.append(index);
					}
					else if (next.equalsIgnoreCase("row"))
					{
						label.append(row);
					}
					else if (next.equalsIgnoreCase("column"))
					{
						label.append(column);
					}
					else if (FormulaUtil.isVariable(next))
					{
						// The characters after the first are parsed as the column index, and the
						// value is read through the array view at the current index.
						int idx = Integer.parseInt(next.substring(1));
						label.append(formatValue(model.castToArray().getValueAt(DataColumnType.getByIndex(idx), index)));
					}
					else
					// evaluate expression
					{
						try
						{
							FormulaParser formula = new FormulaParser(next);
							formula.setDataModel(model);
							label.append(formatValue(formula.eval(doubleArray)));
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// Any parse or evaluation failure is rethrown unchecked, which stops
							// formatting of the whole label.
							throw new RuntimeException("Error while trying to calculate label expression.");
						}
					}
					// The token after an expression can only be the closing $, since delimiters
					// come back separately. It is skipped here, and if the template ends first
					// this error is thrown.
					if (!tokens.hasMoreTokens())
					{
						throw new IllegalArgumentException("Couldn't find the closing symbol \"$\" in the expression");
					}
					tokens.nextToken();
					last = "";
				}
				else
				{
					label.append(next);
					last = "";
				}
			}
			return label.toString();
		}
	}

	private String formatValue(Object value)
	{
		String s = null;

		try
		{
			if (value instanceof Date)
			{
				s = getDateFormat().format((Date)value);
			}
			else if (value instanceof Number)
			{
				s = getNumberFormat().valueToString(value);
			}
			else
			{
				s = value.toString();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error while formating date or number.");
		}

		return s;
	}

	/**
	 * Matrix counterpart; index is passed as 0, so $index$ prints 0 here.
	 */
	public String format(String expression, int row, int column)
	{
		return formatString(expression, getMatrixData(row, column), 0, row, column);
	}

	/**
	 * A null pattern keeps the current format; otherwise the date format is changed in place.
	 */
	public void setDateFormat(String pattern)
	{
		if (pattern != null)
		{
			getDateFormat().applyPattern(pattern);
		}
	}

	/**
	 * Casts to DecimalFormat, which is what the default formatter below wraps.
	 */
	public void setNumberFormat(String pattern)
	{
		if (pattern != null)
		{
			((DecimalFormat)getNumberFormat().getFormat()).applyPattern(pattern);
		}
	}

	private SimpleDateFormat getDateFormat()
	{
		if (dateFormat == null)
		{
			// HH is the 24-hour clock, so 13:05 prints as 13.05.
			dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm");
		}
		return dateFormat;
	}

	private NumberFormatter getNumberFormat()
	{
		if (numberFormat == null)
		{
			// Two fixed decimals and no forced integer digit, so 3.14159 prints as 3.14 and 0.5 as
			// .50.
			numberFormat = new NumberFormatter(new DecimalFormat("#.00"));
		}
		return numberFormat;
	}

}
