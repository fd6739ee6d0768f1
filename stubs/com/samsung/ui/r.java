// Stand-in for the app store's purchase check, which cannot be had here. It answers "not
// purchased" (1) until a test's own call to set() says otherwise.
package com.samsung.ui;

public class r {

	private static int status = 1;

	public static int a() {
		return status;
	}

	/** For tests only: no part of the app calls this. */
	public static void set(int purchaseStatus) {
		status = purchaseStatus;
	}
}
