/*
 * An EditText that passes its current text to an optional listener when the back key is released.
 * It uses onKeyPreIme, so it sees the key before the input method does.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class LocationSearchEditText extends AppCompatEditText {
    public LocationSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocationSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationSearchEditText(Context context) {
        super(context);
    }

    /**
     * Only the ACTION_UP of KEYCODE_BACK calls the listener, so one press calls it once; the event
     * is then dispatched and the result of that dispatch is returned.
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean ok = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ok = true;
            }
        }
        if ((ok) && (this.imeBackListener != null)) {
            this.imeBackListener.onImeBack(this, getText().toString());
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Holds at most one listener: a later call replaces it, and null turns the callback off.
     */
    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        this.imeBackListener = listener;
    }

    private OnImeBackListener imeBackListener;
    public static abstract class OnImeBackListener {
        public abstract void onImeBack(LocationSearchEditText editText, String text);
    }
}
