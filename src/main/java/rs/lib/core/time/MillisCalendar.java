/*
 * Wraps a java.util.Calendar so time is set and read as epoch milliseconds, and single fields are
 * read and written by Calendar field constants such as Calendar.YEAR. Every call goes straight to
 * the calendar passed in, so whoever else holds that calendar shares its state.
 */
package rs.lib.core.time;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;

public final class MillisCalendar {
   public static final MillisCalendar.Companion companion = new MillisCalendar.Companion((DefaultConstructorMarker)null);
   private final Calendar calendar;

   public MillisCalendar(Calendar nativeCalendar) {
      Intrinsics.checkParameterIsNotNull(nativeCalendar, "nativeCalendar");
      this.calendar = nativeCalendar;
   }

   public final void setMillis(long millis) {
      this.calendar.setTimeInMillis(millis);
   }

   public final long getMillis() {
      return this.calendar.getTimeInMillis();
   }

   public final int getField(int field) {
      return this.calendar.get(field);
   }

   public final void setField(int field, int value) {
      this.calendar.set(field, value);
   }

   public final void clear() {
      this.calendar.clear();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
