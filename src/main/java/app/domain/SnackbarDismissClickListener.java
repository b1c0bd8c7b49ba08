/*
 * Click handler that dismisses the snackbar held in the static MainActivity.currentSnackbar, doing
 * nothing when none is set.
 */
package app.domain;

import android.view.View;

import com.torrero.nettools.MainActivity;

public class SnackbarDismissClickListener implements View.OnClickListener {

    public SnackbarDismissClickListener(final MainActivity activity) {
        // No additional initialization necessary
    }

    @Override
    public void onClick(View view) {
        // Dismiss the current snackbar
        if (MainActivity.currentSnackbar != null) {
            MainActivity.currentSnackbar.dismiss();
        }
    }
}
