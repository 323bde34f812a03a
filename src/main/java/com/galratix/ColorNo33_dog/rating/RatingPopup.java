/*
 * Shows a popup over an anchor layout that asks the user to rate, and records the outcome in the
 * default SharedPreferences under askForRatingDate. The show method stores its arguments and posts
 * showRunnable, either at once when the anchor is already measured and shown, or from a one-shot
 * pre-draw listener. showRunnable builds a PopupWindow the same size as the anchor and wires up
 * the buttons. A first Yes switches to the second table; any later answer dismisses the popup and
 * stores either -1 or today's date, which getDaysSinceAsked turns back into a day count.
 */
package com.galratix.ColorNo33_dog.rating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RatingPopup {
	private Activity activity;
	private PopupWindow popup;
	/**
	 * Bound to the Looper of the thread that constructs this object; every runnable here is posted
	 * through it.
	 */
	private Handler handler = new Handler();
	private Runnable blinkRunnable;
	private Runnable showRunnable;
	private TableLayout firstTable;
	private TableLayout secondTable;
	private TextView messageView;
	/**
	 * Id of the RelativeLayout that the popup is centred on and sized to; each runnable looks it
	 * up again.
	 */
	private int anchorId;
	private String text;
	private int tag;
	private int imageRes;
	/**
	 * Either 0 or 1; it picks which image blinkRunnable shows next and how long it waits.
	 */
	private int blinkPhase;
	/**
	 * Stays -1 until the first Yes and then becomes 1; onYes reads it to choose between advancing
	 * and dismissing.
	 */
	private int answer = -1;		// none
	/**
	 * Only the value "4m" starts the blinking loop.
	 */
	private String variant;
	private int textSize;

	public RatingPopup(Activity activity) {
		this.activity = activity;

		// Starting from phase 0, the first run shows a1 and waits 1000 ms, the next shows a2 and
		// waits 400 ms, and the cycle then repeats.
		blinkRunnable = new Runnable() {
			@Override
			public void run() {
				if (messageView == null) {
					return;
				}
				int interval;
				if (blinkPhase == 1) {
					imageRes = R.drawable.explain999_util_4m_a2;
					blinkPhase = 0;
					interval = 400;
				} else {
					imageRes = R.drawable.explain999_util_4m_a1;
					blinkPhase = 1;
					interval = 1000;
				}
				try {
					// The loop stops rescheduling once the popup is gone or hidden, so it ends on
					// its own after a dismissal.
					if (popup == null || !popup.isShowing()) {
						return;
					}
					messageView.setBackgroundResource(imageRes);
					RelativeLayout layout = RatingPopup.this.activity.findViewById(anchorId);
					popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
					handler.postDelayed(this, interval);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Runs on the handler once the anchor has a size, so the popup copies the anchor's current
		// width and height.
		showRunnable = new Runnable() {
			@Override
			public void run() {
				
//				Retrieve the width and the height of the anchor layout just before showing the popup.

				RelativeLayout layout = RatingPopup.this.activity.findViewById(anchorId);
				if (layout == null) {
					return;
				}
				int w = layout.getWidth();
				int h = layout.getHeight();

				// A new PopupWindow is created on each run, replacing the field that blinkRunnable
				// and the answer methods use.
				popup = new PopupWindow(RatingPopup.this.activity);
				View v = RatingPopup.this.activity.getLayoutInflater().inflate(R.layout.ask_for_rating_popup, null);
				popup.setBackgroundDrawable(ResourcesCompat.getDrawable(RatingPopup.this.activity.getResources(), R.drawable.nothing, null));
				// Returning false lets touches go on to the popup content as usual.
				popup.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});

				imageRes = R.drawable.explain999_util_4m_a1;	// initial image
				messageView = v.findViewById(R.id.tx4m);
				messageView.setTag(tag);
				messageView.setTextSize(textSize);
				setMessage(text);

				if (variant.equals("4m")) {
					blinkPhase = 0;		// image that may blink
					// Removing any pending post before posting again keeps a single blink loop
					// when the popup is shown again.
					handler.removeCallbacks(blinkRunnable);
					handler.postDelayed(blinkRunnable, 100);
				}

				firstTable = v.findViewById(R.id.tbl1);
				secondTable = v.findViewById(R.id.tbl2);
				// The popup starts on the first table; onYes switches to the second one.
				showTable(1);

				Button yesBtn = v.findViewById(R.id.bYes);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onYes();
					}
				});
				Button laterBtn = v.findViewById(R.id.bLater);
				laterBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onLater();
					}
				});
				Button neverBtn = v.findViewById(R.id.bNo);
				neverBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onNo();
					}
				});
				Button mailBtn = v.findViewById(R.id.bMail);
				mailBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMail();
					}
				});
				Button secondYesBtn = v.findViewById(R.id.bYes2);
				secondYesBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onYes();
					}
				});

				popup.setContentView(v);
				popup.setHeight(h);
				popup.setWidth(w);
				// With outside touch and focus enabled, the popup can close without any button
				// being pressed, and then no answer is saved.
				popup.setOutsideTouchable(true);
				popup.setFocusable(true);
				popup.setAnimationStyle(R.style.PopupAnimation);
				popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
			}
		};
	}

	/**
	 * Does nothing if the activity is null or the anchor id is not found. Otherwise it resets
	 * answer to -1 and stores the arguments that showRunnable reads later.
	 */
	public void show(String variant, String text, int textSize, int imageViewId, int tag) {
		if (activity == null) {
			return;
		}
		answer = -1;	// none
		anchorId = imageViewId;
		this.text = text;
		this.variant = variant;
		this.textSize = textSize;
		this.tag = tag;
		RelativeLayout layout = activity.findViewById(anchorId);
		if (layout == null) {
			return;
		}

		// A zero size or a hidden anchor means layout has not finished yet, so the post waits for
		// the next pre-draw pass.
		if (layout.getWidth() != 0 && layout.getHeight() != 0 && layout.isShown()) {
			// Removing the pending post first means that repeated calls made before it runs build
			// only one popup.
			handler.removeCallbacks(showRunnable);
			handler.postDelayed(showRunnable, 0);
		} else {
			// The listener removes itself after its first pass; if the anchor cannot be found
			// again, it stays registered and posts again on every draw.
			layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					handler.removeCallbacks(showRunnable);
					handler.postDelayed(showRunnable, 0);

					RelativeLayout layout = activity.findViewById(anchorId);
					if (layout == null) {
						return true;
					}

//					Remove the OnPreDrawListener

					layout.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});
		}
	}
	
	/**
	 * Any value other than 1 shows the second table.
	 */
	private void showTable(int visibleTable) {
		if (visibleTable == 1) {
			firstTable.setVisibility(View.VISIBLE);
			secondTable.setVisibility(View.INVISIBLE);
		} else {
			firstTable.setVisibility(View.INVISIBLE);
			secondTable.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns -1 before any Yes and 1 after the first Yes; dismissals do not change it.
	 */
	public int getAnswer() {
		return answer;
	}

	/**
	 * The first Yes only swaps the message and table and records 1. A second Yes, while the popup
	 * is showing, dismisses it and stores -1, the same value that No stores.
	 */
	public void onYes() {
		if (answer == -1) {		// none
			setMessage(activity.getString(R.string.explain_rate_yesNo4m_q_rate2));
			showTable(2);
			answer = 1;		// yes
			return;
		}
		if (! popup.isShowing()) {
			return;
		}
		handler.removeCallbacks(blinkRunnable);
		popup.dismiss();
		saveAnswer("-1");
	}

	/**
	 * Stores -1, which getDaysSinceAsked reports as -1 days.
	 */
	public void onNo() {
		handler.removeCallbacks(blinkRunnable);
		popup.dismiss();
		saveAnswer("-1");
	}

	/**
	 * Stores today's date, so getDaysSinceAsked counts the days from now.
	 */
	public void onMail() {
		handler.removeCallbacks(blinkRunnable);
		popup.dismiss();
		saveAnswer(AppUtils.getTodayDate());
	}

	/**
	 * Does the same as onMail and stores today's date.
	 */
	public void onLater() {
		handler.removeCallbacks(blinkRunnable);
		popup.dismiss();
		saveAnswer(AppUtils.getTodayDate());
	}

	/**
	 * The text is parsed as HTML, so markup in string resources is rendered.
	 */
	public void setMessage(String text) {
		messageView.setText(Html.fromHtml(text));
	}

	private void saveAnswer(String answer) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("askForRatingDate", answer);
		// commit writes synchronously and blocks until the preference is stored.
		editor.commit();
	}

	/**
	 * A stored -1 gives -1, and a missing key defaults to "10" and gives 10. Any other value is
	 * parsed as yyyy-MM-dd, and the result is the whole days from that date to today; for example,
	 * a date three days ago gives 3.
	 */
	public long getDaysSinceAsked() {
		
//		yyyy-MM-dd | -1 | 10 (days)

		long days = -1;		// none
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String askDate = prefs.getString("askForRatingDate", "10");
		if (askDate.equals("-1")) {
			return days;
		}
		if (askDate.equals("10")) {
			days = 10;
			return days;
		}

		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			Date askDay = inputFormat.parse(askDate);
			Date today = inputFormat.parse(AppUtils.getTodayDate());
			// Integer division truncates the difference to whole days.
			days = (today.getTime() - askDay.getTime()) / DateUtils.DAY_IN_MILLIS;
		} catch (ParseException e) {
			// If either date fails to parse, days stays -1, the same result as a stored No.
			e.printStackTrace();
		}
		return days;
	}
}
