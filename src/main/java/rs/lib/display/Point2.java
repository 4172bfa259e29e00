/*
 * Mutable float point; setXY and copyFrom overwrite it in place so one instance can be reused, and
 * toString prints it as "x=1.0, y=2.0".
 */
package rs.lib.display;

import kotlin.jvm.internal.Intrinsics;

public final class Point2 {
	private float x;
	private float y;

	public final float getX() {
		return x;
	}

	public final void setX(float x) {
		this.x = x;
	}

	public final float getY() {
		return y;
	}

	public final void setY(float y) {
		this.y = y;
	}

	public Point2() {
		this.x = 0F;
		this.y = 0F;
	}

	public Point2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final void setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies both coordinates, so later changes to p do not affect this point.
	 */
	public final void copyFrom(Point2 p) {
		Intrinsics.checkParameterIsNotNull(p, "p");
		this.x = p.x;
		this.y = p.y;
	}

	public String toString() {
		return "x=" + this.x + ", y=" + this.y;
	}
}
