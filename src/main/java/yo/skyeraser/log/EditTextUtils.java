/*
 * Sets or removes the error mark of an EditText, using the text Strings.get returns for "Required"
 * as the message.
 */
package yo.skyeraser.log;

import android.widget.EditText;

import rs.lib.calendar.Strings;

/** Marks a required text field as missing, or clears that mark. */
public class EditTextUtils {
    public static void showError(EditText editText) {
        editText.setError(Strings.get("Required"));
    }

    public static void clearError(EditText editText) {
        // A null error removes both the message and its icon.
        editText.setError(null);
    }
}
