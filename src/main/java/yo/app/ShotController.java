/*
 * Drives a debug screenshot workflow: a list dialog applies one of nine fixed scenarios (frozen
 * time, canned weather, landscape, city), toggles playback, resets the scene or starts a run that
 * shoots one image per locale preset. A run goes takeNextShot, applyPreset, loadAndRun,
 * waitSeasonThen, onSeasonReady and saveShot, then takeScreenshot; after the permission callback
 * the frame is rendered, the PNG written, and advanceQueue starts the next preset. Model and
 * rendering work is posted to the host thread controller, toasts and dialogs to the task runner.
 * scenarioIndex, presetIndex, busy and repeatPending keep a run ordered.
 */
package yo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import kotlin.Unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.calendar.Strings;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;

import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.view.AppView;
import yo.host.ui.DummyAdapter;
import yo.host.controller.WaitScreenController;
import yo.host.settings.HostModel;

import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

public class ShotController {
    private final AppCore host;
    private AlertDialog progressDialog;
    private boolean cancelled;
    private String fileName;
    private DialogInterface.OnCancelListener cancelListener = dialog -> ShotController.this.noop(dialog);
    private ArrayList<Scenario> scenarios;
    /**
     * Index into scenarios of the last applied scenario. It stays -1 until one is applied, and
     * while it is -1 applyPreset skips the city and landscape steps.
     */
    private int scenarioIndex = -1;
    private boolean sessionActive = false;
    /**
     * Records whether the sky holds a pinned moon point, so resetMoonPoint clears it only when one
     * was set.
     */
    private boolean moonPointSet = false;
    /**
     * Playback state saved when the dialog opens and restored when it closes; togglePlay flips it,
     * so the toggled state survives the dismiss.
     */
    private boolean wasPlaying = false;

    /**
     * Index into LocalePresets.getPresets() for the next shot; advanceQueue moves it on after
     * every saved shot.
     */
    private int presetIndex = 0;
    /**
     * Set while a shot is in progress so that a second takeNextShot is refused; cleared in
     * advanceQueue.
     */
    private boolean busy = false;
    /**
     * True while a run should go on to the next preset; startShots sets it, and advanceQueue
     * clears it when wrapping past the last preset.
     */
    private boolean repeatPending = false;

    public ShotController(AppCore host) {
        this.host = host;
    }

