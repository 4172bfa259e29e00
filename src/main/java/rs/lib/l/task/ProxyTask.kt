/*
 * Wraps a task that lives on another thread controller and mirrors its lifecycle on this task's
 * own controller. The target is either given directly, built once from a TaskBuilder, or replaced
 * by a plain runnable. doStart posts to the target's controller and attaches four listeners there,
 * and each listener re-posts onto this task's threadController. doFinish detaches those listeners
 * on the target's controller and then drops the controller reference.
 */
package rs.lib.l.task

import rs.lib.util3.CrashReporter
import rs.lib.core.RsRunnable
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.core.deferred.Controller

/**
 * Runs a target task on the target's thread controller and relays its events to this task's thread.
 */
class ProxyTask : Task2 {
    var target: Task2? = null
        private set
    private var targetThreadController: Controller? = null
    var autoFinish = true
    private var taskBuilder: TaskBuilder? = null
    private var runnable: RsRunnable? = null

    constructor(targetThreadController: Controller, targetTaskBuilder: TaskBuilder) : super() {
        this.targetThreadController = targetThreadController
        this.taskBuilder = targetTaskBuilder
    }

    constructor(targetThreadController: Controller, runnable: RsRunnable) : super() {
        this.targetThreadController = targetThreadController
        this.runnable = runnable
    }

    constructor(target: Task2, name: String) : this(target) {
        this.name = name
    }

    /**
     * Rejects a null target or one without a controller, so doStart has a controller to post to.
     */
    constructor(target: Task2?) : super() {
        if (target == null) {
            throw RuntimeException("target is null")
        }
        this.target = target
        this.targetThreadController = target.threadController
        if (this.targetThreadController == null) {
            throw IllegalStateException("myTargetThreadController is null")
        }
    }

    override fun doStart() {
        if (isFinished) {
            throw IllegalStateException("Already finished")
        }
        val h = this.targetThreadController
        if (h == null) {
            CrashReporter.Companion.setBooleanKey("running", isRunning)
            CrashReporter.Companion.setBooleanKey("finished", isFinished)
            CrashReporter.Companion.setStringKey("name", name)
            throw IllegalStateException("myTargetThreadController is null")
        }
        // Everything that touches the target runs on the target's controller. Results reach this
        // task only through posts to its own threadController.
        h.postNextFrame {
            // If this task's own controller is disposed at this point, the proxy cancels instead of
            // touching the target.
            if (threadController.isDisposed) {
                cancel()
                return@postNextFrame
            }

            if (isCancelled) return@postNextFrame

            val r = runnable
            // With a runnable there is no target. The runnable runs on the target thread, and the
            // proxy then finishes with done on its own thread, unless it has already stopped.
            if (r != null) {
                r.run()
                threadController.post {
                    if (!isRunning) return@post
                    done()
                }
                return@postNextFrame
            }

            val b = taskBuilder
            if (b != null) {
                // The builder is used only while no target exists, so the target is never silently
                // replaced.
                if (target != null) {
                    throw IllegalStateException("myTarget is not null")
                }
                target = b.build()
            }

            val t = target ?: throw NullPointerException("target is null")
            // A target that has already finished sends no more signals, so its outcome is read
            // directly. Cancelled maps to cancel, a stored error to errorFinish, and otherwise
            // done.
            if (t.isFinished) {
                threadController.post {
                    if (!isRunning) return@post
                    if (t.isCancelled) {
                        cancel()
                        return@post
                    }

                    val error = target!!.error
                    if (error != null) {
                        errorFinish(error)
                    } else {
                        done()
                    }
                }
                return@postNextFrame
            }
            // Listeners are attached before the target is started, so its first signals reach the
            // proxy. A target that is already running is left running, not restarted.
            t.onStartSignal.add(this.startListener)
            t.onProgressSignal.add(this.progressListener)
            t.onErrorSignal.add(this.errorListener)
            t.onFinishSignal.add(this.finishListener)
            if (!t.isRunning) {
                t.start()
            }
        }
    }

    override fun doCancel() {
        if (target == null) return
        // Cancellation is forwarded on the target's thread, and only while the target is still
        // running.
        targetThreadController!!.postNextFrame {
            if (!target!!.isRunning) return@postNextFrame
            target!!.cancel()
        }
    }

    override fun doFinish(e: AsyncTask2) {
        val h = this.targetThreadController ?: throw RuntimeException("myTargetThreadController is null, myTarget=" + target!!)
        // Listeners are removed on the target's controller, the same place they were added.
        h.post {
            val t = target ?: return@post
            t.onStartSignal.remove(this.startListener)
            t.onProgressSignal.remove(this.progressListener)
            t.onErrorSignal.remove(this.errorListener)
            t.onFinishSignal.remove(this.finishListener)
        }

        this.targetThreadController = null
    }

    /**
     * When the target starts, the proxy starts too, but only if it is neither finished nor already
     * running.
     */
    private val startListener = EventListener<Event>{
        if (threadController.isDisposed) return@EventListener
        threadController.postNextFrame {
            if (isFinished) return@postNextFrame
            if (!isRunning) {
                start()
            }
        }
    }

    private val progressListener = EventListener<Event>{ event ->
        val b = event as AsyncTask2
        // Progress is relayed unless this controller is disposed, and dropped once the proxy stops
        // running.
        if (!threadController.isDisposed) {
            threadController.postNextFrame {
                if (!isRunning) return@postNextFrame
                progress(b.progress, b.total)
            }
        }
    }

    // Re-dispatches the target's error on this task's thread and passes the response back to the target's event.
    private val errorListener = EventListener<Event> { event ->
        val b = event as AsyncTask2?
        if (!threadController.isDisposed) {
            // Taking a pending response holds back the target event's completion until the proxy's
            // own error event completes. The matching completePendingResponse then runs on the
            // target's thread.
            b!!.pendingCount++
            threadController.postNextFrame {
                val e = AsyncTask2(AsyncTask2.errorEvent)
                e.target = this
                // The proxy takes on the target's error, so errorFinish or a resume callback works
                // on the same value.
                error = target!!.error
                errorEvent = e
                e.completion = object : RsRunnable {
                    override fun run() {
                        // The flag is read on the proxy thread and copied onto the target's event
                        // on the target thread, before the pending response is released.
                        val f = e.isFlagged
                        target!!.threadController.postNextFrame {
                            if (f) {
                                b.markFlagged()
                            }
                            b.completePendingResponse()
                        }
                    }
                }
                e.callback = object : AsyncTask2.CompletionCallback {
                    override fun onCompleted(resume: Boolean, update: Boolean) {
                        // Resuming clears the proxy's copied error. The resume and update choices
                        // are then passed to the target event's callback on the target's thread.
                        if (resume) {
                            error = null
                        }
                        target!!.threadController.postNextFrame {
                            b.callback!!.onCompleted(resume, update)
                        }
                    }
                }
                onErrorSignal.dispatch(e)
            }
        }
    }

    private val finishListener = EventListener<Event>{
        if (threadController.isDisposed) return@EventListener
        threadController.postNextFrame{
            if (!isRunning) return@postNextFrame
            // The target's final state maps the same way as an already finished target in doStart:
            // cancelled, errored, or done.
            if (target!!.isCancelled) {
                cancel()
            } else {
                val e = target!!.error
                if (e != null) {
                    errorFinish(e)
                } else {
                    done()
                }
            }
        }
    }
}
