package com.Velvilia.djbulanbintangoffline;

final class Audioplayer_1606046624_40449da6c0$16
	implements TrackResolver.Listener
{
	final Audioplayer_1606046624_40449da6c0 owner;
	final AudioItem                                   item;

	Audioplayer_1606046624_40449da6c0$16 (Audioplayer_1606046624_40449da6c0 mainactivity, AudioItem audioitem)
	{
		owner = mainactivity;
		item = audioitem;
	}

	@Override
	public final void onResolved (ResolvedTrack resolvedtrack)
	{
		Audioplayer_1606046624_40449da6c0.access$3300 (owner, item, resolvedtrack);
	}

	@Override
	public final void onStatus (String message, int code)
	{
		// Only codes -3 and -1 store their message on the owner; other status codes are ignored.
		if (code == -3 || code == -1)
		{
			owner.resolverMessage = message;
		}
	}
}
