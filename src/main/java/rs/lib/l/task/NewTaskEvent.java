/*
 * Event of type "newTask" that carries a task and reports it as its target by overriding
 * getTargetTask; the task must be non-null and the companion holds no state.
 */
package rs.lib.l.task;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NewTaskEvent extends AsyncTask2 {
   public static final NewTaskEvent.Companion Companion = new NewTaskEvent.Companion((DefaultConstructorMarker)null);
   /**
    * Handed to the base constructor as the event type.
    */
   private static String NAME = "newTask";
   private final Task2 task;

   @Override
   public Task2 getTargetTask() {
      return this.task;
   }

   public NewTaskEvent(Task2 task) {
      super(NAME);
      Intrinsics.checkParameterIsNotNull(task, "task");
      this.task = task;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
