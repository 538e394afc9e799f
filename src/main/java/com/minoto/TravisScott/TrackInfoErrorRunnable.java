package com.minoto.TravisScott;

import android.widget.Toast;

/** Reports a failed track info lookup for the Audio599108 activity. **/
final class TrackInfoErrorRunnable implements Runnable {
	final Audio599108 audio;
	
	TrackInfoErrorRunnable(final Audio599108 audio) {
		super();
		
		this.audio = audio;
	}

	// Take down the waiting dialog and display an error toast to the user.
	@Override public final void run() {
		audio.removeDialog(3);
		
		// No dialog is shown on this path; dialog 3 is removed and only the long toast appears.
		final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	} // run().
} // class TrackInfoErrorRunnable.
