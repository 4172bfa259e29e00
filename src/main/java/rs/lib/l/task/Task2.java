/*
 * Base for a unit of work that moves through start, optional progress, and finish by done(),
 * cancel() or errorFinish(), dispatching an AsyncTask2 event on a signal at each step. Subclasses
 * supply doStart and may hook doNeed, doCancel, doFinish, doRetry and doDispose. The flags
 * isRunning, isFinished and isCancelled plus the stored error are the state that the lifecycle
 * methods read and update. start and cancel must run on the thread whose controller was captured
 * at construction. Errors the user may retry are handed to listeners with a callback that chooses
 * between retry and finish, and tasks can be linked into a parent/child tree.
 */
package rs.lib.l.task;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import rs.lib.LibException;
import rs.lib.util3.CrashReporter;
import rs.lib.util3.DebugFlags;
import rs.lib.util3.Logger;
import rs.lib.util3.Platform;
import rs.lib.core.RsRunnable;
import rs.lib.core.deferred.Controller;
import rs.lib.event.Event;
import rs.lib.signal.Signal;

public abstract class Task2 {
   public static final Task2.Companion Companion = new Task2.Companion((DefaultConstructorMarker)null);
   private static final String LOG_TAG = "Task";
   /**
    * Shared counter; each new task takes its current value as uin and advances it, so the first
    * task gets 0.
    */
   private static int ourUin;
   /**
    * When true, start logs the task and finish logs the milliseconds elapsed since startMs.
    */
   public static boolean BENCH_ALL_TASKS_TIME;
   /**
    * Attached to both error events and finish events. An answer of retry with an error still
    * stored calls retry(retryFlag); retry after the error was already cleared is logged and
    * ignored; any other answer finishes the task.
    */
   private final AsyncTask2.CompletionCallback myErrorRetryCallback = (AsyncTask2.CompletionCallback)(new AsyncTask2.CompletionCallback() {
      @Override
      public void onCompleted(boolean retry, boolean retryFlag) {
         if(retry) {
            if(Task2.this.getError() == null) {
               Logger.debug("Task.retry() skipped, task=" + Task2.this);
               return;
            }

            Task2.this.retry(retryFlag);
         } else {
            Task2.this.finish();
         }

      }
   });
   private boolean progressable = true;
   private String name;
   private String myLabel;
   private boolean isRunning;
   private boolean isCancelled;
   private boolean isFinished;
   /**
    * Snapshot of getNeed taken in start; it decides whether doStart and doFinish run.
    */
   private boolean myIsNeed = true;
   /**
    * True only while start() runs doStart and the start signal; finish and dispose check it.
    */
   private boolean myIsInsideStart;
   private boolean myIsDisposePending;
   private boolean myIsDisposed;
   private int units;
   private int totalUnits;
   private LibException error;
   private AsyncTask2 errorEvent;
   private Task2 parent;
   /**
    * Records the stack at construction, so logs can show where the task was created.
    */
   private Exception constructionStack = new Exception();
   private boolean userCanRetryAfterError;
   private boolean userCanCancel;
   /**
    * Captured from the constructing thread's context; start and cancel call checkThread on it.
    */
   private Controller threadController = Platform.getCurrentContext();
   private int uin = Task2.ourUin++;
   private long startMs;
   private List<Task2> myChildren = (List<Task2>)new ArrayList<Task2>();
   public Signal<Event> onErrorSignal = new Signal<>();
   public Signal<Event> onStartSignal = new Signal<>();
   public Signal<Event> onProgressSignal = new Signal<>();
   public Signal<Event> onLabelChangeSignal = new Signal<>();
   public Signal<Event> onFinishSignal = new Signal<>();
   /**
    * Called in finish before onFinishSignal is dispatched.
    */
   public Task2.OnFinishCallback onFinishCallback;
   public static String SUCCESSIVE = "successive";
   public static String PARALLEL = "parallel";

   public final boolean getNeed() {
      // While running, returns the value fixed at start; otherwise asks doNeed again, so the
      // answer can change between runs.
      return this.isRunning?this.myIsNeed:this.doNeed();
   }

   public final String getLabel() {
      return this.myLabel;
   }

   public final void setLabel(String label) {
      // Compares references, so a distinct String with the same text still counts as a change and
      // dispatches the label event.
      if(this.myLabel != label) {
         this.myLabel = label;
         AsyncTask2 event = new AsyncTask2(AsyncTask2.Companion.getLabelChangeEvent());
         event.setTarget(this);
         this.onLabelChangeSignal.dispatch(event);
      }

   }

