/*
 * Lets the user share either a rendered screenshot of the current scene, optionally cropped
 * square, or the current picture landscape as a file, through Android's share chooser. Screenshot
 * sharing passes between two threads. The choice dialog posts to the main controller's thread
 * controller, which builds the share text. The task runner then shows a wait dialog and posts the
 * capture back, and the rendered bitmap returns to the task runner to be saved as a JPEG in the
 * cache and sent. The stopped flag is checked at each hop so stop() abandons pending work, and
 * landscape files with an http id are first zipped into a .yla archive.
 */
package yo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.calendar.DateNames;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.display.Stage;
import rs.lib.task.ResultTask;
import rs.lib.texture.Renderer;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.time.TimeRange;
import rs.lib.units.WeatherPrefs;
import rs.lib.util.Utils;

import yo.app.ActivityResultController;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.view.AppView;
import yo.host.settings.HostModel;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;
import yo.lib.utils.IoUtils;
import yo.skyeraser.log.StreamUtils;

public class ShareController {
    private MainFragment host;
    /**
     * Wait dialog shown while a share is prepared; null when none is showing, and reset to null by
     * dismissWaitDialog and hideDialog.
     */
    private AlertDialog progressDialog;
    /**
     * Share text produced by buildShareText, stored by startShare and sent as EXTRA_TEXT with the
     * screenshot.
     */
    private String text;
    /**
     * Subject line written by buildShareText as the localized app name plus the location title,
     * sent as EXTRA_SUBJECT with screenshots.
     */
    private String subject;
    /**
     * Cancelling the wait dialog, which setCancelable(true) allows, only raises this flag;
     * renderBitmap and saveAndShareBitmap poll it and drop the share.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }
    };
    // HUD layout mode used while rendering the screenshot: 1 for a regular screenshot, 2 for a square one
    private int shareSize = 1;
    /**
     * True from startShare until dismissWaitDialog runs; share() refuses to open the menu while it
     * is set.
     */
    private boolean sharing;
    private boolean cancelled;
    /**
     * Once set by stop() it is never cleared in this class, so every later hop of the screenshot
     * pipeline returns early.
     */
    private boolean stopped;

    public ShareController(MainFragment host) {
        this.host = host;
    }

    public void stop() {
        this.stopped = true;
    }

    /**
     * Must be called on the task runner's thread, which checkThread verifies; the dialogs opened
     * from here therefore run on that thread.
     */
    public void share() {
        SystemContext.getInstance().taskRunner.checkThread();
        if (this.sharing) {
            DebugLog.failWithMessage("Share requested while sharing, skipped");
            return;
        }
        showShareDialog();
    }

