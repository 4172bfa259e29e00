/*
 * Pairs a non-null Stage, fixed at construction and visible only to subclasses, with an onChange
 * signal created empty; no code in this class dispatches that signal.
 */
package rs.lib.display;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

public class StageHolder {
	   private final Stage stage;
	   private Signal<Event> onChange;
	
	   public StageHolder(Stage myStage) {
	      Intrinsics.checkParameterIsNotNull(myStage, "myStage");
	      this.stage = myStage;
	      this.onChange = new Signal();
	   }

	   protected final Stage getStage() {
	      return this.stage;
	   }

	   public final Signal<Event> getOnChange() {
	      return this.onChange;
	   }
	}