   public final boolean isStarted() {
      // A finished task still counts as started.
      return this.isRunning || this.isFinished;
   }

   public final boolean isSuccess() {
      // True only once finished with no stored error and no cancel; a running task is never a
      // success.
      return this.isFinished && this.error == null && !this.isCancelled;
   }

   protected abstract void doStart();

   protected final void doProgress(float units, float totalUnits) {
   }

   protected boolean doNeed() {
      return true;
   }

   public final List<Task2> getChildren() {
      return this.myChildren;
   }

   public final Exception getConstructionStack() {
      return this.constructionStack;
   }

   public final void setConstructionStack(Exception constructionStack) {
      this.constructionStack = constructionStack;
   }

   public final boolean getUserCanRetryAfterError() {
      return this.userCanRetryAfterError;
   }

   public final void setUserCanRetryAfterError(boolean userCanRetryAfterError) {
      this.userCanRetryAfterError = userCanRetryAfterError;
   }

   public final boolean getUserCanCancel() {
      return this.userCanCancel;
   }

   public final void setUserCanCancel(boolean userCanCancel) {
      this.userCanCancel = userCanCancel;
   }

   public final boolean getProgressable() {
      return this.progressable;
   }

   public final void setProgressable(boolean progressable) {
      this.progressable = progressable;
   }

   public final Controller getThreadController() {
      return this.threadController;
   }

   protected final void setThreadController(Controller threadController) {
      Intrinsics.checkParameterIsNotNull(threadController, "<set-?>");
      this.threadController = threadController;
   }

   public final int getUin() {
      return this.uin;
   }

   protected final void setUin(int uin) {
      this.uin = uin;
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      this.name = name;
   }

   protected final String getMyLabel() {
      return this.myLabel;
   }

   protected final void setMyLabel(String myLabel) {
      this.myLabel = myLabel;
   }

   public final boolean isRunning() {
      return this.isRunning;
   }

   protected final void setRunning(boolean isRunning) {
      this.isRunning = isRunning;
   }

   public final boolean isCancelled() {
      return this.isCancelled;
   }

   protected final void setCancelled(boolean isCancelled) {
      this.isCancelled = isCancelled;
   }

   public final boolean isFinished() {
      return this.isFinished;
   }

   protected final void setFinished(boolean isFinished) {
      this.isFinished = isFinished;
   }

   protected final boolean getMyIsNeed() {
      return this.myIsNeed;
   }

   protected final void setMyIsNeed(boolean myIsNeed) {
      this.myIsNeed = myIsNeed;
   }

   protected final boolean getMyIsDisposed() {
      return this.myIsDisposed;
   }

   protected final void setMyIsDisposed(boolean myIsDisposed) {
      this.myIsDisposed = myIsDisposed;
   }

   public final int getUnits() {
      return this.units;
   }

   protected final void setUnits(int units) {
      this.units = units;
   }

   public final int getTotalUnits() {
      return this.totalUnits;
   }

   protected final void setTotalUnits(int totalUnits) {
      this.totalUnits = totalUnits;
   }

   public final LibException getError() {
      return this.error;
   }

   protected final void setError(LibException error) {
      this.error = error;
   }

   public final AsyncTask2 getErrorEvent() {
      return this.errorEvent;
   }

   protected final void setErrorEvent(AsyncTask2 errorEvent) {
      this.errorEvent = errorEvent;
   }

   public final Task2 getParent() {
      return this.parent;
   }

   public final long getStartMs() {
      return this.startMs;
   }

   public final void dispose() {
      // A running task is cancelled first, which also finishes it and fires the finish signal.
      if(this.isRunning) {
         this.cancel();
      }

      // Disposal requested from inside start() is deferred until start() returns.
      if(this.myIsInsideStart) {
         this.myIsDisposePending = true;
      } else {
         this.disposeImpl();
      }

   }

   private final void disposeImpl() {
      boolean disposed = this.myIsDisposed;
      // A second dispose throws only when debug checks are on; otherwise doDispose runs again.
      if(disposed && DebugFlags.checksEnabled) {
         throw new RuntimeException("task is already disposed, this=" + this);
      } else {
         this.myIsDisposed = true;
         this.doDispose();
         // The child list is only emptied here; the children themselves are not disposed.
         this.myChildren.clear();
         this.parent = (Task2)null;
      }
   }

   protected void doCancel() {
   }

   protected void doDispose() {
   }

   public final void errorFinish(LibException error) {
      Intrinsics.checkParameterIsNotNull(error, "error");
      // Stored before processError so listeners that read getError see it.
      this.error = error;
      this.processError((Exception)error);
   }

