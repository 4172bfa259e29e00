/*
 * Sets a tutorial-video screen's prompt and button to localized strings on the
 * photo_welcome_fragment layout, and the button's only action is to hide the skip link.
 */
package yo.skyeraser.ui.base

import android.view.View
import android.widget.Button
import android.widget.TextView
import rs.lib.calendar.Strings
import yo.app.R

class EraseChoiceFragment : TutorialVideoFragment("EraseChoiceFragment") {
    override fun setupView(rootView: View) {
        val labelPrompt = rootView.findViewById<TextView>(R.id.label_prompt)
        // The prompt is two separately localized sentences joined by one space, so each can be
        // translated on its own.
        labelPrompt.setText(
                Strings.get("Do you want the sky to reflect the weather?")
                        + " "
                        + Strings.get("Erase the sky - we will replace it with YoWindow Sky"))

        val button: Button = rootView.findViewById(R.id.next)
        button.setText(Strings.get("Erase the sky"))
        button.setOnClickListener {
            hideSkipLink()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int {
        return R.layout.photo_welcome_fragment
    }
}
