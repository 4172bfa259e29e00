/*
 * Turns a launching Intent into startup parameters: a location id, an openable file or content
 * URI, a date, a time, and whether this is a plain default launch. parseIntent fills the public
 * fields in one pass. It reads the data string first as JSON, then as a weather web link, then as
 * a file or content URI, and finally reads the notification categories and the date and time
 * extras. Callers read the fields after it returns; a content URI whose info cannot be loaded ends
 * the pass with InvalidInputException.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;
import rs.lib.util.FileUtils;
import rs.lib.util.Utils;
import rs.lib.DebugLog;

import yo.host.YoHost;
import yo.host.ui.landscape.thumbnail.ContentInfoLoader;

public class ActivityInput {
    public String locationId;
    public Uri uri;
    public long date;
    public long time;
    public boolean isDefaultLaunch;
    private static final java.util.regex.Pattern weatherUrlPattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Captured at construction and passed to ContentInfoLoader when a content URI is checked.
     */
    private Context context;

    public ActivityInput() {
        context = SystemContext.getInstance().getContext();
    }

    public void parseIntent(Intent intent) throws InvalidInputException {
        String action = intent.getAction();
        String dataString = intent.getDataString();
        locationId = intent.getStringExtra("locationId");
        if (Intent.ACTION_VIEW.equals(action) && dataString != null && !Utils.areEqual(dataString, "error")) {
            JSONObject json = null;
            // An explicit locationId extra wins; the data string is only searched for an id when
            // the extra is absent.
            if (locationId == null) {
                try {
                    json = new JSONObject(dataString);
                    locationId = JsonUtil.getString(json, "geoname_id");
                } catch (JSONException e) {
                    json = null;
                }
                if (locationId == null && dataString.indexOf("http://") != -1) {
                    Uri uri = Uri.parse(dataString);
                    if (weatherUrlPattern.matcher(dataString).matches()) {
                        locationId = uri.getQueryParameter("location_id");
                    }
                }
            }
            // A data string that parsed as JSON is never treated as a URI, even when it held no
            // geoname_id.
            if (json == null) {
                if (dataString != null) {
                    // Web links only supply a location id, so they are dropped here and never
                    // stored in uri.
                    if (dataString.indexOf("http://") == 0 || dataString.indexOf("https://") == 0
                            || android.util.Patterns.WEB_URL.matcher(dataString).matches()) dataString = null;
                }
                if (dataString != null) {
                    DebugLog.logDebugFormatted("YoActivityInput", "parse: view %s", dataString);
                    Uri data = intent.getData();
                    String scheme = data.getScheme();
                    if (scheme != null && scheme.startsWith("file")) {
                        uri = data;
                    }
                    if (scheme != null && scheme.startsWith("content")) {
                        ContentInfoLoader.ContentInfo info = ContentInfoLoader.loadInfoSafe(context, data);
                        if (info == null) {
                            uri = null;
                            throw new InvalidInputException("Can not open uri");
                        }
                        // Only content the loader reports as an image or a landscape is kept;
                        // anything else leaves uri unchanged.
                        if (info.image || info.landscape) {
                            uri = data;
                        }
                    }
                }
            }
        }
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            Bundle params = new Bundle();
            if (intent.hasCategory("rain_notification")) SystemContext.getInstance().firebaseAnalytics.logEvent("morning_rain_notification_app_opened", params);
            if (intent.hasCategory("temperature_leap_notification")) SystemContext.getInstance().firebaseAnalytics.logEvent("temperature_leap_notification_app_opened", params);
            // A notification for the current home location id is rewritten to the "#home" alias,
            // which the default-launch test below also accepts.
            if (locationId != null) {
                String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
                if (locationId.equals(homeId)) locationId = "#home";
            }
        }
        date = DateUtil.parseDate(intent.getStringExtra("date"));
        time = DateUtil.parseDateAlt(intent.getStringExtra("time"));

        // A default launch needs a main or missing action and no specific target: no location
        // other than home, no valid date or time, no URI and no origin extra.
        if (action == null || Intent.ACTION_MAIN.equals(action)) {
            isDefaultLaunch = (locationId == null || "#home".equals(locationId)) && DateUtil.isInvalid(time) && DateUtil.isInvalid(date) && uri == null && intent.getStringExtra("origin") == null;
        } else {
            isDefaultLaunch = false;
        }
    }
}
