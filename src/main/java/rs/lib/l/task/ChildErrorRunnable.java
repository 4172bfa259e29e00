/*
 * Relays one parent event's outcome to a child event: when run, it copies the parent's flag onto
 * the child first, so the flag is already set when the child's pending response completes.
 */
package rs.lib.l.task;

import rs.lib.core.RsRunnable;

/**
 * Runs when a parent's relayed error event completes: passes the parent's flag on to the child's
 * error event and releases the response the parent held on it.
 */
final class ChildErrorRunnable implements RsRunnable {
   private final AsyncTask2 event;
   private final AsyncTask2 childEvent;

   ChildErrorRunnable(AsyncTask2 event, AsyncTask2 childEvent) {
      this.event = event;
      this.childEvent = childEvent;
   }

   @Override
   public void run() {
      // Only a set flag is copied; an unflagged parent leaves the child's flag as it was.
      if(this.event.isFlagged()) {
         this.childEvent.markFlagged();
      }

      this.childEvent.completePendingResponse();
   }
}
