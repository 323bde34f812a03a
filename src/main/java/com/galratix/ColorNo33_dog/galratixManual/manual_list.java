/*
 * Shows the in-app manual as a five-row list, with an icon and a title on each row, and opens
 * different help content for each row. A tap first clears any overlay left by an earlier tap. Rows
 * 1 and 2 open an ImageViewerDialog that gets a list of drawable ids through its arguments. Row 1
 * first shows a text explanation that includes the app data path, and opens the viewer only when
 * that explanation is dismissed. Rows 3 and 4 show a text explanation, row 5 shows a license
 * dialog, and the tapped row's title is then grayed. The most recently created viewer is exposed
 * to other code through getViewerDialog.
 */
package com.galratix.ColorNo33_dog.galratixManual;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.explain.ExplainGuide;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.viewer.ImageViewerDialog;
import com.galratix.ColorNo33_dog.viewer.ViewerHost;

import java.util.ArrayList;
import java.util.List;

public class manual_list extends FragmentActivity implements ViewerHost
{
	/**
	 * Null until row 1 or row 2 is tapped. Each tap replaces it, so getViewerDialog always returns
	 * the newest viewer.
	 */
	private ImageViewerDialog imageFragment;

	private Bitmap colorButtonIcon;
	private Bitmap makeButtonIcon;
	private Bitmap commentIcon;
	private Bitmap noCommentIcon;
	private Bitmap nothingIcon;
	private Activity activity;

	@Override
	public ImageViewerDialog getViewerDialog() 
	{
		return imageFragment;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_list_item_single_choice);

		ListView listView = findViewById(R.id.listView);
		//クリックを有効にする
		listView.setClickable(true);

