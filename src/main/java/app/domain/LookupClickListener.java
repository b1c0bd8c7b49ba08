/*
 * Click handler for the lookup button that passes the input's current text, unchanged and possibly
 * empty, to MainActivity.startLookup.
 */
package app.domain;

import android.view.View;
import android.widget.EditText;

import com.torrero.nettools.MainActivity;

public class LookupClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final EditText lookupInput;

    public LookupClickListener(MainActivity activity, EditText lookupInput) {
        this.activity = activity;
        this.lookupInput = lookupInput;
    }

    @Override
    public void onClick(View view) {
        this.activity.startLookup(this.lookupInput.getText().toString());
    }
}
