/*
 * Per-stage view state: the stage, a display level with its scale factor, a changed signal, an
 * optional SignalSlots owner and an EventHub made by the overridable createEventHub. The level
 * starts at 2 with a scale of 1.0, and applyLevel resets the scale from the DPI table. dispose
 * drops the stage and the hub, and the parameter getters and applyScheme only return defaults
 * here.
 */
package rs.lib.view;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import rs.lib.util3.DpiScaleFactor;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.signal.Signal;

public class StageView {
	private SignalSlots owner;
	private Signal<Event> changed;
	private EventHub eventHub;
	private Stage stage;
	private int level;
	private float scaleFactor;
	
	   /**
	    * createEventHub is called from this constructor, so a subclass override runs before that
	    * subclass's own fields are initialised.
	    */
	   public StageView(Stage stage) {
	      Intrinsics.checkParameterIsNotNull(stage, "stage");
	      this.level = 2;
	      this.scaleFactor = 1.0F;
	      this.changed = new Signal();
	      this.stage = stage;
	      this.eventHub = this.createEventHub();
	   }

	   /**
	    * Stores only the level; unlike applyLevel, it leaves scaleFactor unchanged.
	    */
	   public final void setLevel(int level) {
	      this.level = level;
	   }

	   public final void setScaleFactor(float scaleFactor) {
	      this.scaleFactor = scaleFactor;
	   }

	   public final float getScaleFactor() {
	      return this.scaleFactor;
	   }

	   public final void setOwner(SignalSlots owner) {
	      this.owner = owner;
	   }

	   public final SignalSlots getOwner() {
	      return this.owner;
	   }

	   public final Signal<Event> getChanged() {
	      return this.changed;
	   }

	   public final EventHub getEventHub() {
	      return this.eventHub;
	   }

	   protected EventHub createEventHub() {
	      return new EventHub(this);
	   }

	   /**
	    * After dispose, getEventHub returns null. A second dispose reaches Intrinsics.throwNpe() because the hub
	    * is already gone.
	    */
	   public void dispose() {
	      this.stage = (Stage)null;
	      EventHub hub = this.eventHub;
	      if(hub == null) {
	         Intrinsics.throwNpe();
	      }

	      hub.update();
	      this.eventHub = (EventHub)null;
	   }

	   /**
	    * The level indexes the DpiScaleFactor scales array, so a level outside that array throws
	    * ArrayIndexOutOfBoundsException.
	    */
	   public void applyLevel(int level) {
	      this.level = level;
	      this.scaleFactor = DpiScaleFactor.Companion.getScales()[level];
	   }

	   /**
	    * Validates what was invalidated since the last frame. The renderer calls it once per frame,
	    * before the transforms are updated; a manager of controls lays them out here.
	    */
	   public void validate() {
	   }

	   /**
	    * Dispatches changed with a null event, so its listeners must accept null.
	    */
	   public void clearChanged() {
	      this.changed.dispatch((Event)null);
	   }

	   /**
	    * The default ignores the key and returns 0; getFloatParam and getParam below likewise
	    * return 0.0 and null.
	    */
	   public int getIntParam(String key) {
	      Intrinsics.checkParameterIsNotNull(key, "key");
	      return 0;
	   }

	   /**
	    * Only checks that scheme is non-null; it reads none of its entries.
	    */
	   public void applyScheme(HashMap<String, Object> scheme) {
	      Intrinsics.checkParameterIsNotNull(scheme, "scheme");
	   }

	   public float getFloatParam(String key) {
	      Intrinsics.checkParameterIsNotNull(key, "key");
	      return 0.0F;
	   }

	   public Object getParam(String key) {
	      Intrinsics.checkParameterIsNotNull(key, "key");
	      return null;
	   }
}
