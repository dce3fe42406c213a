/*
 * Receives a track lookup result and shows the info dialog for the item with it.
 */
package com.garvevik.punching;

final class ShoutcastInfoListener implements TrackLookup.Listener
{
    ShoutcastInfoListener(Audio93278 audio93278, AudioItem item)
    {
    	audio = audio93278;
    	this.item = item;
    }

    @Override
    public final void onTrackFound(StreamInfo result)
    {
        audio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

	private final Audio93278 audio;
	private final AudioItem item;
}