    /**
     * Builds two parallel lists: itemNames holds fixed keys that the click handler matches, and
     * items holds the localized labels, so the index the dialog reports maps to the same key in
     * both. Example: phone layout in portrait with a picture landscape gives square, screenshot,
     * file.
     */
    private void showShareDialog() {
        ArrayList<String> itemNames = new ArrayList<>();
        itemNames.add("screenshot");
        ArrayList<CharSequence> items = new ArrayList<>(Arrays.asList(
                Strings.get("Screenshot")
        ));

        // The square option is offered only on phone layout in portrait and is put first in the
        // list.
        int orientation = host.getResources().getConfiguration().orientation;

        if (DeviceConfig.phoneLayout && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            itemNames.add(0, "square");
            items.add(0, Strings.get("Square"));
        }
        // The landscape file option is added last and only when the current landscape's manifest
        // type is picture; shareLandscapeFile repeats this check before doing anything.
        LandscapeInfo landscapeInfo = host.getMainController().getView().hud.stage.getLandscape().info;
        if (Utils.areEqual(landscapeInfo.getManifest().getType(), "picture")) {
            itemNames.add("file");
            items.add(Strings.get("Landscape file"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setTitle(Strings.get("Share"));
        builder.setItems(items.toArray(new CharSequence[items.size()]), (dialog, which) -> {
            String item = itemNames.get(which);
            if ("file".equals(item)) {
                shareLandscapeFile();
            } else if (("square".equals(item))) {
                // Orientation is read again at click time because it may have changed while the
                // dialog was open; 1 equals Configuration.ORIENTATION_PORTRAIT, so a phone rotated
                // to landscape falls back to a regular capture with shareSize 1.
                this.shareSize = 1;
                int or = host.getResources().getConfiguration().orientation;
                if (DeviceConfig.phoneLayout && (or == 1)) {
                    this.shareSize = 2;
                }
                scheduleScreenshot();
            } else if (("screenshot".equals(item))) {
                this.shareSize = 1;
                scheduleScreenshot();
            }
        });

        builder.show();
    }

    /**
     * Moves the work off the dialog's thread onto the main controller's thread controller.
     */
    private void scheduleScreenshot() {
        host.getMainController().getThreadController().post(() -> {
            takeScreenshot();
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Builds the share text on the thread controller, then posts startShare to the task runner;
     * the stopped check is repeated there because stop() may be called between the two hops.
     */
    private void takeScreenshot() {
        if (this.stopped) {
            return;
        }

        String subject = buildShareText();
        SystemContext.getInstance().taskRunner.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (ShareController.this.stopped) {
                    return null;
                }

                startShare(subject);
                return null;
            }
        });
    }

    /**
     * Resets cancelled so an earlier cancel does not abort this share, shows the wait dialog, then
     * posts the capture to the thread controller.
     */
    public void startShare(String text) {
        this.text = text;
        this.sharing = true;
        this.cancelled = false;
        showWaitDialog ();
        host.getMainController().getThreadController().post(() -> {
            onReadyToCapture();
            return kotlin.Unit.INSTANCE;
        });
    }

    private void onReadyToCapture() {
        if (this.stopped) return;
        captureBitmap();
    }

    /**
     * Zips every file in the landscape's local directory into the manifest name plus .yla in the
     * external cache dir, as flat entries named by file name. Any early return or IOException
     * leaves the task result null, which onLandscapeFileReady treats as failure.
     */
    private void shareDownloadableLandscape(final LandscapeInfo info) {
        DebugLog.logDebug("shareDownloadableLandscape: sharing " + info.getId());
        ResultTask<File> task = new ResultTask<File>() {
            @Override
            protected void doRun() {
                Context androidContext = host.getActivity();

                String shortId = PhotoLandscape.parseShortId(info.getId());
                File landscapeDir = ActivityLauncher.getDir(androidContext, "landscape/" + shortId);
                File cacheDir = androidContext.getExternalCacheDir();
                if (cacheDir == null) {
                    DebugLog.logDebug("shareDownloadableLandscape: can't get cache dir");
                    return;
                }
                String ylaName = info.getManifest().getName() + ".yla";
                File output = new File(cacheDir, ylaName);
                if (output.exists()) {
                    output.delete();
                }
                File[] files = landscapeDir.listFiles();
                if (files == null || files.length == 0) {
                    DebugLog.logDebug("shareDownloadableLandscape: can't get landscape file list");
                    return;
                }

                FileOutputStream ostream = null;
                ZipOutputStream zos = null;
                FileInputStream in = null;
                try {
                    ostream = new FileOutputStream(output);
                    zos = new ZipOutputStream(new BufferedOutputStream(ostream));

                    for (File file : files) {
                        in = new FileInputStream(file);
                        ZipEntry ze = new ZipEntry(file.getName());
                        zos.putNextEntry(ze);
                        StreamUtils.copy(in, zos);
                        IoUtils.closeSilently(in);
                        zos.closeEntry();
                    }
                    zos.flush();
                } catch (IOException e) {
                    DebugLog.logDebug("shareDownloadableLandscape: problem creating yla");
                    return;
                } finally {
                    IoUtils.closeSilently(in);
                    IoUtils.closeSilently(zos);
                }

                DebugLog.logDebug("shareDownloadableLandscape: yla created");
                // Only reached when every entry was copied without an IOException.
                setResult(output);
            }
        };
        task.onFinishSignal.add(e -> {
            onLandscapeFileReady(task, info, e);
        });
        task.start();
    }

    /**
     * Closes the wait dialog whether or not the archive was made, then shares it with the same
     * title rule as shareLandscapeFile.
     */
    private void onLandscapeFileReady(ResultTask task, LandscapeInfo info, Event e) {
        boolean ok = task.getResult() != null;
        dismissWaitDialog(false);
        if (!ok) return;
        String manifestName = info.getManifest().getName();
        // Names starting with landscape_ are left out of the title: landscape_42 gives app name |
        // Landscape, while Lake gives app name | Landscape | Lake.
        if (manifestName != null && manifestName.startsWith("landscape_")) {
            manifestName = null;
        }
        String title = Strings.get("YoWindow Weather") + " | " + Strings.get("Landscape");
        if (manifestName != null) title += " | " + manifestName;
        Uri uri = getShareUri((File)task.getResult());
        if (uri == null) return;
        shareByUri(title, uri);
    }

    private void shareLandscapeFile() {
        Utils.processWorkerQueue();
        LandscapeInfo landscapeInfo = host.getMainController().getView().hud.stage.getLandscape().info;
        String manifestName;
        Uri uri;
        if (!Utils.areEqual(landscapeInfo.getManifest().getType(), "picture")) return;

        String id = landscapeInfo.getId();
        if (id.startsWith("http")) {
            showWaitDialog();
            shareDownloadableLandscape(landscapeInfo);
            return;
        }
        else if (id.startsWith("file://")) {
            String path = landscapeInfo.getLocalPath();
            uri = getShareUri(new File(path));
            // getShareUri has already shown an error toast when it returns null.
            if (uri == null) return;
        }
        else {
            uri = Uri.parse(id);
        }
        manifestName = landscapeInfo.getManifest().getName();
        if (manifestName != null && manifestName.startsWith("landscape_")) {
            manifestName = null;
        }
        String title = Strings.get("YoWindow Weather") + " | " + Strings.get("Landscape");
        if (manifestName != null) title += " | " + manifestName;
        shareByUri(title, uri);
    }

    /**
     * The install notice is sent both as plain text and as HTML with a link, so receivers reading
     * either extra carry it; the custom MIME type and NEW_TASK flag go on the inner send intent,
     * not the chooser.
     */
    private void shareByUri(String subject, Uri uri) {
        DebugLog.logDebug("shareLandscapeByUri: " + uri);
        Utils.processWorkerQueue();
        String notice = Strings.get("YoWindow Weather app required to open the landscape.") + "\n" + Strings.get("Download YoWindow Weather") + " https://app.example/download\n";
        String noticeHtml = Strings.get("YoWindow Weather app required to open the landscape.") + "\n<br/><a href=\"https://app.example/download\">Download YoWindow Weather</a>\n<br/>";
        String chooserTitle = Strings.get("Share");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, notice);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, noticeHtml);
        intent.setType("application/yowindow");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityResultController activityLauncher = host.getActivityResultManager();
        activityLauncher.onResult.addOnce((event) -> {
            onChooserResult(event);
        });
        // The result listener is attached before the chooser starts so the result event reaches
        // onChooserResult.
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        activityLauncher.startActivityWithCallback(host, chooser);
    }

    private void onChooserResult(ActivityResultController.ActivityResultEvent event) {
        // args[0] is read as a Boolean; only a true result pops the open-pending state, while the
        // wait dialog is hidden either way.
        boolean ok = (Boolean) event.args[0];
        if (ok) {
            host.popOpenPending();
        }
        hideDialog();
    }

    /**
     * Before Android N a plain file URI is used; from N on the file goes through the app's
     * FileProvider authority, which throws IllegalArgumentException when the file lies outside its
     * configured paths. That case shows an error toast, reports the path and whether it exists,
     * and returns null so callers stop.
     */
    private Uri getShareUri(File file)  {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        try {
            return FileProvider.getUriForFile(host.getContext(), "yo.app.fileprovider", file);
        }
        catch (IllegalArgumentException e) {
            Toast.makeText(host.getActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
            DebugLog.analyticsAssert2("Unable to share landscape", String.format("file=%s,exists=%b,isFile=%b", file.getAbsolutePath(), file.exists(), file.isFile()));
            return null;
        }
    }

    /**
     * Cancelable, so back or an outside tap fires cancelListener; the dialog is kept in
     * progressDialog so it can be dismissed later.
     */
    private void showWaitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder
                .setMessage(Strings.get("Please wait..."))
                .setCancelable(true)
                .setTitle("YoWindow");
        builder.setOnCancelListener(this.cancelListener);
        this.progressDialog = builder.create();
        this.progressDialog.show();
    }


    /**
     * Also ends the sharing state, so share() accepts a new request afterwards.
     */
    private void dismissWaitDialog(boolean isCancelled) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        this.sharing = false;
    }

