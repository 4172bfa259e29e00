/*
 * Watches once a day for a sharp temperature change between today and tomorrow at the home
 * location, and posts a high-priority notification when it finds one. start() subscribes to option
 * and location-manager changes, and the enabled preference turns the controller on or off. While
 * it is on, scheduleNextCheck sets an alarm at a random moment between 13:00 and 15:00 home time.
 * onAlarm then enqueues a unique WorkManager chain in which a network weather update comes before
 * NotificationWorker. performTemperatureLeapCheck compares forecast intervals against the remote
 * threshold and arranges removal of the notification at 01:00 the next day. Each finished or
 * skipped check stores its GMT time, which limits checks to one per day and moves the next alarm
 * to the following day.
 */
package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import rs.lib.DebugLog
import rs.lib.SystemContext
import rs.lib.calendar.Strings
import rs.lib.event.Event
import rs.lib.signal.SignalEvent
import rs.lib.time.DateUtil
import rs.lib.util.Utils
import rs.lib.util2.AlarmUtils
import rs.lib.util2.NotificationUtils
import rs.lib.util3.CrashReporter
import rs.lib.util3.DebugFlags
import yo.activity.AlarmIntents
import yo.app.R
import yo.host.YoHost
import yo.host.options.GeneralOptions
import yo.host.options.NotificationPrefs
import yo.host.model.options.theme.ColorScheme
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.LocationManagerDelta
import yo.lib.model.location.weather.WeatherInterval
import yo.lib.model.repository.Options
import yo.widget.style.WidgetStyleHelper

/**
 * Construction reads the location manager and main handler from process singletons, so YoHost and
 * SystemContext must already exist. Nothing is scheduled until start() is called.
 */
class TemperatureLeapNotifier(myContext: Context) {
    private val context = myContext
    private val locationManager: LocationManager
    private val handler: Handler
    /**
     * Created on first access with the home location selected. requestManualCheck switches it to
     * the selected location, and a manual check that shows a notification selects #home again.
     */
    val location: Location by lazy {
        val result = Location(locationManager, "temperatureNotification")
        result.select("#home")
        result
    }
    /**
     * Cached by start(). While it is null, onLocationManagerChange waits for a home to appear and
     * then schedules the first check.
     */
    private var homeId: String? = null
    /**
     * Set by start(). Before that, onAlarm does nothing and enqueueCheck throws.
     */
    private var started = false
    /**
     * Last applied value of the enabled preference. updateControllerState acts only when the
     * preference differs from it.
     */
    private var controllerEnabled = false
    /**
     * Set by requestManualCheck and cleared only by the delayed runnable after a manual check
     * shows a notification. While it is true, isCheckAllowed and isSilenceHours let every check
     * through.
     */
    private var manualCheck = false
    /**
     * When true, the first-run timestamp is not stored, isCheckDoneToday and isSilenceHours report
     * false, and computeNextCheckTime targets one hour from now.
     */
    private var debugMode = false

    init {
        val host = YoHost.getInstance()
        val model = host.getModel()
        val manager = model.locationManager

        locationManager = manager
        val systemContext = SystemContext.getInstance()
        handler = systemContext.getMainHandler()
    }

    /**
     * Each call adds both listeners again.
     */
    fun start() {
        DebugLog.logDebugTagged(TAG, "start")
        started = true
        Options.getRead().onChange.add {
            onSettingsChanged()
        }
        homeId = locationManager.fixedHomeId
        locationManager.onChange.add { event: Event? ->
            if (event != null) {
                onLocationManagerChange(event)
            }
        }
        // The time is stamped before updateControllerState runs, so a fresh install counts as
        // checked today and its first alarm lands in the next day's window.
        initializeLastCheckTime()
        updateControllerState()
    }

    private fun initializeLastCheckTime() {
        // Only a missing value, read as 0, is replaced. A timestamp kept from an earlier run
        // stays.
        if (!debugMode && GeneralOptions.getLongOption(LAST_CHECK_TIME_PROPERTY_NAME, 0) == 0L) {
            GeneralOptions.putOption(LAST_CHECK_TIME_PROPERTY_NAME, System.currentTimeMillis())
        }
    }

