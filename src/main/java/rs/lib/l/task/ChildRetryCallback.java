/*
 * Passes the retry-or-finish answer given on a parent's re-dispatched error event straight to the
 * callback of the child error event it came from; a missing child callback raises a
 * NullPointerException.
 */
package rs.lib.l.task;

import kotlin.jvm.internal.Intrinsics;

public final class ChildRetryCallback implements AsyncTask2.CompletionCallback {
   final AsyncTask2 childEvent;

   ChildRetryCallback(AsyncTask2 childEvent) {
      this.childEvent = childEvent;
   }

   @Override
   public void onCompleted(boolean retry, boolean retryFlag) {
      AsyncTask2.CompletionCallback callback = this.childEvent.getCallback();
      if(callback == null) {
         Intrinsics.throwNpe();
      }

      callback.onCompleted(retry, retryFlag);
   }
}
