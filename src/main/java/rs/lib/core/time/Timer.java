/*
 * Fires a limited or endless tick on the Controller captured at construction, dispatching a null
 * Event to eventDispatcher on each tick. start posts the tick after delay. Each fire counts, stops
 * once repeatCount ticks are reached, dispatches, and posts itself again while still running. stop
 * cancels the pending post and resets count, and setDelay on a running timer restarts the wait.
 */
package rs.lib.core.time;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.util3.CrashReporter;
import rs.lib.util3.Platform;
import rs.lib.event.Event;
import rs.lib.signal.Signal;
import rs.lib.core.deferred.Controller;

public final class Timer {
   public static final Timer.Companion companion = new Timer.Companion((DefaultConstructorMarker)null);
   private final Function0<Unit> tick;
   private boolean running;
   private long delay;
   /**
    * Nonzero makes start set count back to 0; it starts equal to repeatCount.
    */
   private int resetOnStart;
   /**
    * Only read by getRepeatLimit; fire compares against the constructor's repeatCount.
    */
   private int repeatLimit;
   private int count;
   private String name;
   private Signal<Event> eventDispatcher = new Signal<Event>();
   /**
    * Set on each start and not cleared by stop, so getElapsed measures from the last start.
    */
   private long startTime;
   private final Controller controller;

   public Timer(long delay) {
      this(delay, 0);
   }

   public Timer(long delay, int repeatCount) {
      if ((double) delay > 9.223372036854776E18D) {
         CrashReporter.Companion.setLongKey("delay", delay);
         CrashReporter.Companion.logException((Exception)(new IllegalStateException("RsTimer(), delay is too big, , shrinked")));
         delay = Long.MAX_VALUE;
      }

      // Captured once; every later post and cancel uses this controller, whichever thread calls
      // start.
      this.controller = Platform.getCurrentContext();
      this.running = false;
      this.delay = delay;
      this.resetOnStart = repeatCount;
      this.repeatLimit = repeatCount;
      this.tick = new Function0<Unit>() {
         public Unit invoke() {
            this.onTick();
            return Unit.INSTANCE;
         }

         public void onTick() {
            // Off the controller's thread the tick is posted to that thread rather than fired
            // here, so it waits without counting.
            if (Timer.this.controller.isCurrentThread()) {
               this.fire();
            } else {
               Timer.this.controller.post(this);
            }

         }

         private final void fire() {
            if (Timer.this.isRunning()) {
               Timer timer = Timer.this;
               timer.count = timer.getCount() + 1;
               // Example: with repeatCount 3 the third fire makes count 3 and stops before
               // dispatching, so no further tick is posted; with 0 it repeats until stopped.
               if (repeatCount != 0 && Timer.this.getCount() >= repeatCount) {
                  Timer.this.stop();
               }

               Timer.this.getEventDispatcher().dispatch((Event)null);
               if (Timer.this.isRunning()) {
            	   Controller controller = Timer.this.controller;
                  // Reposts this same object, which is tick, so stop's cancelPost(tick) withdraws
                  // it.
                  controller.postDelayed(this, Timer.this.delay);
               }
            }
         }
      };
   }

   public final long getDelay() {
      return this.delay;
   }

   public final void setDelay(long value) {
      if (this.delay != value) {
         if ((double)value > 9.223372036854776E18D) {
            CrashReporter.Companion.setLongKey("delay", value);
            CrashReporter.Companion.logException((Exception)(new IllegalStateException("RsTimer.setDelay(), delay is too big, shrinked")));
            value = Long.MAX_VALUE;
         }

         // Stop and start apply the new delay from now and also reset count and startTime.
         if (this.running) {
            this.stop();
            this.delay = value;
            this.start();
         } else {
            this.delay = value;
         }
      }
   }

   public final long getElapsed() {
      return Platform.getTimeMillis() - this.startTime;
   }

   public final int getRepeatLimit() {
      return this.repeatLimit;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final Signal<Event> getEventDispatcher() {
      return this.eventDispatcher;
   }

   public final void setResetOnStart(int value) {
      this.resetOnStart = value;
   }

   public final int getCount() {
      return this.count;
   }

   public final boolean isRunning() {
      return this.running;
   }

   public final void start() {
      if (!this.running) {
         if (this.resetOnStart != 0) {
            this.count = 0;
         }

         this.running = true;
         this.startTime = Platform.getTimeMillis();
         this.controller.postDelayed(this.tick, this.delay);
      }
   }

   public final void stop() {
      if (this.running) {
         this.running = false;
         // With running cleared, a tick already on its way does nothing in fire.
         this.controller.cancelPost(this.tick);
         this.count = 0;
      }

   }

   public final void cancel() {
      this.stop();
   }

   /**
    * Acts only on a change, so setting the current state again keeps the pending wait.
    */
   public final void setRunning(boolean value) {
      if (this.running != value) {
         if (value) {
            this.start();
         } else {
            this.stop();
         }

      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
