/*
 * Defines a task event that can hold back its completion until every listener that took a pending
 * response has answered. Listeners raise pendingCount. completePendingResponse lowers it and runs
 * completion once the event has been dispatched and the count reaches zero. doDispatchComplete
 * runs completion right after dispatch when nothing is pending.
 */
package rs.lib.l.task

import rs.lib.util3.CrashReporter
import rs.lib.core.RsRunnable
import rs.lib.event.Event

open class AsyncTask2(name: String?) : Event(name) {

    companion object {
        var startEvent = "start"
        var progressEvent = "progress"
        var errorEvent = "error"
        var finishEvent = "finish"
        var labelChangeEvent = "labelChange"
    }

    open val targetTask: Task2
        get() = this.target as Task2

    private var flagged = false
    val isFlagged: Boolean
        get() {
            return this.flagged
        }

    fun markFlagged() {
        this.flagged = true
    }

    var progress = 0
    var total = 0
    var pendingCount = 0
    var completion: RsRunnable? = null
    var callback: CompletionCallback? = null

    interface CompletionCallback {
        fun onCompleted(resume: Boolean, update: Boolean)
    }

    fun completePendingResponse() {
        this.pendingCount--
        if (this.pendingCount < 0) {
            // A negative count means more responses were completed than were taken. It is reported
            // rather than thrown, and completion is not run because the count is not zero.
            CrashReporter.Companion.logException(IllegalStateException("this.pendingAsyncResponseCount=" + this.pendingCount))
        }
        if (myIsDispatched && this.pendingCount == 0) {
            this.completion?.run()
        }
    }

    override fun doDispatchComplete() {
        this.completion?.let { completion ->
            if (this.pendingCount == 0) {
                completion.run()
            }
        }
    }
}