   protected final void processError(Exception error) {
      Intrinsics.checkParameterIsNotNull(error, "error");
      // Without retry permission the task finishes at once and no error event is sent.
      if(!this.userCanRetryAfterError) {
         this.finish();
      } else {
         // With no error listener the task finishes here, but the error event is still built and
         // dispatched below.
         if(!this.onErrorSignal.hasListeners()) {
            this.finish();
         }

         final AsyncTask2 event = new AsyncTask2(AsyncTask2.Companion.getErrorEvent());
         event.setCompletion((RsRunnable)(new RsRunnable() {
            @Override
            public void run() {
               // Unless a listener flagged the event, its completion finishes a task that is still
               // running; a flagged event leaves the task running until the callback answers.
               if(!event.isFlagged() && Task2.this.isRunning()) {
                  Task2.this.finish();
               }

            }
         }));
         event.setTarget(this);
         event.setCallback(this.myErrorRetryCallback);
         // Kept for getErrorEvent until retry or the next error replaces it.
         this.errorEvent = event;
         this.onErrorSignal.dispatch((Event)event);
      }

   }

   public final void retry(boolean retryFlag) {
      // Puts the task back into the running state without calling doStart or firing the start
      // signal; isCancelled is left unchanged.
      this.error = (LibException)null;
      this.errorEvent = (AsyncTask2)null;
      this.isRunning = true;
      this.isFinished = false;
      this.doRetry(retryFlag);
   }

   protected void doRetry(boolean retryFlag) {
   }

   public final void start() {
      // A task is started on its own thread only.
      this.threadController.checkThread();
      if(BENCH_ALL_TASKS_TIME) {
         Logger.debug("Task.start(), " + this);
      }

      // Used by the bench log in finish to measure run time.
      this.startMs = Platform.getTimeMillis();
      // Resets per-run state, so a finished task can be started again.
      this.error = (LibException)null;
      this.isCancelled = false;
      if(this.isFinished) {
         this.isFinished = false;
      }

      // isRunning is normally false here, so this asks doNeed; a start while already running keeps
      // the earlier value.
      this.myIsNeed = this.getNeed();
      this.isRunning = true;
      this.myIsInsideStart = true;
      if(this.myIsNeed) {
         this.doStart();
      }

      // If doStart finished synchronously, finish has already fired the start signal and cleared
      // isRunning, so start is never signalled twice.
      if(this.isRunning) {
         AsyncTask2 event = new AsyncTask2(AsyncTask2.Companion.getStartEvent());
         event.setTarget(this);
         this.onStartSignal.dispatch((Event)event);
      }

      this.myIsInsideStart = false;
      // A task that is not needed finishes right away.
      if(!this.myIsNeed) {
         this.finish();
      }

      // Runs a dispose that was requested during doStart, after any finish above.
      if(this.myIsDisposePending) {
         this.disposeImpl();
      }

   }

   /**
    * Example: progress(3, 10) stores 3 and 10 and dispatches a progress event carrying 3 as
    * progress and 10 as total.
    */
   public final void progress(int units, int totalUnits) {
      this.units = units;
      this.totalUnits = totalUnits;
      this.doProgress((float)units, (float)totalUnits);
      AsyncTask2 event = new AsyncTask2(AsyncTask2.Companion.getProgressEvent());
      event.setTarget(this);
      event.setProgress(units);
      event.setTotal(totalUnits);
      this.onProgressSignal.dispatch((Event)event);
   }

   public final void cancel() {
      this.threadController.checkThread();
      // Repeated cancels do nothing; cancelling a task that is not running only sets the flag and
      // does not finish it.
      if(!this.isCancelled) {
         this.isCancelled = true;
         if(this.isRunning) {
            // doCancel runs before finish, and isCancelled is already true when finish checks it.
            this.doCancel();
            this.finish();
         }

      }
   }

   public final void done() {
      // The error is cleared first, so a task that ends through done() is never left holding an
      // error.
      this.error = (LibException)null;
      if(this.isFinished) {
         CrashReporter.Companion.logException((Exception)(new IllegalStateException("Task.done() skipped because of myIsFinished==true, task=" + this)));
      } else {
         // Cancelled but not yet finished means it was cancelled before it ran: the call is
         // logged, yet finish still succeeds because isCancelled is true.
         if(this.isCancelled) {
            CrashReporter.Companion.logException((Exception)(new IllegalStateException("Task.done(), unexpected call, the task is already cancelled, task: " + this.toString())));
         }

         this.finish();
      }
   }

