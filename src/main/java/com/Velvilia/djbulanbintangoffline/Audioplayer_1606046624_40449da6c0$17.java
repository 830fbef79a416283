package com.Velvilia.djbulanbintangoffline;

final class Audioplayer_1606046624_40449da6c0$17
	implements InfoCallback
{
	final Audioplayer_1606046624_40449da6c0 owner;
	final AudioItem                                   item;

	Audioplayer_1606046624_40449da6c0$17 (Audioplayer_1606046624_40449da6c0 mainactivity, AudioItem audioitem)
	{
		owner = mainactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackinfo)
	{
		// Closes dialog 3 before dialog 2 shows the collected track details.
		owner.removeDialog (3);
		Audioplayer_1606046624_40449da6c0.access$5300 (owner);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoGenre = trackinfo.genre;
		} else
		{
			// With no track info the fields become empty strings rather than null, so the dialog
			// can show them directly.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// The comment field is always cleared, since track info supplies none here.
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;
		Audioplayer_1606046624_40449da6c0.access$5100 (owner);
		owner.trackInfoLoaded = true;
		Audioplayer_1606046624_40449da6c0.access$5500 (owner);
		owner.showDialog (2);
	}
}
