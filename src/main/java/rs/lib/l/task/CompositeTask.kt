/*
 * CompositeTask runs a group of child tasks as one task. PARALLEL children and already running
 * children go straight into a pool of active tasks. SUCCESSIVE children wait in a queue and are
 * moved into the pool one at a time, whenever the pool becomes empty. doStart runs the doInit
 * hook, then starts the pooled children one by one through processStartQueue. While a child is
 * pooled, listeners on its signals combine progress and label, forward errors, and on finish drop
 * the child and refill the pool through validatePool, which calls done() once pool and queue are
 * both empty. Most of this state is changed on this task's threadController thread.
 */
package rs.lib.l.task

import rs.lib.util3.CrashReporter
import rs.lib.util3.DebugFlags
import rs.lib.util3.Logger
import rs.lib.core.RsRunnable
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.signal.Signal
import rs.lib.core.text.TextIndenter

open class CompositeTask : Task2() {
    /**
     * Tasks currently active. Listeners are attached when a task enters and detached when it
     * leaves. Cancel and error-finish swap in a new list rather than clearing it, so later finish
     * events no longer find the child.
     */
    private var myPool: MutableList<Task2> = ArrayList<Task2>()
    /**
     * In watcher mode children are never started here, and add() starts this task if it is not
     * running. Finished children are also removed as children, and a child error does not finish
     * this task.
     */
    private var myIsWatcher: Boolean = false
    /**
     * True only while doInit runs, so addToPool defers starting tasks; processStartQueue starts
     * them after doInit returns.
     */
    private var myIsInitializing: Boolean = false
    /**
     * SUCCESSIVE tasks waiting for the pool to empty; validatePool takes them from the head.
     */
    private var myQueue: MutableList<Task2> = ArrayList<Task2>()

    /**
     * Dispatched by startPoolTask, only for tasks still running after start().
     */
    var onNewTaskSignal = Signal<NewTaskEvent>()
    /**
     * Maps a child's uin to its flags. Only the "skipError" key is used; entries are removed when
     * the child finishes or is removed.
     */
    private var myTaskDataMap = HashMap<Int,HashMap<String, String>>()
    /**
     * Reset on each start and incremented for every child removed from the pool on finish.
     */
    private var myFinishedTaskCount = 0
    /**
     * When true, addToPool logs every task it adds.
     */
    private var myIsDebugChildTracking =  false

    /**
     * Hook called from doStart with myIsInitializing set. Children added here are pooled but not
     * started until processStartQueue runs.
     */
    protected open fun doInit() {

    }

    /**
     * Snapshot of the pool taken in doStart; processStartQueue consumes it from the head.
     */
    private var myStartQueue: MutableList<Task2>? = null
    /**
     * Starts one snapshot task per call, then calls itself again, either posted or directly, until
     * the snapshot is empty. For a pool of three this takes three calls, and the third then runs
     * validatePool. isFinished is checked after each start because a child can finish this task
     * while it is being started.
     */
    private fun processStartQueue() {
        if (myStartQueue!!.size == 0) return
        val task = myStartQueue!!.removeAt(0)
        // A snapshot task may already be running or finished by the time it is reached, so it is
        // only started if neither is true.
        if (!myIsWatcher && !task.isRunning && !task.isFinished) {
                    startPoolTask(task)
        }
        if (isFinished) return
        // After the last start, validatePool pulls the first queued task if the pool has emptied,
        // or calls done().
        if (myStartQueue!!.size == 0) {
            validatePool()
            return
        }
        if (isFinished) return
        // Posting returns to the thread loop between starts; the direct call nests one stack frame
        // per pooled task.
        if (DEBUG_ASYNC_SWITCH) {
            threadController.post(::processStartQueue)
        }
        else {
            processStartQueue()
        }

    }

    override protected fun doDispose() {
        myPool.clear()
        myQueue.clear()
        myTaskDataMap.clear()
        super.doDispose()
    }

