/*
 * Warns once a day about rain, hail or thunderstorms at the fixed home location by posting an
 * umbrella notification. start subscribes to options and location changes. updateControllerState
 * then turns on a screen-on receiver and a daily alarm between 9:00 and 11:00 local time, or tears
 * them down. Screen-on events and the alarm pass through the gates in startRainCheck (home exists,
 * not yet checked today, morning hours, not running) before enqueuing a unique WorkManager chain.
 * checkForRain merges current and forecast rain into ForecastSlots, posts the notification,
 * schedules its removal at local noon, records the check time and schedules the next alarm. The
 * stored last_rain_check_gmt option, the test-mode active flag and the externally set running flag
 * are shared across these paths.
 */
package yo.notification.rain;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.util2.AlarmUtils;
import rs.lib.util2.NotificationUtils;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.calendar.Strings;
import rs.lib.signal.SignalEvent;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.util.CharUtils;
import rs.lib.util.Utils;

import yo.activity.AlarmIntents;
import yo.app.R;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationPrefs;
import yo.host.model.options.theme.ColorScheme;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.widget.style.WidgetStyleHelper;

public class RainNotificationController {
    private static final String TAG = "RainNotificationController";

    private final Context context;
    private BroadcastReceiver myReceiver;
    private RemoteConfigController hostSettings;
    private String homeId;
    private LocationManager locationManager;
    private Location location;
    public Signal<Boolean> onStateChanged;
    private boolean active;
    /**
     * Runs on every forecast change of the lazily created home Location. While test mode is on it
     * does nothing, so a forecast update cannot take the cancel path in checkForecastChanged
     * during a test.
     */
    private EventListener forecastListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            DebugLog.logDebugTagged(TAG, "onForecastChanged");
            if ( !active) {
                checkForecastChanged();
            }
        }
    };
    /**
     * When true, isSilenceHours reports false just as test mode does. Nothing in this class sets
     * it to true.
     */
    private boolean skipSilence;
    private EventListener<Event> optionsListener = (event) -> {
        onOptionsEvent(event);
    };
    /**
     * Reacts only to manager deltas flagged as home changes, and only once a fixed home exists. It
     * re-checks whether a posted notification is still justified. The first time a home becomes
     * known after start, it records the id and arms the daily alarm; later home changes leave the
     * alarm as is.
     */
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onLocationChanged((Event)(event));
        }

        public void onLocationChanged(Event event)
        {
            if (!hasHomeLocation()) return;
            LocationManagerDelta delta = (LocationManagerDelta)((SignalEvent)(event)).data;
            if (!delta.home) return;
            checkForecastChanged();
            LocationManager lm = locationManager;
            if(homeId == null && lm.getFixedHomeId() != null) {
                homeId = lm.getFixedHomeId();
                ensureAutomaticCheck();
            }
        }
    };
    private Handler handler;

    /**
     * Set from outside through setRunning. While true, startRainCheck refuses to enqueue another
     * check.
     */
    private boolean running;

    public RainNotificationController(Context context) {
        hostSettings = YoHost.getInstance().getRemoteConfigController();
        locationManager = YoHost.getInstance().getModel().getLocationManager();
        onStateChanged = new Signal<>();
        active = false;
        skipSilence = false;
        handler = SystemContext.getInstance().getMainHandler();
        this.context = context;
    }

    /**
     * Options and location listeners must be attached before updateControllerState runs, so that
     * later preference or home changes reach the controller. homeId is captured here so that the
     * location listener can detect a home appearing later.
     */
    public void start()
    {
        Options.getRead().onChange.add(this.optionsListener);
        this.homeId = this.locationManager.getFixedHomeId();
        this.locationManager.onChange.add(this.locationListener);
        this.updateControllerState();
    }

    public boolean isActive()
    {
        return active;
    }

    private void onOptionsEvent(Event event)
    {
        this.updateControllerState();
    }

    /**
     * myReceiver doubles as the "enabled and armed" marker. When rain warnings are off, any shown
     * notification is always cancelled, but the alarm, the pending work and the receiver are torn
     * down only if they were set up. When warnings are on and the receiver exists, repeated option
     * events do nothing. Without a home, only the receiver is registered; the alarm is armed later
     * by the location listener.
     */
    private void updateControllerState()
    {
        boolean isRainEnabled = NotificationPrefs.isRainEnabled();
        DebugLog.logDebugFormatted(TAG, "updateControllerState: enabled=%b", isRainEnabled);
        if (!isRainEnabled) {
            this.cancelNotification();
            if(this.myReceiver == null) return;
            this.cancelAlarm();
            WeatherUpdateWorker.cancelWork(this.context);
           this. unregisterScreenReceiver();
            return;
        }

        if(myReceiver != null) return;
        
        if (this.hasHomeLocation()) {
            this.ensureAutomaticCheck();
        }
        this. registerScreenReceiver();
    }

    private void unregisterScreenReceiver()
    {
        if(this .myReceiver == null) return;
        this.context.unregisterReceiver(this.myReceiver);
        this.myReceiver = null;
    }

    /**
     * Registered on the given context with a dynamic filter, because screen-on is only delivered
     * to runtime-registered receivers. The receiver stays until unregisterScreenReceiver is
     * called.
     */
    private void registerScreenReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        this.myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScreenOn();
            }
        };
        this.context.registerReceiver(this.myReceiver, filter);
    }

    /**
     * Available only when DebugFlags.testMode is set. Setting active makes isCheckDue true and
     * isSilenceHours false, so the check runs at any hour. The shared Location is pointed at the
     * currently selected location instead of home; checkForRain restores "#home" and clears active
     * 5 seconds after posting.
     */
    public void testRainCheck()
    {
        if (!DebugFlags.testMode) {
            return;
        }

        String selectedId = this.locationManager.getSelectedId();
        this.getLocation().select(selectedId);
        this.active = true;
        WeatherUpdateWorker.cancelWork(this.context);
        this.enqueueRainCheck(1000L, "test");
    }

    public void onAutomaticCheck() {
        DebugLog.logDebugTagged(TAG, "onAutomaticCheckAlarm:");
        startRainCheck("auto");
    }

    private void onScreenOn()
    {
        DebugLog.logDebugTagged(TAG, "onScreenOn:");
        startRainCheck("screenOn");
    }

    /**
     * The gates are ordered. checkDue is read before the very first run stores the current time,
     * and that first run then returns without checking. Because isCheckDue compares local calendar
     * days, the first real check happens on the next local day. Silence hours and the running flag
     * are tested only after the due check.
     */
    private void startRainCheck(String reason)
    {
        if(!hasHomeLocation()) {
			return;
		}

        boolean checkDue = this.isCheckDue();
        long lastRainCheckTime = GeneralOptions.getLongOption("last_rain_check_gmt", 0L);
        if(lastRainCheckTime == 0L) {
            GeneralOptions.putOption("last_rain_check_gmt", System.currentTimeMillis());
            return;
        }

        if(!checkDue) {
            DebugLog.logSevereFormatted(TAG, "onStartRainCheck: rain check already performed today", new Object[0]);
            return;
        }

        if(this.isSilenceHours()) {
            DebugLog.logSevereFormatted(TAG, "Rain checks NOT allowed during silence hours", new Object[0]);
            return;
        }

        if(this.running) {
            DebugLog.logSevereFormatted(TAG, "onStartRainCheck: already running", new Object[0]);
            return;
        }

        // The chain is unique under ExistingWorkPolicy.KEEP, so an unfinished "rain_check" chain
        // would make the following enqueue a no-op.
        WeatherUpdateWorker.cancelWork(this.context);
        this.enqueueRainCheck(1000L, reason);
    }

    public void ensureAutomaticCheck() {
        if (NotificationPrefs.isRainEnabled()) {
            this.scheduleAutomaticCheck();
        }
    }

    private boolean hasHomeLocation()
    {
        return this.locationManager.getFixedHomeId() != null;
    }

    /**
     * Checks are allowed only from 6:00 up to 11:59 local time at the home location. For example,
     * hour 5 and hour 12 are silent, while hour 11 is allowed. Test mode and skipSilence bypass
     * the window.
     */
    public boolean isSilenceHours() {
        if(this.active || this.skipSilence) {
            return false;
        }

        long hour = DateUtil.hourOf(this.getLocalTime());
        return hour < 6L || hour >= 12L;
    }

    /**
     * If the merged slots hold a current weather, the notification is posted and its noon removal
     * scheduled. Both branches end in finishRainCheck, so a check with no rain still counts as
     * today's check. In test mode the error message set by findRain is toasted when no rain was
     * found.
     */
    public void checkForRain() {
        DebugLog.logSevereFormatted(TAG, "checkForRain", new Object[0]);
        long t = System.currentTimeMillis();
        ForecastSlots rainSlots = this.findRain();
        DebugLog.logSevereFormatted(TAG, "checkForRain: find rain finished in %d ms", new Object[]{System.currentTimeMillis() - t});
        if (this.active && rainSlots.target != null) {
            Toast.makeText(this.context, rainSlots.target.getErrorMessage(), Toast.LENGTH_LONG).show();
        }

        if (rainSlots != null && rainSlots.getCurrentWeather() != null) {
            this.showNotification(rainSlots);
            this.scheduleNotificationCancel();
            if (this.active) {
                this.getLocation().select("#home");
                this.handler.postDelayed(() -> RainNotificationController.this.clearTestMode(), 5000L);
            }

            this.finishRainCheck();
        } else {
            DebugLog.logDebugTagged(TAG, "checkForRain: no rain found");
            this.finishRainCheck();
        }
    }

    private void clearTestMode() {
        active = false;
    }

    /**
     * The time has to be stored before ensureAutomaticCheck runs. Otherwise isCheckDue would still
     * be true and, before 9:00, the alarm would be set again for today rather than tomorrow.
     */
    private void finishRainCheck()
    {
        DebugLog.logSevereFormatted(TAG, "doAfterRainCheckFinished", new Object[0]);
        GeneralOptions.putOption("last_rain_check_gmt", System.currentTimeMillis());
        this.ensureAutomaticCheck();
    }

    /**
     * The text line is built from an optional time-of-day phrase, an optional chance percentage
     * and the home location title, joined with ". ". The slot scan starts at index 1 and keeps the
     * first slot with a nonzero time; if that slot is 1 and a later slot also has a time, the
     * phrase is dropped. For example, times in slots 1 and 2 give no phrase, while slots 2 and 3
     * give the evening phrase.
     */
    private void showNotification(ForecastSlots forecastSlots)
    {
        DebugLog.logDebugTagged(TAG, "showNotification");
        String title = buildNotificationText(forecastSlots);
        StringBuilder text = new StringBuilder();
        int slotIndex = -1;

        for(int i = 1; i < forecastSlots.times.length; ++i) {
            if(forecastSlots.times[i] != 0L) {
                if(slotIndex == -1) {
                    slotIndex = i;
                } else if(slotIndex == 0 || slotIndex == 1) {
                    slotIndex = -1;
                    break;
                }
            }
        }

        if(slotIndex != -1) {
            text.append(this.describeTimeOfDay(forecastSlots.times[slotIndex]));
        }

        MomentWeather fw = forecastSlots.getCurrentWeather();
        float p = fw.sky.precipitation.probability;
        if(!Float.isNaN(p)) {
            // The probability is a fraction, so 0.35 becomes "Chance 35%". A NaN probability omits
            // the chance entirely.
            int cp = Math.round(p * 100.0F);
            DebugLog.logSevereFormatted(TAG, "showNotification: prob=%d", new Object[]{Integer.valueOf(cp)});
            if(text.length() > 0) {
                text.append(". ");
            }

            text.append(Strings.format("Chance {0}%", Integer.toString(cp)));
        }

        if(text.length() > 0) {
            text.append(". ");
        }

        text.append(this.getLocationInfo().formatTitle());
        int iconId = this.getRainIconResId(fw);
        this.postNotification(title, text.toString(), iconId);
    }

    /**
     * Cancels a shown notification once the refreshed data no longer contains current rain. It
     * never posts one; posting happens only in checkForRain.
     */
    public void checkForecastChanged() {
        DebugLog.logDebugTagged(TAG, "checkForecastChanged");
        if (!hasHomeLocation()) {
            return;
        }

        Utils.processWorkerQueue();
        ForecastSlots rainSlots = this.findRain();
        if (rainSlots != null) {
            if (rainSlots.getCurrentWeather() == null) {
                DebugLog.logDebugTagged(TAG, "checkForecastChanged: no rain found");
                this.cancelNotification();
            }
        }
    }

    /**
     * The removal is delegated to CancelNotificationReceiver through an explicit broadcast with
     * action "cancel", instead of calling NotificationManager here.
     */
    private void cancelNotification()
    {
        DebugLog.logSevereFormatted(TAG, "cancelNotification", new Object[0]);
        Intent i = new Intent(this.context, CancelNotificationReceiver.class);
        i.setAction("cancel");
        this.context.sendBroadcast(i);
    }

    /**
     * Rebuilds the same PendingIntent as scheduleAutomaticCheck: same receiver, package and
     * request code 40. AlarmManager matches it and cancels the pending alarm.
     */
    private void cancelAlarm()
    {
        PendingIntent pendingIntent = createCheckAlarmIntent(this.context);
        AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Targets 9:00 local on the day of the next check, plus a random 0 to 2 hours, and converts
     * the result to GMT by subtracting the home time-zone offset. For example, at 7:00 with a
     * check due, the alarm lands between 9:00 and 11:00 today. At 10:00, or when today's check is
     * done, it lands in the same window tomorrow.
     */
    private void scheduleAutomaticCheck()
    {
        long time = this.getLocalTime();
        long hour = DateUtil.hourOf(time);
        long checkDay = time;
        if(!this.isCheckDue() || hour >= 9L) {
            checkDay += 86400000L;
        }

        long alarmTime = DateUtil.dateAtHour(checkDay, 9.0F);
        long twoHoursRandom = (long)(Math.random() * 2.0D * 3600000.0D);
        long alarmTimeGmt = DateUtil.subtractHours(alarmTime + twoHoursRandom, this.getLocationInfo().getTimeZone());
        DebugLog.logSevereFormatted(TAG, "scheduleAutomaticCheck: %s", new Object[]{String.format("%s %s", new Object[]{DateUtil.formatDate(time), DateUtil.formatDate(alarmTime + twoHoursRandom)})});
        PendingIntent pintent = createCheckAlarmIntent(this.context);
        AlarmUtils.setAlarm(this.context, alarmTimeGmt, pintent);
    }

    private static PendingIntent createCheckAlarmIntent(Context context)
    {
        Intent intent = new Intent(context, CheckAlarmReceiver.class);
        intent.setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT together with the fixed request code means a new schedule replaces
        // the previous alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Chains WeatherUpdateWorker and then NotificationWorker as unique work "rain_check". It runs
     * only with a network connection, after afterMsec milliseconds, and retries with exponential
     * backoff starting at 5 minutes. The reason string is passed to the first worker as input
     * data.
     */
    public void enqueueRainCheck(long afterMsec, String reason)
    {
        DebugLog.logDebugFormatted(TAG, "enqueue: after %d sec", afterMsec / 1000L);
        WorkManager workManager = WorkManager.getInstance(this.context);
        Constraints constraints = (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data data = (new Data.Builder()).putString("reason", reason).build();
        OneTimeWorkRequest workRequest = (new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)).setInitialDelay(afterMsec, TimeUnit.MILLISECONDS).setConstraints(constraints).setInputData(data).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES).build();
        workManager.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, workRequest).then((new OneTimeWorkRequest.Builder(NotificationWorker.class)).build()).enqueue();
    }

    /**
     * Due means the last recorded check, moved into home local time, falls on a different local
     * calendar day than now. A missing record (0) counts as not due, and test mode is always due.
     */
    public boolean isCheckDue() {
        if (this.active) {
            return true;
        }

        long lastRainCheckGmt = GeneralOptions.getLongOption("last_rain_check_gmt", 0L);
        if (lastRainCheckGmt == 0L) {
            return false;
        }

        long time = this.getLocalTime();
        long dayIndex0 = DateUtil.dayNumber(DateUtil.addHours(lastRainCheckGmt, this.getLocationInfo().getTimeZone()));
        long dayIndex1 = DateUtil.dayNumber(time);
        return dayIndex0 != dayIndex1;
    }

    /**
     * Without a forecast, only the observed current rain is returned. Otherwise the observed
     * weather overrides the forecast entry of the same precipitation type when either probability
     * is NaN or the forecast probability is lower. For example, observed 0.7 against forecast 0.5
     * makes the observed weather current. When nothing ends up current, target carries a "rain not
     * found" exception for the test toast.
     */
    private ForecastSlots findRain() {
        ForecastSlots currentRain = this.getCurrentRain();
        if(!this.getLocation().weather.forecast.have()) {
            return currentRain;
        } else {
            ForecastSlots forecastRain = this.getForecastRain();
            if(currentRain.getCurrentWeather() != null) {
                int t = ForecastSlots.getPrecipitationType(currentRain.getCurrentWeather());
                MomentWeather cw = forecastRain.weathers[t];
                float cp = currentRain.getCurrentWeather().sky.precipitation.probability;
                float fp = cw == null?Float.NaN:cw.sky.precipitation.probability;
                if(Float.isNaN(cp) || Float.isNaN(fp) || fp < cp) {
                    forecastRain.setCurrentWeather(currentRain.getCurrentWeather());
                    forecastRain.weathers[t] = currentRain.getCurrentWeather();
                }

                if(forecastRain.times[0] == 0L) {
                    forecastRain.resetTimes();
                }
            }

            if(forecastRain.getCurrentWeather() == null) {
                forecastRain.target = new LibException("error", "rain not found");
            }

            return forecastRain;
        }
    }

    /**
     * Current observations count only when present and showing rain, hail or a thunderstorm.
     * Otherwise the returned slots have no current weather.
     */
    private ForecastSlots getCurrentRain() {
        ForecastSlots fs = new ForecastSlots();
        MomentWeather w = this.getLocation().weather.current.weather;
        Precipitation p = w.sky.precipitation;
        if(w.have && (p.isRain() || p.isHail() || w.sky.thunderstorm.have())) {
            fs.setCurrentWeather(w);
        }

        return fs;
    }

    /**
     * Scans forecast intervals from the one containing now up to the one containing 23:59 local
     * today; an unknown start index falls back to 0. Intervals with a probability below 0.2 are
     * skipped, while NaN counts as likely: 0.15 is skipped, 0.2 is kept. Each kept interval
     * updates its type slot and slot 0. Its start, in local time, is stored in the day-part slot,
     * and later intervals overwrite earlier ones in the same part.
     */
    private ForecastSlots getForecastRain() {
        ForecastSlots fs = new ForecastSlots();
        ForecastWeather fw = this.getLocation().weather.forecast;
        List weatherList = fw.getForecastIntervals();
        long time = DateUtil.currentTime();
        float timezoneOffset = this.getLocationInfo().getTimeZone();
        int index = fw.findForecastPointIndexForGmt(time);
        if(index == -1) {
            index = 0;
        }

        int endIndex = fw.findForecastPointIndexForGmt(DateUtil.subtractHours(DateUtil.dateAtHour(this.getLocalTime(), 23.99F), timezoneOffset));

        for(; index < endIndex; ++index) {
            WeatherInterval interval = (WeatherInterval)weatherList.get(index);
            MomentWeather w = interval.getWeather();
            int type = ForecastSlots.getPrecipitationType(w);
            if(type != -1) {
                float prob = w.sky.precipitation.probability;
                if(Float.isNaN(prob) || !(prob < 0.2F)) {
                    this.storeIfStronger(fs, type, w);
                    this.storeIfStronger(fs, 0, w);
                    time = DateUtil.addHours(interval.getStart(), this.getLocationInfo().getTimeZone());
                    int slotIndex = ForecastSlots.getDayPartIndex(time);
                    fs.times[slotIndex] = time;
                }
            }
        }

        return fs;
    }

    /**
     * A null slot always takes the new weather. A new NaN probability always replaces the stored
     * one. A numeric probability replaces only a numeric stored value that is strictly lower. For
     * example, stored 0.4 is replaced by 0.6 but kept against 0.4, and a stored NaN is never
     * replaced by a number.
     */
    private void storeIfStronger(ForecastSlots fs, int i, MomentWeather w)
    {
        float p = w.sky.precipitation.probability;
        MomentWeather fw = fs.weathers[i];
        if(fw == null) {
            fs.weathers[i] = w;
        } else {
            float fp = fw.sky.precipitation.probability;
            if(Float.isNaN(p)) {
                fs.weathers[i] = w;
            } else if(!Float.isNaN(fp) && p > fp) {
                fs.weathers[i] = w;
            }
        }

    }

    /**
     * From noon on nothing is scheduled, since the notification would be removed right away.
     * Before noon an RTC alarm, which does not wake the device, fires the cancel receiver at local
     * noon. Request code 35 keeps it separate from the check alarm (40) and the content intent
     * (34).
     */
    private void scheduleNotificationCancel() {
        long h = DateUtil.hourOf(this.getLocalTime());
        if(h >= 12L) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.context, CancelNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context,  35, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long time = this.getCancelTime();
        long timeGmt = DateUtil.subtractHours(time, this.getLocationInfo().getTimeZone());
        if (DebugFlags.verboseLogging) {
            DebugLog.logDebugTagged(TAG, "scheduleNotificationCancel: after " + DateUtil.formatClock(timeGmt - System.currentTimeMillis()));
        }
        alarmManager.set(AlarmManager.RTC, timeGmt, pendingIntent);
    }

    /**
     * 43200000 ms is 12 hours, so the cancel time is local noon of today.
     */
    private long getCancelTime() {
        return DateUtil.dayStart(this.getLocalTime()) + 43200000L;
    }

    private String describeTimeOfDay(long time) {
        int index = ForecastSlots.getDayPartIndex(time);
        if(index == 0) {
            return Strings.get("In the morning");
        } else if(index == 1) {
            return Strings.get("During the daytime");
        } else if(index == 2) {
            return Strings.get("In the evening");
        } else
            return Strings.get("At night");
    }

    /**
     * Maps the picker's day icon number to a large colour drawable name padded to two digits, for
     * example 7 gives "weather_icons_color_large_07". When no icon is picked, it falls back to the
     * app icon. getIdentifier yields 0 when no such drawable exists.
     */
    private int getRainIconResId(MomentWeather weather) {
        int iconId = YoHost.getInstance().getModel().getIconPicker().pickForDayTime(weather, false);
        String name;
        if(iconId != -1) {
            name = "weather_icons_color_large_" + CharUtils.INSTANCE.padTwoDigits(iconId);
        } else {
            name = "ic_yowindow";
        }

        int resId = this.context.getResources().getIdentifier(name, "drawable", this.context.getPackageName());
        return resId;
    }

    /**
     * All rain warnings share notification id 32, so a new one replaces the previous one. The
     * low-importance "warnings" channel is created before it is used, which Android requires from
     * API 26 on. Theme colours are applied only when the scheme defines them; otherwise the layout
     * defaults remain. Tapping opens the main activity for the resolved home id.
     */
    private void postNotification(String notificationTitle, String text, int iconResId)
    {
        DebugLog.logDebugFormatted(TAG, "showNotification: %s, %s", new Object[]{notificationTitle, text});
        Context c = SystemContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "warnings");
        builder.setCategory("recommendation");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        NotificationUtils.createNotificationChannel(c, "warnings", Strings.get("Umbrella reminder"), Strings.get("Rain warning in the morning"), NotificationManager.IMPORTANCE_LOW);
        builder.setChannelId("warnings");
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);
        RemoteViews contentView = new RemoteViews(c.getPackageName(), R.layout.rain_notification);
        ColorScheme colorScheme = ColorScheme.forTheme(NotificationPrefs.getTheme());
        if (colorScheme.backgroundColor != null) {
            WidgetStyleHelper.setBackgroundColor(contentView, R.id.background, colorScheme.backgroundColor.intValue());
        }
        
        contentView.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        contentView.setImageViewResource(R.id.weather_icon, iconResId);
        contentView.setTextViewText(R.id.top, notificationTitle);
        if (colorScheme.topColor != null) {
            contentView.setTextColor(R.id.top, colorScheme.topColor.intValue());
        }
        
        Intent intent = AlarmIntents.createMainIntent(c);
        intent.addCategory("rain_notification");
        intent.putExtra("locationId", this.locationManager.resolveHomeId());
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 34, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        if (!TextUtils.isEmpty(text)) {
            contentView.setTextViewText(R.id.bottom, text);
            if (colorScheme.bottomColor != null) {
                contentView.setTextColor(R.id.bottom, colorScheme.bottomColor.intValue());
            }
        }

        builder.setCustomContentView(contentView);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(text);
        notificationManager.notify(32, builder.build());
        Bundle bundle = new Bundle();
        SystemContext.getInstance().firebaseAnalytics.logEvent("morning_rain_notification", bundle);
    }

    /**
     * The headline comes from the current weather. A short label is added for each other distinct
     * slot weather, skipping slot 1 when the current weather is also the last one. For example, a
     * current thunderstorm plus a separate rain slot gives "Thunderstorm expected. Rain".
     */
    private String buildNotificationText(ForecastSlots slots) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getForecastSummary(slots.getCurrentWeather()));

        for(int i = 0; i < slots.weathers.length; ++i) {
            MomentWeather w = slots.weathers[i];
            if (w != null && w != slots.getCurrentWeather()) {
                if(i == 1 && slots.getCurrentWeather() == slots.getLastWeather()) {
                    continue;
                }

                sb.append(". ");
                sb.append(this.getShortSummary(w));
            }
        }

        return sb.toString();
    }

    private String getForecastSummary(MomentWeather w) {
        return w.sky.thunderstorm.have() ? Strings.get("Thunderstorm expected") : (w.sky.precipitation.isHail() ? Strings.get("Hail expected") : Strings.get("Rain expected"));
    }

    private String getShortSummary(MomentWeather w) {
        return w.sky.thunderstorm.have() ? Strings.get("Thunderstorm") : (w.sky.precipitation.isHail() ? Strings.get("Hail") : Strings.get("Rain"));
    }

    /**
     * Creates the home-bound Location on first use and subscribes forecastListener exactly once.
     * Later callers share the same instance, including its selection.
     */
    public Location getLocation()
    {
        Utils.processWorkerQueue();
        if(this.location == null) {
            this.location = new Location(this.locationManager, "rainNotification");
            this.location.select("#home");
            this.location.weather.forecast.onChange.add(this.forecastListener);
        }

        return this.location;
    }

    private final long getLocalTime()
    {
        return this.getLocationInfo().getTime();
    }

    /**
     * Every time and time-zone calculation in this class goes through the resolved home id, even
     * when the shared Location is temporarily set to another id in test mode.
     */
    private final LocationInfo getLocationInfo()
    {
        String id = this.locationManager.resolveHomeId();
        return LocationInfoCollection.geti().get(id);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
