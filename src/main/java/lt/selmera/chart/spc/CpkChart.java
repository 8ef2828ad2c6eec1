/*
 * Builds a histogram chart whose info text lists capability indices, defect rates, Z values and
 * basic statistics, each computed from the data model by a calculator. It takes lower and upper
 * specification limits and an optional target. The target is stored before each rebuild so that
 * the Cpm and Z-target values use it. Any statistic that comes back null is left out of the text.
 */
package lt.selmera.chart.spc;

import java.text.DecimalFormat;

import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.spc.math.CpkValuesCalculator;

/**
 * Histogram chart whose info field shows process capability coefficients
 * (Pp, Ppk, Cp, Cpk, Cpm and others) together with basic statistics.
 */
public class CpkChart extends HistogramChart {
	private static final long serialVersionUID = -1025098626989403592L;
	protected CpkValuesCalculator cpkCalc;
	protected Double target;

	public CpkChart(ChartDataModel inputModel, int bins, Double lsl,
			Double usl, Double target) throws DataFormatException {
		super(inputModel, bins, lsl, usl);
		// The super constructor runs before target is assigned, so setDataModel is called again so
		// that the rebuild it triggers sees the target.
		this.target = target;
		setDataModel(inputModel);
	}

	public void setChartData(ChartDataModel dataModel, int binsCount,
			Double lsl, Double usl, Double target) throws DataFormatException {
		// The target is set first so that the rebuild started by the four-argument overload uses
		// it.
		this.target = target;
		setChartData(dataModel, binsCount, lsl, usl);
	}

	protected String getInfoMarkerText(double mean, double stdDev)
			throws DataFormatException {
		if (cpkCalc == null) {
			cpkCalc = new CpkValuesCalculator();
		}
		if (nf == null) {
			// Values are shown with up to four decimal places and no trailing zeros, so 1.33333
			// prints as "1.3333" and 2.0 as "2".
			nf = new DecimalFormat("#.####");
		}
		String text = "";
		text = "" + buildText("Pp", cpkCalc.getPP(dataModel, lsl, usl));
		text += buildText("Ppu", cpkCalc.getPPU(dataModel, usl));
		text += buildText("Ppl", cpkCalc.getPPL(dataModel, lsl));
		text += buildText("Ppk", cpkCalc.getPPK(dataModel, lsl, usl));
		text += buildText("Cp", cpkCalc.getCP(dataModel, lsl, usl));
		text += buildText("Cpu", cpkCalc.getCPU(dataModel, usl));
		text += buildText("Cpl", cpkCalc.getCPL(dataModel, lsl));
		text += buildText("Cpk", cpkCalc.getCPK(dataModel, lsl, usl));
		text += buildText("Cpm", cpkCalc.getCPM(dataModel, lsl, usl, target));

		text += buildText("ActualDPM", cpkCalc.getActualDPM(dataModel, lsl, usl));
		text += buildText("Defects", cpkCalc.getDefectsPercent(dataModel, lsl, usl), "%");
		text += buildText("Estimated DPM", cpkCalc.getDPM(dataModel, lsl, usl));
		text += buildText("Estimated Defects", cpkCalc.getDPMPercent(dataModel, lsl, usl), "%");
		text += buildText("Z bench", cpkCalc.getZBench(dataModel, lsl, usl));
		text += buildText("Z target", cpkCalc.getZTarget(dataModel, lsl, usl, target));
		text += buildText("Sigma Capability", cpkCalc.getSigmaCapability(dataModel, lsl, usl));

		// mean and stdDev come from the caller and are not computed here.
		text += buildText("mean", mean);
		text += buildText("stdDev", stdDev);

		text += buildText("min", cpkCalc.getMin(dataModel));
		text += buildText("max", cpkCalc.getMax(dataModel));
		text += buildText("mode", cpkCalc.getMode(dataModel));
		text += buildText("median", cpkCalc.getMedian(dataModel));

		// The count line goes last and, unlike the others, has no trailing newline.
		text += "N = " + nf.format(cpkCalc.getCount(dataModel));

		return text;
	}

	/**
	 * Returns one "name = value" line, or an empty string when the value is null so that the line
	 * is left out.
	 */
	protected String buildText(String prefix, Double value) {
		if (value != null) {
			return "" + prefix + " = " + nf.format(value) + "\n";
		}
		return "";
	}

	protected String buildText(String prefix, Double value, String suffix) {
		if (value != null) {
			return "" + prefix + " = " + nf.format(value) + "" + suffix + "\n";
		}
		return "";
	}

	public Double getT() {
		return target;
	}

	/**
	 * Changing the target rebuilds the chart straight away.
	 */
	public void setT(Double target) throws DataFormatException {
		this.target = target;
		updateChart();
	}
}
