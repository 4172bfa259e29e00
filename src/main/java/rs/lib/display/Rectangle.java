/*
 * Mutable axis-aligned float rectangle with its origin at x, y and its size in width and height;
 * edges are inclusive, so touching rectangles count as overlapping. intersectionInto builds the
 * overlap from containment checks and corner tests, reusing a caller-supplied result to avoid
 * allocation, and containsPoint and containsRect supply those tests.
 */
package rs.lib.display;

import kotlin.jvm.internal.Intrinsics;

public class Rectangle {
	private float x;
	private float y;
	private float width;
	private float height;
	private float spareA;
	private float spareB;

	public final float getX() {
		return this.x;
	}

	public final void setX(float x) {
		this.x = x;
	}

	public final float getY() {
		return this.y;
	}

	public final void setY(float y) {
		this.y = y;
	}

	public final float getWidth() {
		return this.width;
	}

	public final void setWidth(float width) {
		this.width = width;
	}

	public final float getHeight() {
		return this.height;
	}

	public final void setHeight(float height) {
		this.height = height;
	}

	public final void setSpareA(float spareA) {
		this.spareA = spareA;
	}

	public final void setSpareB(float spareB) {
		this.spareB = spareB;
	}

	/**
	 * The y-coordinate of the far edge: y plus height, e.g. 5 + 10 = 15.
	 */
	public final float getBottom() {
		return this.y + this.height;
	}

	public final float getRight() {
		return this.x + this.width;
	}

	public Rectangle() {
		this.x = 0.0F;
		this.y = 0.0F;
		this.width = 0.0F;
		this.height = 0.0F;
	}

	public Rectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

	}

	/**
	 * Compares with a tolerance: x, y and width may differ by at most 0.001 and height by less
	 * than 0.001, so widths 10 and 10.0005 match.
	 */
	public final boolean isSameAs(Rectangle rect) {

		Intrinsics.checkParameterIsNotNull(rect, "rect");
		if (!(Math.abs(x - rect.x) > 1.0E-3D) && !(Math.abs(y - rect.y) > 1.0E-3D)
				&& !(Math.abs(width - rect.width) > 1.0E-3D) && Math.abs(height - rect.height) < 1.0E-3D) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Same as intersectionInto with a fresh result; returns null when the rectangles do not
	 * overlap.
	 */
	public final Rectangle intersection(Rectangle rect) {
		Intrinsics.checkParameterIsNotNull(rect, "rect");
		return intersectionInto(rect, null);
	}

	/**
	 * Returns result, or a new rectangle when it is null, holding the overlap, or null when there
	 * is none. When null is returned, a given result may already have had its x and y overwritten.
	 */
	public final Rectangle intersectionInto(Rectangle rect, Rectangle result) {
	      Intrinsics.checkParameterIsNotNull(rect, "rect");
	      if(result == null) {
	         result = new Rectangle(0.0F, 0.0F, 0.0F, 0.0F);
	      }

	      // If one rectangle lies wholly inside the other, the overlap is the inner one, copied as
	      // it is.
	      if(this.containsRect(rect)) {
	         result.copyFrom(rect);
	         return result;
	      }
	      if(rect.containsRect(this)) {
	         result.copyFrom(this);
	         return result;
	      }

	      // top-left corner of the overlap
	      if(rect.containsPoint(this.x, this.y)) {
	         result.x = this.x;
	         result.y = this.y;
	      } else if(this.containsPoint(rect.x, rect.y)) {
	         result.x = rect.x;
	         result.y = rect.y;
	      } else if(this.x <= rect.x && rect.x <= this.x + this.width && rect.y <= this.y && this.y <= rect.y + rect.height) {
	         // Neither top-left corner lies in the other rectangle: rect's left edge falls within
	         // this horizontally and this's top edge within rect vertically, so the overlap starts
	         // at (rect.x, this.y).
	         result.x = rect.x;
	         result.y = this.y;
	      } else if(this.y <= rect.y && rect.y <= this.y + this.height && rect.x <= this.x && this.x <= rect.x + rect.width) {
	         // The mirror case: this's left edge lies within rect and rect's top edge within this,
	         // so the overlap starts at (this.x, rect.y).
	         result.x = this.x;
	         result.y = rect.y;
	      } else {
	         // No corner relation matches, so there is no overlap and the method returns before
	         // sizing anything.
	         return null;
	      }

	      // bottom-right corner of the overlap
	      if(rect.containsPoint(this.x + this.width, this.y + this.height)) {
	         // For this (0,0,10,10) and rect (5,5,10,10), the top-left is (5,5) and rect contains
	         // (10,10), so width and height are 10 - 5 = 5, giving (5,5,5,5).
	         result.width = this.x + this.width - result.x;
	         result.height = this.y + this.height - result.y;
	      } else if(this.containsPoint(rect.x + rect.width, rect.y + rect.height)) {
	         result.width = rect.x + rect.width - result.x;
	         result.height = rect.y + rect.height - result.y;
	      } else if(this.x <= rect.x + rect.width && rect.x + rect.width <= this.x + this.width
	            && rect.y <= this.y + this.height && this.y + this.height <= rect.y + rect.height) {
	         result.width = rect.x + rect.width - result.x;
	         result.height = this.y + this.height - result.y;
	      } else if(this.y <= rect.y + rect.height && rect.y + rect.height <= this.y + this.height
	            && rect.x <= this.x + this.width && this.x + this.width <= rect.x + rect.width) {
	         result.width = this.x + this.width - result.x;
	         result.height = rect.y + rect.height - result.y;
	      } else {
	         // No bottom-right corner could be placed, so the method reports no overlap.
	         return null;
	      }

	      // an empty overlap still gets a size of one
	      result.width = result.width > 0.0F ? result.width : 1.0F;
	      // For this (0,0,10,10) and rect (10,0,5,10), which share an edge, the overlap starts at
	      // (10,0) with width 0, which becomes 1, giving (10,0,1,10).
	      result.height = result.height > 0.0F ? result.height : 1.0F;
	      return result;
	   }

	   /**
	    * Inclusive on all four edges: for (0,0,10,10), both (0,0) and (10,10) count as inside.
	    */
	   public final boolean containsPoint(float px, float py) {
	      return this.x <= px && this.y <= py && this.x + this.width >= px && this.y + this.height >= py;
	   }

	   /**
	    * Inclusive as well, so a rectangle contains itself and an equal copy.
	    */
	   public final boolean containsRect(Rectangle rect) {
	      Intrinsics.checkParameterIsNotNull(rect, "rect");
	      return this.x <= rect.x && this.y <= rect.y && rect.x + rect.width <= this.x + this.width && rect.y + rect.height <= this.y + this.height;
	   }

	   public final void copyFrom(Rectangle rect) {
	      Intrinsics.checkParameterIsNotNull(rect, "rect");
	      this.x = rect.x;
	      this.y = rect.y;
	      this.width = rect.width;
	      this.height = rect.height;
	   }

	   public final void set(float x, float y, float width, float height) {
	      this.x = x;
	      this.y = y;
	      this.width = width;
	      this.height = height;
	   }

	   /**
	    * Width times height; it is negative when exactly one of them is negative.
	    */
	   public final float getArea() {
	      return this.width * this.height;
	   }

	   public String toString() {
	      return "x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height;
	   }
	
}
