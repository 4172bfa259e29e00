/*
 * Presents a help flow as a chain of AlertDialogs, one per HelpPage, starting from a root list
 * whose children cover weather mismatch, forecast errors and, when geolocation is on, a wrong
 * location. show builds the page tree, locks orientation on phone layouts and opens the root.
 * openPage dismisses any open dialog before showing the next, so the dialog and currentPage fields
 * track a single dialog at a time. The back key walks up the parent links, and each action button
 * closes help before starting a settings or search activity through the container's
 * ActivityResultController. onClose is raised when help is closed by an action or when the user
 * dismisses the showing dialog.
 */
package yo.host.ui.help;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.signal.Signal;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.model.location.Location;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

public class HelpController {
    /**
     * Host fragment that supplies the activity, models and activity-result manager; page building,
     * actions and orientation changes all dereference it.
     */
    private MainFragment container;

    private WeatherSettingsController helpState;
    /**
     * Dispatched with a null argument when help closes: explicitly by finishHelp, or through
     * dismissListener when the user dismisses the showing dialog.
     */
    public Signal onClose = new Signal();

    private HelpPage rootPage;

    /**
     * Page whose dialog is showing. openPage sets it after the dialog is created, and goBack sets
     * it to null at the root, which onDismiss treats as the signal to unlock orientation.
     */
    private HelpPage currentPage;
    private AlertDialog dialog;
    /**
     * Forwards a user dismissal to onClose. dismissDialog clears the dialog's listener first, so
     * switching pages or finishHelp never reaches it.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            onClose.dispatch(null);
        }
    };

    public HelpController(MainFragment container) {
        this.container = container;
    }

    /**
     * After this the controller must not open pages or run actions, because those paths use
     * container.
     */
    public void detach() {
        container = null;
    }

    /**
     * The page tree is rebuilt on each call, so whether the location page appears follows the
     * current geolocation setting. Orientation is locked before the root dialog shows and is
     * released by finishHelp or by a user dismissal.
     */
    public void show() {
        SystemContext.getInstance().firebaseAnalytics.logEvent("help_open", null);
        this.helpState = new WeatherSettingsController();
        this.helpState.loadSelectedLocation();
        buildRootPage();
        lockOrientation();
        openPage(this.rootPage);
    }

    /**
     * Closes help from an action. The dialog is dismissed with its listener removed, so onClose is
     * dispatched here explicitly and fires once.
     */
    private void finishHelp() {
        dismissDialog();
        unlockOrientation();
        this.onClose.dispatch(null);
    }


    /**
     * Node of the help tree. type selects the builder in openPage (2 current weather, 3 forecast,
     * 4 location), and a list page of type 5 also gets the report section. style 1 marks a list of
     * children. listTitle becomes the dialog title and title the row text in the parent's list.
     */
    private static class HelpPage {
        public int type;
        public int style;
        public HelpPage parent;
        private List<HelpPage> children;
        public String listTitle;
        public String title;
        public int iconRes = 0;

        /**
         * The child list is created lazily, so a leaf page keeps children null and must never
         * reach buildListPage, which iterates it.
         */
        public void addChild(HelpPage page) {
            if (this.children == null) {
                this.children = new ArrayList();
            }
            this.children.add(page);
            page.parent = this;
        }

        @Override
        public String toString() {
            return super.toString() + String.format(": type=%d, title=%s", this.style, this.listTitle);
        }
    }

    /**
     * The root is a style-1 list of type 5. Each child uses one string as both dialog title and
     * row text. Example: with geolocation disabled the root has two children, current weather and
     * forecast; with it enabled a third, location, is appended.
     */
    private void buildRootPage() {
        this.rootPage = new HelpPage();
        this.rootPage.type = 5;
        this.rootPage.style = 1;
        this.rootPage.listTitle = rs.lib.calendar.Strings.get("What happened?");

        String title = rs.lib.calendar.Strings.get("Weather on screen doesn't match weather outside");
        HelpPage page = new HelpPage();
        page.type = 2;
        page.style = 2;
        page.listTitle = title;
        page.title = title;
        page.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
        this.rootPage.addChild(page);

        title = rs.lib.calendar.Strings.get("Forecast doesn't come true");
        page = new HelpPage();
        page.type = 3;
        page.style = 2;
        page.listTitle = title;
        page.title = title;
        page.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
        this.rootPage.addChild(page);

        if (YoHost.getInstance().getModel().getLocationManager().isGeoLocationEnabled()) {
            title = rs.lib.calendar.Strings.get("Location is wrong");
            page = new HelpPage();
            page.type = 4;
            page.style = 2;
            page.listTitle = title;
            page.title = title;
            page.iconRes = R.drawable.ic_my_location_grey_24dp;
            this.rootPage.addChild(page);
        }
    }

