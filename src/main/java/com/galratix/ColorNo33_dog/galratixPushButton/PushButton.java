/*
 * Button that shrinks to 95% of its size while held and eases back to full size over 50 ms when
 * released, all inside setPressed before the normal pressed-state handling runs.
 */
package com.galratix.ColorNo33_dog.galratixPushButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

public class PushButton extends Button {

    public PushButton(Context context) {
        super(context);
    }

    public PushButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The scale properties exist only from Honeycomb on, so older levels skip the held shrink.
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
            // On release a 50 ms scale from 0.95 to 1, pivoted at half the view's width and
            // height, runs on every platform level, so it grows back from its centre.
            final ScaleAnimation animation = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(50);
            startAnimation(animation);
        }
        // Called last so the standard pressed state and its drawable change still happen after the
        // scaling.
        super.setPressed(pressed);
    }
}
