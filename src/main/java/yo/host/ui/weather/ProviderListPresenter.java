/*
 * Shows the forecast providers for one location in a ListView and tracks which one the user picks.
 * Callers first set the location info, the current provider id and optionally a selected id, then
 * call init. init builds the id list and the item list in the same order, creates the adapter at
 * the selected index, and routes both the adapter's selection event and row clicks into
 * selectProvider. selectProvider records the chosen id, marks the presenter as changed, re-syncs
 * the adapter index and dispatches selectionNotifier.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.calendar.Strings;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ProviderListPresenter {
    private final Activity activity;
    private ListView listView;
    private ProviderListAdapter adapter;
    private List<String> providerIds;
    private List<ProviderItem> providerItems;
    private LocationInfo locationInfo;
    private String providerId;
    private String selectedProviderId;
    private boolean changed;
    /**
     * Dispatched with a null payload after every selection made through the list.
     */
    public Signal selectionNotifier = new Signal();

    public ProviderListPresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * setLocationInfo must be called before this, because isUsa is read here to decide whether
     * "nws" is appended to the list.
     */
    public void init() {
        this.listView = (ListView)this.activity.findViewById(R.id.provider_list);
        this.providerIds = getProviderIds(this.locationInfo.isUsa());
        this.providerItems = buildProviderItems(this.providerId, this.locationInfo.isUsa());
        int selectedIndex = 0;
        // A null selected id falls back to index 0, which is the empty-id default entry.
        if (this.selectedProviderId != null) selectedIndex = this.providerIds.indexOf(this.selectedProviderId);
        this.adapter = new ProviderListAdapter(this.activity, this.providerItems, selectedIndex, Collections.emptyMap());
        this.adapter.setHeaderVisible(false);
        this.adapter.setItemLayout(R.layout.provider_list_item_layout);
        this.adapter.setSummaryVisible(true);
        this.adapter.onSelectionChange.add((EventListener<Event>)((Event event) -> onSelectionChanged(event)));
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onItemClick(parent, view, position, id));
    }

    private void onSelectionChanged(Event event) {
        selectProvider(this.adapter.getSelectedIndex());
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        selectProvider(position);
    }
    /**
     * Creates one item per id from getProviderIds, in the same order, so a list position maps to
     * the same id in both lists. The first entry is labelled "Default" instead of its provider
     * name.
     */
    public static List<ProviderItem> buildProviderItems(String currentProviderId, boolean isUsa) {
        List<ProviderItem> list = new ArrayList<>();
        List<String> providerIds = getProviderIds(isUsa);
        for (int i = 0; i < providerIds.size(); ++i) {
            String id = providerIds.get(i);
            String name = WeatherManager.getProviderName(id);
            ProviderItem item = new ProviderItem();
            if (Utils.areEqual(id, "foreca-nowcasting")) item.summary = "By Foreca";
            item.id = id;
            item.name = name;
            // Index 0 always holds the empty default id that getProviderIds inserts first.
            if (i == 0) item.name = Strings.get("Default");
            list.add(item);
        }
        return list;
    }

    /**
     * The order is the empty default id, then the regular or debug provider array, then "nws" for
     * USA locations. For example, with providers [a, b] and usa=true the result is ["", a, b,
     * "nws"].
     */
    public static List<String> getProviderIds(boolean usa) {
        String[]providerIds = WeatherManager.FORECAST_PROVIDERS;
        if (DebugFlags.enabled) providerIds = WeatherManager.DEBUG_FORECAST_PROVIDERS;

        List<String> list = new ArrayList();
        // empty id stands for the default provider
        list.add("");
        list.addAll(Arrays.asList(providerIds));
        if (usa) list.add("nws");
        return list;
    }

    private void selectProvider(int index) {
        // The position is resolved through the adapter's item rather than providerIds, so the id
        // always matches the row the user acted on.
        String providerId = ((ProviderItem)this.adapter.getItem(index)).id;
        // changed stays true from here on, even if the user picks the provider that was already
        // selected.
        this.changed = true;
        this.selectedProviderId = providerId;
        updateSelection();
        this.selectionNotifier.dispatch(null);
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /**
     * A null id is stored as "", which maps to the default row. Before init has created the
     * adapter the value is only stored, and init applies it later.
     */
    public void setSelectedProviderId(String selectedProviderId) {
        this.selectedProviderId = selectedProviderId;
        if (selectedProviderId == null) this.selectedProviderId = "";
        if (this.adapter == null) return;
        updateSelection();
    }

    /**
     * Uses the same id-to-index rule as init, so the adapter highlights the row whose id equals
     * selectedProviderId.
     */
    private void updateSelection() {
        int selectedIndex = 0;
        if (this.selectedProviderId != null) selectedIndex = this.providerIds.indexOf(this.selectedProviderId);
        this.adapter.setSelectedIndex(selectedIndex);
    }

    public String getSelectedProviderId() {
        return this.selectedProviderId;
    }

    public void notifyListeners() {
        this.selectionNotifier.clear();
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    public boolean isChanged() {
        return this.changed;
    }
}
