/*
 * Text watcher for the lookup field; only onTextChanged acts. On every edit it keeps the field
 * focused. It shows the clear icon only while the text is non-empty and hides the watch star,
 * whose state belonged to the previous query.
 */
package app.domain;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

public class LookupTextWatcher implements TextWatcher {

    public final MainActivity activity;
    public final EditText lookupInput;

    public LookupTextWatcher(MainActivity activity, EditText lookupInput) {
        this.activity = activity;
        this.lookupInput = lookupInput;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        this.lookupInput.requestFocus();
        this.lookupInput.setSelected(true);
        LinearLayout lookupCleanIcon = this.activity.findViewById(R.id.lookup_clean);
        // Emptying the field, for example through ClearLookupListener's setText(""), hides the
        // clear icon again.
        if (charSequence.toString().length() == 0) {
            lookupCleanIcon.setVisibility(View.INVISIBLE);
        } else {
            lookupCleanIcon.setVisibility(View.VISIBLE);
        }
        LinearLayout lookupWatchIcon = this.activity.findViewById(R.id.lookup_watch);
        // Hidden on any edit, even a single added character, until a new lookup result restores
        // it.
        lookupWatchIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