   protected final void finish() {
      // A repeated finish is reported to the crash reporter instead of throwing.
      if(this.isFinished) {
         CrashReporter.Reporter reporter = CrashReporter.Companion;
         String message = "Task.finish(), already finished, name=" + this.name;
         reporter.logException((Exception)(new IllegalStateException(message)));
      } else {
         // Finishing from inside doStart fires the start signal first, so listeners always see
         // start before finish.
         if(this.myIsInsideStart) {
            String type = AsyncTask2.Companion.getStartEvent();
            AsyncTask2 startEvent = new AsyncTask2(type);
            startEvent.setTarget(this);
            this.onStartSignal.dispatch((Event)startEvent);
         }

         // Set before the running check, so even the not-started branch leaves the task marked
         // finished.
         this.isFinished = true;
         if(this.isRunning || this.isCancelled) {
            this.isRunning = false;
            String type = AsyncTask2.Companion.getFinishEvent();
            AsyncTask2 finishEvent = new AsyncTask2(type);
            finishEvent.setTarget(this);
            // A finish listener can also answer through this callback; a retry then goes ahead
            // only if an error is still stored.
            finishEvent.setCallback(this.myErrorRetryCallback);
            // doFinish runs only for tasks that were needed at start.
            if(this.myIsNeed) {
               this.doFinish(finishEvent);
            }

            if(BENCH_ALL_TASKS_TIME) {
               Logger.debug("Task.finish() " + this + ", time=" + (Platform.getTimeMillis() - this.startMs));
            }

            if(this.onFinishCallback != null) {
               Task2.OnFinishCallback callback = this.onFinishCallback;
               if(callback == null) {
                  Intrinsics.throwNpe();
               }

               callback.onFinish(finishEvent);
            }

            this.onFinishSignal.dispatch((Event)finishEvent);
         } else {
            CrashReporter.Reporter reporter = CrashReporter.Companion;
            StringBuilder builder = (new StringBuilder()).append("Task.finish(), Task has not been started or started for the second time, name=");
            String name = this.name;
            if(name == null) {
               name = this.toString();
            }

            String message = builder.append(name).toString();
            reporter.logException((Exception)(new IllegalStateException(message)));
         }
      }

   }

   protected void doFinish(AsyncTask2 e) {
      Intrinsics.checkParameterIsNotNull(e, "e");
   }

   // Re-dispatches a child's error as this task's own error event.
   protected final void retranslateOnError(AsyncTask2 childEvent) {
      Intrinsics.checkParameterIsNotNull(childEvent, "childEvent");
      // The child event's pending count goes up by one while this task's error event is out.
      childEvent.setPendingCount(childEvent.getPendingCount() + 1);
      AsyncTask2 event = new AsyncTask2(AsyncTask2.Companion.getErrorEvent());
      // Takes the child task's error, so this task reports it through getError.
      this.error = childEvent.getTargetTask().error;
      this.errorEvent = event;
      event.setTarget(this);
      // Answers given on this event are forwarded to the child event's callback.
      event.setCallback((AsyncTask2.CompletionCallback)(new ChildRetryCallback(childEvent)));
      event.setCompletion((RsRunnable)(new ChildErrorRunnable(event, childEvent)));
      this.onErrorSignal.dispatch((Event)event);
   }

   protected void log(String message, Object... args) {
      Intrinsics.checkParameterIsNotNull(message, "message");
      Intrinsics.checkParameterIsNotNull(args, "args");
   }

   public final boolean hasName() {
      return this.name != null;
   }

   /**
    * No duplicate check: adding the same task twice lists it twice, and its parent link is
    * overwritten without removing it from any earlier parent's list.
    */
   public final void addChild(Task2 task) {
      Intrinsics.checkParameterIsNotNull(task, "task");
      this.myChildren.add(task);
      task.parent = this;
   }

   public final void removeChild(Task2 child) {
      // null is ignored; a child not in the list is logged, and its parent link is cleared either
      // way.
      if(child != null) {
         if(!this.myChildren.remove(child)) {
            CrashReporter.Companion.logException((Exception)(new IllegalStateException("child not found, parent=" + this + ", child=" + child)));
         }

         child.parent = (Task2)null;
      }
   }

   @Override
   public String toString() {
      String name = this.name;
      // Falls back to Object.toString when no name is set.
      return name == null?super.toString():name;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   /**
    * Receives the finish event before the finish signal's listeners do.
    */
   public interface OnFinishCallback {
      void onFinish(AsyncTask2 event);
   }
}
