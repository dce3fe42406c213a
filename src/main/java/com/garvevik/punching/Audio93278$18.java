package com.garvevik.punching;

import android.widget.Toast;

final class Audio93278$18
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Removes dialog 3, then shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio93278$18(Audio93278 audio93278)
    {
    	audio = audio93278;
    }

	private final Audio93278 audio;
}
