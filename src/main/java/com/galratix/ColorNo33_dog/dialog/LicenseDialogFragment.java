/*
 * Shows a dialog whose WebView loads a bundled HTML page, choosing the Japanese page only when the
 * default locale equals Locale.JAPAN. When the dialog is dismissed, it tells the hosting activity
 * through DismissListener.
 */
package com.galratix.ColorNo33_dog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.galratix.ColorNo33_dog.R;

import java.util.Locale;

public class LicenseDialogFragment extends DialogFragment {
	private Dialog dialog;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns the dialog built on an earlier call instead of inflating the view again.
		if (dialog != null) {
			return dialog;
		}
				
		View view = View.inflate(getActivity(), R.layout.dialog_license, null);
		WebView wv = view.findViewById(R.id.web);
		
		final String url = Locale.JAPAN.equals(Locale.getDefault()) ? "file:///android_asset/thanks-ja.html" : "file:///android_asset/thanks.html";
		wv.loadUrl(url); 
		
		dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.license)).setView(view).create();
				
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The host activity must implement DismissListener, or this cast throws
		// ClassCastException.
		if (getActivity() != null) {
			((DismissListener) getActivity()).onDialogDismissed();
		}
	}
	
}
