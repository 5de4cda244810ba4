/*
 * Drives two pop-up areas of an activity with view animations: a repeat panel that slides up or
 * down when its button is tapped, and a popup layout that hideIfVisible animates away. setupToggle
 * must run once, after the activity's layout is in place, because it looks views up by id, builds
 * the two reusable animations and wires the click handler that starts them. The repeat panel's
 * visibility is the only state: INVISIBLE means closed. The listeners swap the button's icon only
 * when an animation ends, so the icon follows the finished state.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

public class PanelToggle
{
    /**
     * Loaded once in setupToggle and started again on every tap that opens or closes the repeat
     * panel.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Loads a fresh out-animation on each call and hides the popup only when that animation ends.
     * The view stays VISIBLE while it plays, so a second call during that time starts the
     * animation again.
     */
    private void hidePanel(final Activity parentActivity)
    {
        final Animation out = AnimationUtils.loadAnimation(parentActivity.getApplicationContext(),
                R.anim.popup_out);
        out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // GONE, not INVISIBLE, so the popup also stops taking layout space once hidden.
                parentActivity.findViewById(R.id.popupLayout).setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        parentActivity.findViewById(R.id.popupLayout).startAnimation(out);
    }

    public void hideIfVisible(final Activity parentActivity)
    {
        // Any state other than VISIBLE, whether INVISIBLE or GONE, is left alone, so a hidden
        // popup is never animated again.
        if (parentActivity.findViewById(R.id.popupLayout).getVisibility() == View.VISIBLE)
            hidePanel(parentActivity);
    }

    public void setupToggle(final Activity parentActivity)
    {
        showAnimation = AnimationUtils.loadAnimation(parentActivity.getApplicationContext(),
                R.anim.slide_in_up
            );
        showAnimation.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Shown as the slide begins so the movement is visible; from here on the click
                // handler no longer reads INVISIBLE, so the next tap hides the panel.
                parentActivity.findViewById(R.id.repeatLayout).setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The icon switches to the hide variant only after the slide-in has finished.
                ImageButton repeatButton = (ImageButton)parentActivity.findViewById(R.id.repeatButton);
                repeatButton.setImageResource(ThemeUtils.resolveThemeResourceId(parentActivity,
                        R.attr.repeatHide));
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        }
            );

        hideAnimation = AnimationUtils.loadAnimation(parentActivity.getApplicationContext(),
                R.anim.slide_out_down
            );

        hideAnimation.setAnimationListener( new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // INVISIBLE rather than GONE, because the click handler opens the panel only
                    // when it reads exactly INVISIBLE; with GONE every tap would run the hide
                    // animation.
                    parentActivity.findViewById(R.id.repeatLayout).setVisibility(View.INVISIBLE);
                    ImageButton repeatButton = (ImageButton) parentActivity.findViewById(
                            R.id.repeatButton);
                    repeatButton.setImageResource(ThemeUtils.resolveThemeResourceId(parentActivity,
                            R.attr.repeatShow));
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            }
        );

        // Starting state matches what hideAnimation leaves behind: the show icon on the button and
        // the panel INVISIBLE.
        ImageButton repeatButton = (ImageButton)parentActivity.findViewById(R.id.repeatButton);
        repeatButton.setImageResource(ThemeUtils.resolveThemeResourceId(parentActivity, R.attr.repeatShow));

        parentActivity.findViewById(R.id.repeatLayout).setVisibility(View.INVISIBLE);

        parentActivity.findViewById(R.id.repeatButton).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Any value other than INVISIBLE, including VISIBLE in the middle of a
                        // slide-in, starts the hide animation and replaces the running one.
                        if (parentActivity.findViewById(R.id.repeatLayout).getVisibility() ==
                                View.INVISIBLE)
                        {
                            parentActivity.findViewById(R.id.repeatLayout).startAnimation(
                                showAnimation);
                        }
                        else parentActivity.findViewById(R.id.repeatLayout).startAnimation(
                                hideAnimation);
                    }
                }
        );
    }
}
