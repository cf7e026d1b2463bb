/*
 * Fades views in and out with 150 ms alpha animations. It schedules delayed fade-outs through
 * Handlers stored as view tags under R.integer.handlerIn and R.integer.handlerOut. animFadeIn
 * cancels pending fade-outs on both handlers, so showing a view overrides any scheduled hide.
 * Handlers are reused per view, and setTag with a key needs a resource id, which the R.integer ids
 * provide.
 */
package ru.selrevio;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.torrovia.russiatv.R;

public class LBAnimation {
    private static final int durationAnim = 150;
    private View view;

    public static boolean checkVisibleView(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void animFadeIn(final View view)
    {
        // Clear both handlers first so a hide scheduled earlier cannot undo this show.
        Handler handlerOut = (Handler)view.getTag(R.integer.handlerOut);
        if(handlerOut != null)
            handlerOut.removeCallbacksAndMessages(null);

        Handler handlerIn = (Handler)view.getTag(R.integer.handlerIn);
        if(handlerIn != null)
            handlerIn.removeCallbacksAndMessages(null);

        // An already visible view is not animated again, but its pending hides were still
        // cancelled above.
        if(view.getVisibility() == View.VISIBLE)
            return;
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn.setDuration(durationAnim);
        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {

            public void onAnimationStart(Animation animation)
            {
                // The view becomes visible when the animation starts, so the alpha ramp can be
                // seen.
                view.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {}
        });
        view.startAnimation( fadeIn ) ;
    }

    public static void animFadeInAndOutWithDelay(final View view)
    {
        animFadeIn(view);
        // animFadeIn has just cleared handlerIn, so each call restarts the 5000 ms timer: calls at
        // 0 ms and 3000 ms hide the view at 8000 ms.
        Handler handlerIn = (Handler)view.getTag(R.integer.handlerIn);

        if(handlerIn == null)
            handlerIn = new Handler();
        handlerIn.postDelayed(new FadeOutRunnable(view), 5000);
        view.setTag(R.integer.handlerIn, handlerIn);
    }

    public static void animFadeOut(final View view)
    {
        // Only GONE views are skipped; an INVISIBLE view is made visible at start and then faded
        // out.
        if(view.getVisibility() == View.GONE)
            return;

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;

        fadeOut.setDuration(durationAnim);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation) { view.setVisibility(View.VISIBLE);}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation)
            {
                // GONE at the end also removes the view from layout, not just from sight.
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation( fadeOut ) ;
    }

    static class FadeOutRunnable implements Runnable
    {
        private final View view;
        FadeOutRunnable(View view)
        {
            this.view = view;
        }
        @Override
        public void run()
        {
            LBAnimation.animFadeOut(view);
        }
    }

    public static void animFadeOutWithDelayShort(final View view)
    {
        animFadeOutWithDelayCustom(view, 1500);
    }

    public static void animFadeOutWithDelayLong(final View view)
    {
        animFadeOutWithDelayCustom(view, 3000);
    }

    public static void animFadeOutWithDelayCustom(final View view, int time)
    {
        // Earlier posts are not removed here, so two calls each schedule a fade-out; only
        // animFadeIn clears them.
        Handler handlerOut = (Handler)view.getTag(R.integer.handlerOut);
        if(handlerOut == null)
            handlerOut = new Handler();
        handlerOut.postDelayed(new FadeOutRunnable(view), time);
        view.setTag(R.integer.handlerOut, handlerOut);
    }
}
