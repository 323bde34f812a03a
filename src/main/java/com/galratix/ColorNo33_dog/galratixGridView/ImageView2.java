/*
 * Image view for a grid cell that draws its bitmap drawable inset by a margin and gives press
 * feedback. While pressed it shrinks to 95%, and on release it scales back with a short animation.
 * saveToFile writes the view's rendered drawing cache out as a PNG.
 */
package com.galratix.ColorNo33_dog.galratixGridView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.galratix.ColorNo33_dog.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageView2 extends AppCompatImageView
{
    public String label;
    public boolean selected = false;
    public boolean highlighted = false;
    public boolean showLine = true;
    public boolean showImage = true;

    boolean layerTypeSet = false;
    Paint paint = null;
    int textSize = 14;
    
    private Rect srcRect;
    private Rect dstRect;

    public ImageView2(Context context)
    {
        super(context);
    }

    public ImageView2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, w, oldw, oldh);
    }

    @Override
    public void setPressed(boolean pressed) { 
    	// On API 11 and above the scale is set directly. The release branch below also runs a 50
    	// ms scale-back animation centred on the view, on every API level.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	if (pressed) { 
	    		setScaleY(.95f);
	    		setScaleX(.95f);
	    	} else {
	    		setScaleY(1.0f);
	    		setScaleX(1.0f);
	    	}
    	}    
    	if (!pressed) {
	        ScaleAnimation fadeBackAnimation = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        fadeBackAnimation.setDuration(50);
	        startAnimation(fadeBackAnimation);
    	}
        super.setPressed(pressed); 
    }    

	protected void onDraw(Canvas canvas) 
    {
		// The paint is created once on the first draw. Its text size is one twentieth of the
		// canvas width, so a 400 px canvas gives 20.
		if (paint == null) {
			paint = new Paint();
			paint.setStyle(Style.STROKE);
			textSize = canvas.getWidth()/20;
			paint.setTextSize(textSize);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextAlign(Align.CENTER);
		}
		
		// The hardware layer type is requested only once per view, on its first draw.
		if (!layerTypeSet)
		{
			layerTypeSet = true;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	    // The drawable must be a BitmapDrawable; any other drawable type fails this cast.
	    Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
	    
	    srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    // The margin is 2% of the width but never under 10 px. For example, 300 px gives 6, so 10
	    // is used, and 1000 px gives 20.
	    int frameSize = (int)Math.max(getWidth() * 0.02, 10);
        dstRect = new Rect(frameSize, frameSize, getWidth() - frameSize, getHeight() - frameSize);
        // The whole bitmap is stretched into the inset rectangle, whatever its own aspect ratio.
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }
	
    /**
     * Returns true after the PNG is written and false if opening or writing the file throws. The
     * "fig" directory is created under the app data path, independent of filePath.
     */
    public boolean saveToFile(String filePath){
        try {
            File dir = new File(AppUtils.getAppDataPath() + "fig");
            if(!dir.exists())
                dir.mkdirs();

            // Enabling the drawing cache lets getDrawingCache return a bitmap of the view as
            // drawn, including the inset margin.
            setDrawingCacheEnabled(true);
            try (FileOutputStream out = new FileOutputStream(new File(filePath))) {
                getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
