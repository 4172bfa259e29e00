/*
 * Explains why location access is wanted before the system permission dialog appears. Its single
 * Next button calls the activity's onboarding controller, and onExplanationNext starts the
 * permission request.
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

internal class LocationExplanationFragment : BaseFragment() {

    init {
        setLogTag("ExplanationFragment")
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val content = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        val button = content.findViewById<View>(R.id.button) as Button
        button.setText(Strings.get("Next"))
        // The controller is looked up when the button is clicked, not when the view is built.
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as MainActivity).onboardingController.onExplanationNext()
            }
        })
        val topText = content.findViewById<View>(R.id.top_text) as TextView
        topText.setText(Strings.get("Allow YoWindow to access your location"))
        val bottomText = content.findViewById<View>(R.id.bottom_text) as TextView
        bottomText.setText(Strings.get("Get accurate weather forecast right for your location."))
        return content
    }

    /**
     * The controller's onBackPressed treats Back here like Next, so the permission request still
     * runs.
     */
    override fun isBackEnabled(): Boolean {
        return false
    }
}
