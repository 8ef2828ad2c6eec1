package lt.selmera.chart.android.stubs.java.awt;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A Porter-Duff rule with an extra alpha. It is itself the Android transfer mode of the rule, so
 * AndroidGraphicsUtils sets it on a Paint as it is and scales the paint colour's alpha by getAlpha.
 * Rules use the AWT numbers: 1 CLEAR, 2 SRC, 3 SRC_OVER, 4 DST_OVER, 5 SRC_IN, 6 DST_IN, 7 SRC_OUT,
 * 8 DST_OUT, 9 DST, 10 SRC_ATOP, 11 DST_ATOP, 12 XOR.
 */
public final class AlphaComposite extends PorterDuffXfermode implements Composite {

	private static final PorterDuff.Mode[] MODES = { PorterDuff.Mode.CLEAR, PorterDuff.Mode.SRC,
			PorterDuff.Mode.SRC_OVER, PorterDuff.Mode.DST_OVER, PorterDuff.Mode.SRC_IN, PorterDuff.Mode.DST_IN,
			PorterDuff.Mode.SRC_OUT, PorterDuff.Mode.DST_OUT, PorterDuff.Mode.DST, PorterDuff.Mode.SRC_ATOP,
			PorterDuff.Mode.DST_ATOP, PorterDuff.Mode.XOR };

	/**
	 * Source drawn over the destination at full alpha, the usual way of painting.
	 */
	public static final AlphaComposite SrcOver = new AlphaComposite(3, 1f);

	private final int rule;

	private final float alpha;

	private AlphaComposite(int rule, float alpha) {
		super(MODES[rule - 1]);
		this.rule = rule;
		this.alpha = alpha;
	}

	/**
	 * A rule outside 1 to 12 or an alpha outside 0 to 1 throws IllegalArgumentException.
	 */
	public static AlphaComposite getInstance(int rule, float alpha) {
		if (rule < 1 || rule > MODES.length) {
			throw new IllegalArgumentException("unknown composite rule");
		}
		if (!(alpha >= 0f && alpha <= 1f)) {
			throw new IllegalArgumentException("alpha value out of range");
		}
		if (rule == 3 && alpha == 1f) {
			return SrcOver;
		}
		return new AlphaComposite(rule, alpha);
	}

	public float getAlpha() {
		return alpha;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AlphaComposite)) {
			return false;
		}
		AlphaComposite ac = (AlphaComposite) obj;
		return rule == ac.rule && alpha == ac.alpha;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(alpha) * 31 + rule;
	}
}
