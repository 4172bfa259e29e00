/*
 * Builds a developer debug menu as an AlertDialog whose list items each carry a command string,
 * and dispatches a click on an item to the matching action by that string. Some actions run
 * through app.threadController, and others call the host singleton or clear cached directories.
 * The server entry opens a second dialog that edits the server URL. That dialog reads a
 * DebugOptions override first, falls back to YoServer's current URL, and writes the result back to
 * both.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import java.io.File
import rs.lib.DebugLog
import rs.lib.SystemContext
import rs.lib.calendar.Strings
import rs.lib.gl.util.DisplayTreeDumper
import rs.lib.util2.ActivityLauncher
import rs.lib.util3.DebugFlags
import yo.app.AppCore
import yo.app.R
import yo.host.YoHost
import yo.host.ui.DummyAdapter
import yo.host.options.DebugOptions
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.model.repository.Options
import yo.lib.model.server.LandscapeServer
import yo.lib.model.server.YoServer
import yo.skyeraser.log.StreamUtils

/**
 * Holds only the AppCore. The activity and the fragment activity are read from it each time they
 * are needed.
 */
class DebugMenuDialog(myApp: AppCore) {
    private val app = myApp

    /**
     * Returns the dialog without showing it, so the caller must call show(). With both flags on,
     * the list has ten items: Server first, then the five base items, the three dev items and Test
     * 2 last.
     */
    fun createDebugDialog(): AlertDialog {
        val activity = app.activity
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.simple_list_layout, null)

