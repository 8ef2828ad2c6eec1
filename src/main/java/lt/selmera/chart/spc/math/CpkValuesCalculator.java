package lt.selmera.chart.spc.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;

/**
 * Process capability of the numbers in a model's VALUE column (a row may also hold a list of
 * numbers; nulls are skipped), against the lower and upper specification limits LSL and USL.
 * <ul>
 * <li>P indices use the overall standard deviation s (sample, n - 1): Pp = (USL - LSL) / 6s,
 * Ppu = (USL - mean) / 3s, Ppl = (mean - LSL) / 3s, Ppk = min(Ppu, Ppl).</li>
 * <li>C indices use the within standard deviation, the mean moving range of successive values
 * divided by d2 = 1.128; Cpm uses sqrt(s^2 + (mean - target)^2) in place of s in Pp.</li>
 * <li>Actual defects count the values outside the limits; estimated ones take the normal
 * distribution of mean and s. Z bench is the standard normal quantile of the estimated good
 * fraction, Z target is (target - mean) / s, and the sigma capability is Z bench + 1.5, the usual
 * allowance for a long-term shift.</li>
 * </ul>
 * A measure that needs a missing limit or target, or a spread that is zero or undefined, is null.
 */
public class CpkValuesCalculator {

	private static final double D2 = 1.128;

	private List<Double> values(ChartDataModel model) {
		List<Double> list = new ArrayList<Double>();
		if (model == null) return list;
		for (int i = 0; i < model.getPointCount(); i++)
			add(list, model.getValueAt(DataColumnType.VALUE, i));
		return list;
	}

	private static void add(List<Double> list, Object v) {
		if (v instanceof Number) {
			list.add(((Number) v).doubleValue());
		} else if (v instanceof Collection) {
			for (Object o : (Collection<?>) v)
				add(list, o);
		}
	}

	private static Double mean(List<Double> v) {
		if (v.isEmpty()) return null;
		double sum = 0;
		for (double d : v)
			sum += d;
		return sum / v.size();
	}

	private static Double overallSigma(List<Double> v) {
		if (v.size() < 2) return null;
		double m = mean(v), sum = 0;
		for (double d : v)
			sum += (d - m) * (d - m);
		double s = Math.sqrt(sum / (v.size() - 1));
		return s > 0 ? s : null;
	}

	private static Double withinSigma(List<Double> v) {
		if (v.size() < 2) return null;
		double sum = 0;
		for (int i = 1; i < v.size(); i++)
			sum += Math.abs(v.get(i) - v.get(i - 1));
		double s = sum / (v.size() - 1) / D2;
		return s > 0 ? s : null;
	}

	private static Double spread(Double lsl, Double usl, Double sigma) {
		return lsl == null || usl == null || sigma == null ? null : (usl - lsl) / (6 * sigma);
	}

	private static Double upper(List<Double> v, Double usl, Double sigma) {
		return usl == null || sigma == null ? null : (usl - mean(v)) / (3 * sigma);
	}

	private static Double lower(List<Double> v, Double lsl, Double sigma) {
		return lsl == null || sigma == null ? null : (mean(v) - lsl) / (3 * sigma);
	}

	private static Double min(Double a, Double b) {
		return a == null ? b : b == null ? a : Double.valueOf(Math.min(a, b));
	}

	public Double getPP(ChartDataModel model, Double lsl, Double usl) {
		return spread(lsl, usl, overallSigma(values(model)));
	}

	public Double getPPU(ChartDataModel model, Double usl) {
		List<Double> v = values(model);
		return upper(v, usl, overallSigma(v));
	}

	public Double getPPL(ChartDataModel model, Double lsl) {
		List<Double> v = values(model);
		return lower(v, lsl, overallSigma(v));
	}

	public Double getPPK(ChartDataModel model, Double lsl, Double usl) {
		return min(getPPL(model, lsl), getPPU(model, usl));
	}

	public Double getCP(ChartDataModel model, Double lsl, Double usl) {
		return spread(lsl, usl, withinSigma(values(model)));
	}

	public Double getCPU(ChartDataModel model, Double usl) {
		List<Double> v = values(model);
		return upper(v, usl, withinSigma(v));
	}

	public Double getCPL(ChartDataModel model, Double lsl) {
		List<Double> v = values(model);
		return lower(v, lsl, withinSigma(v));
	}

	public Double getCPK(ChartDataModel model, Double lsl, Double usl) {
		return min(getCPL(model, lsl), getCPU(model, usl));
	}

	public Double getCPM(ChartDataModel model, Double lsl, Double usl, Double target) {
		List<Double> v = values(model);
		Double s = overallSigma(v);
		if (target == null || s == null) return null;
		double off = mean(v) - target;
		return spread(lsl, usl, Math.sqrt(s * s + off * off));
	}

