package lt.selmera.chart.android.stubs.java.awt;

/**
 * A stroke cannot change after construction. The dash array is copied both in and out, so a
 * caller's array never aliases the stored one.
 */
public class BasicStroke implements Stroke {

	/**
	 * Ends unclosed subpaths and dash segments with no added decoration.
	 */
	public static final int CAP_BUTT   = 0;
	/**
	 * Ends unclosed subpaths and dash segments with a round decoration that has a radius equal to
	 * half of the width of the pen.
	 */
	public static final int CAP_ROUND  = 1;
	/**
	 * Ends unclosed subpaths and dash segments with a square projection that extends beyond the end
	 * of the segment to a distance equal to half of the line width.
	 */
	public static final int CAP_SQUARE = 2;

	/**
	 * Joins path segments by extending their outside edges until they meet.
	 */
	public static final int JOIN_MITER = 0;
	/**
	 * Joins path segments by rounding off the corner at a radius of half the line width.
	 */
	public static final int JOIN_ROUND = 1;
	/**
	 * Joins path segments by connecting the outer corners of their wide outlines with a straight
	 * segment.
	 */
	public static final int JOIN_BEVEL = 2;

	/** Width of stroke */
	private float width;
	/** Indicates how the ends of unclosed subpaths are decorated. */
	private int cap;
	/** Indicates how the path segments are decorated at the joints */
	private int join;
	/**
	 * Controls the miter length and specifies the cutoff point at which lines joined by miter
	 * segments will be beveled rather than joined as miter's.
	 */
	private float miterlimit;
	/** Controls rendering of dashes at the beginning of the path */
	private float dashPhase;
	/** Array of lengths of alternating filled segments and blank segments */
	private float[] dash;

	/**
	 * Constructs a solid BasicStroke with the specified line width and with default values for the
	 * cap and join styles
	 */
	public BasicStroke(float width) {
		// Defaults are square caps, miter joins, a miter limit of 10 and no dashes.
		this(width, CAP_SQUARE, JOIN_MITER, 10, null, 0f);
	}

	/**
	 * Constructs a new BasicStroke with the specified attributes.
	 */
	public BasicStroke(float width, int cap, int join, float miterlimit, float[] dash,
		float dashPhase) {
		// A width of zero is accepted; only negative widths are rejected.
		if (width < 0f) {
			throw new IllegalArgumentException("width shoud be positive");
		}
		if (cap != BasicStroke.CAP_BUTT && cap != BasicStroke.CAP_ROUND && cap != CAP_SQUARE) {
			throw new IllegalArgumentException(
					"cap is not either CAP_BUTT, CAP_ROUND or CAP_SQUARE");
		}
		// The miter limit is checked only for miter joins. With round or bevel joins any value,
		// even below 1, is stored unchecked.
		if (join == JOIN_MITER) {
			if (miterlimit < 1) {
				throw new IllegalArgumentException("miterlimit is less than 1 and join is JOIN_MITER");
			}
		} else if (join != JOIN_ROUND && join != JOIN_BEVEL) {
			throw new IllegalArgumentException(
					"join is not either JOIN_ROUND, JOIN_BEVEL, or JOIN_MITER");
		}
		// The phase and lengths are validated only when a dash array is given, and null means a
		// solid line. Zero lengths may be mixed in, but at least one must be positive. For
		// example, {0, 4} passes, while {0, 0} and an empty array both fail.
		if (dash != null) {
			if (dashPhase < 0) {
				throw new IllegalArgumentException("negative dash phase");
			}
			boolean allzero = true;
			for (float d : dash) {
				if (d > 0) {
					allzero = false;
				} else if (d < 0) {
					throw new IllegalArgumentException("the length of dash is negative");
				}
			}
			if (allzero) {
				throw new IllegalArgumentException("dash lengths are all zero");
			}
		}
		this.width      = width;
		this.cap        = cap;
		this.join       = join;
		this.miterlimit = miterlimit;
		this.dashPhase  = dashPhase;

		if (dash != null) {
			this.dash = dash.clone();
		}
	}

	/**
	 * Constructs a solid BasicStroke with the specified attributes.
	 */
	public BasicStroke(float width, int cap, int join) {
		this(width, cap, join, 10, null, 0f);
	}

	/**
	 * Constructs a solid BasicStroke with default values for all attributes.
	 */
	public BasicStroke() {
		this(1f, CAP_SQUARE, JOIN_MITER, 10f, null, 0f);
	}

	/**
	 * @return the line width.
	 */
	public float getLineWidth() {
		return width;
	}

	/**
	 * @return the end cap style.
	 */
	public int getEndCap() {
		return cap;
	}

	/**
	 * @return the line join style.
	 */
	public int getLineJoin() {
		return join;
	}

	/**
	 * @return the dash array.
	 */
	public float[] getDashArray() {
		if (dash == null) {
			return null;
		}
		// A copy is returned so callers cannot alter the stroke's pattern.
		return dash.clone();
	}

	/**
	 * @return the dash phase as specified in the constructor.
	 */
	public float getDashPhase() {
		return dashPhase;
	}

	/**
	 * @return the limit to trim the miter join.
	 */
	public float getMiterLimit() {
		return miterlimit;
	}
}
