/*
 * Holds the StageView it belongs to together with activated and deactivated signals, both created
 * in the constructor. update is empty here, and StageView.dispose calls it before dropping the
 * hub.
 */
package rs.lib.view;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

public class EventHub {
	private StageView host;
	private Signal<Event> activated;
	private Signal<Event> deactivated;
	 
	public EventHub(StageView myHost) {
		Intrinsics.checkParameterIsNotNull(myHost, "myHost");
		this.host = myHost;
		this.activated = new Signal<Event>();
		this.deactivated = new Signal();
		}
	
	   public final Signal<Event> getActivated() {
	      return this.activated;
	   }

	   public final Signal<Event> getDeactivated() {
	      return this.deactivated;
	   }

	   /**
	    * Dispatches deactivated with a null event, so its listeners must accept null.
	    */
	   public void clearDeactivated() {
	      this.deactivated.dispatch((Event)null);
	   }

	   public void update() {
	   }

	
}
