/*
 * A Runnable that shows the track info dialog using only the item's own title and description,
 * with the other info fields set to empty strings.
 */
package com.garvevik.punching;

final class ItemInfoFallback
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(Audio93278.DLG_TRACK_INFO_PROGRESS);
        // Resetting first clears leftover info before this item's values are written.
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio93278.DLG_TRACK_INFO);
    }

    ItemInfoFallback(Audio93278 audio93278, AudioItem item)
    {
    	audio = audio93278;
    	this.item = item;
    }

	private final Audio93278 audio;
	private final AudioItem item;
}
