package com.Velvilia.djbulanbintangoffline;

final class Audioplayer_1606046624_40449da6c0$18
	implements Runnable
{
	final Audioplayer_1606046624_40449da6c0 owner;
	final AudioItem                                   item;

	Audioplayer_1606046624_40449da6c0$18 (Audioplayer_1606046624_40449da6c0 mainactivity, AudioItem audioitem)
	{
		owner = mainactivity;
		item = audioitem;
	}

	@Override
	public final void run ()
	{
		// Fills the track dialog with only the item's title and path, leaving the other fields
		// empty.
		owner.removeDialog (3);
		Audioplayer_1606046624_40449da6c0.access$5300 (owner);
		Audioplayer_1606046624_40449da6c0.access$5500 (owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;
		Audioplayer_1606046624_40449da6c0.access$5100 (owner);
		owner.trackInfoLoaded = true;
		owner.showDialog (2);
	}
}
