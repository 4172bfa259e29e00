/*
 * Holds, in static state, the current locale and one map of translated texts for the whole app.
 * setLocale stores the locale and decides right-to-left layout from its language. load replaces
 * the texts from a JSON stream using its own locale id. Both dispatch onLocaleChange so that
 * listeners can refresh. Lookups go through get, find or format, and fall back to the English key
 * itself when a text is missing.
 */
package rs.lib.calendar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * The texts of the current language. A text is looked up by its English key: get(key) gives the
 * translation for the current locale, or the key itself when there is none.
 *
 * Translations come from a JSON object that holds one object of key-to-translation pairs per
 * locale id, e.g. {"ru": {"Sunday": "Воскресенье"}, "pt_br": {...}}. Locale ids are lowercase,
 * a language with an optional country ("en", "en_us", "pt_br"); a locale without its own entry
 * uses the one of its language.
 */
public class Strings {
    /**
     * Language codes only; a locale such as "ar_eg" matches through getLanguage.
     */
    private static final String[] RTL_LANGUAGES = {"ar", "fa", "he", "iw", "ur"};

    /** Right-to-left layout for the current locale. */
    public static boolean rtl;
    /** Whether right-to-left locales may be offered. */
    public static boolean rtlSupported = true;
    /** Texts are laid out by the platform (needed for scripts that join letters, like Arabic). */
    public static boolean useNativeLayout;
    /** Inspector lines are stacked rather than side by side. */
    public static boolean stackedLayout;
    /** Dispatched after the locale or its texts change. */
    public static final Signal<Event> onLocaleChange = new Signal<>();

    private static String locale;
    /**
     * Empty until load runs, so get returns keys unchanged.
     */
    private static Map<String, String> texts = new HashMap<>();

    public static boolean isSet() {
        return locale != null;
    }

    /**
     * The current locale id, "en" until one is set.
     */
    public static String getLocale() {
        return locale == null ? "en" : locale;
    }

    public static void setLocale(String localeId) {
        // Locale.US lowercases the id the same way on every device, whatever the default locale's
        // case rules.
        locale = localeId.toLowerCase(Locale.US);
        String language = getLanguage(locale);
        rtl = false;
        for (String rtlLanguage : RTL_LANGUAGES) {
            if (rtlLanguage.equals(language)) rtl = true;
        }
        // Right-to-left languages also switch to the platform's text layout.
        useNativeLayout = rtl;
        onLocaleChange.dispatch(null);
    }

    /**
     * The language of a locale id: "pt_br" and "pt-BR" give "pt".
     */
    public static String getLanguage(String localeId) {
        if (localeId == null) return null;
        String id = localeId.toLowerCase(Locale.US).replace('-', '_');
        int i = id.indexOf('_');
        return i == -1 ? id : id.substring(0, i);
    }

    /**
     * Reads the texts of localeId from the JSON of all translations; the locale's language is used
     * when the locale has no entry of its own, and none (the keys) when neither has one.
     */
    public static void load(InputStream stream, String localeId) {
        Map<String, String> result = new HashMap<>();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            stream.close();
            JSONObject all = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // The same normalisation as getLanguage, so "pt-BR" looks up "pt_br" first and then
            // "pt".
            String id = localeId.toLowerCase(Locale.US).replace('-', '_');
            JSONObject json = all.optJSONObject(id);
            if (json == null) json = all.optJSONObject(getLanguage(id));
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, json.getString(key));
                }
            }
        } catch (IOException | JSONException e) {
            // On a read or parse error the texts become whatever was read before it, often
            // nothing, and get then falls back to keys.
            DebugLog.logSevere("Strings.load(), locale=" + localeId + ", " + e);
        }
        // The map is replaced as a whole, not filled in place.
        texts = result;
        onLocaleChange.dispatch(null);
    }

    /**
     * The translation of key, or key when there is none.
     */
    public static String get(String key) {
        // A null key gives null, while a missing key gives the key itself.
        if (key == null) return null;
        String text = texts.get(key);
        return text == null ? key : text;
    }

    /**
     * The translation of key, null when there is none.
     */
    public static String find(String key) {
        return texts.get(key);
    }

    /**
     * The translation of key with {0}, {1} ... replaced by the arguments.
     */
    public static String format(String key, Object... args) {
        String text = get(key);
        for (int i = 0; i < args.length; i++) {
            // Plain text replacement, not a regex: format("{0} of {1}", 3, 7) gives "3 of 7" when
            // the key has no translation. A placeholder with no matching argument stays as it is.
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    public static String getAppName() {
        // The name comes from the application info, not from the loaded texts.
        Context context = SystemContext.getInstance().getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getDoneLabel() {
        return get("Done");
    }

    public static String getSave() {
        return get("Save");
    }

    /**
     * The name of the system's settings app.
     */
    public static String getSettingsName() {
        return get("Settings");
    }
}
