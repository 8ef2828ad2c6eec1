/*
 * Arranges labels placed around a circle so they stop overlapping, by moving them through the
 * Label callbacks. layout first sorts the labels by how far their angle is from the horizontal and
 * nudges apart any that intersect earlier ones. It then asks every label for its strain. If any
 * strain is positive, it splits the labels into the upper and lower halves by the sign of the sine
 * of their angle. Each half with strain is sorted by vertical offset, its gaps are measured, and
 * its labels are shifted first to relieve strain at the top, then to take up strain at the bottom.
 * Labels carry their own offsets and strain, so the call order matters.
 */
package lt.selmera.chart.util;

import java.util.Arrays;
import java.util.Comparator;

public class CircularLabelLayouter {

	/**
	 * Selects the half plane: POSITIVE takes labels whose angle has a sine above 0, NEGATIVE takes
	 * a sine of 0 or below.
	 */
	private static final int POSITIVE = 1;
	private static final int NEGATIVE = 0;
	/**
	 * Holds the result of the latest strain check.
	 */
	private boolean outOfBounds = false;
	/**
	 * Replaced with two fresh half planes on each layout call that finds strain.
	 */
	private HalfPlane[] halfPlanes = new HalfPlane[2];

	public interface Label {

		int findOffsetFromLabel(Label label);

		void findOffsetFromUpperBound();

		void findOffsetFromLowerBound();

		int getStrain();

		void findStrain();

		void adjustPosition(Label lBelow);

		boolean intersects(Label l);

		int getOffsetFromLowerLabel();

		int getOffsetFromUpperLabel();

		void setOffsetFromUpperLabel(int estimateUpperOffset);

		double getAngle();

		int yOffset();

		int xOffsetFromCenter();

		int getStress();

		int move(int newValue, Label l);

	}

