package com.galratix.ColorNo33_dog.progress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Base class for a modal horizontal progress dialog around background work; subclasses override
 * prepare, doInBackground and call reportProgress. The dialog is created on the UI thread in
 * onPreExecute, so it is null until execute() runs.
 */
public class ProgressTask extends AsyncTask<String, Integer, Long> {
    private Activity activity;
    private String message = "";
    public ProgressDialog dialog;

    public ProgressTask(Activity activity, String msg) {
        this.activity = activity;
        this.message = msg;
    }

    @Override
    protected void onPreExecute() {
        // Create a new progress dialog
        dialog = new ProgressDialog(activity);
        // Set the progress dialog to display a horizontal progress bar
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress values are percentages from 0 to 100; reportProgress should stay within that
        // range.
        dialog.setMax(100);
        dialog.setProgress(0);
        // Not cancelable, so the user cannot dismiss the dialog while work is still running.
        dialog.setCancelable(false);
        dialog.setMessage(this.message);

        // Do all required initialization
        prepare();

        // Finally display the dialog
        this.dialog.show();
    }

    // Called to prepare the background work before starting it
    public void prepare() {
    }

    // Called to report the progress to the dialog
    public void reportProgress(int progress) {
        // Safe to call from doInBackground; AsyncTask delivers the value to onProgressUpdate on
        // the UI thread.
        this.publishProgress(progress);
    }

    // Called to do the background work
    @Override
    protected Long doInBackground(String... parameter) {
        return doWork(parameter);
    }

    protected Long doWork(String... parameter) {
        // Default does no work and returns 0, so the dialog closes as soon as it opens unless this
        // is overridden.
        return (long) 0;
    }

    // Called to finish the background work
    @Override
    protected void onPostExecute(Long result) {
        dismissDialog(result);
    }

    protected void dismissDialog(Long result) {
        // The null and showing checks let this run after the dialog was already dismissed, for
        // example by onCancelled.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    // Called to update the progress dialog
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Update the progress bar
        if (dialog != null) {
            // Only the first value is used; a call with no values would throw
            // ArrayIndexOutOfBoundsException.
            dialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onCancelled() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
