package app.domain;

import android.support.design.widget.Snackbar;

import com.torrero.nettools.MainActivity;

public class SnackbarCallback extends Snackbar.b_2 {

    public SnackbarCallback(MainActivity activity) {
        // No additional initialization necessary
    }

    @Override
    public void a(Object transientBottomBar) {
    }

    @Override
    public void a(Object transientBottomBar, int event) {
        // Reset snackbar on finished
        MainActivity.currentSnackbar = null;
    }
}
