/*
 * Animator listener that, after the slide-in, returns the target view to layout-driven centring.
 * Only the end callback does any work, and the activity argument is not kept.
 */
package app.domain;

import android.animation.Animator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torrero.nettools.MainActivity;

public class LookupResetAnimationListener implements Animator.AnimatorListener {

    public final View targetView;

    public LookupResetAnimationListener(MainActivity activity, View targetView) {
        this.targetView = targetView;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Set to vertical center
        this.targetView.setY(0);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Uses full width, content height and centre gravity so later layouts keep the block
        // centred without a fixed y.
        layout.gravity = Gravity.CENTER;
        this.targetView.setLayoutParams(layout);
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