		// The five icons are decoded once per onCreate and shared by the row items below.
		colorButtonIcon  = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_manual_color); 
		makeButtonIcon  = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_manual_make); 
		commentIcon  = BitmapFactory.decodeResource(getResources(), R.drawable.manual008_comment); 
		noCommentIcon  = BitmapFactory.decodeResource(getResources(), R.drawable.manual009_no_comment); 
		nothingIcon  = BitmapFactory.decodeResource(getResources(), R.drawable.nothing); 


		List<ManualItem> items = new ArrayList<ManualItem>();
		ManualItem item1 = new ManualItem();
		item1.setImage(colorButtonIcon);
		item1.setText(getString(R.string.manual001_cloring_and_share));

		ManualItem item2 = new ManualItem();
		item2.setImage(makeButtonIcon);
		item2.setText(getString(R.string.manual002_make_and_share));

		ManualItem item3 = new ManualItem();
		item3.setImage(commentIcon);
		item3.setText(getString(R.string.manual011_comment));

		ManualItem item4 = new ManualItem();
		item4.setImage(noCommentIcon);
		item4.setText(getString(R.string.manual012_no_comment));

		ManualItem item5 = new ManualItem();
		item5.setImage(nothingIcon);
		item5.setText(getString(R.string.manual013_about_this_app));


		// The order of insertion sets the row order, and the click handler relies on that order:
		// row 1 is the first item added.
		items.add(item1);
		items.add(item2);
		items.add(item3);
		items.add(item4);
		items.add(item5);

		// The anonymous subclass only calls through to the base getView, so rows render exactly as
		// ManualItemAdapter draws them.
		ManualItemAdapter listViewAdapter = new ManualItemAdapter(manual_list.this, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}
		};


		// Kept so the nested listener and ExplainGuide subclasses can pass the activity without
		// writing manual_list.this.
		activity = this;

		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Runs before any branch, so an overlay from a previous tap is gone before a new
				// one is shown.
				dismissPopups();

				// Converts the 0-based position to a 1-based row. Tapping the third item gives
				// position 2, which becomes row 3 and shows the comment explanation.
				int row = position + 1;
				if(row == 1)
				{
					// For this row the viewer is created inside onExplainDismissed, so the images
					// appear only after the text explanation closes. The final argument 21 is one
					// of the two values dismissPopups removes.
					new ExplainGuide(activity) {
						@Override
						public void onExplainDismissed() {
							//画像ブラウザを表示する
							imageFragment = new ImageViewerDialog();

							ArrayList<Integer> imageIdArray = new ArrayList<Integer>();
							//画像をセットする
							imageIdArray.add(R.drawable.explain001_coloring1);
							imageIdArray.add(R.drawable.explain001_coloring2);
							imageIdArray.add(R.drawable.explain001_coloring3);
							imageIdArray.add(R.drawable.explain006_coloring7);

							//bundleに入れて引数で渡す
							Bundle bundle = new Bundle();
							// Both viewer branches pass their ids under this same key. Row 1
							// passes four images and row 2 passes ten, shown in the order they
							// were added.
							bundle.putIntegerArrayList("imageIdArray", imageIdArray);

							imageFragment.setArguments(bundle);
							// The empty tag means the viewer cannot be found by tag later. Code
							// outside this class reaches it through getViewerDialog.
							imageFragment.show(getSupportFragmentManager(), "");
						}
					}.
							showTextExplain("4m","left",activity.getString(R.string.dataExplanation_name)
									+"\n("+ AppUtils.getAppDataPath()+")\n\n"
									+activity.getString(R.string.dataExplanation_contents),
									R.id.rlRoot,R.id.rlRoot,20,true, 21);
				}
				else if(row == 2)
				{
					//画像ブラウザを表示する
					imageFragment = new ImageViewerDialog();

					ArrayList<Integer> imageIdArray = new ArrayList<Integer>();
					//画像をセットする

					imageIdArray.add(R.drawable.explain003_main3);
					imageIdArray.add(R.drawable.explain004_create1);
					imageIdArray.add(R.drawable.explain004_create2);
					imageIdArray.add(R.drawable.explain004_create3);
					imageIdArray.add(R.drawable.explain005_clean1);
					imageIdArray.add(R.drawable.explain005_clean2);
					imageIdArray.add(R.drawable.explain005_clean3);
					imageIdArray.add(R.drawable.explain005_clean4);
					imageIdArray.add(R.drawable.explain002_share2);
					imageIdArray.add(R.drawable.explain003_main4);

					//bundleに入れて引数で渡す
					Bundle bundle = new Bundle();
					bundle.putIntegerArrayList("imageIdArray", imageIdArray);

					imageFragment.setArguments(bundle);
					imageFragment.show(getSupportFragmentManager(), "");
				}
				else if(row == 3)
				{
					ExplainGuide explainGuide = new ExplainGuide(activity);
					// Rows 3 and 4 differ only in their text and in the call made after showing
					// it: resetExplainFlags here, markAllExplainsShown in row 4.
					explainGuide.showTextExplain("4m","center",getString(R.string.manual011_comment1),R.id.rlRoot,R.id.rlRoot,20,true,100);
					explainGuide.resetExplainFlags();
				}
				else if(row == 4)
				{
					ExplainGuide explainGuide = new ExplainGuide(activity);
					explainGuide.showTextExplain("4m","center",getString(R.string.manual012_comment1),R.id.rlRoot,R.id.rlRoot,20,true,100);
					explainGuide.markAllExplainsShown();
				}
				else if(row == 5)
				{
					// The class simple name is used as the fragment tag.
					DialogFragment dialog = new LicenseDialogFragment();
					dialog.show(getSupportFragmentManager(), LicenseDialogFragment.class.getSimpleName());
				}

				// This runs after every branch, so any tapped row's title turns gray, including a
				// position that matches no branch.
				TextView textView = view.findViewById(R.id.txt);
				textView.setTextColor(ContextCompat.getColor(getApplicationContext() , R.color.gray));

			}
		});        
	}

	/**
	 * Static, so the fragment manager can recreate it without a reference to the enclosing
	 * activity.
	 */
	public static class LicenseDialogFragment extends DialogFragment {

		private Dialog dialog;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// If onCreateDialog runs again on the same instance, the cached dialog and its loaded
			// WebView are reused instead of being rebuilt.
			if (dialog != null) {
				return dialog;
			}

			final View rootLayout = View.inflate(getActivity(), R.layout.dialog_license, null);

			WebView web = rootLayout.findViewById(R.id.web);
			// The license text is a page bundled in the app's assets, so showing it needs no
			// network.
			web.loadUrl("file:///android_asset/license.html");

			dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
					.setTitle( getString(R.string.license) )
					.setView(rootLayout)
					.create();
			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clearing the cache here means a fragment that is destroyed and then recreated builds
			// a fresh dialog bound to the new activity.
			dialog = null;
		}
	}

	private void dismissPopups()
	{
		// Removes overlay views tagged 100 or 21 under rlRoot, the tags the explanation calls here pass.
		ExplainGuide.removeTaggedView(this, R.id.rlRoot,100);
		ExplainGuide.removeTaggedView(this, R.id.rlRoot,21);
	}

}