        val items = ArrayList<DummyAdapter.Item>()
        items.add(DummyAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"));
        items.add(DummyAdapter.Item("Call garbage collector", "gc"));
        items.add(DummyAdapter.Item("Clean landscape cache", "cleanLandscapeCache"));
        items.add(DummyAdapter.Item("Dump Options", "dumpOptions"));
        items.add(DummyAdapter.Item("Check showcase updates", "checkShowcaseUpdates"));

        if (DebugFlags.serverMenuEnabled) {
            // Inserted at index 0 so Server sits above the base items, which were already added.
            items.add(0, DummyAdapter.Item("Server", "server"))
        }

        if (DebugFlags.devMenuEnabled) {
            items.add(DummyAdapter.Item("Temperature leap notification", "temperatureLeapNotification"));
            items.add(DummyAdapter.Item("Rain notification", "rainNotification"));
            items.add(DummyAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"));
        }
        items.add(DummyAdapter.Item("Test 2", "test2"));

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(view)
        // The dialog is created before the click listener so the listener can dismiss it.
        val dialog = dialogBuilder.create()

        val fragmentActivity = app.fragmentActivity

        val listView = view.findViewById<View>(R.id.list) as ListView
        listView.adapter = DummyAdapter(activity, R.layout.dummy_list_item, R.id.dummy_list_item, items.toTypedArray())
        // Dispatch uses item.value, the second Item argument, not the visible label.
        listView.setOnItemClickListener { parent, itemView, position, id ->
            val adapter = listView.adapter
            val item = adapter.getItem(position) as DummyAdapter.Item
            val command = item.value
            // The server and timeSwipeTutorial commands match no branch of the when below, so each
            // click runs at most one action.
            if (command == "server") {
                showServerUrlDialog()
                dialog.dismiss()
            }
            if (command == "timeSwipeTutorial") {
                // The dismiss is inside the posted block, so the dialog closes only after the
                // tutorial has been stopped on the controller's thread.
                app.threadController.post() {
                    app.sleepController.introGuide.stop()
                    dialog.dismiss()
                }
            }
            when {
                command == "dumpSpriteTree" -> dumpSpriteTree()
                command == "dumpMemory" -> dumpMemory()
                command == "dumpOptions" -> dumpOptions()
                // This branch, dumpSpriteTree and dumpOptions do not dismiss, so the menu stays
                // open for repeated use.
                command == "gc" -> Runtime.getRuntime().gc()
                command == "cleanLandscapeCache" -> {
                    cleanLandscapeCache3()
                    dialog.dismiss()
                }
                command == "rainNotification" -> {
                    YoHost.getInstance().rainNotifier.testRainCheck()
                    dialog.dismiss()
                }
                command == "temperatureLeapNotification" -> {
                    YoHost.getInstance().temperatureLeapNotifier.requestManualCheck()
                    dialog.dismiss()
                }
                command == "newLandscapesGuide" -> {
                    dialog.dismiss()
                    // Opens the guide only when the fragment activity is a MainFragment; in every
                    // case the dialog is dismissed first.
                    if (fragmentActivity is MainFragment) {
                        fragmentActivity.debugActions.openGuide()
                    }
                }
                command == "checkShowcaseUpdates" -> {
                    // Schedules the worker with 1000 as its delay argument, using the host's
                    // context rather than the activity.
                    CheckShowcaseVersionWorker.enqueueWithDelay(1000, YoHost.getInstance().context)
                    dialog.dismiss();
                }
                command == "test2" -> {
                    (fragmentActivity as MainFragment).debugActions.testAppUpdate2()
                    dialog.dismiss()
                }
            }
        }

        return dialog
    }

    private fun dumpSpriteTree() {
        // The stage is read and dumped on the thread controller's thread.
        app.threadController.post({
            val dump = DisplayTreeDumper.dump(app.view.stage)
            DebugLog.logDebug(dump)
        })
    }

    private fun dumpMemory() {
        // Requests a collection first so the report is taken after unreachable objects may have
        // been freed.
        System.gc()
        val report = DebugLog.memoryReport()
        DebugLog.logDebug(report)
    }

    private fun dumpOptions() {
        app.threadController.post() {
            DebugLog.logDebug(Options.getRead().toString())
        }
    }

    /**
     * Deletes three directories: the landscape folder from LandscapeServer, and an appdata folder
     * in both internal files and launcher storage. Only the first deletion's result is logged.
     */
    private fun cleanLandscapeCache3() {
        val context = SystemContext.getInstance().context
        var dir = LandscapeServer.resolveFile("landscape")
        var result = StreamUtils.deleteDirectory(dir)
        DebugLog.logDebug("cleanLandscapeCache(), after deleteDirectory(), dir=" + dir + ", result=" + result)

        dir = File(context.filesDir, "appdata")
        StreamUtils.deleteDirectory(dir)

        dir = File(ActivityLauncher.getStorageDir(context), "appdata")
        StreamUtils.deleteDirectory(dir)

        // Shown whatever the deletion results were.
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    /**
     * Re-reads app.activity on every access instead of caching it.
     */
    private val activity: Activity
        get() = app.activity

    private fun showServerUrlDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Server URL")
        val editText = EditText(activity)
        editText.inputType = InputType.TYPE_CLASS_TEXT
        val optionValue = DebugOptions.getServerUrl()
        // A non-null override from DebugOptions wins; otherwise the URL YoServer currently uses is
        // shown.
        val serverUrl = optionValue ?: YoServer.geti().serverUrl
        editText.setText(serverUrl)
        val textLength = serverUrl!!.length
        // Put the cursor in front of the domain suffix, or at the end if it is absent
        val pos = serverUrl.indexOf(".server.example")
        // For "abc.server.example", pos is 3, so the cursor lands right after "abc".
        editText.setSelection(if (pos != -1) pos else textLength)
        builder.setView(editText)
        builder.setPositiveButton("OK") { dialog, which -> saveServerUrl(editText.text.toString()) }
        builder.setNegativeButton(Strings.get("Cancel")) { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        val window = dialog.window!!
        // Set before show() so the keyboard is requested as soon as the window appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()

        editText.setOnFocusChangeListener { view, hasFocus ->
            view.post {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (hasFocus) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        // Called after the listener is attached, so this first focus gain also requests the
        // keyboard.
        editText.requestFocus()
    }

    /**
     * An empty input is stored as null, which clears the override. YoServer then gets a fixed
     * default URL instead of an empty string.
     */
    private fun saveServerUrl(newServerUrl: String) {
        var value: String? = newServerUrl
        if ("" == value)
            value = null
        DebugOptions.setServerUrl(value)
        val v = value ?: "http://android1.server.example"
        YoServer.geti().serverUrl = v
    }
}