    /**
     * Content is chosen by type first, and only a page whose type is not 2, 3 or 4 is built as a
     * list when style is 1; a page matching none of these gets only its title. currentPage is
     * assigned after the dialog is created so onDismiss can compare against it.
     */
    private void openPage(HelpPage page) {
        DebugLog.logDebugFormatted("HelpController", "openPage: %s", page);
        dismissDialog();
        AlertDialog.Builder adb =  new AlertDialog.Builder(container.getMainActivity());
        if (!TextUtils.isEmpty(page.listTitle))
            adb.setTitle(page.listTitle);
        if(page.type == 2){
            SystemContext.getInstance().firebaseAnalytics.logEvent("help_current", null);
            buildCurrentPage(adb);
        }
        else if(page.type == 3){
            SystemContext.getInstance().firebaseAnalytics.logEvent("help_forecast", null);
            buildForecastPage(adb);
        }
        else if(page.type == 4){
            SystemContext.getInstance().firebaseAnalytics.logEvent("help_wrong_location", null);
            buildLocationPage(adb);
        }
        else if (page.style == 1) {
            buildListPage(adb, page);
        }
        // Returning false leaves the key unconsumed, so the dialog's default back handling still
        // runs after goBack.
        adb.setOnKeyListener((dlg, keyCode, event) -> {onKey(dlg,keyCode,event);return false;});
        this.dialog = adb.create();
        // The listener captures this page. It only runs for a dismissal that dismissDialog did not
        // perform, because dismissDialog clears it before dismissing.
        dialog.setOnDismissListener((dlg)->{onDismiss(page,dlg);dismissListener.onDismiss(dlg);});
        this.currentPage = page;
        this.dialog.show();
    }

