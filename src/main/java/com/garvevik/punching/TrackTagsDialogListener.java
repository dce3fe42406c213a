/*
 * Fills the track info fields from tags read for an item, then shows the info dialog. The title
 * and description come from the item itself.
 */
package com.garvevik.punching;

final class TrackTagsDialogListener
    implements TrackTagsListener
{
    TrackTagsDialogListener(Audio93278 audio93278, AudioItem item)
    {
    	audio = audio93278;
    	this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags trackInfo)
    {
        // The progress dialog is removed before the info dialog is shown with the tags.
        audio.removeDialog(Audio93278.DLG_TRACK_INFO_PROGRESS);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no tags (null), artist, album and year become empty strings, so no values from an
        // earlier track are shown.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        // The dialog is prepared after the fields are filled and refreshed, just before it is
        // shown.
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio93278.DLG_TRACK_INFO);
    }

	private final Audio93278 audio;
	private final AudioItem item;
}