    public void takeScreenshot(String fileName) {
        this.fileName = fileName;
        final ShotController self = this;
        // Capture starts only from this permission callback registered with the host, and only
        // when the first result is granted; an empty result counts as denied.
        host.addPermissionCallback(new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Toast.makeText(host.getFragmentActivity().getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();
                    return;
                }

                self.startCapture();
            }
        });
    }

    /**
     * The progress dialog is shown first, then the frame is rendered from the host thread
     * controller queue.
     */
    private void startCapture() {
        showProgressDialog();
        final ShotController self = this;
        host.getThreadController().post(() -> self.shootFrame());
    }

    /**
     * Like the other Unit methods here, it returns null where the posting queue expects a Kotlin
     * Unit.
     */
    private Unit shootFrame() {
        captureFrame();
        return null;
    }

    private void captureFrame() {
        Bitmap bitmap = renderBitmap();
        // A null bitmap means the capture was cancelled, so the toast and dialog hide run from the
        // task runner instead of a save.
        if (bitmap == null) {
            final ShotController self = this;
            SystemContext.getInstance().taskRunner.post(() -> self.cancelCapture());
            return;
        }
        
        final ShotController self = this;
        SystemContext.getInstance().taskRunner.post(() -> self.saveBitmap(bitmap));
    }

    private Unit cancelCapture() {
        Toast.makeText(host.getFragmentActivity().getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
        progressDialog.hide();
        return null;
    }

    private Unit saveBitmap(Bitmap bitmap) {
        // fileName may hold its own subfolders: for store_shots/en/p1.png the folder is the
        // storage folder plus store_shots/en, and mkdirs builds it along with any missing parents.
        String fullFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + HostModel.getFolderName() + "/" + fileName;
        int folderEnd = fullFilePath.lastIndexOf("/");
        if (folderEnd == -1) {
            throw new RuntimeException("Unexpected path, \"/\" missing");
        }
        String folderPath = fullFilePath.substring(0, folderEnd);
        File folder = new File(folderPath);
        folder.mkdirs();
        try {
            DebugLog.logDebug("exportBitmap(), path=" + fullFilePath);
            writeBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, fullFilePath);
        }
        catch (Exception e) {
            DebugLog.logSevere("file save error...\n" + e);
        }

        bitmap.recycle();
        progressDialog.hide();
        final ShotController self = this;
        // Advancing runs back on the thread controller, where the next preset's model changes are
        // made.
        host.getThreadController().post(() -> self.onShotFinished());
        return null;
    }

    private Unit onShotFinished() {
        advanceQueue();
        return null;
    }

    /**
     * Moves on to the next locale preset; the shots process stops after the last one.
     */
    private void advanceQueue() {
        // Example with two presets: after the first shot presetIndex becomes 1 and repeatPending
        // is still true, so the next shot starts. After the second, presetIndex reaches 2, wraps
        // to 0 and clears repeatPending, which ends the run. A shot taken outside a run also moves
        // presetIndex on.
        busy = false;
        presetIndex++;
        if (presetIndex == LocalePresets.getPresets().size()) {
            presetIndex = 0;
            repeatPending = false;
        }
        if (repeatPending) {
            takeNextShot();
        }
    }

    private Bitmap renderBitmap() {
        AppView ui = host.getView();
        if (cancelled) {
            return null;
        }
        // Draws a frame synchronously by calling the renderer directly, so the pixel read that
        // follows sees the current scene; cancelled is checked between each step.
        ui.getRenderer().onDrawFrame(null);

        if (cancelled) {
            return null;
        }

        Stage stage = ui.getStage();
        // Reads the full stage area from the origin.
        Bitmap bitmap = BitmapUtils.captureScreen(0, 0, stage.getWidth(), stage.getHeight());

        if (cancelled) {
            return null;
        }

        // Marks the bitmap opaque so the PNG carries no alpha.
        bitmap.setHasAlpha(false);
        return bitmap;
    }

    protected void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        // PNG is lossless, so the quality of 0 has no effect on the output.
        bitmap.compress(compressFormat, quality, out);
        out.flush();
        out.close();
        Toast.makeText(host.getFragmentActivity().getActivity(), "shot taken, path: " + path, Toast.LENGTH_SHORT).show();
    }

    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragmentActivity().getActivity());
        builder.setMessage(Strings.get("Please wait..."))
                .setCancelable(true)
                .setTitle("Taking screenshot");
        builder.setOnCancelListener(cancelListener);
        progressDialog = builder.create();
        progressDialog.show();
    }

    private AlertDialog presetDialog;

    public void showPresetDialog() {
        final ShotController self = this;
        // Playback is paused before the dialog opens so the scene stays still while choosing;
        // pausePlayback remembers whether it was playing.
        host.getThreadController().post(() -> self.pausePlayback());

        // The dialog is built once and reused on later calls.
        if (presetDialog == null) {
            View view = ((LayoutInflater) host.getFragmentActivity().getActivity().getSystemService("layout_inflater"))
                    .inflate(R.layout.simple_list_layout, null);
            ArrayList<DummyAdapter.Item> items = new ArrayList<DummyAdapter.Item>();
            // Item values are the scenario indexes that handleAction parses. NewYearMonitor.DEBUG
            // only renames the first two, matching the scenarios that buildScenarios puts at 0 and
            // 1.
            if (NewYearMonitor.DEBUG) {
                items.add(new DummyAdapter.Item("New Year, night", "0"));
                items.add(new DummyAdapter.Item("New Year, day", "1"));
            }
            else {
                items.add(new DummyAdapter.Item("Village, Current, Summer, day", "0"));
                items.add(new DummyAdapter.Item("Village, Summer, night", "1"));
            }
            items.add(new DummyAdapter.Item("Airport, Summer, night", "2"));
            items.add(new DummyAdapter.Item("Seaside, Thunderstorm", "3"));
            items.add(new DummyAdapter.Item("Oriental, Winter", "4"));
            items.add(new DummyAdapter.Item("Town, Winter", "5"));
            items.add(new DummyAdapter.Item("Americana, Spring", "6"));
            items.add(new DummyAdapter.Item("Valley, Autumn", "7"));
            items.add(new DummyAdapter.Item("Photo, fair", "8"));
            // Non-numeric values select the named actions in handleAction.
            items.add(new DummyAdapter.Item("Reset YoStage context", "resetYoStageContext"));
            items.add(new DummyAdapter.Item("Play/Pause", "pause"));
            
            items.add(new DummyAdapter.Item("Start shots process", "shotsProcess"));

            final ListView listView = (ListView) view.findViewById(R.id.list);
            listView.setAdapter(new DummyAdapter(host.getFragmentActivity().getActivity(), R.layout.dummy_list_item, R.id.dummy_list_item, items.toArray(new DummyAdapter.Item[items.size()])));
            listView.setOnItemClickListener((parent, view1, position, id) -> self.onPresetSelected(listView, parent, view1, position, id));

            AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragmentActivity().getActivity());
            builder.setView(view);
            builder.setOnDismissListener(dialog -> self.onPresetDialogDismissed(dialog));
            presetDialog = builder.create();
        }
        presetDialog.show();
    }

    private Unit pausePlayback() {
        YoStage stage = host.getView().hud.stage;
        wasPlaying = stage.isPlay();
        if (stage.isPlay()) {
            stage.setPlay(false);
        }
        return null;
    }

    private void onPresetSelected(ListView listView, AdapterView parent, View view, int position, long id) {
        String action = ((DummyAdapter.Item) listView.getAdapter().getItem(position)).value;
        final ShotController self = this;
        // The chosen action runs on the thread controller because it changes the model and the
        // stage.
        host.getThreadController().post(() -> self.runPresetAction(action));
    }

    private Unit runPresetAction(String action) {
        handleAction(action);
        return null;
    }

    private void onPresetDialogDismissed(DialogInterface dialog) {
        final ShotController self = this;
        host.getThreadController().post(() -> self.resumePlayback());
    }

    private Unit resumePlayback() {
        host.getView().hud.stage.setPlay(wasPlaying);
        return null;
    }

    private void handleAction(String action) {
        // Non-numeric actions leave the index at -1, so only digit values apply a scenario; the
        // string checks below then match at most one named action.
        int scenarioIndex = -1;
        try {
            scenarioIndex = Integer.parseInt(action);
        }
        catch (NumberFormatException e) {
        }
        if (scenarioIndex != -1) {
            applyScenario(scenarioIndex, null);
        }

        if (action.equals("resetYoStageContext")) {
            resetScenario();
        }
        else if (action.equals("pause")) {
            togglePlay();
        } else if (action.equals("shotsProcess")) {
            startShots();
        }
    }

    private void togglePlay() {
        YoStage stage = host.getView().hud.stage;
        wasPlaying = !wasPlaying;
        stage.setPlay(wasPlaying);
    }

    /**
     * Freezes time at the scenario start and sets its end moment or live time. It then names the
     * location, feeds canned current and forecast weather, rebuilds the moment model and sets the
     * panel. Last, it reapplies the current locale preset, which also loads the landscape.
     */
    public void applyScenario(int scenarioIndex, Runnable callback) {
        if (scenarios == null) {
            scenarios = buildScenarios();
        }
        this.scenarioIndex = scenarioIndex;
        resetMoonPoint();
        Scenario s = scenarios.get(scenarioIndex);
        AbstractHudScreen hud = host.getView().hud;
        MomentModel momentModel = host.getModel().getMomentModel();
        yo.lib.model.location.Location location = momentModel.location;
        float timeZone = momentModel.moment.getTimeZone();
        // Subtracts the integer part of the moment's time zone value from the scenario's start.
        DateUtil.setFixedTime(s.startTime - (int) timeZone);
        // A zero end time means there is none, so the moment goes live from the fixed time instead
        // of jumping to a set moment.
        if (s.endTime != 0) {
            momentModel.moment.setGmt(s.endTime - (int) timeZone);
        }
        else {
            momentModel.moment.goLive();
        }

        // Scenarios 0 and 1 have no city name, so this sets null until applyPreset fills in the
        // preset's slot 0 city.
        location.getInfo().setName(s.cityName);
        LocationManager locationManager = location.getLocationManager();
        locationManager.invalidate();
        locationManager.apply();


        // Read after the freeze above, so the canned current weather is shifted to the frozen now.
        long millis = DateUtil.currentTime();
        // The asset path comes from the condition name, for example weather/currentSummerDay.js; a
        // load failure is printed and then raised as a RuntimeException.
        String filePath = "weather/" + s.currentCondition + ".js";
        JSONObject json = null;
        try {
            json = JsonUtil.loadAssetJson(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json != null) {
            DebugWeatherUtil.adjustCurrentDomStartTime(json, millis);
            location.weather.current.setDebugJson(json);
        }
        else {
            throw new RuntimeException("json load error, path: " + filePath);
        }

        try {
            json = JsonUtil.loadAssetJson("weather/" + s.forecastCondition + ".js");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json != null) {
            // Forecast times are shifted by the time zone value rather than by the frozen clock.
            DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);
            location.weather.forecast.setDebugJson(json);
        }
        else {
            throw new RuntimeException("json load error, path: " + filePath);
        }

        // The model is marked dirty and the day start recomputed before apply, so the new time and
        // weather are used, then the moment is validated.
        momentModel.invalidateAll();

        momentModel.moment.resetDayStart();
        momentModel.apply();

        momentModel.moment.validate();

        boolean v = true;
        if (scenarioIndex == 1) {
            v = DeviceConfig.emulatedLayout;
        }
        // The panel is open on the emulated layout; on tablets it follows dayTime, and elsewhere
        // useAltSeason.
        hud.getPanelController().getPanel().setOpen(DeviceConfig.emulatedLayout ? v : DeviceConfig.tabletLayout ? s.dayTime : s.useAltSeason);
        // The current preset is reapplied with an empty callback, so the locale and landscape
        // follow the new scenario without taking a shot.
        applyPreset(presetIndex, () -> noop());
    }

    /**
     * A null path skips landscape loading. For the photo landscape, the address is built from the
     * preset's year for the current scenario, with a fixed default year when that slot is empty;
     * other paths go to selectLandscape as they are.
     */
    private void loadAndRun(String path, Runnable callback) {
        if (path != null) {
            String url;
            if ("photo_lansdcape".equals(path)) {
                LocalePresets.Preset preset = LocalePresets.getPresets().get(presetIndex);
                String year = preset.forecastYears[scenarioIndex];
                if (year == null) {
                    year = "640";
                }
                url = "http://landscape.weather.example/l/" + year;
            }
            else {
                url = path;
            }
            Task2 task = host.selectLandscape(url, true);
            // A null task means there is nothing to wait for, so the flow falls through to the
            // season wait.
            if (task != null) {
                final ShotController self = this;
                task.onFinishSignal.addOnce(e -> self.onImageLoaded(callback, e));
                return;
            }
        }
        waitSeasonThen(callback);
    }

    private void onImageLoaded(Runnable callback, Event e) {
        AsyncTask2 task = (AsyncTask2)e;
        Task2 targetTask = task.getTargetTask();
        WaitScreenController controller = host.getSleepController().getHostController();
        // If the wait screen is still running, the flow continues once its finish signal fires.
        if (controller.isRunning()) {
            final ShotController self = this;
            controller.finishSignal.addOnce(e1 -> self.onImageLoadFailed(callback, (Event) e1));
            return;
        }
        waitSeasonThen(callback);
    }

    private void onImageLoadFailed(Runnable callback, Event e) {
        waitSeasonThen(callback);
    }

    private void waitSeasonThen(Runnable callback) {
        AppView v = host.getView();
        YoStage stage = v.hud.stage;
        Landscape landscape = stage.getLandscape();
        stage.getStageModel().apply();
        // The listener removes itself on the first season load finish, so it fires once per wait.
        if (landscape.isSeasonLoading()) {
            landscape.onSeasonLoadFinish.add(new EventListener() {
                @Override
                public void onEvent(Object event) {
                    onSeasonLoaded((Event)event);
                }

                public void onSeasonLoaded(Event e) {
                    landscape.onSeasonLoadFinish.remove(this);
                    onSeasonReady(callback);
                }
            });
            return;
        }
        onSeasonReady(callback);
    }

    private void onSeasonReady(Runnable callback) {
        // The landscape gets the scenario index as text for its screenshot setup; scenario 2, the
        // airport night, also pins the moon.
        host.getView().hud.stage.getLandscape().setupScreenshot("" + scenarioIndex);
        if (scenarioIndex == 2) {
            setMoonPoint();
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Pins the moon to a fixed point of the sky for screenshots.
     */
    public void setMoonPoint() {
        moonPointSet = true;
        AppView v = host.getView();
        YoStage stage = v.hud.stage;
        SkyModel sm = stage.getLandscape().getView().getSkyModel();
        // Example: a sky 1000 wide and 800 high with vector scale 2 puts the moon at x 580, y 400,
        // which is 58% across and 200 scaled units above the bottom.
        sm.screenshotMoonPoint = new Point2(sm.getWidth() * 0.58f, sm.getHeight() - stage.getLandscape().getView().getVectorScale() * 200);
        sm.requestDelta();
        sm.apply();
    }

    /**
     * Only drops the point; unlike setMoonPoint, it does not request a delta or apply the sky
     * model.
     */
    public void clearMoonPoint() {
        moonPointSet = false;
        AppView v = host.getView();
        YoStage stage = v.hud.stage;
        SkyModel sm = stage.getLandscape().getView().getSkyModel();
        sm.screenshotMoonPoint = null;
    }

    private void resetMoonPoint() {
        boolean value = sessionActive;
        if (moonPointSet) {
            clearMoonPoint();
        }
    }

    /**
     * Reverses what applyScenario set: fixed time goes to 0, the moment goes live, the canned
     * weather and city name are dropped, and the model is rebuilt.
     */
    private void resetScenario() {
        resetMoonPoint();
        DateUtil.setFixedTime(0);
        MomentModel momentModel = host.getModel().getMomentModel();
        Location location = momentModel.location;
        momentModel.moment.goLive();
        momentModel.moment.resetDayStart();
        location.weather.current.setDebugJson(null);
        location.weather.forecast.setDebugJson(null);
        location.getInfo().setName(null);
        momentModel.invalidateAll();
        momentModel.apply();
    }

    /**
     * Starts a run at the first preset; repeatPending keeps advanceQueue chaining shots until it
     * wraps past the last preset.
     */
    public void startShots() {
        repeatPending = true;
        presetIndex = 0;
        takeNextShot();
    }

    public void takeNextShot() {
        // When a shot is already in progress, the new one is refused with a toast posted to the
        // task runner.
        if (busy) {
            final ShotController self = this;
            SystemContext.getInstance().taskRunner.post(() -> self.warnBusy());
            return;
        }
        busy = true;
        final ShotController self = this;
        // The shot is taken only after the preset's locale, city and landscape are in place.
        applyPreset(presetIndex, () -> self.runShot());
    }

    private Unit warnBusy() {
        Toast.makeText(host.getFragmentActivity().getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
        return null;
    }

    private void runShot() {
        saveShot();
    }

    private void applyPreset(int index, Runnable callback) {
        AppCore host  = this.host;
        AbstractHudScreen hud = host.getView().hud;
        yo.lib.model.location.Location location = host.getModel().getMomentModel().location;
        LocationInfo locationInfo = location.getInfo();

        LocalePresets.Preset preset = LocalePresets.getPresets().get(index);
        LocalePresets.applyLocale(preset);

        // -1: no scenario applied, the shot shows the scene as it is.
        Scenario s = scenarioIndex != -1 ? scenarios.get(scenarioIndex) : null;

        if (scenarioIndex != -1) {
            // Scenario 1 reads slot 0, so both first scenarios share a city name. Example: with
            // the English preset, scenario 8 gives London, while scenario 2 has an empty slot and
            // falls back to the scenario's New York.
            int cargetCityIndex = scenarioIndex == 1 ? 0 : scenarioIndex;
            String cityName = preset.cities[cargetCityIndex];
            if (cityName == null) {
                cityName = s.cityName;
            }
            locationInfo.setName(cityName);
            LocationManager locationManager = location.getLocationManager();
            locationManager.invalidate();
            locationManager.apply();
        }

        loadAndRun(s != null ? s.packageName : null, callback);
    }

    private void saveShot() {
        // Files are numbered from 1: scenario 0 saves as 1, and -1 with no scenario saves as 0.
        int scenarioIndex = this.scenarioIndex + 1;
        LocalePresets.Preset preset = LocalePresets.getPresets().get(presetIndex);
        String fileName;

        String deviceName = DeviceConfig.tabletLayout ? "t" : "p";
        // Emulated layout wins over tablet: tv, else t for tablet, else p. Example: the Arabic
        // preset on a tablet with scenario 2 and NewYearMonitor.DEBUG off gives
        // store_shots/ar/t3.png.
        deviceName = DeviceConfig.emulatedLayout ? "tv" : deviceName;

        fileName = "store_shots/" + preset.locale + "/" + deviceName + scenarioIndex + (NewYearMonitor.DEBUG ? "_ny" : "") + ".png";
        final ShotController self = this;
        // takeScreenshot is started from the task runner rather than the thread controller.
        SystemContext.getInstance().taskRunner.post(() -> self.shotAt(fileName));
    }

    private Unit shotAt(String fileName) {
        takeScreenshot(fileName);
        return null;
    }

    /**
     * Settings for one scenario, with times from DateUtil.dateFromFields; a zero endTime means no
     * end moment. packageName names the landscape to load, or photo_lansdcape for the photo case.
     */
    private static class Scenario {
        long startTime;
        long altStartTime;
        long endTime;
        long altEndTime;
        public String currentCondition;
        public String forecastCondition;
        String packageName;
        String cityName;
        boolean useAltSeason = false;
        boolean dayTime = false;
    }

    /**
     * Builds nine scenarios in both branches, in the order that the dialog values 0 to 8 and the
     * nine-slot Preset arrays expect; NewYearMonitor.DEBUG only replaces the first two with winter
     * town scenes.
     */
    private ArrayList<Scenario> buildScenarios() {
        ArrayList<Scenario> scenarios = new ArrayList<>();

        if (NewYearMonitor.DEBUG) {
            Scenario s = new Scenario();
            s.currentCondition = "currentWinter";
            s.forecastCondition = "forecastWinter";
            s.startTime = DateUtil.dateFromFields(2017, 1, 11, 10, 30, 0);
            s.endTime = DateUtil.dateFromFields(2017, 1, 11, 18, 30, 0);
            s.dayTime = true;
            s.packageName = "com.yowindow.town";
            scenarios.add(s);

            s = new Scenario();
            s.currentCondition = "currentWinter";
            s.forecastCondition = "forecastWinter";
            s.startTime = DateUtil.dateFromFields(2017, 1, 11, 10, 30, 0);
            s.dayTime = false;
            s.packageName = "com.yowindow.town";
            scenarios.add(s);
        }
        else {
            Scenario s = new Scenario();
            s.currentCondition = "currentSummerDay";
            s.forecastCondition = "forecastSummer";
            s.startTime = DateUtil.dateFromFields(2015, 6, 10, 6, 20, 0);
            s.altStartTime = DateUtil.dateFromFields(2015, 1, 10, 9, 30, 0);
            s.dayTime = true;
            s.useAltSeason = true;
            s.packageName = "com.yowindow.village";
            scenarios.add(s);

            s = new Scenario();
            s.currentCondition = "currentSummerDay";
            s.forecastCondition = "forecastSummer";
            s.startTime = DateUtil.dateFromFields(2015, 6, 10, 9, 30, 0);
            s.altStartTime = DateUtil.dateFromFields(2015, 1, 10, 9, 30, 0);
            s.endTime = DateUtil.dateFromFields(2015, 6, 10, 20, 53, 0);
            s.altEndTime = DateUtil.dateFromFields(2015, 1, 10, 19, 58, 0);
            s.useAltSeason = true;
            s.dayTime = false;
            s.packageName = "com.yowindow.village";
            scenarios.add(s);

        }

        // From here the list is shared: 2 airport, 3 seaside, 4 oriental, 5 town, 6 americana, 7
        // valley, 8 photo.
        Scenario s = new Scenario();
        s.currentCondition = "currentSummerNight";
        s.forecastCondition = "forecastSummer";
        s.startTime = DateUtil.dateFromFields(2015, 6, 2, 0, 35, 0);
        s.dayTime = false;
        s.packageName = "com.yowindow.airport";
        s.cityName = "New York";
        scenarios.add(s);

        s = new Scenario();
        s.currentCondition = "currentThunderstorm";
        s.forecastCondition = "forecastThunderstorm";
        s.startTime = DateUtil.dateFromFields(2014, 7, 22, 14, 5, 0);
        s.altStartTime = DateUtil.dateFromFields(2014, 2, 10, 8, 30, 0);
        s.dayTime = true;
        s.packageName = "com.yowindow.seaside";
        s.cityName = "Bali";
        scenarios.add(s);

        s = new Scenario();
        s.currentCondition = "currentWinter";
        s.forecastCondition = "forecastWinter";
        s.startTime = DateUtil.dateFromFields(2015, 12, 25, 11, 12, 0);
        s.dayTime = true;
        s.packageName = "com.yowindow.oriental";
        s.cityName = "Tokyo";
        scenarios.add(s);

        s = new Scenario();
        s.currentCondition = "currentWinter";
        s.forecastCondition = "forecastWinter";
        s.startTime = DateUtil.dateFromFields(2015, 1, 1, 11, 12, 0);
        s.useAltSeason = true;
        s.dayTime = true;
        s.packageName = "com.yowindow.town";
        s.cityName = "Prague";
        scenarios.add(s);

        s = new Scenario();
        s.currentCondition = "currentSummerDay";
        s.forecastCondition = "forecastSummer";
        s.startTime = DateUtil.dateFromFields(2015, 5, 10, 9, 15, 0);
        s.endTime = DateUtil.dateFromFields(2015, 5, 11, 18, 54, 0);
        s.packageName = "com.yowindow.americana";
        s.useAltSeason = true;
        s.dayTime = true;
        s.cityName = "Mansfield";
        scenarios.add(s);

        s = new Scenario();
        s.currentCondition = "currentAutumnDay";
        s.forecastCondition = "forecastAutumn";
        s.startTime = DateUtil.dateFromFields(2015, 10, 10, 17, 15, 0);
        s.packageName = "com.yowindow.valley";
        s.useAltSeason = false;
        s.dayTime = true;
        s.cityName = "Innsbruck";
        scenarios.add(s);

        s = new Scenario();
        s.currentCondition = "currentFair";
        s.forecastCondition = "forecastThunderstorm";
        s.startTime = DateUtil.dateFromFields(2015, 10, 10, 16, 30, 0);
        // This name makes loadAndRun build a photo landscape address instead of passing a package.
        s.packageName = "photo_lansdcape";
        s.useAltSeason = false;
        s.dayTime = true;
        s.cityName = "New York";
        scenarios.add(s);

        return scenarios;
    }

    private static void noop(DialogInterface dialog) {
    }

    private static void noop() {
    }

}
