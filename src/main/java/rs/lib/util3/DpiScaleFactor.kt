/*
 * Two parallel companion arrays map a density index to its name and its scale factor.
 */
package rs.lib.util3

/**
 * The ui density levels, indexed by DeviceConfig.uiDpiId: each level's name and its scale against
 * mdpi (id 1, scale 1).
 */
class DpiScaleFactor {
    companion object {
        val ids = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")
        /**
         * Same length and order as ids: index 3 is xhdpi at scale 2.
         */
        val scales = floatArrayOf(0.75f, 1f, 1.5f, 2f, 2.5f, 3f)
    }
}
