/*
 * Shows the location found by IP detection and asks the user to confirm it. Each call to
 * createContentView inflates the layout, takes the activity's shared LocationOnboardingController,
 * and wires the Yes and No buttons to it. The controller decides what happens next and which
 * screen follows. The controller's ipLocationInfo must already be set when this view is built.
 */
package yo.activity.loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import rs.lib.calendar.Strings
import yo.activity.MainActivity
import yo.app.R
import yo.lib.android.BaseFragment
import yo.lib.model.location.LocationInfoCollection

class LocationConfirmationFragment : BaseFragment() {
    /**
     * Keeps the controller captured at view creation, so a click calls it without another activity
     * lookup.
     */
    private class YesClickListener internal constructor(private val controller: LocationOnboardingController) : View.OnClickListener {
        override fun onClick(v: View) {
            controller.onConfirmationOk()
        }
    }

    private class NoClickListener internal constructor(private val controller: LocationOnboardingController) : View.OnClickListener {
        override fun onClick(v: View) {
            controller.onConfirmationNo()
        }
    }

    init {
        setLogTag("ConfirmationFragment")
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val content = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        val controller: LocationOnboardingController = (activity as MainActivity).onboardingController
        // The right button confirms and is put in its activated state; the left button below is
        // left in its default state and declines.
        var button = content.findViewById<View>(R.id.right_button) as Button
        button.setActivated(true)
        button.setText(Strings.get("Yes"))
        button.setOnClickListener(YesClickListener(controller))
        button = content.findViewById<View>(R.id.left_button) as Button
        button.setText(Strings.get("No"))
        button.setOnClickListener(NoClickListener(controller))
        val topText = content.findViewById<View>(R.id.top_text) as TextView
        // The controller only shows this fragment from continueWithIpLocation, after checking that
        // ipLocationInfo is non-null. A null value here therefore means the fragment was created
        // some other way.
        val ipLocationInfo = controller.ipLocationInfo ?: throw NullPointerException("ipLocationInfo is null")
        // The city id is resolved from the IP result and then looked up in the shared collection,
        // which supplies the title text.
        val locationInfo = LocationInfoCollection.geti().get(ipLocationInfo.resolveCityId())
        topText.setText(locationInfo.formatTitle())
        val bottomText = content.findViewById<View>(R.id.bottom_text) as TextView
        bottomText.setText(Strings.get("Is this your location?"))
        return content
    }

    /**
     * The controller's onBackPressed treats Back on this screen as a No answer.
     */
    override fun isBackEnabled(): Boolean {
        return false
    }
}
