package com.raldero.appfinder.helper;

import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.raldero.appfinder.R;

/**
 * Animation tool classes
 */
public class TransitionUtils {

    /**
     * Fade in / fade out activity transition
     */
    public static void fadeTransition(Activity activity) {
        // overridePendingTransition only affects the transition started by the startActivity or
        // finish call just before it.
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Fade in the view after the given delay
     */
    public static void fadeIn(View view, int delay) {
        // Alpha is forced to 0 first, so the view starts invisible even if it was shown. The fade
        // then lasts 300 ms once the delay in ms has passed.
        view.setAlpha(0.f);
        view.animate()
            .alpha(1.f)
            .setDuration(300)
            .setStartDelay(delay)
            .start();
    }

    /**
     * Fade in the view while sliding it from the given x offset
     */
    public static void fadeInSlide(View view, int x, int delay) {
        // The view starts x pixels away from its layout position and decelerates back to it while
        // fading in over 300 ms.
        view.setTranslationX(x);
        view.setAlpha(0.f);
        view.animate()
            .alpha(1.f)
            .translationX(0)
            .setInterpolator(new DecelerateInterpolator())
            .setDuration(300)
            .setStartDelay(delay)
            .start();
    }

    /**
     * Slide in from the right side
     */
    public static void slideInRight(Activity activity) {
        // The incoming activity slides in from the right while the outgoing one plays close_scale.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.close_scale);
    }

    /**
     * Scale open while sliding out to the right
     */
    public static void openScale(Activity activity) {
        // Reverse pairing of slideInRight: the incoming activity scales open while the outgoing
        // one slides out right.
        activity.overridePendingTransition(R.anim.open_scale, R.anim.slide_out_right);
    }

    /**
     * Activity open / exit transition
     */
    public static void activityOpen(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_open, R.anim.activity_exit);
    }
}