    /**
     * Counts as needed while its own flag is set or any child is pooled or queued.
     */
    override protected fun doNeed():Boolean {
        return myIsNeed || myPool.size != 0 || myQueue.size != 0
    }

    override protected fun doStart() {
        // Starting a disposed task is only reported; the start still goes on.
        if (myIsDisposed) {
            CrashReporter.Companion.setStringKey("this", this.toString())
            CrashReporter.Companion.setStringKey("name", name)
            CrashReporter.Companion.logException(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        myIsInitializing = true
        doInit()
        myIsInitializing = false
        // doInit may itself finish or cancel this task.
        if (isFinished) return
        myFinishedTaskCount = 0
        updateProgress()
        updateLabel()
        if (isFinished) return
        // With no children at all, the task completes at once.
        if (myPool.size == 0 && myQueue.size == 0) {
            done()
            return
        }
        // The copy fixes the start order to the pool as it was after doInit. Tasks pooled later
        // are started by addToPool, and the isRunning check in processStartQueue skips any
        // overlap.
        myStartQueue = ArrayList<Task2>(myPool.size)
        for (i in 0..myPool.size - 1) {
            myStartQueue!!.add(i, myPool.get(i))
        }
        processStartQueue()
    }

    open fun doChildFinish() {

    }

    /**
     * When children are still pooled, an error or cancel detaches and cancels each of them. A
     * successful finish with pooled children is only reported. In both cases the queue is dropped.
     */
    override protected fun doFinish(e: AsyncTask2) {
        threadController.checkThread()
        if (myPool.size != 0) {
            if (error != null || isCancelled) {
                // Swapping the list out first means finish events from the cancelled children hit
                // the "not in pool" path, which returns quietly because this task is finished.
                var list = myPool
                myPool = ArrayList<Task2>()
                for (t in list) {
                    removeActiveTaskListeners(t)
                    t.cancel()
                }
            } else {
                CrashReporter.Companion.logException(IllegalStateException("CompositeTask.doFinish(), successfull finishing with running tasks"))
            }
            if (myPool.size != 0) {
                CrashReporter.Companion.logException(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            myQueue = ArrayList<Task2>()
        }
        updateProgress()
    }

    /**
     * Same swap-then-cancel pattern as doFinish. The queue is always reset, even when the pool is
     * empty.
     */
    override protected fun doCancel() {
        if (myPool.size != 0) {
            var list = myPool
            myPool = ArrayList<Task2>()
            for (t in list) {
                removeActiveTaskListeners(t)
                t.cancel()
            }
        }
        myQueue = ArrayList<Task2>()
    }

    /**
     * This form always passes PARALLEL. The SUCCESSIVE default applies only when null is passed as
     * mode to the three-argument form.
     */
    @JvmOverloads
    fun add(task: Task2, skipError: Boolean = false) {
        add(task, skipError, Task2.PARALLEL)
    }

    /**
     * Add task to the list
     * for all modes, except PARALLEL, the task is added after the whole list
     * for mode = PARALLEL it starts task immediately
     * mode = {PARALLEL, SUCCESSIVE}, default is SUCCESSIVE
     */
    fun add(inputTask: Task2, skipError: Boolean, mode: String?) {
        // Adding is always deferred to this task's thread, so add() may be called from any thread;
        // on that thread it happens at once, so children added in doInit are in the pool for doStart.
        threadController.postNextFrame {
            // A finished watcher still accepts children, because addThreadSafe restarts it.
            if (isFinished && !myIsWatcher) {
                CrashReporter.Companion.setStringKey("this", this.toString())
                CrashReporter.Companion.logException(IllegalStateException("CompositeTask is already finished"))
                return@postNextFrame
            }
            if (myIsDisposed) {
                return@postNextFrame
            }

            // A child tied to another thread is wrapped in a ProxyTask named after it. In watcher
            // mode the proxy is started at once with autoFinish off.
            if (inputTask.threadController.isCurrentThread()) {
                addThreadSafe(inputTask, skipError, mode)
            } else {
                val task = ProxyTask(inputTask, "CompositeTask.threadSwitch for " + inputTask.name)
                if (myIsWatcher) {
                    task.autoFinish = false
                    task.start()
                }
                addThreadSafe(task, skipError, mode)
            }
        }
    }

    private fun addThreadSafe(task: Task2?, skipError: Boolean, sequenceMode: String?) {
        var mode = sequenceMode
        if (DEBUG_ALL_SUCCESSIVE) {
            mode = Task2.SUCCESSIVE
        }
        if (task == null) {
            CrashReporter.Companion.logException(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        // Finished tasks are dropped silently, without being registered as a child.
        if (task.isFinished) {
            return
        }
        if (mode == null) {
            mode = Task2.SUCCESSIVE
        }
        if (mode != Task2.SUCCESSIVE && mode != Task2.PARALLEL) {
            CrashReporter.Companion.logException(IllegalStateException("CompositeTask.add(), unexpected mode: \"" + mode + "\", task is not added."))
            return
        }
        // The child and its data entry are registered before pooling, so the error and finish
        // listeners can find its skipError flag.
        addChild(task)
        val data = HashMap<String, String>()
        if (skipError) {
            data.put("skipError", "skipError")
        }
        myTaskDataMap.put(task.uin, data)

        // A not-running SUCCESSIVE task enters the pool only if the pool is empty; otherwise it is
        // queued. PARALLEL or running tasks always enter the pool. For example, with pool [A],
        // adding B as SUCCESSIVE gives queue [B], and then adding C as PARALLEL gives pool [A, C].
        if (!task.isRunning && mode != Task2.PARALLEL) {
            if (mode == Task2.SUCCESSIVE) {
                if (myPool.size == 0) {
                    addToPool(task)
                } else {
                    myQueue.add(task)
                }
            }
        } else {
            // A duplicate is reported but still added a second time.
            if (myPool.indexOf(task) != -1) {
                CrashReporter.Companion.setStringKey("task", task.toString())
                CrashReporter.Companion.setStringKey("this", this.toString())
                CrashReporter.Companion.logException(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
            }
            addToPool(task)
        }
        updateProgress()
        updateLabel()
        // A watcher that is not running clears its finished flag and starts again so it can track
        // the new child.
        if (myIsWatcher && !isRunning) {
            if (isFinished) {
                setFinished(false)
            }
            start()
        }
        // Does nothing while the pool is non-empty.
        validatePool()
    }

    /**
     * Throws once disposed. Listeners are detached only if the task was pooled. Queue entries are
     * only checked, because validatePool dequeues a task before calling this.
     */
    fun remove(task: Task2) {
        if (myIsDisposed) throw IllegalStateException("the task is disposed, task=" + this)
        removeChild(task)
        myTaskDataMap.remove(task.uin)
        if (myPool.remove(task)) {
            removeActiveTaskListeners(task)
        }
        if (myPool.contains(task)) {
            CrashReporter.Companion.logException(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
        }
        if (myQueue.contains(task)) {
            CrashReporter.Companion.logException(IllegalStateException("Queue contains task, this=" + this + ", task=" + task))
        }
    }

    /**
     * The task is started here only if this task is running, not a watcher, not inside doInit, and
     * the task is not already running.
     */
    private fun addToPool(task: Task2) {
        threadController.checkThread()
        if (myIsDebugChildTracking) Logger.debug("addToPool(), task=" + task + ", this=" + this)
        if (task.isFinished) {
            CrashReporter.Companion.logException(IllegalStateException("task is finished: " + task + ", skipped"))
            return
        }
        myPool.add(task)
        addActiveTaskListeners(task)
        if (isRunning && !myIsWatcher && !task.isRunning) {
            if (!myIsInitializing) {
                startPoolTask(task)
            }
        }
        updateProgress()
    }

    /**
     * A child that finishes during start() is not announced on onNewTaskSignal.
     */
    private fun startPoolTask(task: Task2) {
        task.start()
        if (!task.isRunning) return
        val event = NewTaskEvent(task)
        onNewTaskSignal.dispatch(event)
    }

    private val onChildStart = object :
        EventListener<Event> {
        override fun onEvent(event: Event) {
            val task = (event as AsyncTask2).targetTask
            // Pooling happens before a child is started, so a start from a task outside the pool
            // is reported.
            if (myPool.indexOf(task) == -1) {
                CrashReporter.Companion.logException(IllegalStateException("Task started, but it does not belong to myPool"))
            }
        }
    }

    private val onChildProgress = object :
        EventListener<Event> {
        override fun onEvent(event: Event) {
            // Skipped when the thread controller is disposed, unless debug flags are enabled.
            if (!DebugFlags.enabled && threadController.isDisposed()) {
                return
            }
            threadController.post {
                if(myIsDisposed) {
                    CrashReporter.Companion.logException(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
                    return@post
                }
                updateProgress()
            }
        }
    }

    /**
     * Sums units and totalUnits over pooled tasks, leaving out any with NaN units or zero
     * totalUnits. For example, A 3/10, B NaN/5 and C 1/4 give progress(4, 14). An empty pool
     * reports 0/0.
     */
    private fun updateProgress() {
        if (myPool.size == 0) {
            progress(0, 0)
            return
        }
        var units = 0
        var totalUnits = 0
        for (t in myPool) {
            if (java.lang.Float.isNaN(t.units.toFloat()) || t.totalUnits == 0) {
            } else {
                units = (units + t.units).toInt()
                totalUnits += t.totalUnits
            }
        }
        progress(units, totalUnits)
    }

    private val onChildLabelChange = object :
        EventListener<Event> {
        override fun onEvent(event: Event) {
            threadController.post {
                updateLabel()
            }
        }
    }

    /**
     * Uses the first non-null label in pool order. If every label is null, the current label is
     * left unchanged.
     */
    private fun updateLabel() {
        if (myPool.size == 0) {
            setLabel(null)
            return
        }
        for (task in myPool) {
            val label = task.label
            if (label != null) {
                setLabel(label)
                return
            }
        }
    }

    /**
     * Unless the child was added with skipError, re-dispatches the child's error as this task's
     * own errorEvent on this thread. The child's event stays pending until this event completes;
     * completion then passes the flagged state back and finishes the child's pending response on
     * the child's thread.
     */
    private val onChildError = object :
        EventListener<Event> {
        override fun onEvent(event: Event) {
            val task = (event as AsyncTask2).targetTask
            val uin = task.uin
            val data = myTaskDataMap.get(uin)
            if (data == null) {
                CrashReporter.Companion.logException(IllegalStateException("CompositeTask.onChildError(), data is null, task=" + task))
            }
            if (task.error != null) {
                // errors of tasks added with skipError are ignored
                if (data!!.containsKey("skipError")) {
                    return
                }
            }
            // Incremented before posting, so the child's event stays pending until completion
            // runs.
            event.pendingCount++
            threadController.post {
                // TODO: job is done? do we need to freeze the task?
                val e = AsyncTask2(AsyncTask2.errorEvent)
                e.target = this@CompositeTask
                error = task.error
                errorEvent = e
                e.completion = object : RsRunnable {
                    override fun run() {
                        val flagged = e.isFlagged
                        task.threadController.post {
                            if (flagged) event.markFlagged()
                            event.completePendingResponse()
                        }
                    }
                }
                e.callback = object : AsyncTask2.CompletionCallback {
                    override fun onCompleted(wasError: Boolean, wasFlagged: Boolean) {
                        // A completed error clears this task's error before the outcome is passed
                        // to the child event's callback on the child's thread.
                        if (wasError) error = null
                        task.threadController.post {
                            event.callback!!.onCompleted(wasError, wasFlagged)
                        }
                    }
                }
                onErrorSignal.dispatch(e)
            }
        }
    }

    private val onChildFinish = object :
        EventListener<Event> {
        override fun onEvent(event: Event) {
            val task = (event as AsyncTask2).targetTask
            // Runs on this thread. Listeners are detached first, so no further child events arrive
            // even if the steps below return early.
            threadController.post {
                removeActiveTaskListeners(task)
                if (myIsWatcher) {
                    removeChild(task)
                }
                if (myIsDisposed) {
                    CrashReporter.Companion.logException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
                    return@post
                }
                val uin = task.uin
                val data = myTaskDataMap.get(uin)
                myTaskDataMap.remove(uin)
                val poolIndex = myPool.indexOf(task)
                // A missing child is expected after cancel or error-finish swapped the pool out,
                // and is reported only while this task is unfinished.
                if (poolIndex == -1) {
                    if(isFinished) return@post
                    CrashReporter.Companion.setStringKey("task.name", task.name)
                    CrashReporter.Companion.setStringKey("name", name)
                    CrashReporter.Companion.setBooleanKey("cancelled", isCancelled)
                    CrashReporter.Companion.setBooleanKey("this.disposed", myIsDisposed)
                    CrashReporter.Companion.logException(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
                    return@post
                }
                myPool.removeAt(poolIndex)
                myFinishedTaskCount++
                if (isCancelled) return@post
                // A child error without skipError finishes this task with that error, except in
                // watcher mode.
                if (task.error != null && !data!!.containsKey("skipError") && !myIsWatcher) {
                    errorFinish(task.error!!)
                    return@post
                }
                validatePool()
                doChildFinish()
            }
        }
    }

    /**
     * Acts only on an empty pool. It removes finished or cancelled tasks from the queue head,
     * moves the first live one into the pool, or calls done() once the queue is exhausted. For
     * example, queue [B finished, C] removes B and pools C.
     */
    private fun validatePool() {
        threadController.checkThread()
        if (myPool.size == 0) {
            var nextTask: Task2? = null
            while (myQueue.size != 0) {
                val task = myQueue.removeAt(0)
                if (task.isFinished || task.isCancelled) {
                    remove(task)
                } else {
                    nextTask = task
                    break
                }
            }
            if (nextTask == null) {
                if (isFinished) return
                done()
            } else {
                if (myPool.indexOf(nextTask) != -1) {
                    CrashReporter.Companion.logException(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
                }
                // The next task has already been dequeued here, so returning leaves it in neither
                // the queue nor the pool.
                if (isCancelled) {
                    CrashReporter.Companion.logException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                    return
                }
                addToPool(nextTask)
            }
        }
    }

    private fun addActiveTaskListeners(task: Task2) {
        task.onStartSignal.add(onChildStart)
        task.onProgressSignal.add(onChildProgress)
        task.onLabelChangeSignal.add(onChildLabelChange)
        task.onErrorSignal.add(onChildError)
        task.onFinishSignal.add(onChildFinish)
    }

    private fun removeActiveTaskListeners(task: Task2) {
        // remove tolerates listeners that are already gone, e.g. removed by cancellation before
        // the finish event.
        task.onStartSignal.remove(onChildStart)
        task.onProgressSignal.remove(onChildProgress)
        task.onLabelChangeSignal.remove(onChildLabelChange)
        task.onErrorSignal.remove(onChildError)
        task.onFinishSignal.remove(onChildFinish)
    }

    /**
     * The flag is read in add, start, child-finish and child-error handling; setting it has no
     * other effect.
     */
    fun setWatcher(v: Boolean) {
        myIsWatcher = v
    }

    /**
     * Lists only pooled children, each indented under this task's name.
     */
    override fun toString(): String {
        var result = "CompositeTask, name=" + name
        if (myPool.size == 0) result += ", no children"
        else {
            for (t in myPool) {
                result += TextIndenter.instance.indent("\nchild=" + t)
            }
        }
        return result
    }

    companion object {
        /**
         * When true, addThreadSafe treats every add as SUCCESSIVE, so PARALLEL tasks queue behind
         * the pool.
         */
        var DEBUG_ALL_SUCCESSIVE = false
        /**
         * Use thread switch before starting child tasks asynchronously.
         * Enable the flag to prevent recursive chain of tasks in some cases.
         */
        var DEBUG_ASYNC_SWITCH = true
    }

}
