/*
 * Stateless helper; distance computes in double through Math.hypot and narrows the result to
 * float.
 */
package com.renvalin.flashinputs;

public final class GeometryUtils {

	/**
	 * Straight-line distance between (x1, y1) and (x2, y2).
	 */
	public static float distance(int x1, int y1, int x2, int y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

}