    /**
     * Acts only on the release of the back key (ACTION_UP), so one press navigates
     * back once rather than on both down and up.
     */
    private boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP||event.getKeyCode()!=KeyEvent.KEYCODE_BACK)
            return false;
        goBack();
        return false;
    }

    /**
     * Unlocks orientation when the dismissed dialog still belongs to the current page, or when
     * goBack at the root has already cleared currentPage before the back key's default handling
     * closes the dialog.
     */
    private void onDismiss(HelpPage page, DialogInterface dlg){
        DebugLog.logDebugFormatted("HelpController", "onDismiss: %s", page);
        if (this.currentPage == page || this.currentPage == null) {
            unlockOrientation();
        }
    }        private View.OnClickListener currentChangeListener = new View.OnClickListener() {

        // Closes help, then opens current-weather settings with station settings disallowed.
        // pushOpenPending is balanced by popOpenPending in the one-shot result listener.
        @Override
        public void onClick(View buttonView) {
            SystemContext.getInstance().firebaseAnalytics.logEvent("help_current_change", null);
            finishHelp();
            Intent i = new Intent(container.getContext(), CurrentWeatherSettingsActivity.class);
            i.putExtra("allow_station_settings", false);
            container.pushOpenPending();
            ActivityResultController controller = container.getActivityResultManager();
            controller.onResult.addOnce(e -> onResult(e));
            controller.startActivityWithCallback(container, i);
        }

        private void onResult(ActivityResultController.ActivityResultEvent e) {
            container.popOpenPending();
        }
    };
    private View.OnClickListener forecastChangeListener = new View.OnClickListener() {

        // Same flow as the current-weather button, but it opens forecast settings and adds no
        // station-settings extra.
        @Override
        public void onClick(View buttonView) {
            SystemContext.getInstance().firebaseAnalytics.logEvent("help_forecast_change", null);
            finishHelp();
            Intent i = new Intent(container.getContext(), ForecastWeatherSettingsActivity.class);
            container.pushOpenPending();
            ActivityResultController controller = container.getActivityResultManager();
            controller.onResult.addOnce(e -> onResult(e));
            controller.startActivityWithCallback(container, i);
        }

        private void onResult(ActivityResultController.ActivityResultEvent e) {
            container.popOpenPending();
        }
    };
    private View.OnClickListener searchHomeListener = new View.OnClickListener() {

        // Help is closed before launching the search. If buildLocationSearchIntent returns null nothing is
        // opened and help stays closed.
        @Override
        public void onClick(View buttonView) {
            SystemContext.getInstance().firebaseAnalytics.logEvent("help_wrong_location_search_home", null);
            finishHelp();
            Intent i = MainFragment.buildLocationSearchIntent(container.getActivity(), null, false);
            if (i == null) {
                return;
            }
            i.putExtra("initialHomeSearch", false);
            container.pushOpenPending();
            ActivityResultController manager = container.getActivityResultManager();
            manager.onResult.addOnce(e -> onResult(e));
            manager.startActivityWithCallback(container, i);
        }

        // The result code is forwarded to the container. The pending mark is popped only when the
        // first event argument is true; with false it stays pushed.
        private void onResult(ActivityResultController.ActivityResultEvent e) {
            container.openActivityFor(e.resultCode);
            if ((Boolean)e.args[0]) {
                container.popOpenPending();
            }
        }
    };

    /**
     * The body text depends on the station. A Private Weather Station gets a warning advising a
     * change of source; otherwise a general list of mismatch causes is shown. The bold name is the
     * station name for a PWS, otherwise the display name of the provider resolved for the main
     * location under the current slot.
     */
    private void buildCurrentPage(AlertDialog.Builder adb) {
        Location location = getLocation();
        View view = LayoutInflater.from(this.container.getMainActivity()).inflate(R.layout.help_page_weather_provider, null);
        TextView tv = (TextView) view.findViewById(R.id.text);
        String text = rs.lib.calendar.Strings.get("Usually, the weather doesn't match when:") + "\n";
        text = text + "• " + rs.lib.calendar.Strings.get("The closest weather station is far away.") + "\n";
        text = text + "• " + rs.lib.calendar.Strings.get("The weather often changes during the day.");
        StationInfo stationInfo = location.getMainInfo().getStationInfo();
        // Missing station info counts as not PWS, which also keeps the stationInfo.getName call
        // below from being reached with null.
        boolean isPws = stationInfo != null ? stationInfo.isPws() : false;
        tv.setText(isPws ? rs.lib.calendar.Strings.get("The weather is reported from a Private Weather Station.") + " "+ rs.lib.calendar.Strings.get("This station may not be reliable.") + "\n\n"+ rs.lib.calendar.Strings.get("We strongly advise you to change the weather source.") : text);

        String providerId = location.getLocationManager().resolveProviderId(location.getMainId(), "current");
        WeatherManager weatherManager = WeatherManager.geti();
        String providerTitle = weatherManager.getProviderName("current", providerId);
        String stationTitle = isPws ? stationInfo.getName():providerTitle;

        tv = (TextView) view.findViewById(R.id.location);
        // Html.fromHtml renders the b tag, so the whole string, including the location title, is
        // parsed as HTML.
        tv.setText(Html.fromHtml(getLocationTitle() + ". " + rs.lib.calendar.Strings.get("Current weather") + ": <b>" + stationTitle + "</b>"));

        tv = (TextView) view.findViewById(R.id.provider);
        // The provider line is not used on this page.
        tv.setVisibility(View.GONE);

        Button button = (Button) view.findViewById(R.id.button);
        button.setText(rs.lib.calendar.Strings.get("Change"));
        button.setOnClickListener(this.currentChangeListener);
        adb.setView(view);
    }

    /**
     * Mirrors buildCurrentPage for the forecast slot, with fixed text and no station check; the
     * bold name is the forecast provider resolved for the main location.
     */
    private void buildForecastPage(AlertDialog.Builder adb) {
        Location location = getLocation();
        View view = LayoutInflater.from(this.container.getMainActivity()).inflate(R.layout.help_page_weather_provider, null);
        ((TextView) view.findViewById(R.id.text)).setText(rs.lib.calendar.Strings.get("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n\n" + rs.lib.calendar.Strings.get("If the weather forecast is constantly wrong, try to change the weather service."));

        String providerId = location.getLocationManager().resolveProviderId(location.getMainId(), "forecast");
        WeatherManager weatherManager = WeatherManager.geti();
        String providerTitle = weatherManager.getProviderName("forecast", providerId);

        TextView tv = (TextView) view.findViewById(R.id.location);
        tv.setText(Html.fromHtml(getLocationTitle() + ". " + rs.lib.calendar.Strings.get("Weather forecast") + ": <b>" + providerTitle + "</b>"));

        tv = (TextView) view.findViewById(R.id.provider);
        tv.setVisibility(View.GONE);

        Button button = (Button) view.findViewById(R.id.button);
        button.setText(rs.lib.calendar.Strings.get("Change"));
        button.setOnClickListener(this.forecastChangeListener);
        adb.setView(view);
    }

    /**
     * Needs no model data: fixed text plus a button that starts the manual location search.
     */
    private void buildLocationPage(AlertDialog.Builder adb) {
        View view = LayoutInflater.from(this.container.getMainActivity()).inflate(R.layout.help_page_text_with_action, null);
        ((TextView) view.findViewById(R.id.text)).setText(rs.lib.calendar.Strings.get("Unfortunately, automatic location search may be incorrect.") + "\n\n" + rs.lib.calendar.Strings.get("Try to find your place manually."));
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(rs.lib.calendar.Strings.get("Find your location"));
        button.setOnClickListener(this.searchHomeListener);
        adb.setView(view);
    }

    /**
     * Sets the requested orientation to unspecified whether or not lockOrientation took a lock, so
     * on non-phone layouts it also resets any orientation request.
     */
    private void unlockOrientation() {
        DebugLog.logDebugTagged("HelpController","unlockOrientationIfPossible:");
        MainActivity activity = this.container.getMainActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    /**
     * Lists page.children in a ListView, and tapping row i opens child i as its own dialog. For a
     * type-5 page the layout's action section becomes a Report issue entry.
     */
    private void buildListPage(AlertDialog.Builder adb, HelpPage page) {
        List<CharSequence> items = new ArrayList();
        for (HelpPage child: page.children) {
            items.add(child.listTitle);
        }
        items.toArray(new CharSequence[items.size()]);

        View v = LayoutInflater.from(container.getMainActivity()).inflate(R.layout.help_page_list, null);

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public Object getItem(int position) {
                return getPage(position);
            }

            @Override
            public int getCount() {
                return page.children.size();
            }

            public HelpPage getPage(int position) {
                return page.children.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled through convertView, so every row field is set on each call,
                // including icon visibility.
                View v = convertView;
                if (v == null) {
                    v = LayoutInflater.from(container.getMainActivity()).inflate(R.layout.help_page_list_item, parent, false);
                }

                HelpPage page = getPage(position);
                TextView tv = (TextView) v.findViewById(R.id.title);
                tv.setText(page.title);

                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                // iconRes 0 means no icon: the view is hidden and no image is set.
                icon.setVisibility(page.iconRes == 0 ? View.GONE : View.VISIBLE);
                if (page.iconRes > 0) {
                    icon.setImageResource(page.iconRes);
                }

                return v;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

        };

        ListView list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((p,vv,i,id)-> onPageItemClick(page, p,vv,i,id));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adb.setView(v);

        if (page.type == 5) {
            View section= v.findViewById(R.id.action_section);
            section.setVisibility(View.VISIBLE);
            section.setOnClickListener(view->onReportIssue(view));
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.ic_send_grey600_24dp);
            TextView tv = (TextView) v.findViewById(R.id.title);
            tv.setText(rs.lib.calendar.Strings.get("Report issue"));
        }

    }

    /**
     * Only position is used. It indexes page.children in the same order the adapter displays them.
     */
    private void onPageItemClick(HelpPage page, AdapterView<?> p, View vv, int position, long id) {
        page = page.children.get(position);
        openPage(page);
    }

    /**
     * Help is closed before the report is sent, so onClose and the orientation unlock happen
     * first.
     */
    private void onReportIssue(View view) {
        SystemContext.getInstance().firebaseAnalytics.logEvent("report_issue", null);
        finishHelp();
        container.getFeedbackMailer().sendReport();
    }

    /**
     * The listener is cleared before dismiss so a programmatic close neither unlocks orientation
     * nor dispatches onClose. openPage relies on this to keep the lock while switching pages, and
     * finishHelp does both itself.
     */
    private void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Orientation is locked only on phone layouts: portrait, or user portrait from API 18 where it
     * exists.
     */
    private void lockOrientation() {
        if (DeviceConfig.phoneLayout) {
            DebugLog.logDebugTagged("HelpController", "lockOrientation:");
            MainActivity activity = this.container.getMainActivity();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
    }

    /**
     * At a child page the parent is reopened, which replaces the dialog. At the root only
     * currentPage is cleared, and the dialog is then closed by the back key's default handling,
     * where onDismiss sees null and unlocks. With currentPage already null nothing happens.
     */
    private void goBack() {
        if (this.currentPage == null ) {
            return;
        }
        if (this.currentPage.parent == null) {
            this.currentPage = null;
        } else {
            openPage(this.currentPage.parent);
        }
    }

    /**
     * Read from the container's app model on each call, so each page reflects the location
     * selected when it is built.
     */
    private Location getLocation() {
        return this.container.getAppModel().getLocation();
    }

    private String getLocationTitle() {
        return getLocation().getMainInfo().formatTitle();
    }

}
