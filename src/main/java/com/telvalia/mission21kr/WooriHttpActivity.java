/*
 * A base activity that gives subclasses one shared progress dialog and two confirm-only alert
 * helpers. onCreate creates the Handler and the dialog, so subclasses must call super.onCreate
 * before startLoading or endLoading. The dialog is dismissed on stop and destroy, so it does not
 * outlive the screen.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

public class WooriHttpActivity extends Activity {

	public Handler handler;
	public ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		mDialog = new ProgressDialog(this);
	}

	public void startLoading(String message) {
		// The isShowing check keeps repeated calls from stacking dialogs; setCancelable(false)
		// means only endLoading closes it.
		if (!mDialog.isShowing()) {
			mDialog.setCancelable(false);
			mDialog.setMessage("Loading...");
			mDialog.setIndeterminate(false);
			mDialog.show();
		}
	}

	public void endLoading() {
		// Safe to call when nothing is showing, so it can follow both success and failure.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public void showAlertDialog(Context context, String title, String message) {
		// Not cancelable, so only the confirm button closes the alert, and the button does nothing
		// more.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
				.setTitle(title).setCancelable(false).setMessage(message)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	public void showAlertDialog_finish(Context context, String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
				.setTitle(title).setCancelable(false).setMessage(message)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closes the activity on confirm, so this variant fits errors after which
						// the screen cannot continue.
						finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mDialog != null)
			mDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDialog != null)
			mDialog.dismiss();
	}

}