    /**
     * Renders and captures on the thread controller, then hands the bitmap to the task runner for
     * the file work and the chooser.
     */
    private void captureBitmap() {
        Bitmap bitmap = renderBitmap();

        SystemContext.getInstance().taskRunner.post(() -> {
            return saveAndShareBitmap(bitmap);
        });
    }

    /**
     * Writes the capture under a fixed file name in the external cache dir, or the internal cache
     * dir if the external one is unavailable, so each share replaces the previous file. Every exit
     * path calls dismissWaitDialog, so sharing is cleared even when the share is cancelled or no
     * directory or URI is available.
     */
    private Unit saveAndShareBitmap(Bitmap bitmap) {
        // When cancelled, renderBitmap may have returned null, so this check comes before any use
        // of the bitmap.
        if (cancelled) {
            dismissWaitDialog(cancelled);
            return null;
        }
        Context androidContext = host.getActivity();
        File imagePath = androidContext.getExternalCacheDir();
        if (imagePath == null) {
            imagePath = androidContext.getCacheDir();
        }
        if (imagePath == null) {
            dismissWaitDialog(true);
            return null;
        }
        File newFile = new File(imagePath, "/yowindow_screenshot.jpg");
        if (newFile.exists()) {
            newFile.delete();
        }

        try {
            compressToFile(bitmap, Bitmap.CompressFormat.JPEG, 100, newFile.getAbsolutePath());
        }
        catch (Exception e) {
            DebugLog.logSevere("file save error...\n" + e);
        }
        // The bitmap is recycled once compressed and must not be used after this point.
        bitmap.recycle();

        File file = new File(newFile.getAbsolutePath());
        Uri uri;
        // Same URI rule as getShareUri, but a failure here also dismisses the wait dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        }
        else {
            try {
                uri = FileProvider.getUriForFile(host.getContext(), "yo.app.fileprovider", file);
            }
            catch (IllegalArgumentException e) {
                Toast.makeText(host.getActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
                DebugLog.analyticsAssert2("Unable to share screenshot", String.format("file=%s,exists=%b,isFile=%b", file.getAbsolutePath(), file.exists(), file.isFile()));
                dismissWaitDialog(true);
                return null;
            }
        }
        sendImage(uri);
        dismissWaitDialog(cancelled);
        return null;
    }

    /**
     * The subject comes from the field set by buildShareText and the text from startShare. The
     * initial-intents extra is an empty array, so the chooser gets no extra targets.
     * pushOpenPending before launch is matched by popOpenPending in onSendResult when the result
     * is true.
     */
    private void sendImage(Uri uri) {
        Intent intent= new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM,uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        List<Parcelable> targetedShareIntents = new ArrayList<Parcelable>();

        Intent chooser = Intent.createChooser(intent,Strings.get("Share"));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetedShareIntents.toArray(new Parcelable[]{}));
        host.pushOpenPending();
        ActivityResultController activityLauncher = host.getActivityResultManager();
        activityLauncher.onResult.addOnce((event) -> {
            onSendResult(event);
        });
        activityLauncher.startActivityWithCallback(host, chooser);
    }

