/*
 * Holds a layer's time strings and current index, and turns time strings into dates through
 * ForecaWebClient's shared TIME_FORMAT.
 */
package yo.radar.foreca.model;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import yo.radar.foreca.client.ForecaWebClient;

/**
 * The times of a layer (ISO 8601 UTC, ascending) and the index of the current one.
 */
public class TimesData {
    public List<String> available;
    public int current;

    /**
     * @return the current time text, or null if the index is outside the list
     */
    public String getCurrent() {
        if (available == null || current < 0 || current >= available.size()) return null;
        return available.get(current);
    }

    public Date getDate(int i) {
        // An index outside the list makes the List access throw; a text that does not parse gives
        // null.
        return parseDate(available.get(i));
    }

    /**
     * @return the date, or null if the text does not parse
     */
    public static Date parseDate(String text) {
        // Every parse goes through the one shared TIME_FORMAT object, so the lock keeps two
        // threads from using it at the same time.
        synchronized (ForecaWebClient.TIME_FORMAT) {
            try {
                return ForecaWebClient.TIME_FORMAT.parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
