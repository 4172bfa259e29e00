/*
 * Lets the user pick the provider for current weather from a single-choice list, and shows each
 * provider's current temperature and icon as its results arrive. onCreateActions builds one row
 * per provider item and uses the item index as the action id. onStart launches a parallel load of
 * one request per provider, and loadListener refreshes a row when its request finishes, unless the
 * screen has stopped. A click only records the selection. On back, isAvailable may first offer
 * foreca for forecasts too and ask whether to use the provider for the selected location. onStop
 * saves a changed choice and cancels pending loads. The empty provider id stands for the default
 * provider and becomes null in requests and in the selection.
 */
package yo.tv.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import rs.lib.astro.DayTimeCalculator;
import rs.lib.collect.ListUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.calendar.Strings;
import rs.lib.time.DateUtil;
import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.weather.ProviderListPresenter;
import yo.host.ui.weather.WeatherItem;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetIconStyler;

public class CurrentWeatherFragment extends BackStackSettingsFragment {

    /**
     * Row index of the current choice; the use-provider dialog reads the provider name from it.
     */
    private int selectedIndex;
    private List<ProviderItem> providers;
    /**
     * Current choice, compared with initialProviderId to decide whether anything is saved or any
     * dialog is shown.
     */
    private String selectedProviderId;
    /**
     * Provider id checked when the list was built; stays null when no row matched.
     */
    private String initialProviderId;
    /**
     * Non-null while a batch of provider loads runs; loadWeatherForProviders starts no new batch
     * while it is set.
     */
    private CompositeTask loadQueue;

