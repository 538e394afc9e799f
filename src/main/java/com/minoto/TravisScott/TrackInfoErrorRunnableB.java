package com.minoto.TravisScott;

import android.widget.Toast;

final class TrackInfoErrorRunnableB implements Runnable {
	final Audio599112 audio;
	
	TrackInfoErrorRunnableB(final Audio599112 audio) {
		super();
		
		this.audio = audio;
	}

	/**
	 * Only removes dialog 3 and shows a long toast; no track fields change.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	} // run().
} // class TrackInfoErrorRunnableB.
