/*
 * Toggle button with the same press feedback as PushButton: it holds at 95% scale while pressed
 * and animates back to full size over 50 ms on release, without changing how checking and
 * unchecking work.
 */
package com.galratix.ColorNo33_dog.galratixPushButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;
import android.widget.ToggleButton;

public class PushToggleButton extends ToggleButton {

    public PushToggleButton(Context context) {
        super(context);
    }

    public PushToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // setScaleX and setScaleY need Honeycomb, so below it only the release animation below
        // gives feedback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (pressed) {
                setScaleY((float) 0.95);
                setScaleX((float) 0.95);
            } else {
                setScaleY((float) 1.0);
                setScaleX((float) 1.0);
            }
        }
        if (!pressed) {
            // Runs from 0.95 to 1 around the view's centre, matching the held scale so the growth
            // starts where the shrink left off.
            final ScaleAnimation animation = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(50);
            startAnimation(animation);
        }
        // Delegated last so the toggle's own pressed handling is unchanged.
        super.setPressed(pressed);
    }
}
