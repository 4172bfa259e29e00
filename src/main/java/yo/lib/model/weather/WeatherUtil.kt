/*
 * Turns a MomentWeather into display strings for temperature, feels-like, sky description, wind,
 * update time, dew point, humidity, visibility and pressure, and classifies rain and snow rates
 * into intensity words. Most formatters first check weather.have, and some also check isExpired()
 * and the part's error; when a check fails they return "?" or their label followed by " ?".
 * Numbers and unit names come from the WeatherPrefs singleton, and labels come from Strings. The
 * update-time text is built by formatUpdateTimeTitle and formatUpdateTimeWhen, which rely on
 * getWeatherAgeSec through isUpdatedJustNow. The intensity words returned by
 * mapRainRateToIntensity are ranked by compareIntensity.
 */
package yo.lib.model.weather

import kotlin.math.abs
import kotlin.math.floor

import rs.lib.util3.Logger
import rs.lib.calendar.Strings
import rs.lib.time.DateUtil
import rs.lib.time.TimeText
import rs.lib.units.UnitNames
import rs.lib.units.WeatherPrefs
import rs.lib.units.WeatherPrefsEditor
import rs.lib.util.Utils

import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.weather.model.part.DewPoint
import yo.lib.model.weather.model.part.FeelsLikeTemperature
import yo.lib.model.weather.model.part.Pressure
import yo.lib.model.weather.model.part.SkyDescription
import yo.lib.model.weather.model.part.Visibility
import yo.lib.model.weather.model.part.Wind
import yo.lib.model.yodata.YoNumber

object WeatherUtil {
    /**
     * Mutable text that formatTemperature returns in place of a value that cannot be shown.
     */
    @JvmField
    var TEMPERATURE_UNKNOWN = "?"

    /**
     * Converts rain rate to an intensity String
     */
    @JvmStatic
    fun mapRainRateToIntensity(rate: Float?): String? {
        // A null rate makes the !! throw. A NaN rate means there is no value, so it yields null.
        if (rate!!.isNaN()) return null
        // Shadows the nullable parameter with a non-null local so that a negative rate can be
        // clamped.
        var rate:Float = rate
        // A negative rate is logged and treated as 0, so it ends up returning null.
        if (rate < 0) {
            Logger.error("rate < 0")
            rate = 0f
        }
        if (rate == 0f) return null
        // Thresholds are inclusive: 0.5 and 1 give "light", 3 and 4 give "regular", and 4.01 gives
        // "heavy".
        if (rate <= 1) return "light"
        return if (rate <= 4) "regular" else "heavy"

    }

    /**
     * Snow shares the rain thresholds and the same null, NaN and negative handling.
     */
    fun mapSnowRateToIntensity(rate: Float?): String? {
        return mapRainRateToIntensity(rate)
    }

