/*
 * Wraps a Drawable.Callback and forwards every invalidate and schedule call to the delegate. While
 * doing so, it detects the first time an AnimationDrawable shows its last frame and then runs
 * onLastFrame once.
 */
package com.galratix.ColorNo33_dog.drawable;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

public abstract class AnimationEndCallback implements Drawable.Callback {  

	private Drawable.Callback delegate;  
	private Drawable lastFrame;  
	private boolean fired = false;  

	public AnimationEndCallback(AnimationDrawable d, Drawable.Callback delegate) {  
		// The last frame is captured once, at construction, so frames added to the animation later
		// are not compared.
		this.lastFrame = d.getFrame(d.getNumberOfFrames() - 1);  
		this.delegate = delegate;  
	}  

	@Override  
	public void invalidateDrawable(Drawable who) {  
		if (delegate != null) {  
			delegate.invalidateDrawable(who);  
		}  
		// The fired flag makes onLastFrame run only once per instance, even if the last frame is
		// invalidated again.
		if (!fired) {  
			if (lastFrame != null && lastFrame.equals(who.getCurrent())) {  
				fired = true;  
				onLastFrame();  
			}  
		}  
	}  

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {  
		if (delegate != null) {  
			delegate.scheduleDrawable(who, what, when);  
		}  
	}  

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {  
		if (delegate != null) {  
			delegate.unscheduleDrawable(who, what);  
		}  
	}  

	public abstract void onLastFrame();  
}
