/*
 * Checks the date and time helpers: ISO text parsing and formatting in DateUtil, hour offsets in
 * TimeText, and a DailySchedule that picks its value from the local time of a Moment. Parsed times
 * are epoch milliseconds, with INVALID_TIME for text that does not parse.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TimeHelpersTest {

    @Test
    public void isoDatesParseAndFormatGoodInput() {
        long date = DateUtil.parseDate("2021-03-07");
        // The date parses to a whole number of days, 18693 × 86400000 ms, so it is read as
        // midnight UTC.
        assertEquals(1615075200000L, date);
        assertEquals("2021-03-07T00:00:00", DateUtil.formatDate(date));
        long dateTime = DateUtil.parseDateAlt("2021-03-07T05:04:03");
        // That is 18243000 ms after the same midnight, which is 5 h 4 min 3 s.
        assertEquals(1615093443000L, dateTime);
        assertEquals("2021-03-07T05:04:03", DateUtil.formatDate(dateTime));
        // formatTime gives the date part alone here.
        assertEquals("2021-03-07", DateUtil.formatTime(dateTime));
        assertEquals(dateTime, DateUtil.parseDateAlt(DateUtil.formatDate(dateTime)));
        // parseDateAlt accepts a time without seconds and reads them as 0, hence 3000 ms less. It
        // accepts a bare date as well.
        assertEquals(dateTime - 3000, DateUtil.parseDateAlt("2021-03-07T05:04"));
        assertEquals(date, DateUtil.parseDateAlt("2021-03-07"));
    }

    @Test
    public void isoDatesRejectBadInput() {
        assertEquals(DateUtil.INVALID_TIME, DateUtil.parseDate(null));
        assertEquals(DateUtil.INVALID_TIME, DateUtil.parseDate(""));
        assertEquals(DateUtil.INVALID_TIME, DateUtil.parseDate("07.03.2021"));
        // parseDate accepts a bare date only, so a date with a time is rejected.
        assertEquals(DateUtil.INVALID_TIME, DateUtil.parseDate("2021-03-07T05:04"));
        assertEquals(DateUtil.INVALID_TIME, DateUtil.parseDateAlt("yesterday"));
        assertNull(DateUtil.formatDate(DateUtil.INVALID_TIME));
    }

    @Test
    public void hoursAndZoneOffsets() {
        // The sign applies to the minutes too: −(5 + 30/60) = −5.5.
        assertEquals(-5.5f, TimeText.parseHoursMinutes("-05:30"), 0);
        assertEquals(3f, TimeText.parseHoursMinutes("03:00:00"), 0);
        assertTrue(Float.isNaN(TimeText.parseHoursMinutes("3h")));
        assertEquals("GMT+0530", TimeText.formatGmtOffset(5.5f));
        assertEquals("GMT-0330", TimeText.formatGmtOffset(-3.5f));
        assertEquals("1:30", TimeText.formatHoursMinutes(1.5f));
        // The span from 22 to 6 wraps past midnight, so 23 and 3 are inside it and 12 is not.
        assertTrue(TimeText.isBetweenHours(23, 22, 6));
        assertTrue(TimeText.isBetweenHours(3, 22, 6));
        assertFalse(TimeText.isBetweenHours(12, 22, 6));
        long local = DateUtil.addHours(1615093443000L, 5.5f);
        // 5.5 h × 3600000 ms = 19800000 ms.
        assertEquals(1615093443000L + 19800000L, local);
        assertEquals(1615093443000L, DateUtil.subtractHours(local, 5.5f));
        assertEquals("1 2 4", TimeText.formatDateParts("1", "2", "4", "en"));
        // new String gives a "ja" that is not the same object as the literal, so the language must
        // be compared by content.
        assertEquals("24日 1", TimeText.formatDateParts("1", "2", "4", new String("ja")));
    }

    @Test
    public void dailyScheduleWrapsPastMidnight() {
        Moment moment = new Moment();
        moment.setLocalTime(DateUtil.parseDateAlt("2021-03-07T01:00:00"));
        DailySchedule schedule = new DailySchedule(moment);
        // Points are hours of the day. At 01:00 the 23.5 point of the day before still holds, so
        // the value is "sleep".
        schedule.setPoints(Arrays.asList(new ScheduleEntry(7, ""), new ScheduleEntry(23.5f, "sleep")));
        assertEquals("sleep", schedule.getValue());
        final int[] changes = {0};
        schedule.onChange.add(e -> changes[0]++);
        moment.setLocalTime(DateUtil.parseDateAlt("2021-03-07T12:00:00"));
        assertEquals("", schedule.getValue());
        moment.setLocalTime(DateUtil.parseDateAlt("2021-03-07T23:45:00"));
        assertEquals("sleep", schedule.getValue());
        // The listener was added after the first value, so only the two later changes are counted.
        assertEquals(2, changes[0]);
        schedule.dispose();
    }
}