    private void onSendResult(ActivityResultController.ActivityResultEvent event) {
        boolean ok = (Boolean) event.args[0];
        if (ok) {
            host.popOpenPending();
        }
        hideDialog();
    }

    public void hideDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
        }
    }

    /**
     * Builds a multi-line share text and, as a side effect, sets the subject field. Live moments
     * use the location title alone; otherwise the time is described as today, tomorrow, a forecast
     * day or a plain date. Example: not live, at next day start, with temperature and sky given,
     * yields Tomorrow in Paris (forecast), a newline, the temperature, a comma and the sky
     * description, then the hashtags and share URL.
     */
    private String buildShareText() {
        MomentModel momentModel = host.getAppModel().getMomentModel();
        Moment moment = momentModel.moment;
        Location location = momentModel.location;
        String locationText = location.getInfo().formatTitle();

        subject = Strings.get("YoWindow Weather") + ": " + locationText;

        if (!moment.isLive()) {
            if (moment.isAtDayStart()) {
                locationText = Strings.format("Today in {0} (forecast)", locationText);
            }
            else if (moment.isAtNextDayStart()){
                locationText = Strings.format("Tomorrow in {0} (forecast)", locationText);
            }
            else {

                long timelineMoment = moment.getCurrentLocalTime();
                long now = moment.getCurrentGmt();
                String dateText = DateNames.getLongMonthNames().get(DateUtil.monthOf(timelineMoment)) + " " + DateUtil.dayOfMonth(timelineMoment);
                TimeRange range = location.weather.forecast.getGmtRange();
                // The forecast wording is used only when the forecast's GMT range exists and
                // contains the current GMT time; a null range falls back to the title plus month
                // and day.
                boolean isForecast = range != null && range.contains(now);
                if (isForecast) {
                    // dayOfWeek minus one indexes the long day names, so a dayOfWeek of 1 picks
                    // the first name in that list.
                    locationText = Strings.format("Weather forecast for {0} in {1}",DateNames.getLongDayNames().get(DateUtil.dayOfWeek(timelineMoment) - 1) + " (" + dateText + ")", locationText);
                }
                else {
                    locationText = locationText + ", " + dateText;
                }
            }
        }
        MomentWeather weather = momentModel.weather;
        if (weather.have) {
            // Each part is added only when it is provided; with neither part the weather line is
            // empty.
            String weatherText = "";
            YoNumber temperature = weather.temperature;
            if (temperature.isProvided()) {
                weatherText += WeatherPrefs.getInstance().formatValue("temperature", temperature.getValue(), true);
            }
            YoString weatherCondition = weather.sky.description;
            if (weatherCondition.isProvided()) {
                weatherText += ", " + Strings.get(weatherCondition.getValue());
            }
            locationText = locationText + "\n" + weatherText;
        }
        return locationText + ", #" + Strings.get("YoWindow Weather") + " " + HostModel.getShareUrl() + " #Android";
    }

    /**
     * Applies the share layout mode to the HUD and renders one frame before capturing, then
     * restores mode 0 so the live HUD returns to its normal layout. For a square share the capture
     * height is set to the stage width, so a 1080x1920 stage yields a 1080x1080 bitmap taken from
     * (0, 0). Returns null when cancelled.
     */
    private Bitmap renderBitmap() {
        AppView view = host.getMainController().getView();
        AbstractHudScreen hudScreen = view.hud;

        Renderer renderer = view.getRenderer();

        hudScreen.setLayoutMode(shareSize);
        hudScreen.apply();
        renderer.renderFrame();
        hudScreen.setLayoutMode(0);

        if (cancelled) return null;

        Stage stage = view.getStage();
        int width = stage.getWidth();
        int height = stage.getHeight();

        if (shareSize == 2) {
            height = width;
        }
        Bitmap result = BitmapUtils.captureScreen(0, 0, width, height);
        if (cancelled) return null;
        result.setHasAlpha(false);
        return result;
    }

    /**
     * Quality uses Bitmap.compress's 0 to 100 scale; the screenshot path passes 100.
     */
    protected void compressToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) throws IOException {
        FileOutputStream stream = new FileOutputStream(path);
        bitmap.compress(format, quality, stream);
        stream.flush();
        stream.close();
    }

    private MainActivity getMainActivity() {
        return host.getMainActivity();
    }
}
