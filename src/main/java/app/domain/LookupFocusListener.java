/*
 * Focus listener for the lookup field that switches the input pad between its focused and idle
 * looks. On focus it applies the focused background, clears the hint, aligns the text left,
 * reserves end margin for the icons and shows the soft keyboard. On blur it restores the default
 * background and hides the keyboard. If the field is empty, it also restores a symmetric margin,
 * the hint and centred text.
 */
package app.domain;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

public class LookupFocusListener implements View.OnFocusChangeListener {

    public final MainActivity activity;
    public final Context context;

    public LookupFocusListener(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The views are looked up by id each time; the view argument is not used.
        RelativeLayout layout = activity.findViewById(R.id.lookup_input_pad);
        EditText text = activity.findViewById(R.id.lookup_input);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
        if (hasFocus) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = this.context.getTheme();
            // Resolving with resolveRefs true makes typedValue.resourceId the drawable that the
            // theme attribute points to.
            theme.resolveAttribute(R.attr.DrawableInputFocused, typedValue, true);
            layout.setBackgroundResource(typedValue.resourceId);
            text.setHint("");
            text.setGravity(Gravity.LEFT);
            // The dimension is in pixels, cast down to an int, and frees room at the end of the
            // field for the clear and watch icons.
            int marginSize = (int) activity.getResources().getDimension(R.dimen.input_lookup_iconpad);
            layoutParams.setMarginEnd(marginSize);
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(text, 0);
        } else {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = this.context.getTheme();
            theme.resolveAttribute(R.attr.DrawableInputDefault, typedValue, true);
            layout.setBackgroundResource(typedValue.resourceId);
            // A field that still holds text keeps its focused layout, so typed text does not jump
            // back to the centre.
            if (text.getText().toString().equals("")) {
                // Setting the end margin equal to the start margin undoes the icon space added on
                // focus, so the centred hint sits evenly.
                layoutParams.setMarginEnd(layoutParams.getMarginStart());
                text.setLayoutParams(layoutParams);
                text.setHint(R.string.lookup_input_hint);
                text.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(text.getWindowToken(), 0);
        }
    }
}
