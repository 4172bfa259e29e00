/*
 * Plain JUnit tests of Strings and DateNames, fed from an in-memory JSON of per-language string
 * tables. load sets the locale, reads the table for it and resets DateNames so its names follow
 * the new strings. Every test ends by loading English, so the next one starts from the default.
 */
package rs.lib.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class StringsTest {
    /**
     * Arabic has an empty table, enough to turn right-to-left on. Russian has long names for
     * Sunday and Monday but only a two-letter form for Tuesday.
     */
    private static final String JSON = "{\"pt\": {\"Today\": \"Hoje\", \"{0} days left\": \"Faltam {0} dias\"},"
            + " \"ru\": {\"Sunday\": \"Воскресенье\", \"Monday\": \"Понедельник\", \"Tu\": \"Вт\"},"
            + " \"ar\": {}}";

    private static void load(String localeId) {
        Strings.setLocale(localeId);
        Strings.load(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)), localeId);
        DateNames.reset();
    }

    @After
    public void backToEnglish() {
        load("en");
    }

    @Test
    public void textsOfTheLocaleOrItsLanguageOrTheKey() {
        load("pt_BR");
        // The locale id is stored lower-cased, so pt_BR becomes pt_br, and its language is the
        // part before the underscore.
        assertEquals("pt_br", Strings.getLocale());
        assertEquals("pt", Strings.getLanguage(Strings.getLocale()));
        assertEquals("Hoje", Strings.get("Today"));
        // get falls back to the key itself when no text exists, while find returns null for the
        // same key.
        assertEquals("Tomorrow", Strings.get("Tomorrow"));
        assertNull(Strings.find("Tomorrow"));
        // {0} is replaced by the first argument, so 3 gives "Faltam 3 dias".
        assertEquals("Faltam 3 dias", Strings.format("{0} days left", 3));
        assertFalse(Strings.rtl);
        load("ar");
        assertTrue(Strings.rtl);
    }

    @Test
    public void dayNamesFallBackToTheirShortNames() {
        load("ru");
        assertEquals("Воскресенье", DateNames.getLongDayNames().get(0));
        // Without a short form, the short name is the first three letters of the long name and the
        // two-letter name its first two. A two-letter key such as "Tu" takes precedence.
        assertEquals("Вос", DateNames.getShortDayNames().get(0));
        assertEquals("Во", DateNames.getTwoLetterDayNames().get(0));
        assertEquals("По", DateNames.getTwoLetterDayNames().get(1));
        assertEquals("Вт", DateNames.getTwoLetterDayNames().get(2));
    }
}