    private fun onSettingsChanged() {
        updateControllerState()
    }

    private val isEnabled: Boolean
        get() {
            return NotificationPrefs.isTemperatureLeapEnabled()
        }

    /**
     * Acts only on transitions. Because controllerEnabled starts false, a disabled preference at
     * start does nothing, and repeated option changes with the same value are ignored.
     */
    private fun updateControllerState() {
        val isEnabled = isEnabled
        if (controllerEnabled == isEnabled) {
            return
        }
        DebugLog.logDebugFormatted(TAG, "updateControllerState: enabled=%b", isEnabled)
        if (!isEnabled) {
            onControllerDisabled()
        } else {
            onControllerEnabled()
        }
    }

    private fun onControllerEnabled() {
        controllerEnabled = true
        // Any earlier alarm is cancelled first. Without a home the controller stays enabled but
        // idle until onLocationManagerChange supplies one.
        cancelAlarm()
        if (!hasHomeLocation()) {
            DebugLog.logDebugTagged(TAG, "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    private fun onControllerDisabled() {
        // Removes the shown notification, the pending check alarm and any queued check work chain.
        controllerEnabled = false
        cancelNotification()
        cancelAlarm()
        WorkManager.getInstance(context).cancelUniqueWork(CHECK_TASK_NAME)
    }

    private fun cancelAlarm() {
        val pendingIntent = createCheckPendingIntent(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    private fun cancelNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    fun onAlarm() {
        // Check for controllerEnabled state is performed by performTemperatureLeapCheck()
        DebugLog.logDebugTagged(TAG, "onAlarm")
        if (!started) {
            return
        }
        // This one-second delay is the WorkManager initial delay. The network constraint can
        // postpone the work further.
        enqueueCheck(1000)
    }

    fun onLocationManagerChange(event: Event) {
        if (!hasHomeLocation()) {
            return
        }
        // The cast requires a SignalEvent carrying a LocationManagerDelta. Any other event throws
        // ClassCastException.
        val delta = (event as SignalEvent).data as LocationManagerDelta
        if (!delta.home) {
            return
        }
        DebugLog.logSevereFormatted(TAG, "onLocationManagerChange: home changed")
        // Only the first appearance of a home is handled here. Once homeId is set, later home
        // changes leave the existing alarm as it is.
        if (homeId == null) {
            val locationId = locationManager.fixedHomeId
            if (locationId != null) {
                homeId = locationId
            } else return
            // homeId is recorded even while disabled. Enabling later schedules through
            // onControllerEnabled instead.
            if (!controllerEnabled) {
                return
            }
            scheduleNextCheck()
        }
    }

    private fun createCheckPendingIntent(context: Context): PendingIntent {
        val myIntent = Intent(context, CheckAlarmReceiver::class.java)
        myIntent.setPackage(context.packageName)
        // The fixed request code and intent yield the same PendingIntent every time. That is what
        // lets cancelAlarm cancel the alarm set by scheduleNextCheck.
        return PendingIntent.getBroadcast(context, TEMPERATURE_LEAP_CHECK_REQUEST, myIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun requestManualCheck() {
        // Works only when debug flags are enabled, and it checks the currently selected location
        // instead of home.
        if (!DebugFlags.debugEnabled) {
            return
        }
        val selectedId = locationManager.selectedId
        location.select(selectedId)
        manualCheck = true
        // Cancelling first is needed because enqueueCheck uses ExistingWorkPolicy.KEEP. Otherwise
        // the new request would be ignored while an older chain is pending.
        WorkManager.getInstance(context).cancelUniqueWork(CHECK_TASK_NAME)
        enqueueCheck(1000)
    }

    private fun enqueueCheck(delay: Long) {
        if (!started) {
            throw IllegalStateException("Check failed.")
        }
        DebugLog.logDebugFormatted(TAG, "enqueue: after %d sec", delay / 1000)

        val workManager = WorkManager.getInstance(context)

        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val inputData = Data.Builder().putString("reason", "temperatureLeapCheck").build()
        // The weather update needs a connection and retries with exponential backoff starting at
        // five minutes.
        val updateRequest = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()

        val notificationRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()

        // Unique work with KEEP allows at most one pending check chain. By WorkManager's then
        // rule, NotificationWorker starts only after the update request succeeds.
        val continuation = workManager
            .beginUniqueWork(CHECK_TASK_NAME, ExistingWorkPolicy.KEEP, updateRequest)
        continuation.then(notificationRequest).enqueue()
    }

    /**
     * Every path that shows no notification ends in skipCheck, which stamps the check time and
     * reschedules. In strict mode, missing location info throws instead.
     */
    fun performTemperatureLeapCheck() {
        if (!isCheckAllowed) {
            skipCheck()
            return
        }
        val info = location.info
        if (info == null) {
            check(!DebugFlags.strictMode) { "Location info NOT available" }
            skipCheck()
            return
        }
        val leap = findLeapInForecast()
        val timeZone = info.getTimeZone()
        if (DebugFlags.strictMode && leap != null) {
            val time = DateUtil.addHours(leap.time, timeZone)
            val yesterdayTime = DateUtil.addHours(leap.nextTime, timeZone)
            DebugLog.logSevereFormatted(TAG, "performTemperatureLeapCheck: found leap at " + DateUtil.formatDate(time)
                    + " temp = " + leap.temperature + ", today at " + DateUtil.formatDate(yesterdayTime) + " temp = " + leap.nextTemperature + ", ")
        }
        val host = YoHost.getInstance()
        // The remote config value is a Long and is narrowed to Int for isLeap.
        val templeapThreshold = host.remoteConfigController.getConfigLong("temperature_leap_threshold").toInt()
        if (leap == null || !isLeap(leap.nextTemperature, leap.temperature, templeapThreshold)) {
            skipCheck()
            return
        }
        val builder = NotificationBuilder()
        builder.setTemperature(leap)
        // An empty title is used when the location info has gone missing since the check above.
        val name = location.info?.formatTitle() ?: ""
        builder.setPlaceName(name)
        builder.setForecastOffset(timeZone)
        showLeapNotification(builder.build())
        // The cancel alarm is set right after showing, so the notification is removed at 01:00
        // home time the next day.
        scheduleNotificationCancel()
        // Manual checks leave the daily timestamp and the alarm untouched, so the regular schedule
        // keeps running.
        if (!manualCheck) {
            skipCheck()
        }
        if (manualCheck) {
            location.select("#home")
            // The location returns to #home at once. manualCheck stays true for five more seconds,
            // until the main handler clears it.
            handler.postDelayed(Runnable {
                manualCheck = false
            }, 5000)
        }
    }

    /**
     * Scans tomorrow's forecast intervals from 06:00 to just before midnight home time and pairs
     * each one with the interval 24 hours earlier. Returns the pair that has the largest change,
     * or null when no pair has both temperatures.
     */
    private fun findLeapInForecast(): TemperaturePoint? {
        var myMaxPoint: TemperaturePoint? = null
        val info = location.info
        if (info == null) {
            return null
        }
        val timeZone = info.getTimeZone()
        // Home-local now plus one day puts the 06:00 and 23.99-hour marks on tomorrow. Subtracting
        // the offset turns them back into GMT for the forecast lookups.
        val time = DateUtil.nowPlusHours(timeZone) + 24 * 3600 * 1000
        var morning = DateUtil.dateAtHour(time, 6f)
        var evening = DateUtil.dateAtHour(time, 23.99f)
        morning = DateUtil.subtractHours(morning, timeZone)
        evening = DateUtil.subtractHours(evening, timeZone)
        val weather = location.weather
        val forecast = weather.forecast
        var morningIndex = forecast.findForecastPointIndexForGmt(morning)
        // A morning before the first forecast point starts the scan at index 0. An evening index
        // of -1 makes the range empty, so the result is null.
        if (morningIndex == -1) {
            morningIndex = 0
        }
        val eveningIndex = forecast.findForecastPointIndexForGmt(evening)
        val intervals: List<WeatherInterval?> = forecast.forecastIntervals
        for (i in morningIndex..eveningIndex) {
            val interval2 = intervals[i]!!
            val intervalTime = interval2.start
            val intervalTime1 = intervalTime - 24 * 3600 * 1000
            // Intervals are skipped when their 24-hour-earlier counterpart or either temperature
            // is missing.
            val interval1: WeatherInterval = forecast.findForecastIntervalForGmt(intervalTime1) ?: continue
            var temperature1 = IntervalTemperatureKt.getIntervalTemperature(interval1) ?: continue
            val temperature2 = IntervalTemperatureKt.getIntervalTemperature(interval2) ?: continue
            // A new point replaces the kept one only when its absolute difference is strictly
            // greater than the kept point's temperatureDelta.
            if (myMaxPoint == null || !(abs(temperature2 - temperature1) <= myMaxPoint.temperatureDelta)) {
                val point = TemperaturePoint(intervalTime, temperature2,
                        intervalTime1, temperature1)
                myMaxPoint = point
            }
        }
        return myMaxPoint
    }

    private val homeTime: Long
        get() {
            return getHomeLocationInfo().getTime()
        }

    /**
     * Shows the leap notification with high priority.
     */
    private fun showLeapNotification(content: NotificationContent) {
        DebugLog.logDebugTagged(TAG, "showLeapNotification: $content")
        val channelId = "temperature_notification"

        // Android ignores creating a channel whose id already exists, so registering it on every
        // call does no harm.
        NotificationUtils.createNotificationChannel(context, channelId, Strings.get("Sudden warming or cooling"), null, NotificationManager.IMPORTANCE_HIGH)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setAutoCancel(true)
        builder.setGroup(channelId)
        builder.setSmallIcon(content.getTopIconRes())
        val views = RemoteViews(context.packageName, R.layout.temperature_leap_notification)
        val themeName = NotificationPrefs.getTheme()!!
        val scheme = ColorScheme.forTheme(themeName)

        // Scheme colors are applied only when they are non-null. Otherwise the layout's own colors
        // stay.
        val backgroundColor = scheme.backgroundColor
        if (backgroundColor != null) {
            WidgetStyleHelper.setBackgroundColor(views, R.id.background, backgroundColor)
        }
        views.setImageViewResource(R.id.icon, content.getIconRes())
        WidgetStyleHelper.setColorFilter(views, R.id.icon, content.getColor())
        views.setTextViewText(R.id.top, content.getTopText())

        val topColor = scheme.topColor
        if (topColor != null) {
            views.setTextColor(R.id.top, topColor)
        }
        // Tapping opens the main activity with the home location id and the formatted time as
        // extras. The category marks the intent as coming from this notification.
        val intent = AlarmIntents.createMainIntent(context)
        intent.addCategory("temperature_leap_notification")
        intent.putExtra("locationId", locationManager.resolveHomeId())
        intent.putExtra("time", content.getTimeText())
        val infoPendingIntent = PendingIntent.getActivity(context, TEMPERATURE_LEAP_NOTIFICATION_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(infoPendingIntent)
        views.setTextViewText(R.id.bottom, content.getBottomText())

        val bottomColor = scheme.bottomColor
        if (bottomColor != null) {
            views.setTextColor(R.id.bottom, bottomColor)
        }
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentTitle(content.getTopText())
        builder.setContentText(content.getBottomText())
        builder.setContent(views)
        // Because the id is fixed, a new leap replaces an earlier notification, and
        // CancelNotificationReceiver removes it by the same id.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
        val bundle = Bundle()
        val analytics = SystemContext.getInstance().firebaseAnalytics
        // Logs one analytics event with no parameters for each notification shown.
        analytics.logEvent("temperature_leap_notification", bundle)
    }

    private fun scheduleNotificationCancel() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, TEMPERATURE_LEAP_CANCEL_NOTIFICATION_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Takes the start of tomorrow at home, adds one hour and converts the result to GMT. For
        // example, a leap shown at 14:20 home time is removed at 01:00 that night.
        val dayStart = DateUtil.dayStart(homeTime + 24 * 3600 * 1000)
        val cancelTime = dayStart + 1 * 3600 * 1000
        val cancelTimeGmt = DateUtil.subtractHours(cancelTime, getHomeLocationInfo().getTimeZone())
        if (DebugFlags.verboseLogging) {
            val countdown = cancelTimeGmt - System.currentTimeMillis()
            DebugLog.logDebugTagged(TAG, "scheduleNotificationCancel: after " + DateUtil.formatClock(countdown))
        }
        // RTC does not wake the device, so removal can come later if the device is asleep at that
        // moment.
        alarmManager.set(AlarmManager.RTC, cancelTimeGmt, pendingIntent)
    }

    val isCheckAllowed: Boolean
        get() {
            // Every gate below returns false, and performTemperatureLeapCheck then stamps the time
            // and reschedules through skipCheck.
            if (manualCheck) {
                return true
            }
            Utils.assertTrue(controllerEnabled, "Controller disabled")
            if (!controllerEnabled) {
                return false
            }
            val hasHomeLocation = hasHomeLocation()
            Utils.assertTrue(hasHomeLocation, "Home location NOT set")
            if (!hasHomeLocation) {
                return false
            }
            if (isSilenceHours) {
                DebugLog.logDebugTagged(TAG, "verifyLeapCheckAllowed: not allowed during silence hours")
                return false
            }
            val checkDoneToday = isCheckDoneToday
            Utils.assertFalse(checkDoneToday, "Check already performed today")
            // A second check on the same day is reported to the crash reporter, with the stored
            // next-check date, and then refused.
            if (checkDoneToday) {
                val optionString = GeneralOptions.getOptionString("nextTemperatureLeapCheckDate")
                CrashReporter.Companion.setStringKey(NEXT_CHECK_DATE_OPTION_NAME, optionString)
                CrashReporter.Companion.logException(IllegalStateException("Check already performed today"))
                return false
            }
            return true
        }

    private val isSilenceHours: Boolean
        get() {
            if (manualCheck) {
                return false
            }
            if (debugMode) {
                return false
            }
            // For example, 14:59 gives hour 14 and the check is allowed, while 15:00 gives 15 and
            // the check is silenced.
            val hour = DateUtil.hourOf(homeTime)

            // True outside 13:00 to 15:00 home time, so checks only run inside that window, where
            // scheduleNextCheck places them.
            return (hour >= CHECK_WINDOW_END || hour < CHECK_WINDOW_START)
        }

    private fun hasHomeLocation(): Boolean {
        return locationManager.fixedHomeId != null
    }

    private fun skipCheck() {
        // The time is stamped before scheduling, so computeNextCheckTime sees the check as done
        // today and moves the alarm to tomorrow. In the other order, a skip before 15:00 would
        // target today's window again.
        GeneralOptions.putOption(LAST_CHECK_TIME_PROPERTY_NAME, System.currentTimeMillis())
        scheduleNextCheck()
    }

    /**
     * Schedules the next check at a random time between 1 pm and 3 pm in the home location time
     */
    fun scheduleNextCheck() {
        DebugLog.logDebugTagged(TAG, "scheduleNextCheck")
        val t = computeNextCheckTime()
        // Uses the same PendingIntent that cancelAlarm cancels.
        val pendingIntent = createCheckPendingIntent(context)
        AlarmUtils.setAlarm(context, t, pendingIntent)
        checkNextCheckTime(t)
        if (DebugFlags.verboseLogging) {
            // The readable next date is stored only with verbose logging. isCheckAllowed reports
            // it when a duplicate check happens.
            GeneralOptions.putOption(NEXT_CHECK_DATE_OPTION_NAME, formatTime(t))
        }
    }

    /**
     * When the comparison fails, both formatted times go to the crash reporter. The scheduled
     * alarm is left unchanged.
     */
    private fun checkNextCheckTime(nextCheckGmt: Long) {
        val lastCheckGmt = GeneralOptions.getLongOption(LAST_CHECK_TIME_PROPERTY_NAME, 0)
        val ok = DateUtil.dayNumber(lastCheckGmt) != nextCheckGmt
        Utils.assertTrue(ok, "Invalid next check time")
        if (!ok) {
            CrashReporter.Companion.setStringKey("last_check_at", formatTime(lastCheckGmt))
            CrashReporter.Companion.setStringKey("next_check_at", formatTime(nextCheckGmt))
            CrashReporter.Companion.logException(Exception("Invalid next check time"))
        }
    }

    /**
     * @return next check time (GMT), between 1 pm and 3 pm in the home timezone
     */
    private fun computeNextCheckTime(): Long {
        val homeTime = homeTime
        var hourNow = DateUtil.hourOf(homeTime)

        var timeAfterNight = this.homeTime
        // Reads as (not debug and done today) or past 15:00. So after a check today, or once the
        // window has closed, the target moves to tomorrow.
        if (!debugMode && isCheckDoneToday || hourNow >= CHECK_WINDOW_END) {
            // next day
            timeAfterNight += 24 * 3600_000
        }

        // For example, at 10:30 home time with no check today this gives 13:00 plus a random 0 to
        // 2 hours, say 14:12. At 16:00 the same steps use tomorrow. The result is converted from
        // home time to GMT at the end.
        var time = DateUtil.dayStart(timeAfterNight) + 13 * 3600_000L // 1 pm
        time += (Math.random() * (15 - 13) * 3600_000).toLong()

        if (debugMode) {
            // Debug mode ignores the window and targets one hour from now.
            time = homeTime + 3600_000
        }

        if (DebugFlags.strictMode) {
            val s = "now " + DateUtil.formatDate(homeTime) + " check at " + DateUtil.formatDate(time)
            DebugLog.logDebugTagged(TAG, "getNextCheckTimeGmt: $s")
        }

        return DateUtil.subtractHours(time, getHomeLocationInfo().getTimeZone())
    }

    private fun getHomeLocationInfo(): LocationInfo {
        // The home id is resolved on every call, so this follows the location manager's current
        // home rather than the cached homeId.
        val locationId = locationManager.resolveHomeId()
        val info = LocationInfoCollection.geti().get(locationId)
        return info
    }

    private val isCheckDoneToday: Boolean
        get() {
            if (debugMode) {
                return false
            }
            val lastTime = GeneralOptions.getLongOption(LAST_CHECK_TIME_PROPERTY_NAME, 0)
            val now = DateUtil.currentTime()

            // Compares the day numbers of the stored GMT time and now. A never-stored value
            // defaults to 0.
            return DateUtil.dayNumber(lastTime) == DateUtil.dayNumber(now)
        }

    private fun formatTime(t: Long): String {
        // Shifts a GMT time into home-local time for display, and falls back to ?? when formatting
        // returns null.
        val timeZone = getHomeLocationInfo().getTimeZone()
        val tt = DateUtil.addHours(t, timeZone)
        return DateUtil.formatDate(tt) ?: "??"
    }

    companion object {
        private const val TAG = "TemperatureLeapNotificationController"
        /**
         * Shared with CancelNotificationReceiver, which cancels the notification by this id.
         */
        internal const val NOTIFICATION_ID = 33
        private const val LAST_CHECK_TIME_PROPERTY_NAME = "lastTemperatureLeapCheckGmt"
        private const val CHECK_TASK_NAME = "temperature_change_check"
        /**
         * Request codes 41, 37 and 38 keep the check alarm, the tap intent and the cancel alarm as
         * separate PendingIntents.
         */
        private const val TEMPERATURE_LEAP_CHECK_REQUEST = 41
        internal const val TEMPERATURE_LEAP_NOTIFICATION_REQUEST = 37
        const val TEMPERATURE_LEAP_CANCEL_NOTIFICATION_REQUEST = 38
        const val NEXT_CHECK_DATE_OPTION_NAME = "nextTemperatureLeapCheckDate"
        /**
         * Checks are allowed only from CHECK_WINDOW_START inclusive up to CHECK_WINDOW_END
         * exclusive, home local hours.
         */
        internal const val CHECK_WINDOW_END = 15 // hour of the day
        internal const val CHECK_WINDOW_START = 13

        /**
         * Rounds both temperatures before comparing. For example, 12.4 and 5.6 become 12 and 6, a
         * difference of 6, which is a leap at threshold 6 but not at 7. Swapping the arguments
         * gives the same result.
         */
        fun isLeap(t: Float, tt: Float, threshold: Int): Boolean {
            val t = t.roundToInt()
            val bt = tt.roundToInt()
            return abs(bt - t) >= threshold
        }
    }
}
