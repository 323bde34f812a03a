package com.galratix.ColorNo33_dog.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about (centerX, centerY) from fromDegrees to toDegrees, with a camera Z offset
 * that shrinks to zero, or grows from zero when reversed.
 */
public class Flip3dAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depth;
	private final boolean reverse;
	private Camera camera;
	private boolean rotateX = false;
	private boolean rotateY = true;
	private boolean rotateZ = false;

	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depth,
			boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depth = depth;
		this.reverse = reverse;
	}

	// 	A delegate to the camera for this transformation  
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is created here, so applyTransformation must not run before initialize.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {  

//		Angle calculation: To get between fromDegrees and toDegrees depending on how far along in the animation we are.
		
		final float fromDegrees = this.fromDegrees;  
		// Linear blend: from 0 to 180 at interpolatedTime 0.25 gives 45 degrees.
		float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);  
		
//		Flip the signs to animate in reverse.

		if (reverse) {  
			degrees = -degrees;
		}  

		final float centerX = this.centerX;  
		final float centerY = this.centerY;  
		final Camera camera = this.camera;  
		final Matrix matrix = t.getMatrix();  

		// save and restore bracket the translate and rotate so the camera state does not
		// accumulate across frames.
		camera.save();  

//		Drop in a camera Z translation. 

		if (reverse) {  
			// Reversed, the view starts flat and recedes to depth; forward, it starts at depth and
			// ends flat.
			camera.translate(0, 0, depth * interpolatedTime);  
		} else {  
			camera.translate(0, 0, depth * (1 - interpolatedTime));  
		}  

		// Only rotateY is on by default and nothing here changes these flags, so the flip is about
		// the vertical axis.
		if (rotateX) camera.rotateX(degrees);  
		if (rotateY) camera.rotateY(degrees);  
		if (rotateZ) camera.rotateZ(degrees);  
		
//		Grab the transformation matrix out and spit back the camera. 

		camera.getMatrix(matrix);  
		camera.restore();  

//		Center the rotation point. 

		matrix.preTranslate(-centerX, -centerY);  
		matrix.postTranslate(centerX, centerY);  

	} 
	
}
