package com.garvevik.punching;

final class Audio93278$16
    implements TrackTagsListener
{
    Audio93278$16(Audio93278 audio93278, AudioItem item)
    {
    	audio = audio93278;
    	this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the track info.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Without tags, artist, album and year become empty strings, never null.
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
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

	private final Audio93278 audio;
	private final AudioItem item;
}
