/*
 * Shows a rating prompt built from five_star_dialog_layout, and the remote config flag
 * five_star_trick decides its form. With the flag off, the title and rating bar are hidden and a
 * single button opens the store link. With it on, the button is hidden and the rating bar sends
 * the user either to the store or to a feedback report. After the dialog is shown, a Timer is
 * started whose events mark the rate offer as seen; cancelling the dialog stops it, and dispose
 * detaches the listener and stops it. showDialog must run before onClick, since both rely on
 * dialog being assigned.
 */
package yo.host.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import rs.lib.SystemContext
import rs.lib.calendar.Strings
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.core.time.Timer
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.host.YoHost
import yo.host.options.GeneralOptions
import yo.host.options.OfferPrefs

class FiveStarDialog(myFragment: MainFragment) : DialogInterface.OnClickListener {
    private val fragment: MainFragment = myFragment
    /**
     * Minimum rating that goes to the store: a rating of 5.0 opens the store link, while 4.5 or
     * lower goes to the feedback mailer.
     */
    private val starThreshold = 5
    private val timerListener: EventListener<Event> = RateEventListener()
    /**
     * The listener is attached once here and removed only in dispose, so every later start of this
     * timer reports to it.
     */
    private val timer: Timer = Timer(1000).apply {
        eventDispatcher.add(timerListener)
    }
    private val rateClickListener = View.OnClickListener {
        GeneralOptions.markRateClicked()
        fragment.openStoreLink()
    }
    /**
     * Assigned in showDialog just before show, so the rating listener and onClick can only reach
     * it once the dialog exists.
     */
    private lateinit var dialog: AlertDialog
    private val mainActivity: MainActivity
        get() = fragment.mainActivity

    fun dispose() {
        timer.eventDispatcher.remove(timerListener)
        timer.stop()
    }

    fun showDialog() {
        val analytics = SystemContext.getInstance().firebaseAnalytics
        analytics.logEvent("show_rate_five_star", Bundle())
        val fiveStarTrick = YoHost.getInstance().remoteConfigController.getConfigBoolean("five_star_trick")
        val builder = AlertDialog.Builder(mainActivity)
        val inflater = LayoutInflater.from(mainActivity)
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.five_star_dialog_layout, null)
        val title = view.findViewById<TextView>(R.id.title)!!
        title.visibility = if (fiveStarTrick) View.VISIBLE else View.GONE
        val rateButton = view.findViewById<Button>(R.id.rate_button)!!
        if (!fiveStarTrick) {
            rateButton.text = Strings.get("Rate YoWindow")
            rateButton.setOnClickListener(rateClickListener)
        } else {
            val text = Strings.get("Rate YoWindow")
            title.text = text
            rateButton.visibility = View.GONE
        }
        val bar = view.findViewById<RatingBar>(R.id.ratingBar)!!
        if (fiveStarTrick) {
            bar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar: RatingBar?, rating: Float, fromUser: Boolean ->
                if (rating >= starThreshold) {
                    GeneralOptions.markRateClicked()
                    fragment.openStoreLink()
                } else {
                    fragment.feedbackMailer.sendReport()
                }
                // Both outcomes close the dialog and record the offer as seen, so a high and a low
                // rating end the prompt the same way.
                dialog.dismiss()
                OfferPrefs.instance.markRateSeen()
            }
            bar.visibility = View.VISIBLE
        } else {
            bar.visibility = View.GONE
        }
        val thanks = Strings.get("Thank you!") + " :-)"
        val thanksView = view.findViewById<TextView>(R.id.text_thanks)!!
        thanksView.text = thanks
        builder.setView(view)
        builder.setOnCancelListener { timer.stop() }
        dialog = builder.create()
        dialog.show()
        // Started only after show, so the timer's events begin once the dialog is on screen.
        timer.start()
    }

    /**
     * Dialog button listener.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private class RateEventListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            onTick(event)
        }

        fun onTick(e: Event?) {
            OfferPrefs.instance.markRateSeen()
        }
    }

    companion object
}
