package com.Velvilia.djbulanbintangoffline;

import android.widget.Toast;

final class Audioplayer_1606046624_40449da6c0$19
	implements Runnable
{
	final Audioplayer_1606046624_40449da6c0 owner;

	Audioplayer_1606046624_40449da6c0$19 (Audioplayer_1606046624_40449da6c0 mainactivity)
	{
		owner = mainactivity;
	}

	@Override
	public final void run ()
	{
		// Closes dialog 3 before the toast; the duration 1 is Toast.LENGTH_LONG.
		owner.removeDialog (3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, 1).show ();
	}
}
