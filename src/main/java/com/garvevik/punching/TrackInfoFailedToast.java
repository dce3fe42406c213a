/*
 * When run, closes the screen's track info progress dialog, then shows a long toast saying track
 * info couldn't be fetched.
 */
package com.garvevik.punching;

import android.widget.Toast;

final class TrackInfoFailedToast
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(Audio93278.DLG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoFailedToast(Audio93278 audio93278)
    {
    	audio = audio93278;
    }

	private final Audio93278 audio;
}
