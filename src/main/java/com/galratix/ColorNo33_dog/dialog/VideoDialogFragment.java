/*
 * Plays the video whose path is stored under the path_mp4 preference, in a dialog with a
 * transparent background and no dimming. Touching the video dismisses the dialog, and the hosting
 * activity is notified through DismissListener.
 */
package com.galratix.ColorNo33_dog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.galratix.ColorNo33_dog.R;

public class VideoDialogFragment extends DialogFragment {
	private Dialog dialog;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (dialog != null) {
			return dialog;
		}
				
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// If the preference is missing, the path is empty, and it is still passed to the
		// VideoView.
		String mp4Path = prefs.getString("path_mp4", "");
		
		View view = View.inflate(getActivity(), R.layout.popup_check_video, null);
		
		VideoView videoView = view.findViewById(R.id.videoView);
		videoView.setVideoPath(mp4Path);			
		videoView.setZOrderMediaOverlay(true);
		videoView.start();
		
		// Returning false lets the touch event carry on to the view after the dismissal.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				// This uses the dialog field, which is assigned below before the dialog is
				// returned, so it is set by the time a touch can arrive.
				dialog.dismiss();
				return false;
			}
		});	
		
		dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
		
		// The dim amount is changed only on API 14 and later, while the transparent background
		// below is set on every version.
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			dialog.getWindow().setDimAmount(0.0f);		// the background will not dim
		}
		dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(
				getResources(), R.color.tra, null));	// transparent
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) {
			((DismissListener) getActivity()).onDialogDismissed();
		}
	}
	
}
