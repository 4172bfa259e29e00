/*
 * Small string helpers: hex conversion, boolean and number text, CJK and kana detection used by
 * the line-break checks, URL decoding, and abbreviated counts chosen through the NumberScale
 * table.
 */
package rs.lib.util

import rs.lib.DebugLog
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.DecimalFormat
import java.util.Date
import java.util.Locale

object CharUtils {
	private var trueText = "true"
	private var falseText = "false"

	fun stringToHex(source: String): String {
		val str = StringBuilder()
		val buf = source.toByteArray()
		var o: String

		for (b in buf) {
			// Each byte becomes lowercase hex without zero padding, and a negative byte prints as
			// its unsigned value, so -1 gives ff.
			o = String.format("%x", b)
			str.append(o)
		}

		return str.toString()
	}

	fun toPaddedHex(n: Long, desiredLength: Int = 0): String? {
		// -1 returns null silently, and other negatives are logged first.
		if (n == -1L)
			return null

		if (n < 0) {
			DebugLog.logSevere("hex(), negative number, n=" + n)
			return null
		}

		var n = n
		var s = ""
		var ch: Long

		// Digits come out least significant first and are prepended; n % 16 is always 0 to 15
		// here, so the !! never fails.
		while (n != 0L) {
			ch = n % 16
			s = hexDigit(ch)!! + s
			n /= 16
		}

		// Zeros are prepended up to desiredLength, so 255 with 4 gives FF, then 00FF; longer
		// results are not cut.
		if (desiredLength != 0 && s.length < desiredLength) {
			val zerosToAdd = desiredLength - s.length

			for (i in 0 until zerosToAdd)
				s = "0" + s
		}

		return s
	}

	private fun hexDigit(d: Long): String? {
		if (d < 0 || d > 15) {
			DebugLog.logSevere("D.getHexChar(), unexpected digit passed in, d=" + d)
			return null
		}

		if (d < 10)
			return "" + d

		if (d == 10L)
			return "A"

		if (d == 11L)
			return "B"

		if (d == 12L)
			return "C"

		if (d == 13L)
			return "D"

		if (d == 14L)
			return "E"

		return if (d == 15L) "F" else null

	}

	fun booleanText(value: Boolean): String {
		return if (value) trueText else falseText
	}

	fun currentTimeHex(): String {
		val t = Date().time
		// Unlike toPaddedHex, this gives lowercase digits and no padding.
		val hex = java.lang.Long.toHexString(t)
		return hex
	}

	fun padTwoDigits(number: Int): String {
		var padded = number.toString()

		// Only one-character results are padded: 7 gives 07, while -5 stays -5.
		if (padded.length == 1)
			padded = "0$padded"

		return padded
	}

	fun containsCjk(s: String): Boolean {
		val chars = s.toCharArray()

		for (ch in chars) {
			if (isCjkOrHangul(ch))
				return true
		}

		return false
	}

	fun isCjkOrHangul(character: Char): Boolean {
		val block = Character.UnicodeBlock.of(character)

		// Only the base ideograph and Hangul syllable blocks count, so extension blocks and Jamo
		// return false.
		if (block === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
			return true

		return block === Character.UnicodeBlock.HANGUL_SYLLABLES
	}

	fun isJapaneseKana(character: Char): Boolean {
		val block = Character.UnicodeBlock.of(character)

		if (Character.UnicodeBlock.HIRAGANA == block)
			return true

		if (Character.UnicodeBlock.KATAKANA == block)
			return true

		return Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS == block
	}

	fun capitalize(wordsToFix: String?): String? {
		if (wordsToFix == null)
			return null

		var s = StringBuilder()
		s.append(wordsToFix.substring(0, 1).uppercase(Locale.US))
		s.append(wordsToFix.substring(1))
		return s.toString()
	}

	fun containsString(array: Array<String>, s: String): Boolean {
		for (v in array)
			if (Utils.areEqual(s, v))
				return true

		return false
	}

	/**
	 * A character after which a line may wrap: white space.
	 */
	fun isBreakChar(c: Char): Boolean {
		return Character.isWhitespace(c)
	}

	/**
	 * A character after which a line may also wrap: a hyphen, or CJK and kana, which are written
	 * without spaces.
	 */
	fun isSoftBreakChar(c: Char): Boolean {
		return c == '-' || isCjkOrHangul(c) || isJapaneseKana(c)
	}

	fun urlDecode(str: String): String {
		try {
			// If the charset is rejected, the input comes back undecoded.
			return URLDecoder.decode(str, "utf-8")
		} catch (e: UnsupportedEncodingException) {
			return str
		}

	}

	fun formatAbbreviated(qty: Long): String {
		// For example, 1234567 picks MILLIONS and prints 1.23M, 1500 prints 1.5k, and 999 or any
		// negative falls to SMALL and prints as is.
		return NumberScale.scaleFor(qty).format2(qty)
	}

	fun toHexString(n: Long): String? {
		return toPaddedHex(n)
	}

	// Sorted form largest to smallest
	enum class NumberScale(value: Int, private val myDecimalFormat: DecimalFormat?) {

		MLRDS(1000000000, null),
		MILLIONS(1000000, DecimalFormat("#.##M")),
		THOUSANDS(1000, DecimalFormat("#.#k")),
		SMALL(0, null);

		val divisor: Long = value.toLong()

		init {
			// FLOOR makes 1999999 show as 1.99M rather than 2M; the patterns use the default
			// locale's decimal separator.
			myDecimalFormat?.roundingMode = RoundingMode.FLOOR
		}

		fun format2(qty: Long): String {
			if (this == SMALL)
				return String.format("%d", qty)
			if (this == MLRDS)
				return String.format("\u221e")

			val dValue = qty.toDouble() / divisor
			// Only MILLIONS and THOUSANDS reach here, and both carry a format, so the !! holds.
			return myDecimalFormat!!.format(dValue)
		}

		companion object {

			fun scaleFor(qty: Long): NumberScale {
				val scales = values()
				for (i in scales.indices)
					// Returns the first scale whose divisor fits, which relies on declaration
					// order; SMALL's zero divisor catches every non-negative count.
					if (scales[i].divisor <= qty)
						return scales[i]

				return SMALL
			}
		}
	}
}
