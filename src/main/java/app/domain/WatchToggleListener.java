/*
 * Watch button handler that toggles the domain in the lookup input. It reads the star state from
 * the status icon's tag and sends "unwatch" or "addwatch" to MainActivity.showWatchlistResult.
 */
package app.domain;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

public class WatchToggleListener implements View.OnClickListener {

    public final MainActivity activity;
    public final ImageView statusIcon;
    public final EditText lookupInput;

    public WatchToggleListener(MainActivity activity, ImageView statusIcon, EditText lookupInput) {
        this.activity = activity;
        this.statusIcon = statusIcon;
        this.lookupInput = lookupInput;
    }

    @Override
    public void onClick(View view) {
        // The tag is cast and unboxed to an int, so it must be set before the first click or the
        // cast throws.
        if ((int) this.statusIcon.getTag(R.id.STAR_STATUS) == R.id.STAR_STATUS_ON) {
            this.activity.showWatchlistResult(this.lookupInput.getText().toString(), "unwatch");
        } else {
            this.activity.showWatchlistResult(this.lookupInput.getText().toString(), "addwatch");
        }
    }
}