	/** Values outside the limits, per million values. */
	public Double getActualDPM(ChartDataModel model, Double lsl, Double usl) {
		List<Double> v = values(model);
		if (v.isEmpty() || (lsl == null && usl == null)) return null;
		int out = 0;
		for (double d : v)
			if ((lsl != null && d < lsl) || (usl != null && d > usl)) out++;
		return out * 1e6 / v.size();
	}

	public Double getDefectsPercent(ChartDataModel model, Double lsl, Double usl) {
		Double dpm = getActualDPM(model, lsl, usl);
		return dpm == null ? null : dpm / 1e4;
	}

	/** Estimated fraction outside the limits under the normal distribution of mean and s. */
	private static Double defectFraction(List<Double> v, Double lsl, Double usl) {
		Double s = overallSigma(v);
		if (s == null || (lsl == null && usl == null)) return null;
		double m = mean(v), p = 0;
		if (lsl != null) p += normalCdf((lsl - m) / s);
		if (usl != null) p += 1 - normalCdf((usl - m) / s);
		return p;
	}

	public Double getDPM(ChartDataModel model, Double lsl, Double usl) {
		Double p = defectFraction(values(model), lsl, usl);
		return p == null ? null : p * 1e6;
	}

	public Double getDPMPercent(ChartDataModel model, Double lsl, Double usl) {
		Double p = defectFraction(values(model), lsl, usl);
		return p == null ? null : p * 100;
	}

	public Double getZBench(ChartDataModel model, Double lsl, Double usl) {
		Double p = defectFraction(values(model), lsl, usl);
		return p == null || p <= 0 || p >= 1 ? null : normalQuantile(1 - p);
	}

	public Double getZTarget(ChartDataModel model, Double lsl, Double usl, Double target) {
		List<Double> v = values(model);
		Double s = overallSigma(v);
		return target == null || s == null ? null : (target - mean(v)) / s;
	}

	public Double getSigmaCapability(ChartDataModel model, Double lsl, Double usl) {
		Double z = getZBench(model, lsl, usl);
		return z == null ? null : z + 1.5;
	}

	public Double getMin(ChartDataModel model) {
		List<Double> v = values(model);
		return v.isEmpty() ? null : Collections.min(v);
	}

	public Double getMax(ChartDataModel model) {
		List<Double> v = values(model);
		return v.isEmpty() ? null : Collections.max(v);
	}

	/** The most frequent value; the smallest of them on a tie. */
	public Double getMode(ChartDataModel model) {
		List<Double> v = values(model);
		if (v.isEmpty()) return null;
		Collections.sort(v);
		double best = v.get(0);
		int bestRun = 0;
		for (int i = 0, run; i < v.size(); i += run) {
			for (run = 1; i + run < v.size() && v.get(i + run).equals(v.get(i)); run++)
				;
			if (run > bestRun) {
				bestRun = run;
				best = v.get(i);
			}
		}
		return best;
	}

	public Double getMedian(ChartDataModel model) {
		List<Double> v = values(model);
		if (v.isEmpty()) return null;
		Collections.sort(v);
		return BoxWhiskerValuesCalculator.quantile(v, 0.5);
	}

	public int getCount(ChartDataModel model) {
		return values(model).size();
	}

	/** Standard normal distribution function (Abramowitz and Stegun 26.2.17, error below 7.5e-8). */
	static double normalCdf(double z) {
		double t = 1 / (1 + 0.2316419 * Math.abs(z));
		double poly = t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
		double tail = Math.exp(-z * z / 2) / Math.sqrt(2 * Math.PI) * poly;
		return z >= 0 ? 1 - tail : tail;
	}

	/** Inverse of normalCdf for 0 < p < 1 (Acklam's rational approximation, relative error below 1.2e-9). */
	static double normalQuantile(double p) {
		double[] a = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02, 1.383577518672690e+02,
				-3.066479806614716e+01, 2.506628277459239e+00 };
		double[] b = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02, 6.680131188771972e+01,
				-1.328068155288572e+01 };
		double[] c = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00, -2.549732539343734e+00,
				4.374664141464968e+00, 2.938163982698783e+00 };
		double[] d = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00, 3.754408661907416e+00 };
		double q, r;
		if (p < 0.02425) {
			q = Math.sqrt(-2 * Math.log(p));
			return (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
					/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		}
		if (p > 1 - 0.02425) {
			q = Math.sqrt(-2 * Math.log(1 - p));
			return -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
					/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		}
		q = p - 0.5;
		r = q * q;
		return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
				/ (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
	}
}
