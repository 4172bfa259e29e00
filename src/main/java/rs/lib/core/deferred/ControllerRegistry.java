/*
 * Maps thread ids to Controllers so code can find the controller for the thread it runs on.
 * register and unregister key by Thread.getId, and a second register for the same thread replaces
 * the earlier controller. getCurrent looks up the calling thread and returns null when nothing is
 * registered, so getDeferrer then throws a NullPointerException.
 */
package rs.lib.core.deferred;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class ControllerRegistry {
   public static final ControllerRegistry instance = new ControllerRegistry();
   /**
    * A HashMap is not thread-safe, so every read and write of it goes through lock.
    */
   private static final HashMap<Long, Controller> controllers;
   private static final Object lock;

   private ControllerRegistry() {
   }

   public static final Controller getCurrent() {
      ControllerRegistry registry = instance;
      Thread thread = Thread.currentThread();
      Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
      return registry.getController(thread);
   }

   public static final void register(Controller controller, Thread thread) {
      Intrinsics.checkParameterIsNotNull(controller, "controller");
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      synchronized (lock) {
         Controller old = controllers.put(thread.getId(), controller);
      }
   }

   public static final Deferrer getDeferrer() {
      return getCurrent().getDeferrer();
   }

   public final Controller getController(Thread thread) {
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      return this.getControllerById(thread.getId());
   }

   public final Controller getControllerById(long id) {
      synchronized (lock) {
         return controllers.get(id);
      }
   }

   public static final void unregister(Thread thread) {
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      synchronized (lock) {
         controllers.remove(thread.getId());
      }
   }

   static {
      controllers = new HashMap();
      lock = new Object();
   }
}
