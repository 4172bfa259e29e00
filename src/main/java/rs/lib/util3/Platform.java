/*
 * Static helpers for the current thread, the current controller, and clocks and calendars. Signal
 * calls checkThread on getCurrentContext() and stores getThreadId and getThreadName when it is
 * built.
 */
package rs.lib.util3;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.time.MillisCalendar;

public final class Platform {
    public static final Number getThreadId() {
        Thread thread = Thread.currentThread();
        Intrinsics.checkExpressionValueIsNotNull((Object)thread, "Thread.currentThread()");
        return (Number)(thread.getId());
    }

    public static final String getThreadName() {
        // Uses Thread.toString, which gives more than the bare name, such as the priority and
        // group.
        String name = Thread.currentThread().toString();
        Intrinsics.checkExpressionValueIsNotNull((Object)name, "Thread.currentThread().toString()");
        return name;
    }

    /**
     * Throws NullPointerException when ControllerRegistry has no current controller, so callers
     * such as Signal must run where one is registered.
     */
    public static final Controller getCurrentContext() {
        Controller context = ControllerRegistry.getCurrent();
        if(context == null) {
            Intrinsics.throwNpe();
        }

        return context;
    }

    public static final long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Both calendars use English locale rules; this one fixes the zone to GMT, while
     * getLocalCalendar uses the default zone.
     */
    public static final MillisCalendar getGmtCalendar() {
        return new MillisCalendar((Calendar)(new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH)));
    }

    public static final MillisCalendar getLocalCalendar() {
        return new MillisCalendar((Calendar)(new GregorianCalendar(Locale.ENGLISH)));
    }
}
