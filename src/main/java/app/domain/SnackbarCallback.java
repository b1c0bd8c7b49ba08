/*
 * Snackbar callback that sets the static MainActivity.currentSnackbar to null when a snackbar is
 * dismissed. Later dismiss clicks then skip a snackbar that has already finished.
 */
package app.domain;

import android.support.design.widget.Snackbar;

import com.torrero.nettools.MainActivity;

public class SnackbarCallback extends Snackbar.Callback {

    public SnackbarCallback(MainActivity activity) {
        // No additional initialization necessary
    }

    @Override
    public void onShown(Snackbar transientBottomBar) {
    }

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        // Reset snackbar on finished
        MainActivity.currentSnackbar = null;
    }
}
