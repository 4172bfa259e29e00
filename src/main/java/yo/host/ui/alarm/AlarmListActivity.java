/*
 * Lists the alarms read through Alarms.getAlarms and edits them through AlarmStore. Adding an
 * alarm or switching one writes it as JSON, applies the write options, then asks AlarmStateManager
 * to schedule the next ring. The list is rebuilt from the store on setup, after an add and on
 * every resume. A switch toggle changes the bound Alarm object in place without a reload.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;

import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.Alarms;
import yo.app.R;
import yo.host.YoHost;
import yo.host.options.AlarmStore;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

/**
 * The user's alarms: each row shows the ring time and an on/off switch; the add button picks a
 * time for a new alarm. A switched-on or new alarm gets its next ring scheduled.
 */
public class AlarmListActivity extends BaseActivity {
    /**
     * Null until setupContent has run; onResume checks it before reloading.
     */
    private ArrayAdapter<Alarms.Alarm> adapter;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AlarmListActivity.class);
        // With CLEAR_TOP, if the list is already in the task, the activities above it close and
        // that instance is reused instead of a second copy being stacked.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public AlarmListActivity() {
        super(YoHost.getInstance().requestLoader);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.alarm_list_activity);
        Toolbar appBar = findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        appBar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Strings.get("Alarm Clock"));

        // getView is overridden so each row is bound by bindAlarm instead of ArrayAdapter's
        // default toString text.
        adapter = new ArrayAdapter<Alarms.Alarm>(this, R.layout.alarm_list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given; inflating with the parent and false
                // takes the list's layout params without attaching the row.
                View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.alarm_list_item, parent, false);
                bindAlarm(view, getItem(position));
                return view;
            }
        };
        ((ListView) findViewById(R.id.alarm_list)).setAdapter(adapter);
        Button addButton = findViewById(R.id.add_alarm_button);
        addButton.setText(Strings.get("Add alarm"));
        addButton.setOnClickListener(v -> pickNewAlarmTime());
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the ringing screen may have dismissed or snoozed an alarm meanwhile
        if (adapter != null) reload();
    }

    private void reload() {
        // Clearing first makes a reload replace the rows rather than append to them.
        adapter.clear();
        adapter.addAll(Alarms.getAlarms(getContentResolver(), null));
    }

    private void bindAlarm(View view, Alarms.Alarm alarm) {
        // Only the hour and minute are set, on today's date, so the text reads e.g. '7:05 AM' or
        // '07:05' depending on the user's 12/24-hour setting.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        ((TextView) view.findViewById(R.id.time)).setText(DateFormat.getTimeFormat(this).format(c.getTime()));
        CompoundButton enabledSwitch = view.findViewById(R.id.enabled_switch);
        // Detach the listener first: a recycled row's switch still holds the previous alarm's
        // listener, and setChecked would fire it and toggle the wrong alarm.
        enabledSwitch.setOnCheckedChangeListener(null);
        enabledSwitch.setChecked(alarm.enabled);
        enabledSwitch.setOnCheckedChangeListener((button, checked) -> setEnabled(alarm, checked));
    }

    private void pickNewAlarmTime() {
        Calendar now = Calendar.getInstance();
        // The picker opens at the current time, in 24-hour mode when the device uses it;
        // confirming calls addAlarm, and cancelling adds nothing.
        new TimePickerDialog(this, (picker, hour, minutes) -> addAlarm(hour, minutes),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    private void addAlarm(int hour, int minutes) {
        Alarms.Alarm alarm = new Alarms.Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.enabled = true;
        // The id returned by the store is set before scheduling, so the registered instance refers
        // to the stored alarm.
        alarm.id = AlarmStore.addAlarm(toJson(alarm));
        Options.getWrite().apply();
        AlarmStateManager.registerNextInstance(this, alarm);
        reload();
    }

    private void setEnabled(Alarms.Alarm alarm, boolean enabled) {
        alarm.enabled = enabled;
        AlarmStore.updateAlarm(alarm.id, toJson(alarm));
        Options.getWrite().apply();
        // Only switching on schedules a ring; switching off only stores the flag.
        if (enabled) AlarmStateManager.registerNextInstance(this, alarm);
    }

    private static JSONObject toJson(Alarms.Alarm alarm) {
        JSONObject json = new JSONObject();
        try {
            json.put("hour", alarm.hour);
            json.put("minutes", alarm.minutes);
            // enabled is stored as 1 or 0, not as a boolean.
            json.put("enabled", alarm.enabled ? 1 : 0);
            json.put("daysOfWeek", alarm.daysOfWeek);
        } catch (JSONException e) {
            // The error is logged, not thrown, and the object comes back with only the keys put
            // before the failure.
            DebugLog.logException(e);
        }
        return json;
    }
}
