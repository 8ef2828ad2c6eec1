/*
 * Holds a chart's x and y bounds plus diffx for use during calculations. Only the x bounds can be
 * changed after construction.
 */
package lt.selmera.chart.spc;

/**
 * This object just stores information about chart boundaries and is used during
 * calculations.
 * 
 */
class ChartBounds {
	private double minx, maxx, miny, maxy, diffx;

	public ChartBounds(double minx, double maxx, double miny, double maxy,
			double diffx) {
		super();
		this.minx = minx;
		this.maxx = maxx;
		this.miny = miny;
		this.maxy = maxy;
		this.diffx = diffx;
	}

	public double getMinx() {
		return minx;
	}

	public double getMiny() {
		return miny;
	}

	public double getMaxx() {
		return maxx;
	}

	public double getMaxy() {
		return maxy;
	}

	public double getDiffx() {
		return diffx;
	}

	public void setMinx(double minx) {
		this.minx = minx;
	}

	public void setMaxx(double maxx) {
		this.maxx = maxx;
	}
	
	/**
	 * Prints the bounds as "(minx, miny); (maxx, maxy)", and diffx is left out.
	 */
	public String toString() {
		return "(" + minx + ", " + miny + "); (" + maxx + ", " + maxy + ")";
	}
}
