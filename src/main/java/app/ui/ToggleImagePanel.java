/*
 * Slides an image selection area down into view and back up when its button is tapped. The
 * button's arrow shows both whether the area is open and whether an item is selected. setupToggle
 * builds the two animations, puts the area in its closed INVISIBLE state and wires the click
 * handler, which tests the area's visibility as its only open-or-closed state. selection is read
 * only when the closing animation ends and when setupToggle runs, so a new value from setSelection
 * shows at those points.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

public class ToggleImagePanel
{
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * -1 means nothing is selected and shows the plain down arrow; any other value shows the
     * highlighted one.
     */
    private long selection = -1;

    /**
     * Does not update the button; the new value appears after the next close or the next
     * setupToggle call.
     */
    public void setSelection(long selection)
    {
        this.selection = selection;
    }

    public void setupToggle(final Activity parentActivity)
    {
        showAnimation = AnimationUtils.loadAnimation(parentActivity.getApplicationContext(),
                R.anim.slide_in_down
            );
        showAnimation.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Made visible as the slide starts so the movement is seen and so later taps take
                // the hide path.
                parentActivity.findViewById(R.id.imageSelectionLayout).setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                ImageButton repeatButton = (ImageButton)parentActivity.findViewById(
                        R.id.imageSelectButton);
                // The up arrow marks the open state and is set only once the slide-in has
                // finished.
                repeatButton.setImageResource(ThemeUtils.resolveThemeResourceId(parentActivity,
                        R.attr.arrowUp));
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        }
            );

        hideAnimation = AnimationUtils.loadAnimation(parentActivity.getApplicationContext(),
                R.anim.slide_out_up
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
                    // INVISIBLE, not GONE, because the click handler opens the area only when it
                    // reads exactly INVISIBLE.
                    parentActivity.findViewById(R.id.imageSelectionLayout).setVisibility(
                            View.INVISIBLE);

                    ImageButton button = (ImageButton) parentActivity.findViewById(
                            R.id.imageSelectButton);

                    // Same choice as in setupToggle, so the closed arrow reflects the selection at
                    // the moment the area finished closing.
                    if (selection == -1)
                    {
                        button.setImageResource(ThemeUtils.resolveThemeResourceId(parentActivity,
                                R.attr.arrowDown));
                    }
                    else button.setImageResource(ThemeUtils.resolveThemeResourceId(parentActivity,
                                R.attr.arrowDownHilit));
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            }
        );

        ImageButton button = (ImageButton)parentActivity.findViewById(R.id.imageSelectButton);

        // Call setSelection before setupToggle if the starting arrow should reflect an existing
        // selection.
        if (selection == -1)
        {
            button.setImageResource(
                ThemeUtils.resolveThemeResourceId(parentActivity, R.attr.arrowDown));
        }
        else button.setImageResource(
                ThemeUtils.resolveThemeResourceId(parentActivity, R.attr.arrowDownHilit));

        parentActivity.findViewById(R.id.imageSelectionLayout).setVisibility(View.INVISIBLE);

        parentActivity.findViewById(R.id.imageSelectButton).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A tap during the slide-in reads VISIBLE and starts the hide animation,
                        // which replaces the running one.
                        if (parentActivity.findViewById(R.id.imageSelectionLayout).getVisibility() ==
                                View.INVISIBLE)
                        {
                            parentActivity.findViewById(R.id.imageSelectionLayout).startAnimation(
                                showAnimation);
                        }
                        else parentActivity.findViewById(R.id.imageSelectionLayout).startAnimation(
                                hideAnimation);
                    }
                }
        );
    }
}
