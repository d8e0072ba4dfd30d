package com.meldavo.map.navigation;

import com.meldavo.map.Edge;

/**
 * Turn angles between consecutive route edges, in normalized map coordinates (y points down).
 */
public class PathMath {

	private static final double STRAIGHT_ANGLE = 25;

	/**
	 * The signed turn in degrees from a's direction to b's: negative turns left, positive turns
	 * right, within -180..180.
	 */
	public static double getAngle(Edge a, Edge b) {
		double angle = Math.toDegrees(heading(b) - heading(a));
		if (angle > 180) {
			angle -= 360;
		} else if (angle <= -180) {
			angle += 360;
		}
		return angle;
	}

	/**
	 * True when the turn leaves the straight band that the step texts use.
	 */
	public static boolean isDirectionChange(Edge a, Edge b) {
		return Math.abs(getAngle(a, b)) > STRAIGHT_ANGLE;
	}

	private static double heading(Edge edge) {
		double dx = Double.parseDouble(edge.getDestination().getXNormalized()) - Double.parseDouble(edge.getSource().getXNormalized());
		double dy = Double.parseDouble(edge.getDestination().getYNormalized()) - Double.parseDouble(edge.getSource().getYNormalized());
		return Math.atan2(dy, dx);
	}
}
