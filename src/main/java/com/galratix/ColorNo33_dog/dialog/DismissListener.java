/*
 * Callback that an activity implements so that the dialog fragments can report when they are
 * dismissed.
 */
package com.galratix.ColorNo33_dog.dialog;

public interface DismissListener {
	public void onDialogDismissed();
}