    /**
     * Creates formatted temperature string, ex. 30°
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, withUnits: Boolean): String {
        return formatTemperature(weather, withUnits, false)
    }

    /**
     * Formats weather.temperature itself; the overload below accepts any other YoNumber checked
     * against the same weather.
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, withUnits: Boolean, withSymbol: Boolean = false): String {
        return formatTemperature(weather, weather.temperature, withUnits, withSymbol)
    }

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, tem: YoNumber, withUnits: Boolean, withSymbol: Boolean): String {
        // The value is shown when the weather is present and either still fresh or internet access
        // is locked (so it cannot be renewed); otherwise, or when the temperature carries an error, "?" is returned.
        return if (weather.have && (!weather.isExpired() || rs.lib.loader.InternetAccessLock.isLocked()) && tem.error == null) formatTemperature(tem.getValue(), withUnits, withSymbol) else TEMPERATURE_UNKNOWN
    }

    @JvmStatic
    fun formatTemperature(temperature: Float, withUnits: Boolean, withSymbol: Boolean): String {

        // Suffix rules: without withSymbol the degree sign is left out when the unit prefs omit
        // it; withSymbol always keeps "°".
        var units: String? = null
        val prefes = WeatherPrefs.getInstance()
        if (!withSymbol) {
            units = if (prefes.getUnits().isDegreeOmitted()) "" else "°"
        } else {
            units = "°"
        }
        // withUnits replaces the degree sign with the unit's name, which is appended to the number
        // with no space.
        if (withUnits) {
            units = UnitNames.getName(prefes.getUnits().getUnit("temperature"))
        }
        return prefes.formatValue("temperature", temperature, false) + units
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        var result = Strings.get("Feels like") + " "
        val tem: FeelsLikeTemperature = weather.feelsLikeTemperature
        // Only the error and have are checked here; an expired reading is still shown.
        if (tem.error == null && weather.have) {
            result += WeatherPrefs.getInstance().formatValue("temperature", tem.value, false) + "°"
        } else {
            result += "?"
        }
        return result
    }

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        val desc: SkyDescription = weather.sky.description
        var result = ""
        result = if (desc.error == null && weather.have) {
            val text = desc.value
            // Descriptions flagged as no-translate are shown raw; all others are localized through
            // SkyDescriptionLocale.
            if (desc.isNoTranslate()) text else SkyDescriptionLocale.get(text)
        } else {
            Strings.get("Description") + " ?"
        }
        return result
    }

    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        val wind: Wind = weather.wind
        val value = wind.speed.value
        // Unlike the labelled formatters, this returns a bare "?" and also rejects expired
        // weather.
        if (!weather.have || weather.isExpired() || wind.error != null) {
            return "?"
        }
        // Calm takes precedence over any numeric speed or gusts.
        if (wind.speed.calm) {
            return Strings.get("Calm")
        }
        var result = ""
        val prefes = WeatherPrefs.getInstance()
        result = prefes.formatValue("wind_speed", abs(value), false)
        val gustsSpeedValue = wind.gustsSpeed.value
        // Gusts are appended as a range only when they are present and differ from the speed by
        // more than 0.01 in absolute value.
        if (!java.lang.Float.isNaN(gustsSpeedValue) && abs(abs(value) - abs(gustsSpeedValue)) > 0.01) {
            var windGustsSpeedStamp: String = prefes.formatValue("wind_speed", abs(gustsSpeedValue), false)
            // Values that format to the same text are not repeated. For example, a speed of 5 and
            // gusts of 5.3 may both print "5", giving just "5 <unit>", while gusts of 9 give "5-9
            // <unit>".
            if (windGustsSpeedStamp != result) {
                result += "-" + windGustsSpeedStamp
            }
        }
        result += " " + UnitNames.getName(prefes.getUnits().getUnit("wind_speed"))
        return result
    }

    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        var result = ""
        val wind: Wind = weather.wind
        if (weather.have && !weather.isExpired() && wind.error == null) {
            // A variable direction prints "Variable" here, whereas formatShorterWindDirection
            // returns an empty string for it.
            if (wind.direction.variable) {
                result = Strings.get("Variable")
            } else {
                // Uses one-letter names with no separator and 8 sectors, so a value of 45 gives
                // north's letter followed by east's.
                result = formatWindDirection(wind.direction.value, true, false)
            }
        }
        return result
    }

    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        var result = ""
        val wind: Wind = weather.wind
        if (weather.have && !weather.isExpired() && wind.error == null) {
            if (wind.direction.variable) {
                result = ""
            } else {
                // Same 8-sector abbreviated form as formatWindDirection(weather); the two differ
                // only for a variable direction.
                result = formatWindDirection(wind.direction.value, true, false)
            }
        }
        return result
    }

    /**
     * Creates wind direction text label, ex. N, NE or N-E
     * @param fullName - true: one-letter names joined without separator
     * @param compasDirection - true: 16 compass points, ex. NNE
     * @return {string}
     */
    @JvmStatic
    fun formatWindDirection(direction: Float, fullName: Boolean, compasDirection: Boolean): String {
        // NaN has no direction, so an empty label is returned.
        if (java.lang.Float.isNaN(direction)) return ""
        var result = ""
        val l = Strings.getLanguage(Strings.getLocale())

        var n = Strings.get("North")
        // Abbreviations take the first character of the localized name. Polish falls back to Latin
        // letters and Ukrainian uses two-letter Cyrillic forms.
        if (fullName) {
            n = n.substring(0, 1)
            if ("pl" == l) {
                n = "N"
            } else if ("uk" == l) {
                n = "Пн"
            }
        }

        var s = Strings.get("South")
        if (fullName) {
            s = s.substring(0, 1)
            if ("pl" == l) {
                s = "S"
            } else if ("uk" == l) {
                s = "Пд"
            }
        }

        var w = Strings.get("West")
        if (fullName) {
            w = w.substring(0, 1)
            if ("pl" == l) {
                w = "W"
            } else if ("hu" == l) {
                // Hungarian west is a two-letter abbreviation rather than a single character.
                w = "NY"
            }
        }

        var e = Strings.get("East")
        if (fullName) {
            // For east the Polish override is applied before the one-character cut, which leaves
            // "E" unchanged.
            if ("pl" == l) {
                e = "E"
            }
            e = e.substring(0, 1)
        }


        // Half of a 22.5° compass sector, which is 11.25°. North covers below 11.25 and above
        // 348.75, and this wraps around 0.
        val angle = 360f / 16f / 2
        if (direction < angle || direction > 360 - angle) {
            return n
        }

        // Full names are joined with "-", while abbreviations are joined with nothing.
        val smbl = if (fullName) "" else "-"

        // Each step adds 22.5°. With compasDirection, 11.25 to 33.75 is NNE, up to 56.25 is NE,
        // and up to 78.75 is ENE. Without it, the odd steps are skipped, so 11.25 to 56.25 is NE
        // and 56.25 to 101.25 is E.
        if (compasDirection && direction < angle + 1 * angle * 2) {
            return n + smbl + n + smbl + e
        }

        if (direction < angle + 2 * angle * 2) {
            return n + smbl + e
        }

        if (compasDirection && direction < angle + 3 * angle * 2) {
            return e + smbl + n + smbl + e
        }

        if (direction < angle + 4 * angle * 2) {
            return e
        }

        if (compasDirection && direction < angle + 5 * angle * 2) {
            return e + smbl + s + smbl + e
        }

        if (direction < angle + 6 * angle * 2) {
            return s + smbl + e
        }

        if (compasDirection && direction < angle + 7 * angle * 2) {
            return s + smbl + s + smbl + e
        }

        if (direction < angle + 8 * angle * 2) {
            return s
        }

        if (compasDirection && direction < angle + 9 * angle * 2) {
            return s + smbl + s + smbl + w
        }

        if (direction < angle + 10 * angle * 2) {
            return s + smbl + w
        }

        if (compasDirection && direction < angle + 11 * angle * 2) {
            return w + smbl + s + smbl + w
        }

        if (direction < angle + 12 * angle * 2) {
            return w
        }

        if (compasDirection && direction < angle + 13 * angle * 2) {
            return w + smbl + n + smbl + w
        }

        if (direction < angle + 14 * angle * 2) {
            return n + smbl + w
        }

        if (compasDirection && direction < angle + 15 * angle * 2) {
            return n + smbl + n + smbl + w
        }

        // The upper bound is 371.25, so a value of exactly 348.75, which the first test misses,
        // lands here as north.
        if (direction < angle + 16f * angle * 2) {
            return n
        }

        Logger.error("WindArrow, text not found for direction")

        return result
    }


    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, terseTime: Boolean): String {
        var result = formatUpdateTimeTitle(weather, terseTime)
        // The separator depends on freshness: the title is joined to "Just now" with ": ", and to
        // the relative time with a space.
        result += if (isUpdatedJustNow(weather)) ": " else " "
        var timeStr = formatUpdateTimeWhen(weather)
        result += timeStr
        return result
    }

    @JvmStatic
    fun formatUpdateTimeTitle(weather: MomentWeather, terseTime: Boolean): String {
        val source = weather.getSource()

        var result = ""
        // A "current" reading is "Observed" only when it has a station and is not substituted. A
        // forecast shows "Forecast issued". Every other case, nowcasting included, gives
        // "Updated".
        result = if (Utils.areEqual(source, "current")) {
            var text = Strings.get("Observed")
            if (weather.stationId == null || weather.isSubstituted()) {
                text = Strings.get("Updated")
            }
            text
        } else if (Utils.areEqual(source, "nowcasting") && terseTime) {
            Strings.get("Updated")
        } else if (Utils.areEqual(source, "forecast")) {
            Strings.get("Forecast issued")
        } else Strings.get("Updated")
        return result
    }

    @JvmStatic
    fun formatUpdateTimeWhen(weather: MomentWeather): String {
        var timeStr = ""
        var ageSec = getWeatherAgeSec(weather)
        // -1 marks an invalid update time.
        if (ageSec == -1L) {
            timeStr = "?"
        } else {
            timeStr = TimeText.formatRelative(ageSec.toFloat())
            // An age of 60 s or less replaces the relative text with "Just now".
            if (isUpdatedJustNow(weather)) {
                timeStr = Strings.get("Just now")
            }
        }
        return timeStr
    }


    @JvmStatic
    fun isUpdatedJustNow(weather: MomentWeather): Boolean {
        // An invalid time gives an age of -1, which also satisfies this test, so formatUpdateTime
        // then joins the title and "?" with ": ".
        return getWeatherAgeSec(weather) <= 60
    }


    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val dewPoint: DewPoint = weather.dewPoint
        var result = Strings.get("Dew point")
        if (dewPoint.error == null && weather.have && !weather.isExpired()) {
            val text = WeatherPrefs.getInstance().formatValue("temperature", dewPoint.value, false) + "°"
            result += " " + text
        } else {
            result += " ?"
        }
        return result
    }

    /**
     * Represents weather age in seconds.
     * If update time is NaN, returns -1
     */
    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val updateTime = weather.updateTime.value
        if (updateTime == DateUtil.INVALID_TIME) return -1
        // The age is the current time minus the update time in milliseconds, floored to whole
        // seconds. For example, 90 500 ms gives 90.
        var age = DateUtil.currentTime() - updateTime
        var result = floor(age / 1000f).toLong()
        // An update time in the future is clamped to an age of 0.
        if (result < 0) {
            result = 0
        }
        return result
    }

    /**
     * Represents humidity in person readable string
     */
    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        var result = Strings.get("Humidity") + " "
        val humidity = weather.humidity
        if (humidity.error == null && weather.have) {
            // Humidity is stored as a fraction: 0.634 × 100 = 63.4, which rounds to "63%".
            result += Math.round(humidity.value * 100).toString() + "%"
        } else {
            result += "?"
        }
        return result
    }

    /**
     * Represents visibility in person readable string
     */
    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val rawVis: Visibility = weather.visibility.raw
        var result = Strings.get("Visibility")
        // Expiry is not checked here, only the error and have.
        if (rawVis.error != null || !weather.have) {
            result += " ?"
            return result
        }
        var text = ""
        if (rawVis.isUnlimited()) {
            text = Strings.get("Unlimited")
        } else {
            var distance = rawVis.distance
            val prefes = WeatherPrefs.getInstance()

            var unitName = prefes.getUnits().getUnit("distance")
            // Short distances switch to the smaller unit, mile to foot and km to m, so 1500 shows
            // in feet or metres; other units are kept as they are.
            if (distance < 2000) {
                if (unitName == "mile") unitName = "foot"
                else if (unitName == "km") unitName = "m"
            }
            text = prefes.formatValueInUnit("distance", distance, true, unitName)
        }

        result += " " + text

        return result
    }

    /**
     * Represents pressure in person readable string
     */
    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val pressure: Pressure = weather.pressure
        var value = pressure.value
        val prefes = WeatherPrefs.getInstance()
        val preferences: WeatherPrefsEditor = prefes.getUnits()
        // The sea-level pressure is used when the prefs pressure level is "sea"; otherwise the raw
        // value is used. Neither the error nor have is checked.
        var valueToShow = if (Utils.areEqual(preferences.getPressureLevel(), "sea")) pressure.valueSea else value
        var valueStr = WeatherPrefs.getInstance().formatValue("pressure", valueToShow, true)
        return valueStr
    }

    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        // Each known provider id maps to a credit line; any other id yields an empty string.
        var result = if ("yrno" == providerId) Strings.format("Forecast from {0}", "MET Norway") else ""
        if ("nws" == providerId) {
            result = Strings.format("Forecast from {0}", "NWS")
        }
        if ("owm" == providerId) {
            result = Strings.format("Forecast from {0}", "OWM")
        }
        if ("foreca" == providerId) {
            result = Strings.format("Forecast from {0}", "Foreca")
        }
        return result
    }


    @JvmStatic
    fun compareIntensity(i1: String?, i2: String?): Int {
        // The result is positive when i1 is stronger. For example, "heavy" against "light" gives 3
        // - 1 = 2. Null and unknown words both rank as 0.
        return (getIntensityInt(i1) - getIntensityInt(i2))
    }

    @JvmStatic
    private fun getIntensityInt(intensity: String?): Int {
        var result = 0
        if (intensity != null) {
            when(intensity) {
                "light" -> result = 1
                "regular" -> result = 2
                "heavy" -> result = 3
            }
        }
        return result
    }

}
