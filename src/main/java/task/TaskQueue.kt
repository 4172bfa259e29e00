/*
 * Runs child tasks from a first-in, first-out list. startNext moves tasks from queue to running
 * and starts them; each child's finish signal calls onChildFinish, which frees its slot and
 * refills. done() runs once both lists are empty while the queue runs, which covers an empty start
 * too.
 */
package task

import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.l.task.AsyncTask2
import rs.lib.l.task.Task2

/**
 * Runs the tasks added to it in order, at most maxParallel at a time, and finishes once every
 * task it was given has finished. Tasks may be added while it runs. A failed task does not stop
 * the queue; its own listeners see the error.
 */
class TaskQueue(private val maxParallel: Int) : Task2() {
    private val queue = ArrayList<Task2>()
    private val running = ArrayList<Task2>()

    private val onChildFinish = EventListener<Event> { e ->
        running.remove((e as AsyncTask2).targetTask)
        if (isRunning && !isCancelled) {
            startNext()
        }
    }

    fun add(task: Task2) {
        queue.add(task)
        if (isRunning) {
            startNext()
        }
    }

    override fun doStart() {
        startNext()
    }

    override fun doCancel() {
        queue.clear()
        // Iterates over a copy, because onChildFinish removes tasks from running.
        for (task in ArrayList(running)) {
            task.cancel()
        }
    }

    private fun startNext() {
        // With maxParallel 2 and three queued tasks, two start and the third waits for a finish; a
        // maxParallel below 1 starts nothing.
        while (running.size < maxParallel && queue.size != 0) {
            val task = queue.removeAt(0)
            running.add(task)
            task.onFinishSignal.addOnce(onChildFinish)
            task.start()
        }
        if (running.size == 0 && queue.size == 0 && isRunning) {
            done()
        }
    }
}
