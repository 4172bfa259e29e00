/*
 * Wraps a Runnable so it can be scheduled, cancelled or run at once through a Controller's
 * Deferrer. The constructor takes the given Controller, or else the one registered for the current
 * thread, and keeps that Controller's Deferrer. scheduleStart, scheduleCancel and cancelAndRun
 * each route their work through postNextFrame, so the shared active flag is read and changed on
 * the controller's thread. Active is true while nothing is pending and false while the runner is
 * queued.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.DebugLog;
import rs.lib.util3.CrashReporter;
import rs.lib.util3.DebugFlags;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Deferrer;

public final class DeferredFunction {
    private Deferrer deferrer;
    private final String name;
    private final Function0<Unit> runner;
    private Controller controller;
    private Runnable function;
    private final Controller initialController;
    /**
     * Example: scheduleStart then scheduleCancel in the same frame turn it from true to false,
     * which schedules the runner, and then from false back to true, which cancels it.
     */
    private boolean active;
    private final Exception creationTrace;

    public DeferredFunction(Runnable validate, String myName, Controller controller) {
        super();
        Intrinsics.checkParameterIsNotNull(myName, "myName");
        this.function = validate;
        this.name = myName;
        this.initialController = controller;
        this.runner = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                this.runGuarded();
                return Unit.INSTANCE;
            }

            private final void runGuarded() {
                // Marks the function idle before it runs, so a scheduleStart called from inside
                // the function queues it again.
                active = true;
                // After clearReferences the function is null, so a runner that is still queued
                // only logs and returns.
                if (function == null) {
                    DebugLog.logSevere("myFunction is null, name=" + name + ", skipped");
                    return;
                }

                try {
                    function.run();
                } catch (Exception e) {
                    // Exceptions are rethrown only under the debug flag; otherwise they are
                    // reported with this function's name as a key and do not leave the runner.
                    if (DebugFlags.rethrowErrors) {
                        throw e;
                    }

                    CrashReporter.Companion.setStringKey("name", name);
                    CrashReporter.Companion.logException(e);
                }
            }
        };
        this.controller = this.initialController;
        this.active = true;
        this.creationTrace = new Exception();
        // Without an explicit controller the current thread's registered one is used; a thread
        // with none fails at once with IllegalStateException.
        if (this.controller == null) {
            this.controller = ControllerRegistry.getCurrent();
            if (this.controller == null) {
                throw new IllegalStateException("No threadController found on the current thread");
            }
        }

        Controller currentController = this.controller;
        if (currentController == null) {
            Intrinsics.throwNpe();
        }

        this.deferrer = currentController.getDeferrer();
    }

    public DeferredFunction(Runnable validate, String myName) {
        this(validate, myName, null);
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * After this the schedule methods reach Intrinsics.throwNpe because the controller is null,
     * and a lambda that scheduleStart has already posted returns early.
     */
    public final void clearReferences() {
        this.deferrer = null;
        this.controller = null;
        this.function = null;
    }

    public final void scheduleStart() {
        Controller currentController = this.controller;
        if (currentController == null) {
            Intrinsics.throwNpe();
        }

        currentController.postNextFrame(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                this.execute();
                return Unit.INSTANCE;
            }

            private final void execute() {
                if (controller == null) {
                    return;
                }

                // A second scheduleStart while the runner is still queued finds active false and
                // is ignored, so the runner is scheduled at most once until it runs or is
                // cancelled.
                if (!active) {
                    return;
                }

                active = false;
                if (controller == null) {
                    Intrinsics.throwNpe();
                }

                if (controller.isDisposed()) {
                    return;
                }

                if (deferrer == null) {
                    CrashReporter.Companion.setStringKey("name", name);
                    CrashReporter.Companion.logException(new IllegalStateException("myDeferrer is null"));
                } else {
                    Deferrer currentDeferrer = deferrer;
                    if (currentDeferrer == null) {
                        Intrinsics.throwNpe();
                    }

                    currentDeferrer.schedule(runner, name);
                }
            }
        });
    }

    public final void scheduleCancel() {
        Controller currentController = this.controller;
        if (currentController == null) {
            Intrinsics.throwNpe();
        }

        currentController.postNextFrame(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                this.execute();
                return Unit.INSTANCE;
            }

            private final void execute() {
                if (deferrer == null) {
                    CrashReporter.Companion.setStringKey("name", name);
                    CrashReporter.Companion.logException(new IllegalStateException("cancel.glThread, myDeferrer is null."));
                } else {
                    // Only a pending runner is cancelled; with nothing queued, active is already
                    // true and this returns.
                    if (active) {
                        return;
                    }

                    active = true;
                    Deferrer currentDeferrer = deferrer;
                    if (currentDeferrer == null) {
                        Intrinsics.throwNpe();
                    }

                    currentDeferrer.cancel(runner);
                }
            }
        });
    }

    public final void cancelAndRun() {
        Controller currentController = this.controller;
        if (currentController == null) {
            Intrinsics.throwNpe();
        }

        currentController.postNextFrame(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                this.execute();
                return Unit.INSTANCE;
            }

            private final void execute() {
                // Acts only if a run is pending: the queued runner is removed first so it does not
                // also run later, then it is invoked directly, which sets active back to true.
                if (active) {
                    return;
                }

                Deferrer currentDeferrer = deferrer;
                if (currentDeferrer != null) {
                    currentDeferrer.cancel(runner);
                }

                runner.invoke();
            }
        });
    }
}
