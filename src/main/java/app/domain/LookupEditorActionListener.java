package app.domain;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

public class LookupEditorActionListener implements TextView.OnEditorActionListener {

    public final MainActivity activity;

    public LookupEditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int id, KeyEvent event) {
        // Any IME action id above 0, or a hardware Enter, clicks the lookup button, but only while
        // the action pad is visible, and a key only on its down event. Returning false leaves
        // default handling.
        if ((id > 0 || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && this.activity.lookupActionPad.getVisibility() == View.VISIBLE) {
            LinearLayout lookupActionIcon = this.activity.findViewById(R.id.lookup_action);
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                lookupActionIcon.callOnClick();
            return true;
        } else {
            return false;
        }
    }
}
