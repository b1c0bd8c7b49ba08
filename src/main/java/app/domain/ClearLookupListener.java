/*
 * Click handler for the lookup clear control that resets the lookup screen. It hides the watch
 * star, empties and focuses the input, and blanks the stored query and result. It then tells the
 * content WebView to clear its page.
 */
package app.domain;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

public class ClearLookupListener implements View.OnClickListener {

    public final MainActivity activity;
    public final EditText lookupInput;

    public ClearLookupListener(MainActivity activity, EditText lookupInput) {
        this.activity = activity;
        this.lookupInput = lookupInput;
    }

    @Override
    public void onClick(View view) {
        // Hide result display
        LinearLayout lookupWatch = activity.findViewById(R.id.lookup_watch);
        lookupWatch.setVisibility(View.INVISIBLE);

        // Clear input field and set focus
        lookupInput.setText("");
        lookupInput.requestFocus();
        lookupInput.setSelected(true);

        // Clean internal app state
        activity.getAppState().lastQuery = "";
        // Set to "" rather than null because LookupHintAnimator calls equals on it; an empty value
        // also lets that animation run again.
        activity.getAppState().lastResultHtml = "";

        // Clear content WebView
        activity.contentWebView.evaluateJavascript("clear_lookup();", null);
    }
}
