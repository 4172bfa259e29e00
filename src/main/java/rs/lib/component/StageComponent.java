/*
 * Keeps a non-null Stage given at construction and exposes it only to subclasses; update does
 * nothing here and is left for subclasses to override.
 */
package rs.lib.component;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.display.Stage;

public class StageComponent {
	   private final Stage stage;

	   public StageComponent(Stage myStage) {
	      Intrinsics.checkParameterIsNotNull(myStage, "myStage");
	      this.stage = myStage;
	   }

	   protected final Stage getStage() {
	      return this.stage;
	   }

	   public void update() {
	   }
	}