    /**
     * Detaches itself and clears loadQueue when the batch finishes, so a later onStart can start a
     * fresh batch.
     */
    private EventListener finishListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onFinished((Event)event);
        }
        public void onFinished(Event e) {
            if (finishListener == null || loadQueue == null) return;
            loadQueue.onFinishSignal.remove(finishListener);
            loadQueue = null;
        }
    };
    private WeatherSettingsController providerSettings;
    private WeatherIconPicker iconPicker;
    /**
     * Set in onStop so that load results arriving later do not touch the rows.
     */
    private boolean stopped;
    private EventListener loadListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onLoaded((Event)event);
        }
        public void onLoaded(Event e) {
            if (stopped) return;
            // The event is the AsyncTask2 whose target is the WeatherLoadTask that finished.
            WeatherLoadTask task = (WeatherLoadTask)((AsyncTask2)e).getTargetTask();
            task.onFinishSignal.remove(this);
            final WeatherRequest request = task.getRequest();
            // Maps the request back to its row; a null provider id matches the item with the empty
            // id, which is the default provider row.
            int providerIndex = ListUtils.indexOf(providers, new ListUtils.Filter<ProviderItem>() {
                @Override
                protected boolean condition() {
                    if (request.getProviderId() == null) {
                        return "".equals(item.id);
                    }
                    return item.id.equals(request.getProviderId());
                }
            });
            updateProviderItem(providerIndex);

        }
    };
    /**
     * Computed once in onCreate from the sun elevation at the selected location, and used to
     * choose day or night icons.
     */
    private boolean night;
    private boolean forecastSelected;
    private DayTimeCalculator dayTimeCalculator;
    /**
     * Gates the forecast offer in shouldOfferForecast.
     */
    private boolean forecastPromptEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        providerSettings = new WeatherSettingsController();
        // This runs before super.onCreate, which in the leanback guided step fragment builds the
        // actions, and those actions read the location from providerSettings.
        providerSettings.loadSelectedLocation();
        iconPicker = new WeatherIconPicker();
        night = isNight(DateUtil.currentTime(), providerSettings.getLocationInfo());
        super.onCreate(savedInstanceState);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = Strings.get("Current weather");
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
        return guidance;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Row order follows buildProviderItems, given the default current provider and whether the
        // location is in the USA.
        List<ProviderItem> providers = ProviderListPresenter.buildProviderItems(WeatherManager.geti().resolveDefaultProviderId("current"), providerSettings.getLocationInfo().isUsa());

        String selectedProviderId = WeatherManager.geti().getProviderId("current");
        // A null stored id means the default provider, so it is matched against the item with the
        // empty id.
        if (selectedProviderId == null) selectedProviderId = "";

        int i = 0;
        for(i = 0; i < providers.size(); i++) {
            ProviderItem item = providers.get(i);
            String desc = (item.summary == null) ? "" : " ( " + item.summary.toString() + " )";
            CharSequence label = item.name + desc;
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id((long)i)
                    .title(label)
                    .checkSetId(1)
                    .description("")
                    .build();
            // Only the matching row seeds the initial and selected ids and the selected index.
            if (item.id.equals(selectedProviderId)) {
                this.initialProviderId = selectedProviderId;
                this.selectedProviderId = this.initialProviderId;
                this.selectedIndex = i;
                action.setChecked(true);
            }
            // Each row shows a progress drawable until updateProviderItem replaces its icon.
            action.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable));
            actions.add(action);
        }
        this.providers = providers;
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        // Runs on every start; a batch that is still running is left alone.
        loadWeatherForProviders();
    }

    @Override
    public void onStop() {
        // When the selection differs from the one at build time, it is saved as the global
        // provider for current weather.
        if (initialProviderId != selectedProviderId) {
            providerSettings.onGlobalProviderSelected(selectedProviderId, "current");
            providerSettings.saveChanges();
        }

        // Cancels the loads that are still running, and stopped then blocks any late row updates.
        if (loadQueue != null) {
            loadQueue.cancel();
            loadQueue = null;
        }
        stopped = true;
        super.onStop();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();
        int index = (int)id;
        ProviderItem item = providers.get(index);
        String providerId = item.id;
        // Stores the default provider's empty id as null.
        selectedProviderId = "".equals(providerId) ? null : providerId;
        selectedIndex = index;
        super.onGuidedActionClicked(action);
    }

    // true when the back press is taken over by a dialog
    @Override
    public boolean isAvailable() {
        if (initialProviderId == selectedProviderId) {
            // no other provider was selected
            return false;
        }
        // The forecast offer comes first; its Yes and No handlers go on to the provider dialog.
        if (shouldOfferForecast()) {
            showForecastDialog();
            return true;
        }
        // If the provider dialog was shown, back waits for its answer; otherwise the provider was
        // already saved and back proceeds.
        if (!maybeShowProviderDialog()) return true;

        return false;
    }

    // false when the dialog was shown, true when the provider was saved right away
    private boolean maybeShowProviderDialog() {
        // Asks only when getProviderId2 returns an id for current weather; otherwise the choice is
        // applied without a dialog.
        if (providerSettings.getProviderId2("current") != null) {
            showUseProviderDialog();
            return false;
        }
        saveProvider(false);
        return true;
    }

    /**
     * With reset, calls resetProvider for current, and also for forecast when foreca was accepted
     * for forecasts, before selecting the new global current provider.
     */
    private void saveProvider(boolean reset) {
        String providerId = selectedProviderId;

        if (reset)
        {
            providerSettings.resetProvider("current");
            if (forecastSelected)
            {
                providerSettings.resetProvider("forecast");
            }
        }

        providerSettings.onGlobalProviderSelected(providerId, "current");
    }

    private void showUseProviderDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Relies on selectedIndex pointing at the clicked row, so the message names the chosen
        // provider.
        String providerName = providers.get(selectedIndex).name;
        String locationName = providerSettings.getLocationInfo().getName();
        builder.setMessage(Strings.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, locationName));
        builder.setPositiveButton(Strings.get("Yes"), (dialog, which) -> onUseProviderYes(dialog, which));
        builder.setNegativeButton(Strings.get("No"), (dialog, which) -> onUseProviderNo(dialog, which));
        builder.create().show();
    }

    private void onUseProviderYes(DialogInterface dialog, int id) {
        // Yes resets the provider settings first and No keeps them; both then apply the selection
        // and leave the screen.
        saveProvider(true);
        popToPreviousSettings();
    }

    private void onUseProviderNo(DialogInterface dialog, int id) {
        saveProvider(false);
        popToPreviousSettings();
    }

    private void showForecastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Strings.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca")));
        builder.setPositiveButton(Strings.get("Yes"), (dialog, which) -> onForecastYes(dialog, which));
        builder.setNegativeButton(Strings.get("No"), (dialog, which) -> onForecastNo(dialog, which));
        builder.setOnCancelListener(dialog -> onForecastCancel(dialog));
        builder.create().show();
    }

    private void onForecastYes(DialogInterface dialog, int id) {
        forecastSelected = true;
        // Sets foreca as the global forecast provider and records it, so a reset in saveProvider
        // also covers forecast.
        providerSettings.onGlobalProviderSelected("foreca", "forecast");
        if (maybeShowProviderDialog()) {
            popToPreviousSettings();
        }
    }

    private void onForecastNo(DialogInterface dialog, int id) {
        // Leaves only when the provider was saved at once; when the provider dialog was shown
        // instead, that dialog's handlers leave.
        if (maybeShowProviderDialog()) {
            popToPreviousSettings();
        }
    }

    private void onForecastCancel(DialogInterface dialog) {
        // Dismissing the dialog keeps the prompt enabled, so the next back press offers it again.
        forecastPromptEnabled = true;
    }

    private boolean shouldOfferForecast() {
        if (forecastPromptEnabled == false) return false;
        // True when foreca or foreca-nowcasting is chosen for current weather and foreca is not
        // already the forecast provider. For example, choosing foreca-nowcasting while forecasts
        // use another provider brings up the offer.
        return ("foreca".equals(selectedProviderId) || ("foreca-nowcasting".equals(selectedProviderId))) && !"foreca".equals(WeatherManager.geti().getProviderId("forecast"));
    }

    private void loadWeatherForProviders() {
        if (loadQueue != null) return;
        loadQueue = new CompositeTask();
        YoHost.getInstance().getModel().getLocationManager();

        for(int i = 0; i < providers.size(); i++) {
            ProviderItem item = providers.get(i);
            // Each request asks for current weather at the selected location from one provider,
            // with null meaning the default provider.
            final String locationId = providerSettings.getLocationInfo().getId();
            WeatherRequest request = new WeatherRequest(locationId, "current");
            String providerId =  item.id;
            if ("".equals(item.id)) providerId = null;
            request.setProviderId(providerId);
            request.clientItem  = "tvCurrentProviders";

            // case when the record is already cached
            WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(request, false);
            // A cached, updated record fills the row at once; the load still runs and refreshes
            // the row when it finishes.
            if (record != null && record.isUpdated()) {
                updateProviderItem(i);
            }

            WeatherLoadTask task = new WeatherLoadTask(request);
            task.onFinishSignal.add(loadListener);
            // Tasks run in parallel, so rows update in whatever order the providers answer.
            loadQueue.add(task, true, "parallel");
        }
        // The finish listener is attached only after all tasks are added, and then the batch
        // starts.
        loadQueue.onFinishSignal.add(finishListener);
        loadQueue.start();
    }

    public boolean isNight(long moment, LocationInfo info) {
        DayTimeCalculator c = getDayTimeCalculator();
        c.setTime(moment);
        // Night means the sun is below the horizon at the location, that is, its elevation is
        // negative.
        return c.getSunPosition(info.getEarthPosition()).elevation < 0;
    }

    public DayTimeCalculator getDayTimeCalculator() {
        // Creates one calculator on first use and reuses it afterwards.
        if (dayTimeCalculator == null) {
            dayTimeCalculator = new DayTimeCalculator();
        }
        return dayTimeCalculator;
    }

    /**
     * Rebuilds row i from the cached current weather of its provider and swaps the new action into
     * a copy of the list, since setActions replaces the whole list.
     */
    private void updateProviderItem(int i) {
        ProviderItem item = providers.get(i);
        GuidedAction originalAction = getActions().get(i);
        String title = item.name;
        WeatherItem.ViewData uiData = new WeatherItem.ViewData();

        int iconResId = WidgetIconStyler.getDefaultIconRes(null);

        WeatherCache cache = WeatherManager.geti().getCache();
        LocationInfo info = providerSettings.getLocationInfo();
        WeatherRequest request = new WeatherRequest(info.getId(), "current");
        String providerId =  item.id;
        if ("".equals(item.id)) providerId = null;
        request.setProviderId(providerId);
        WeatherCacheRecord record = cache.getRecord(request, false);

        String details = "";
        if (record != null && record.isWeatherLoaded()) {
            MomentWeather w = ((CurrentWeatherRecord)record).weather;
            uiData.temperature = WeatherUtil.formatTemperature(w, false);
            // The icon resource is the default icon resource plus the offset that pickForDayTime
            // returns for this weather and the night flag.
            iconResId += iconPicker.pickForDayTime(w, night);
            // The row description is the temperature formatted with the flag set to true.
            details = WeatherUtil.formatTemperature(w, true);
        }
        else {
            // Without loaded weather the row gets a transparent icon and an empty description.
            iconResId = R.drawable.transparent_rect;
        }
        List actions = new ArrayList(getActions());

        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id((long)i)
                .title(originalAction.getTitle())
                .checkSetId(1)
                .description(details)
                .build();

        // mutate keeps the white tint from reaching other users of the same drawable; alpha 204 of
        // 255 gives about 80 percent opacity.
        if (iconResId > 0) {
            Drawable icon = ContextCompat.getDrawable(getActivity(), iconResId);
            Drawable white = icon.mutate();
            white.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            white.setAlpha(204);
            action.setIcon(white);
        }

        // The check mark is set again because the new action replaces the checked one.
        if (item.id.equals(selectedProviderId)) {
            action.setChecked(true);
        }
        actions.set(i, action);
        setActions(actions);
    }
}
