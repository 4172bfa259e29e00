/*
 * Makes fresh affine matrices as plain float arrays.
 */
package rs.lib.display

/**
 * 3x3 affine matrices stored row by row in a FloatArray: [a, b, tx, c, d, ty, 0, 0, 1].
 */
object Matrix {
    /**
     * Returns a new identity matrix on each call, so callers may change it freely.
     */
    @JvmStatic
    fun create(): FloatArray {
        return floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    }
}
