/*
 * Builds localized month and day name lists on demand from Strings lookups, serves them through
 * synchronized getters, and formats a short day label. The first getter call, or the first after
 * reset, runs initialize. It fills the long lists from the English keys, then derives the short
 * and two-letter lists from those, so the build order matters. All getters share the flag and the
 * lists under the object's lock, and reset only marks the lists stale so the next getter rebuilds
 * them as new list objects.
 */
package rs.lib.calendar

import java.util.Calendar
import rs.lib.time.IsoDates
import rs.lib.util3.DebugFlags

object DateNames {
    /**
     * Public lateinit fields, so reading them directly before any getter has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ourShortDayNames: MutableList<String>
    lateinit var ourLongDayNames: MutableList<String>
    lateinit var ourTwoLetterDayNames: MutableList<String>
    private lateinit var ourShortMonthNames: MutableList<String>
    private lateinit var ourLongMonthNames: MutableList<String>
    private val dayNameKeys = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val monthNameKeys =
        arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
    private val twoLetterDayKeys = arrayOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
    /**
     * The value is inverted: true means the lists still need building, and initialize clears it
     * before building.
     */
    private var initialized = true

    /**
     * A day label made of the day of month and the two-letter day name.
     * Ex.: "Su 1", or "1 Su" for ja.
     */
    @JvmStatic
    fun formatDate(millis: Long, localeId: String): String {
        val calendar = IsoDates.getCalendar()
        calendar.setMillis(millis)
        val sDate: String = "" + calendar.getField(Calendar.DATE)
        // Subtracting one turns the day-of-week value into an index into the Sunday-first list,
        // e.g. Sunday the 1st gives "Su 1", or "1 Su" for ja.
        return if (localeId == "ja") sDate + " " + twoLetterDayNames[calendar.getField(Calendar.DAY_OF_WEEK) - 1] else twoLetterDayNames[calendar.getField(
            Calendar.DAY_OF_WEEK
        ) - 1] + " " + sDate
    }

    @JvmStatic
    @get:Synchronized
    val longMonthNames: List<String>
        get() {
            initialize()
            return ourLongMonthNames
        }

    private fun initialize() {
        if (!initialized) return
        // Cleared before building so that the nested longMonthNames call in buildShortMonthNames
        // returns at once instead of recursing.
        initialized = false
        buildLongMonthNames()
        buildShortMonthNames()
        buildLongDayNames()
        buildShortDayNames()
        buildTwoLetterDayNames()
    }

    private fun buildShortMonthNames() {
        ourShortMonthNames = ArrayList()
        // Goes through the getter rather than the field, which works only because
        // buildLongMonthNames already ran.
        val longMonthNames: List<String> = this.longMonthNames
        for (s in longMonthNames) {
            var name = s
            // Names of three characters or fewer are kept whole, e.g. "May" stays "May" and
            // "January" becomes "Jan".
            if (name.length > 3) name = name.substring(0, 3)
            ourShortMonthNames.add(name)
        }
        if (ourShortMonthNames.size == 0) throw RuntimeException(
            "ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longMonthNames.size + ", locale=" + Strings.getLocale()
        )
    }

    private fun buildLongMonthNames() {
        ourLongMonthNames = ArrayList()
        for (name in monthNameKeys) {
            ourLongMonthNames.add(Strings.get(name))
        }
    }

    private fun buildLongDayNames() {
        ourLongDayNames = ArrayList()
        for (name in dayNameKeys) {
            ourLongDayNames.add(Strings.get(name))
        }
    }

    private fun buildShortDayNames() {
        ourShortDayNames = ArrayList()
        for (s in ourLongDayNames) {
            ourShortDayNames.add(s.substring(0, 3))
        }
    }

    private fun buildTwoLetterDayNames() {
        ourTwoLetterDayNames = ArrayList()
        for (key in twoLetterDayKeys) {
            // A missing translation is stored as "" and marks the slot for the fallback below.
            ourTwoLetterDayNames.add(Strings.find(key) ?: "")
        }
        // Days without a localized two-letter name fall back to the first two letters of the short name
        for (i in 0 until ourShortDayNames.size) {
            val dayName: String = ourShortDayNames[i]
            if (ourTwoLetterDayNames[i] == "") {
                // For example, "Monday" gives the short name "Mon" and then "Mo", so this must run
                // after buildShortDayNames.
                ourTwoLetterDayNames[i] = dayName.substring(0, 2)
            }
        }
    }

    @JvmStatic
    @get:Synchronized
    val shortMonthNames: List<String>
        get() {
            initialize()
            return ourShortMonthNames
        }

    @JvmStatic
    @get:Synchronized
    val longDayNames: List<String>
        get() {
            initialize()
            return ourLongDayNames
        }

    @JvmStatic
    @get:Synchronized
    val shortDayNames: List<String>
        get() {
            initialize()
            return ourShortDayNames
        }

    @JvmStatic
    @get:Synchronized
    val twoLetterDayNames: List<String>
        get() {
            // When debug checks are on, this getter refuses to build or return names before a
            // locale has been set.
            if (DebugFlags.enabled && !Strings.isSet()) throw RuntimeException("RsLocale is not set")
            initialize()
            return ourTwoLetterDayNames
        }

    @JvmStatic
    @Synchronized
    fun reset() {
        // Lists handed out earlier keep their old contents, since the rebuild creates new lists.
        initialized = true
    }
}
