/*
 * Theme switch handler that saves "DARK" or "LIGHT" under the "theme" preference and recreates the
 * activity so the new theme applies.
 */
package app.domain;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.torrero.nettools.MainActivity;

public class ThemeSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;

    public ThemeSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean switchState) {
        // Changes made while activity.resumed is false are ignored, so setting the switch
        // programmatically before resume neither saves nor recreates.
        if (!activity.resumed) {
            return;
        }
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putString("theme", switchState ? "DARK" : "LIGHT");
        editor.apply();
        activity.recreate();
    }
}
