/*
 * Names the kinds of limit a statement can apply; getType matches names case-insensitively and
 * returns null for null or unknown input.
 */
package com.draleto.xray.data.viewlet;

public enum LimitType {
	FIRST,
	LAST,
	TOP,
	BOTTOM,
	EARLIEST,
	LATEST,
	BEST,
	WORST,
	LONGEST,
	SHORTEST,
	LARGEST,
	SMALLEST;
	
	public static LimitType getType(String name) {
		try {
			return LimitType.valueOf(name.toUpperCase());
		} catch (Exception e) {
			return null;
		}
	}
}
