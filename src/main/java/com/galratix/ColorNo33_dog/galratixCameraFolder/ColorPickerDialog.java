/*
 * Dialog that shows a hand-drawn colour picker. It has a hue ring around a square whose columns
 * vary saturation and whose rows vary value for the current hue, and a swatch below it that acts
 * as the OK button. Touching the ring sets hue and colour, and touching the square sets saturation
 * and value. Lifting a finger on the swatch after pressing it calls the dialog's listener, which
 * forwards the colour to the caller, calls onColorPicked and dismisses. All geometry is in pixels
 * derived from the size given to the constructor.
 */
package com.galratix.ColorNo33_dog.galratixCameraFolder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ColorPickerDialog extends Dialog {
	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private OnColorSelectedListener colorListener;
	private int initialColor;
    private int size;

	private static class ColorWheelView extends View {
		/**
		 * These fields are static, and each constructor call overwrites them, so every wheel view
		 * shares the geometry of the most recently built one.
		 */
		private static int size = 100;
		private static int center = size;
		/**
		 * The default stroke is 24% of size; the constructor halves that, so size 100 gives a
		 * 12-pixel ring.
		 */
		private static int strokeWidth =  size * 6 / 25;
        //this is for drawing
        private static float barLeft = -size /2;
        private static float barRight = size /2;
        private static float barTop = (float) (size * 1.2);
        private static float barBottom = (float) (size * 1.5);


		private OnColorSelectedListener listener;

		private Paint ringPaint, barPaint, swatchPaint;

        private Shader barShader, hueShader;
		/**
		 * Sweep colour stops starting at the positive x axis, so a ring position of 0 is red at
		 * the right of the wheel.
		 */
		private final int[] hueColors = {
				0xFFFF0000,
				0xFFFF00FF,
				0xFF0000FF,
				0xFF00FFFF,
				0xFF00FF00,
				0xFFFFFF00,
				0xFFFF0000,
		};
		private int[] barColors = {
				0xFF000000,
				0xFF888888,
				0xFFFFFFFF
		};

        /**
         * Hue in degrees, 0 up to 360, taken from the selected colour; it controls the colours
         * drawn in the square.
         */
        private float hue = 0;
		private int selectedColor;
		/**
		 * active means the current touch began on the swatch. pressed means the finger is still
		 * over it, which sets the outline's alpha.
		 */
		private boolean active, pressed;

		ColorWheelView(Context context, OnColorSelectedListener listener, int initialColor, int size) {
			super(context);
            //OOPに反するかね
            this.size = size;
            this.center = size;
            this.strokeWidth = size * 24 / 100;
            this.strokeWidth = this.strokeWidth / 2;
            this.barLeft = -size /2;
            this.barRight = size /2;
            this.barTop = (float) (size * 1.2);
            this.barBottom = (float) (size * 1.5);

            this.listener = listener;

			selectedColor = initialColor;
			// The hue is taken from the initial colour so the square first shows that colour's
			// hue.
			hue = colorToHue(selectedColor);

			// The shaders are centred at the origin because onDraw translates the canvas to the
			// wheel centre.
			hueShader = new SweepGradient(0, 0, hueColors, null);
			barShader = new LinearGradient(barLeft, 0, barRight, 0, barColors, null, Shader.TileMode.CLAMP);

			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setShader(hueShader);
			ringPaint.setStrokeWidth(strokeWidth);

			barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setShader(barShader);
			barPaint.setStrokeWidth(size*2/100);

			swatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			swatchPaint.setStyle(Paint.Style.FILL);
			swatchPaint.setColor(selectedColor);
			swatchPaint.setStrokeWidth(size*5/100);


		}

		/**
		 * Draws one horizontal line for each step of 0.01 in value, from the square's top
		 * downwards, each stroked size*2/100 wide. Every line gets a fresh 10-stop gradient with
		 * saturation 0, 0.1 … 0.9 from left to right at that value.
		 */
		private void drawSaturationBar(Canvas canvas) {

			// Draw bar
			for (float x = 0;  x < 1; x += 0.01f) {
				barColors = new int[10];
				float y = 0;
				for (int offset = 0; offset < 10; offset++) {
					barColors[offset] = hsvToColor(hue, y, x);
					y += 0.1;
				}

				//New barShader refreshed before painted
				barShader = new LinearGradient(barLeft, 0, barRight, 0, barColors, null, Shader.TileMode.CLAMP);
				barPaint.setShader(barShader);

				//One row per value step, from the top of the square downwards
				canvas.drawLine(barLeft, barLeft + size * x, barRight, barLeft + size * x , barPaint);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {

			// The radius is inset by half the stroke so the ring's outer edge lies at distance
			// size from the centre, inside the measured width.
			float r = size - ringPaint.getStrokeWidth()*0.5f;

			// The origin moves to the wheel centre (size, size); onTouchEvent subtracts the same
			// offset from touch points.
			canvas.translate(size, size);
			canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);

            drawSaturationBar(canvas);

            canvas.drawRoundRect(new RectF(barLeft, barTop, barRight, barBottom), 5, 5, swatchPaint);

            //OK to close
            Paint txtPaint = new Paint();
            txtPaint.setTextSize(20f);
            txtPaint.setAntiAlias(true);
            txtPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            txtPaint.setColor(Color.BLACK);
            txtPaint.setStrokeWidth(7);
            // The text is drawn twice, first thick and black, then thin and white, to give white
            // letters with a dark outline inside the swatch band.
            canvas.drawText("OK",-14,(float)(size*1.4)+2,txtPaint);
            txtPaint.setColor(Color.WHITE);
            txtPaint.setStrokeWidth(2);
            canvas.drawText("OK",-14,(float)(size*1.4)+2,txtPaint);

            // While a touch that began on the swatch is held, an outline 5 pixels outside it is
            // drawn: opaque when the finger is on the swatch, half transparent when it has slid
            // off. Style and colour are restored afterwards because setAlpha changes the paint
            // colour.
            if(active){
                int color = swatchPaint.getColor();
                swatchPaint.setStyle(Paint.Style.STROKE);
                if(pressed){
                    swatchPaint.setAlpha(255);
                }else{
                    swatchPaint.setAlpha(128);
                }
                canvas.drawRoundRect(new RectF(barLeft - 5, barTop - 5, barRight + 5, barBottom + 5), 5, 5, swatchPaint);
                swatchPaint.setStyle(Paint.Style.FILL);
                swatchPaint.setColor(color);
            }

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			// The width 2*size holds the ring. The height 2.8*center holds the ring plus the
			// swatch, whose bottom lies 2.5*size from the top.
			setMeasuredDimension(size * 2, (int)(center * 2.8));

		}

		private float colorToHue(int color) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			return hsv[0];
		}

		private int lerpChannel(int from, int to, float amount) {
			// Rounded linear blend of one channel; for example, from 0 to 255 at 0.5 gives 0 +
			// round(127.5) = 128.
			return from + Math.round(amount * (to - from));
		}

		private int interpolateColors(int[] c, float pos) {
			if (pos <= 0) {
				return c[0];
			}

			if (pos >= 1) {
				return c[c.length - 1];
			}
			// The position is scaled over the gaps between stops, and the fractional part blends
			// the two neighbouring stops channel by channel.
			float p =  pos * (c.length - 1);
			int i = (int)p;
			p -= i;

			int c0 = c[i];
			int c1 = c[i+1];
			int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), p);
			int r = lerpChannel(Color.red(c0), Color.red(c1), p);
			int g = lerpChannel(Color.green(c0), Color.green(c1), p);
			int b = lerpChannel(Color.blue(c0), Color.blue(c1), p);
			return Color.argb(a, r, g, b);
		}

		private int hsvToColor(float h, float s, float v) {
			float[] hsv = new float[3];
			// Inputs are clamped so out-of-range touches still give a valid colour; hue 360 or
			// more becomes 359.
			hsv[0] = (h>=360.0f)? 359.0f:((h<0.0f)? 0.0f :h);
			hsv[1] = (s>1.0f)? 1.0f:((s<0.0f)? 0.0f:s);
			hsv[2] = (v>1.0f)? 1.0f:((v<0.0f)? 0.0f:v);
			return Color.HSVToColor(hsv);
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			// Touch points are shifted into the same centre-origin coordinates used for drawing.
			float x = evt.getX() - size;
			float y = evt.getY() - center;
			boolean inColorWheel = false;
			boolean inColorSquare = false;
			boolean inDoneSquare = false;

			float r = (float)Math.sqrt(x * x + y * y);

			// A point counts as on the ring when its distance is in (size - strokeWidth, size].
			// The square is tested only inside the ring and the swatch only outside it.
			if (r <= size) {
				if(r > (size - strokeWidth)){
					inColorWheel = true;
				}else{
					if (x >= barLeft && x < barRight && y >= barLeft && y < barRight) {
						inColorSquare = true;
					}
				}
			}else{
				if (x >= barLeft && x < barRight && y >= barTop && y < barBottom) {
					inDoneSquare = true;
				}
			}

			switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press on the swatch only starts the OK gesture. A press anywhere else falls
				// through and picks a colour at once.
				active = inDoneSquare;
				if (inDoneSquare) {
					pressed = true;
					invalidate();
					break;
				}
				// falls through to ACTION_MOVE when not on the OK button
			case MotionEvent.ACTION_MOVE:
				// Once the OK gesture has started, moves only update the pressed highlight and
				// pick no colour.
				if (active) {
					if (pressed != inDoneSquare) {
						pressed = inDoneSquare;
						invalidate();
					}
				} else if (inColorWheel) {
					// atan2 divided by 2π gives -0.5 to 0.5, and negatives are shifted into 0 to
					// 1. A point straight below the centre gives 0.25, which blends halfway
					// between the magenta and blue stops.
					float ringPosition = (float)Math.atan2(y,x) / (float)(2*Math.PI);
					if(ringPosition < 0){
						ringPosition += 1;
					}

                    selectedColor = interpolateColors(hueColors, ringPosition);
                    swatchPaint.setColor(selectedColor);
					// The hue is recomputed from the blended colour so the square is redrawn for
					// the new hue.
					hue = colorToHue(selectedColor);
					invalidate();
				} else if (inColorSquare) {
					// Saturation grows to the right and value grows downwards across the square,
					// each as a fraction of size.
					selectedColor = hsvToColor(hue, (float) (x - barLeft) / size, (float) (y - barLeft) / center);
					swatchPaint.setColor(selectedColor);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// The listener fires only when a press that began on the swatch is released on it;
				// sliding off before lifting cancels the gesture.
				if (active) {
					if (inDoneSquare) {
						listener.onColorSelected(swatchPaint.getColor());

					}
					active = false;
					invalidate();
				}
				break;
			}
			// Every event is consumed so move and up events keep arriving for the gesture.
			return true;
		}
	}

	public ColorPickerDialog(Context context, OnColorSelectedListener colorListener, int initialColor, int size) {
		super(context);
		this.colorListener = colorListener;
		this.initialColor = initialColor;
		this.size = size;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Wraps the caller's listener so that a selection also runs the onColorPicked hook and
        // closes the dialog, in that order.
        OnColorSelectedListener listener = new OnColorSelectedListener() {
            public void onColorSelected(int color) {
                colorListener.onColorSelected(color);
                onColorPicked();
                dismiss();
            }
        };
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
		ColorWheelView colorWheelView =new ColorWheelView(getContext(), listener, initialColor, size);
		setContentView(colorWheelView, params);
		setTitle("- Color -");
	}

	/**
	 * Hook run after the caller's listener and before dismiss; it does nothing here and is open to
	 * subclasses.
	 */
	public void onColorPicked() {
        //do nothing here but inheritance will do.
	}

}
