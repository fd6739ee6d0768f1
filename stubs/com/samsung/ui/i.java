// Stand-in for the app store's purchase dialogs, which cannot be had here: a plain dialog for each
// status that the purchase check (r) reports.
package com.samsung.ui;

import android.app.Activity;
import android.app.AlertDialog;

public class i {

	/** Status 1: the app has not been purchased. */
	public static AlertDialog b(Activity activity) {
		return dialog(activity, "This app has not been purchased.");
	}

	/** Status 3: the purchase could not be confirmed. */
	public static AlertDialog c(Activity activity) {
		return dialog(activity, "The purchase could not be confirmed.");
	}

	private static AlertDialog dialog(Activity activity, String message) {
		return new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
