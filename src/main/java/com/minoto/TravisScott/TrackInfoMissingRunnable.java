/*
 * Removes the owner screen's dialog 3, then shows a long toast saying the track info could not be
 * got.
 */
package com.minoto.TravisScott;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {
    final Audio599124 owner;

    TrackInfoMissingRunnable(Audio599124 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
