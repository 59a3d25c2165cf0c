/*
 * Animates a view's alpha and vertical offset. show fades the view in to its place. hide fades it
 * out while sliding it down by its own height, and reports progress through a flag the caller
 * shares.
 */
package com.calnotix.callkit.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Slides a floating button in from below and back out.
 */
public class ViewAnimator {
    private static final long DURATION = 200;

    public static void show(View view) {
        // Cancelling a running hide still ends it, which clears its busy flag.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        // The listener is cleared because the view's animator keeps it between animations; a
        // finished hide's listener would otherwise make the view INVISIBLE when this show ends.
        view.animate().setListener(null).alpha(1f).translationY(0).setDuration(DURATION).start();
    }

    /**
     * busyFlag[0] is true from the start of the animation until it ends; the view is then
     * INVISIBLE.
     */
    public static void hide(final View view, final boolean[] busyFlag) {
        busyFlag[0] = true;
        view.animate().alpha(0f).translationY(view.getHeight()).setDuration(DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    private boolean canceled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // onAnimationEnd also runs after a cancel, and this flag keeps a view that
                        // show has just revealed from being hidden.
                        canceled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        busyFlag[0] = false;
                        if (!canceled) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                }).start();
    }
}
