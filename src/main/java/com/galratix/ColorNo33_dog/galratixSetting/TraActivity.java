/*
 * Performs one settings action chosen by the "action" extra and then closes. "actionThanks" shows
 * the license dialog, "actionShare" copies a share text to the clipboard and opens a share
 * chooser, and "actionInfo" shows the version and thanks text in an ExplainGuide overlay. The
 * share path finishes right after launching the chooser; the dialog path finishes through the
 * DismissListener callback and the info path through the overridden onExplainDismissed.
 */
package com.galratix.ColorNo33_dog.galratixSetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.DialogFragment;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.dialog.DismissListener;
import com.galratix.ColorNo33_dog.dialog.LicenseDialogFragment;
import com.galratix.ColorNo33_dog.explain.ExplainGuide;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.util.ClipboardHelper;

public class TraActivity extends FragmentActivity implements DismissListener {

	private Activity activity;
	private int dialogWidth = 320;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tra);

		activity = this;

		Intent intent = getIntent();
		String action = intent.getStringExtra("action");

		// Matched by exact string against the values SettingPrefActivity puts into the extra.
		if(action.equals("actionThanks")){

			showThanks();

		}else if(action.equals("actionShare")){

			shareApp();

		}else if(action.equals("actionInfo")){

			showInfo();

		}

	}

	/**
	 * Called through DismissListener; finishing here keeps this host from staying open once the
	 * dialog is gone.
	 */
	@Override
	public void onDialogDismissed() {
		finish();
	}

	private void showThanks() {
		LicenseDialogFragment licensesDialog = new LicenseDialogFragment();
		licensesDialog.show(getSupportFragmentManager(), DialogFragment.class.getSimpleName());
	}

	private void shareApp() {
		String appName = getString(R.string.app_name);
		// The share text is the hashtags from AppUtils, a newline, then the store link; the same
		// text goes to the clipboard and into the share intent.
		String shareText = AppUtils.buildShareHashtags(this)  + "\n" + "https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog";

		ClipboardHelper clipboardHelper = new ClipboardHelper(activity);
		clipboardHelper.copyText(null, shareText);

		// Chooser title is the share label, a colon, then the app name.
		String chooserTitle = getString(R.string.setting_share) +":" +getString(R.string.app_name);

		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);

		builder.setChooserTitle(chooserTitle);
		builder.setSubject(appName);
		builder.setText(shareText);
		builder.setType("text/plain");
		builder.startChooser();

		// The chooser is a separate activity, so this host can close right after launching it.
		finish();
	}

	private void showInfo() {

        ExplainGuide explainGuide = new ExplainGuide(activity) {
            @Override
            public void onExplainDismissed() {
                super.onExplainDismissed();
                // Finishing here ties the activity's lifetime to the guide being on screen.
                finish();
            }
        };

		String versionLabel = "(" + getString(R.string.setting_info_version) +":";
		String thanks = getString(R.string.setting_thanks);

		// With versionName 1.2 the text is an opening parenthesis, the version label, a colon, 1.2
		// and a closing parenthesis, then a blank line and the thanks string.
		explainGuide.showTextExplain("4m", "left", versionLabel + getAppVersion(this) + ")\n\n" + thanks, R.id.rlRoot, R.id.rlRoot, 20, true, 100);

	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getAppVersion(Context context) {

		PackageManager pm = context.getPackageManager();
		String appVersion = "";

		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return appVersion;
	}

}
