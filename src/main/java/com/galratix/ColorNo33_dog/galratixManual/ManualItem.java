/*
 * Holds one row of the manual list: a bitmap and a text, set and read by plain accessors that do
 * no checks.
 */
package com.galratix.ColorNo33_dog.galratixManual;

import android.graphics.Bitmap;

public class ManualItem {
	private Bitmap image;
	private String text;

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}


	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
