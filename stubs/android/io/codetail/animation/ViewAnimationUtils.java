// Stand-in for the CircularReveal library's ViewAnimationUtils (no registry here serves it).
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        // centerX and centerY are ignored here, while the library centres the reveal circle on
        // them.
        return new SupportAnimator(view, startRadius, endRadius);
    }
}
