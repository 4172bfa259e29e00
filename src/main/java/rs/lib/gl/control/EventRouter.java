/*
 * Routes a Control to a single Handler, chosen first by the control's exact runtime class name and
 * then by its name field. If neither matches, it falls back to that class's default handler.
 * addHandler fills a map of per-class entries and dispatch reads it. update() discards every
 * registration before calling onReset.
 */
package rs.lib.gl.control;

import java.util.HashMap;

import rs.lib.view.SignalSlots;

public abstract class EventRouter extends SignalSlots {

	private HashMap<String, HandlerEntry> handlersByClass = new HashMap<String, HandlerEntry>();
	
	public static abstract class Handler {
		public abstract void handle(Control c);
	}
	
	/**
	 * Lookup uses the exact class name, so a handler registered for a superclass is not found for
	 * a subclass. A null or unregistered name falls back to the class default, and when nothing
	 * matches no handler runs.
	 */
	public final void dispatch(Control c) {
		String className = c.getClass().getName();
		HandlerEntry entry = handlersByClass.get(className);
		Handler handler = null;
		if (entry != null) {
			String name = c.name;
			if (name != null) {
				HashMap<String, Handler> map = entry.getNamedHandlers();
				if (map != null) handler = map.get(name);
			}
			if (handler == null) handler = entry.getDefaultHandler();	 
		}
		if (handler != null) handler.handle(c);
	}

	@Override
	public void update() {
		handlersByClass.clear();
		// The map is left empty after this, ready for later dispatch or addHandler calls.
		handlersByClass = new HashMap<String, HandlerEntry>(); 
		// Called after the map is replaced, so handlers that onReset registers stay in effect.
		onReset();
	}
	
	protected abstract void onReset();
	
	/**
	 * A null name sets the class's default handler. Registering again for the same class and name
	 * replaces the earlier handler.
	 */
	public final void addHandler(Handler handler, Class<?> targetClass, String name) {
		String className = targetClass.getName();
			
		HandlerEntry entry = handlersByClass.get(className);
		if (entry == null) {
			entry = new HandlerEntry();
			handlersByClass.put(className, entry);
		}
		if (name != null) {
			HashMap<String, Handler> map = entry.getNamedHandlers();
			if (map == null) {
				map = new HashMap<String, Handler>(); 
				entry.setNamedHandlers(map);
			}
			map.put(name, handler);
		}
        else {
        	entry.setDefaultHandler(handler);
        }
	}
	
	private final class HandlerEntry {
		private Handler defaultHandler;
		private HashMap<String, Handler> namedHandlers;
		public final Handler getDefaultHandler() {
			return defaultHandler;
		}
		public final void setDefaultHandler(Handler value) {
			defaultHandler = value;
		}
		public final void setNamedHandlers(HashMap<String, Handler> value) {
			namedHandlers = value;
		}
		public final HashMap<String, Handler> getNamedHandlers() {
			return namedHandlers;
		}
	}
}
