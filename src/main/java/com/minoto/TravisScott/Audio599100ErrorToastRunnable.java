package com.minoto.TravisScott;

import android.widget.Toast;

final class Audio599100ErrorToastRunnable implements Runnable {

	final Audio599100 activity;

	Audio599100ErrorToastRunnable(Audio599100 audio599100) {
		activity = audio599100;
	}
	@Override
	public final void run() {
		// Only closes dialog 3 and shows a long toast. The track-info fields are left as they
		// were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
