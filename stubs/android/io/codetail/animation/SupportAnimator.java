// Stand-in for the CircularReveal library's SupportAnimator (no registry here serves it): the
// app uses it only below Lollipop. It animates the view's reveal plainly, by fading it with the
// radius.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

public class SupportAnimator {
    private final View view;
    private final float startRadius;
    private final float endRadius;
    private final ValueAnimator animator;

    SupportAnimator(View view, float startRadius, float endRadius) {
        this.view = view;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        float max = Math.max(Math.max(startRadius, endRadius), 1f);
        animator = ValueAnimator.ofFloat(startRadius, endRadius);
        // Alpha is the radius divided by the larger radius (at least 1), so a reveal from 0 to 300
        // fades from 0 to 1. The CircularReveal library instead clips the view to a circle of that
        // radius.
        animator.addUpdateListener(a -> view.setAlpha((float) a.getAnimatedValue() / max));
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }

    public SupportAnimator reverse() {
        SupportAnimator reversed = new SupportAnimator(view, endRadius, startRadius);
        reversed.setDuration(animator.getDuration());
        reversed.setInterpolator((Interpolator) animator.getInterpolator());
        return reversed;
    }

    public void addListener(AnimatorListener listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }

    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }
}
