/*
 * Float helpers for text output, NaN-aware equality, truncation, clamped linear mapping,
 * wrap-around range checks, and a two-segment interpolation built on mapRange.
 */
package rs.lib.util

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow

object FloatFormat {
	/**
	 * Formats floats with at most 2 decimal places.
	 */
	@JvmField
	var formatter: DecimalFormat = (NumberFormat.getNumberInstance(Locale.US) as DecimalFormat).apply {
		applyPattern("0.##")
	}

	@JvmStatic
	fun formatFloat(f: Float, rank: Int): String {
		if (rank == 0)
			return "" + Math.round(f)

		val m = 10.0.pow(rank.toDouble()).toFloat()

		// For 3.14159 with rank 2, m is 100, rounding gives 314, and 314/100 prints 3.14.
		return "" + Math.round(f * m) / m
	}

	fun floatsEqual(a: Float, b: Float): Boolean {
		if (a.isNaN() && b.isNaN()) return true
		if (a.isNaN() != b.isNaN()) return false

		return a == b
	}



	@JvmStatic
	fun truncate(d:Double):Double{
		return when{
			d<0 -> Math.ceil(d)
			else -> Math.floor(d)
		}
	}

	@JvmStatic
	fun mapRange(x:Float,fromStart:Float,fromEnd:Float,toStart:Float,toEnd:Float): Float {
		// The result clamps to an end outside the source range, whether the range rises or falls;
		// equal ends return early, so there is no division by zero.
		if (x<fromStart == fromStart<fromEnd)  return toStart
		if (x>fromEnd == fromStart<fromEnd)  return toEnd
		return (x-fromStart)*(toEnd-toStart)/(fromEnd-fromStart)+toStart
	}

	@JvmStatic
	fun isBetween(ot:Float, to:Float, v:Float, revert:Boolean): Boolean {
		var from = ot
		var to = to

		if (revert) {
			val tmp = from
			from = to
			to = tmp
		}

		// A reversed pair means a wrapped interval: from 350 to 10 accepts 355 and 5 but not 180,
		// and the ends are excluded.
		return if(from < to){
			v > from && v < to
		}else v > from || v < to

	}

	/**
	 * Before endFrom the output runs from revert to clamp, and after it from clamp back to revert.
	 */
	@JvmStatic
	fun interpolateCircular(progress:Float, startFrom:Float, endFrom:Float, startTo:Float, endTo:Float, revert:Float, clamp:Float)
			= if (progress<endFrom) mapRange(progress, startFrom, endFrom, revert, clamp) else mapRange(progress, startTo, endTo, clamp, revert)

	/**
	 * Truncates toward zero, so -1.25 gives -0.25.
	 */
	@JvmStatic
	fun fractionalPart(v:Float)
			= v - v.toInt()
}