	public void layout(Label[] labels) {
		// Sorting first means shiftOverlapping only moves a label against labels that come before
		// it in this order.
		sort(labels);
		shiftOverlapping(labels);
		// Every label gets findStrain, so each half plane below sees the current strain of its own
		// labels.
		outOfBounds = detectStrain(labels);
		if (outOfBounds) {
			halfPlanes[0] = new HalfPlane(labels, POSITIVE);
			halfPlanes[1] = new HalfPlane(labels, NEGATIVE);

			for (HalfPlane hp : halfPlanes) {
				if (hp.stainFound) {
					Label[] hpLabels = hp.hpLabels;
					// The array also holds trailing nulls; the comparator sends them to the end,
					// so the first lCount slots stay the real labels.
					hp.sort(hpLabels);
					// Offsets must be measured before findStrains reads them.
					hp.findLabelsOffsets();
					hp.findStrains();
					if (hp.strainFromTop > 0) {
						int strain = hp.strainFromTop;
						boolean done = false;
						for (int i = 0; i < hp.lCount; i++) {
							// k is the label above i, or label 0 itself for the first.
							int k = i >0 ? i -1 : 0;
							if (done) { break;}
							int dS = hpLabels[i].move(strain, hpLabels[k]);
							// Strain is used up by the amount the label moved and by the gap below
							// it. For example, with strain 10, a move of 4 and a gap of 3, strain
							// becomes 3. A next move of 2 with a gap of 5 gives -4, so the loop
							// stops with strain 5 - 4 = 1.
							strain = strain - dS - hpLabels[i].getOffsetFromLowerLabel();
							boolean b = strain > 0;
							if (!b) {
								strain = hpLabels[i].getOffsetFromLowerLabel() - Math.abs(strain);
								done = true;
							}
						}
						// Labels have moved, so gaps and strains are measured again before the
						// bottom pass reads them.
						hp.findLabelsOffsets();
						hp.findStrains();
					}
					// Stress is the total of the gaps above each label in this half.
					int stress = 0;
					for (int i = 0; i < hp.lCount; i++) {
						hpLabels[i].getOffsetFromUpperLabel();
						stress += hpLabels[i].getOffsetFromUpperLabel();
					}
					if (stress > 0){
						
						if (hp.strainFromBottom > 0) {
							int p = hp.strainFromBottom;
							// Stress is capped at the strain from the bottom.
							if (stress >=p) {
								stress = p;
							}
							// walk up from the bottom until the stress is used up
							int threshold = 0;
							// Walks up from the last label, subtracting gaps until the stress is
							// covered. For example, with stress 6 and gaps 2, 3, 4 from the
							// bottom, the running value goes 4, 1, -3, so the threshold is the
							// third label from the bottom.
							for (int i =hp.lCount-1;i>=0; i--) {
								stress = stress - hpLabels[i].getOffsetFromUpperLabel();
								if ( stress <= 0 || i==0) {
									threshold = i;
									break;
								}
							}
							for (int i = threshold; i < hp.lCount; i++) {
								int sI = (i > threshold) ? i-1 : threshold;
								// Adds each gap back, so each label moves a little further than
								// the one above it. Continuing the example, the running value goes
								// 1, 4, 6, so the moves are -1, -4 and -6, and the last label
								// moves by the full capped stress.
								stress = stress + hpLabels[i].getOffsetFromUpperLabel();
								int dI = -stress;
								hpLabels[i].move(dI, hpLabels[sI]);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Collects the labels of one half of the circle. hpLabels is sized for all labels, with the
	 * first lCount slots filled and the rest left null. stainFound is true when any collected
	 * label already has positive strain.
	 */
	private static class HalfPlane {

		private Label[] hpLabels;
		private int lCount = 0;
		private int strainFromTop = 0;
		private int strainFromBottom = 0;
		private boolean stainFound = false;

		public HalfPlane(Label[] labels, int sign) {
			hpLabels = new Label[labels.length];
			int k = 0;
			for (Label l : labels) {
				if (l == null){continue;}
				double a = l.getAngle();
				if (sign == POSITIVE && (StrictMath.sin(a) > 0)) {
					hpLabels[k] = l;
					k++;
					if (l.getStrain() > 0) {
						stainFound = true;
					}
				}
				if (sign == NEGATIVE && (StrictMath.sin(a) <= 0)) {
					hpLabels[k] = l;
					k++;
					if (l.getStrain() > 0) {
						stainFound = true;
					}
				}
			}
			lCount = k;
		}

		/**
		 * Orders labels by ascending yOffset, using subtraction of the two int offsets.
		 */
		private int compareLabels(Label l1, Label l2) {
			int y1 = l1.yOffset();
			int y2 = l2.yOffset();
			return y1 - y2;
		}

		public void sort(Label[] chLabels) {

			Arrays.sort(chLabels, new Comparator<Label>() {
				public int compare(Label l1, Label l2) {
					if (l1 == l2) {
						return 0;
					}
					if (l1 == null) {
						return 1;
					}
					if (l2 == null) {
						return -1;
					}
					return compareLabels(l1, l2);
				}
			});

		}

		/**
		 * A negative offset from the upper bound of the first label, or from the lower bound of
		 * the last label, is stored as a positive strain. Non-negative offsets leave the fields
		 * unchanged.
		 */
		public void findStrains() {
			int x = hpLabels[0].getOffsetFromUpperLabel();
			if (x < 0)
				strainFromTop = Math.abs(x);

			x = hpLabels[lCount - 1].getOffsetFromLowerLabel();
			if (x < 0)
				strainFromBottom = Math.abs(x);
		}

		/**
		 * Measures the top label against the upper bound, then each neighbour gap, which is stored
		 * on the lower label of the pair, then the last label against the lower bound. It needs
		 * lCount to be at least 1.
		 */
		public void findLabelsOffsets() {
			hpLabels[0].findOffsetFromUpperBound();
			for (int y = 0; y < lCount - 1; y++) {
				int offset = hpLabels[y].findOffsetFromLabel(hpLabels[y + 1]);
				hpLabels[y + 1].setOffsetFromUpperLabel(offset);
			}
			hpLabels[lCount - 1].findOffsetFromLowerBound();
		}

	}

	/**
	 * Scales the absolute sine to an int out of 10000 and sorts in descending order. For example,
	 * an angle of π/2 gives 10000 and an angle of 0 gives 0, so the π/2 label comes first.
	 */
	protected int compareLabels(Label label1, Label label2) {
		 int a1 = (int) (Math.abs(StrictMath.sin(label1.getAngle())) * 10000);
		 int a2 = (int) (Math.abs(StrictMath.sin(label2.getAngle())) * 10000);
		 return a2 - a1;
	}

	private void sort(Label[] labels) {
		// Nulls are sorted to the end.
		Arrays.sort(labels, new Comparator<Label>() {
			public int compare(Label label1, Label label2) {
				if (label1 == label2) {
					return 0;
				}
				if (label1 == null) {
					return 1;
				}
				if (label2 == null) {
					return -1;
				}
				return compareLabels(label1, label2);
			}
		});
	}

	/**
	 * Does not stop at the first strained label, because every label's findStrain must run before
	 * the half planes read getStrain.
	 */
	private boolean detectStrain(Label[] labels) {
		boolean strain = false;
		for (Label l1 : labels) {
			if (l1 == null)
				continue;
			l1.findStrain();
			if (l1.getStrain() > 0) {
				strain = true;
			}
		}
		return strain;
	}

	private void shiftOverlapping(Label[] labels) {
		for (int i = 0; i < labels.length; i++) {
			Label l = labels[i];
			if (l == null) {
				continue;
			}
			int indx = i - 1;
			// Compares label i with each earlier non-null label, going backwards.
			for (int j = indx; j >= 0; j--) {
				Label l1 = labels[j];
				if (l1 == null) {
					continue;
				}
				if (l.intersects(l1) && j != i) {
					l.adjustPosition(labels[j]);
					// After an adjustment, j becomes i, so the loop's decrement restarts the scan
					// at i - 1 and every earlier label is checked again against the moved one.
					j = i;
				}
			}
		}
	}

}
