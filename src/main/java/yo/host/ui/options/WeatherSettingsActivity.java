/*
 * Shows weather settings as rows for the current and forecast providers and for the selected
 * location, plus three feature switches for water temperature, UV index and rain chance. Each row
 * opens a sub-screen with request code 1, 2 or 3, and on return handleResult saves the
 * controller's changes where needed and refreshes the affected rows. The switches are checked and
 * disabled only when every provider is a foreca variant. Tapping an enabled switch offers to
 * switch to foreca, which may first ask whether to replace the ids from getProviderId2 before
 * setting the global providers. settingsHelper is created in setupContent and every update method
 * depends on it.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.android.BaseActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsActivity extends BaseActivity {
    /**
     * Stays null until setupContent runs, and onActivityResult uses that null to decide whether to
     * defer a result.
     */
    private WeatherSettingsController settingsHelper;
    /**
     * Holds the request code of a result that arrived before setupContent, or -1 when none is
     * waiting.
     */
    private int pendingResultCode = -1;

    public WeatherSettingsActivity() {
        super(YoHost.getInstance().requestLoader);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.weather_settings_activity);
        Toolbar appBar = findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        appBar.setNavigationOnClickListener(this::onNavigationClick);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(rs.lib.calendar.Strings.get("Weather"));
        this.settingsHelper = new WeatherSettingsController();
        // Loads the location before the row and switch updates below, which read location info and
        // provider ids from this controller.
        this.settingsHelper.loadSelectedLocation();
        ((TextView)findViewById(R.id.default_label)).setText(rs.lib.calendar.Strings.get("Default"));
        updateCurrentProviderRow();
        updateForecastProviderRow();
        updateLocationRow();
        updateSwitches();
        // Replays a result that arrived before the content existed, then clears nothing, so the
        // stored code is handled once per setupContent call.
        if (this.pendingResultCode != -1) {
            handleResult(this.pendingResultCode);
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives while isReady() is false is dropped, not deferred.
        if (isReady()) {
            if (this.settingsHelper != null) {
                // Dispatches on requestCode only and ignores resultCode, so leaving a sub-screen
                // by back still saves and refreshes.
                handleResult(requestCode);
            } else {
                // Handled once the content has been set up
                this.pendingResultCode = requestCode;
            }
        }
    }

    private void handleResult(int requestCode) {
        // Code 1 (current screen) saves and refreshes every row. Code 2 (forecast) leaves the
        // current row alone. Code 3 (location) saves nothing and refreshes only the switches and
        // location row.
        if (requestCode == 1) {
            this.settingsHelper.saveChanges();
            updateCurrentProviderRow();
            updateForecastProviderRow();
            updateSwitches();
            updateLocationRow();
        } else if (requestCode == 2) {
            this.settingsHelper.saveChanges();
            updateForecastProviderRow();
            updateSwitches();
            updateLocationRow();
        } else if (requestCode == 3) {
            updateSwitches();
            updateLocationRow();
        }
    }

    private void updateCurrentProviderRow() {
        PropertyView providerView = findViewById(R.id.current_provider_property);
        providerView.setTitle(rs.lib.calendar.Strings.get("Current weather"));
        String providerId = WeatherManager.geti().getProviderId("current");
        String defaultText = rs.lib.calendar.Strings.get("Default");
        // A null id means no global provider is chosen and shows "Default", so
        // getProviderSummary's own null branch is not reached from here.
        String summary = providerId != null ? getProviderSummary("current", providerId) : defaultText;
        providerView.setSummary(summary);
        providerView.setOnClickListener(this::openCurrentWeatherSettings);
    }

    private void openCurrentWeatherSettings(View view) {
        startActivityForResult(new Intent(this, CurrentWeatherSettingsActivity.class), 1);
    }

    private void updateForecastProviderRow() {
        PropertyView providerView = findViewById(R.id.forecast_provider_property);
        providerView.setTitle(rs.lib.calendar.Strings.get("Weather forecast"));
        String providerId = WeatherManager.geti().getProviderId("forecast");
        String defaultText = rs.lib.calendar.Strings.get("Default");
        String summary = providerId != null ? getProviderSummary("forecast", providerId) : defaultText;
        providerView.setSummary(summary);
        providerView.setOnClickListener(this::openForecastWeatherSettings);
    }

    private void openForecastWeatherSettings(View view) {
        startActivityForResult(new Intent(this, ForecastWeatherSettingsActivity.class), 2);
    }

    private void updateLocationRow() {
        PropertyView locationView = findViewById(R.id.location_provider_property);
        locationView.setTitle(this.settingsHelper.getLocationInfo().getName());
        locationView.setSummary(this.settingsHelper.getProvidersSummary());
        // Caps the providers summary at three lines on this row.
        locationView.getSummary().setMaxLines(3);
        locationView.setOnClickListener(this::openLocationSettings);
    }

    private void openLocationSettings(View view) {
        startActivityForResult(new Intent(this, LocationWeatherSettingsActivity.class), 3);
    }

    private String getProviderSummary(String weatherVariant, String providerId) {
        if (Utils.areEqual(providerId, null)) {
            return rs.lib.calendar.Strings.get("Default");
        } else {
            String providerName = WeatherManager.getProviderName(providerId);
            return providerName;
        }
    }

    private void switchToForeca() {
        String forecastProviderId;
        String currentProviderId;
        currentProviderId = this.settingsHelper.getProviderId2("current");
        forecastProviderId = this.settingsHelper.getProviderId2("forecast");
        // Asks only when one of the ids is non-null and not a foreca variant. For example, current
        // null and forecast "foreca" applies defaults directly, while current "x" shows the
        // dialog.
        if (forecastProviderId != null && !this.isForecaProvider(forecastProviderId) || currentProviderId != null && !this.isForecaProvider(currentProviderId)) {
            this.askToReplaceLocationProviders();
        } else {
            this.applyProviderDefaults(false);
        }
    }

    private boolean isForecaProvider(String providerId) {
        // Both "foreca" and "foreca-nowcasting" count, and a null id returns false.
        return "foreca".equals(providerId) || "foreca-nowcasting".equals(providerId);
    }

    private void askToReplaceLocationProviders() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rs.lib.calendar.Strings.format("Do you want to use \"{0}\" for \"{1}\"?", WeatherManager.getProviderName("foreca"), this.settingsHelper.getLocationInfo().getName()));
        builder.setPositiveButton(rs.lib.calendar.Strings.get("Yes"), this::onProviderConfirmed);
        builder.setNegativeButton(rs.lib.calendar.Strings.get("No"), this::onProviderDeclined);
        // Cancelling by back or by touching outside is handled like No.
        builder.setOnCancelListener(this::onProviderDialogCancelled);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onProviderConfirmed(DialogInterface dialog, int which) {
        // Yes clears both ids from getProviderId2 before the global providers are set.
        this.applyProviderDefaults(true);
    }

    private void onProviderDeclined(DialogInterface dialog, int which) {
        // Re-rendering resets the switch the user flipped back to its computed state, since the
        // provider change was refused.
        this.updateSwitches();
    }

    private void onProviderDialogCancelled(DialogInterface dialog) {
        this.updateSwitches();
    }

    private void applyProviderDefaults(boolean clearCustomProviders) {
        if (clearCustomProviders) {
            this.settingsHelper.resetProvider("current");
            this.settingsHelper.resetProvider("forecast");
        }

        // Sets the global current provider to foreca-nowcasting and the forecast provider to
        // foreca, then redraws every row, so the switches become checked and disabled.
        this.settingsHelper.onGlobalProviderSelected("foreca-nowcasting", "current");
        this.settingsHelper.onGlobalProviderSelected("foreca", "forecast");
        updateSwitches();
        updateCurrentProviderRow();
        updateForecastProviderRow();
        updateLocationRow();
    }

    private void updateSwitches() {
        updateWaterTemperatureSwitch();
        updateUvIndexSwitch();
        updateRainChanceSwitch();
    }

    private void updateWaterTemperatureSwitch() {
        YoSwitch waterTemperatureSwitch = findViewById(R.id.show_water_temperature);
        // The listener is detached before setChecked so the programmatic change does not reach the
        // toggle handler, and is reattached at the end.
        waterTemperatureSwitch.setOnCheckedChangeListener(null);
        String switchName = rs.lib.calendar.Strings.get("Water temperature");
        waterTemperatureSwitch.setText(switchName);
        // When every provider is foreca the switch is checked and locked; otherwise it is
        // unchecked and enabled, so a user tap can only turn it on.
        boolean allProvidersForeca = allProvidersForeca();
        waterTemperatureSwitch.setEnabled(!allProvidersForeca);
        waterTemperatureSwitch.setOnCheckedChangeListener(null);
        waterTemperatureSwitch.setChecked(allProvidersForeca);
        waterTemperatureSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onWaterTemperatureToggled(switchName, buttonView, isChecked));
    }

    private void onWaterTemperatureToggled(String switchName, CompoundButton buttonView, boolean isChecked) {
        // isPressed limits the dialog to real taps, ignoring any programmatic change that slips
        // past the detached listener.
        if (buttonView.isPressed()) {
            showForecaOnlyDialog(switchName);
        }
    }

    private void updateUvIndexSwitch() {
        YoSwitch uvIndexSwitch = findViewById(R.id.show_uv_index);
        String switchName = rs.lib.calendar.Strings.get("UV index");
        uvIndexSwitch.setText(switchName);
        uvIndexSwitch.setOnCheckedChangeListener(null);
        boolean allProvidersForeca = this.allProvidersForeca();
        uvIndexSwitch.setEnabled(!allProvidersForeca);
        uvIndexSwitch.setOnCheckedChangeListener(null);
        uvIndexSwitch.setChecked(allProvidersForeca);
        uvIndexSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onUvIndexToggled(switchName, buttonView, isChecked));
    }

    private void onUvIndexToggled(String switchName, CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed()) {
            showForecaOnlyDialog(switchName);
        }
    }

    private void updateRainChanceSwitch() {
        YoSwitch rainChanceSwitch = findViewById(R.id.show_rain_chance);
        String switchName = rs.lib.calendar.Strings.get("Rain chance");
        rainChanceSwitch.setText(switchName);
        rainChanceSwitch.setOnCheckedChangeListener(null);
        boolean allProvidersForeca = this.allProvidersForeca();
        rainChanceSwitch.setEnabled(!allProvidersForeca);
        rainChanceSwitch.setOnCheckedChangeListener(null);
        rainChanceSwitch.setChecked(allProvidersForeca);
        rainChanceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onRainChanceToggled(switchName, buttonView, isChecked));
    }

    private void onRainChanceToggled(String switchName, CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed()) {
            showForecaOnlyDialog(switchName);
        }
    }

    private boolean allProvidersForeca() {
        // A null global id makes this false. For example, global ids foreca-nowcasting and foreca
        // with getProviderId2("current") = "x" also gives false, while null ids from
        // getProviderId2 still allow true.
        boolean globalProvidersForeca = this.isForecaProvider(WeatherManager.geti().getProviderId("forecast")) && this.isForecaProvider(WeatherManager.geti().getProviderId("current"));
        String autoProviderId2Current = this.settingsHelper.getProviderId2("current");
        String autoProviderId2Forecast = this.settingsHelper.getProviderId2("forecast");
        boolean autoProvidersForeca = (autoProviderId2Current == null || this.isForecaProvider(autoProviderId2Current)) && (autoProviderId2Forecast == null || this.isForecaProvider(autoProviderId2Forecast));
        boolean allProvidersForeca = globalProvidersForeca && autoProvidersForeca;
        return allProvidersForeca;
    }

    private void showForecaOnlyDialog(String switchName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Joins two formatted messages with a blank line, naming the switch and the display name
        // of "foreca".
        builder.setMessage(rs.lib.calendar.Strings.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", switchName, WeatherManager.getProviderName("foreca")) + "\n\n" + rs.lib.calendar.Strings.format("Receive weather from \"{0}\"?", WeatherManager.getProviderName("foreca")));
        builder.setPositiveButton(rs.lib.calendar.Strings.get("Yes"), this::onForecaOnlyConfirmed);
        builder.setNegativeButton(rs.lib.calendar.Strings.get("No"), this::onForecaOnlyDeclined);
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(this::onForecaOnlyDialogCancelled);
        dialog.show();
    }

    private void onForecaOnlyConfirmed(DialogInterface dialog, int which) {
        // Yes goes through switchToForeca, which may show the second dialog about replacing the
        // ids from getProviderId2.
        this.switchToForeca();
    }

    private void onForecaOnlyDeclined(DialogInterface dialog, int which) {
        // No and cancel both re-render the switches so the tapped switch reverts to unchecked.
        this.updateSwitches();
    }

    private void onForecaOnlyDialogCancelled(DialogInterface dialog) {
        this.updateSwitches();
    }

}
