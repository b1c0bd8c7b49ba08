/*
 * Runnable that slides the lookup input block in from above the screen to the vertical centre of
 * the main content. It runs only while no lookup result is stored. When the move ends,
 * LookupResetAnimationListener swaps the absolute position for centred layout parameters.
 */
package app.domain;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

public class LookupHintAnimator implements Runnable {

    public final MainActivity activity;
    public final LinearLayout layout;

    public LookupHintAnimator(MainActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void run() {
        // An existing result means the screen is already showing content, so the intro animation
        // is skipped.
        if (!this.activity.getAppState().lastResultHtml.equals("")) {
            return;
        }
        // Animate
        TextView inputTitle = this.activity.findViewById(R.id.lookup_input_title);
        LinearLayout viewToMove = this.layout;
        inputTitle.setVisibility(View.VISIBLE);
        // Set absolute position
        RelativeLayout contentMain = this.activity.findViewById(R.id.content_main);
        // Set to vertical center
        int finalPosition = (contentMain.getMeasuredHeight() / 2) - (viewToMove.getMeasuredHeight() / 2);
        // Set to move from
        int originalPosition = (viewToMove.getMeasuredHeight() * -1) - 10;
        viewToMove.setY(originalPosition);
        ObjectAnimator moveUp = ObjectAnimator.ofFloat(viewToMove, "y", finalPosition);
        moveUp.setDuration(500);
        moveUp.addListener(new LookupResetAnimationListener(this.activity, viewToMove));
        moveUp.start();
    }
}
