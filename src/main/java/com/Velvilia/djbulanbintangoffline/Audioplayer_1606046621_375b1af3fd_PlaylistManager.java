/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file,
 * reporting each outcome through local broadcasts. Each step records a status both in a field and,
 * by enum name, in private shared preferences, so the static helpers can answer status queries
 * without reaching the service instance. A load that succeeds goes to AudioService.addPlaylist and
 * becomes the static currentPlaylist; expand and save then work from that shared playlist, so a
 * load or setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand on the
 * main thread, which sets flags and marks the running loader or expander; the worker checks these
 * once a load or expand returns.
 */
package com.Velvilia.djbulanbintangoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a single worker thread, so load, expand and
 * save never overlap; only cancel bypasses that queue.
 */
public class Audioplayer_1606046621_375b1af3fd_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below begins with this prefix; the extra keys do not.
	 */
	private static final String ACTION_PREFIX                    = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.";
	private static final String ACTION_LOAD                      = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND                    = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE                      = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL                    = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED        = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED      = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED         = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                  = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME                   = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE                    = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                     = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID                = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID               = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.sampledev.djbulanbintangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored under PREFERENCE_STATUS as a PlaylistStatus name, written only by
	 * saveStatus.
	 */
	private static final String PREFS_NAME                       = "com.sampledev.djbulanbintangoffline.Audioplayer_1606046621_375b1af3fd.PlaylistManager";
	private static final String PREFERENCE_STATUS                = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with callers; it is replaced only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist                       currentPlaylist;
	private        LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander   expander;
	private volatile Playlist.PlaylistLoader     loader;
	private volatile boolean                          cancelled;

	/**
	 * Starts at UNKNOWN in each new instance, whatever status the preferences still hold from an
	 * earlier run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1606046621_375b1af3fd_PlaylistManager ()
	{
		super (Audioplayer_1606046621_375b1af3fd_PlaylistManager.class.getSimpleName ());
	}

	/**
	 * A max age of 0 switches off the age check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent (Context ctx, String filename)
	{
		Intent intent = new Intent (ACTION_LOAD, null, ctx, Audioplayer_1606046621_375b1af3fd_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/*******************************************
	 * PlaylistManager methods
	 *******************************************/

	private Playlist loadPlaylist (String filename, long maxAgeMS)
	{
		// Stays null on cancel, loader error, stale file, missing file or read failure; the caller
		// tells these apart through the status and the cancel checks.
		Playlist playlist = null;
		// Kept in a field so a cancel intent or onDestroy can mark this loader cancelled while
		// load is still running.
		loader = new Playlist.PlaylistLoader ();
		try
		{
			// The time is taken before loading, so time spent reading the file does not add to the
			// computed age.
			long currentTime         = System.currentTimeMillis ();
			long currentMillisecsAge = 0;

			// load the playlist file
			loader.load (this, filename);
			// if neither cancelled nor failed, create the playlist object
			if (loader.isCancelled () || loader.hasError ())
			{
				// bail out
			}
			else
			{
				// Example: with maxAgeMS 86,400,000 and a file modified 90,000,000 ms before
				// currentTime, the age exceeds the limit and the status becomes STALE; a
				// modification time after currentTime gives a negative age and is also STALE.
				currentMillisecsAge = currentTime - loader.lastModified;
				// return null if:
				// - maxAgeMS is set to a +ve value and
				// - the age of the file is either -ve OR
				// - the age of the file is greater than maxAgeMS
				if ((maxAgeMS > 0) && ((currentMillisecsAge < 0) || (currentMillisecsAge > maxAgeMS)))
				{
					// the file is too old
					setStatus (PlaylistStatus.STALE);
				}
				else
				{
					// On the bail-out path no status is set here, so the status stays as the
					// caller left it.
					playlist = loader.createPlaylist (this);
					setStatus (PlaylistStatus.FRESH);
					// add the playlist to the audio service
					AudioService.addPlaylist (playlist);
				}
			}
		}
		catch (FileNotFoundException ex)
		{
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass and would otherwise never reach its own branch.
			setStatus (PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
			setStatus (PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null or empty filename, or a null playlist, skips writing and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist (Playlist pl, String filename)
	{
		boolean success = false;
		if ((pl != null) && (filename != null) && !"".equals (filename))
		{
			// While the status is SAVING, onDestroy leaves the loader alone, since this method
			// reuses the loader field for the write.
			setStatus (PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader (pl);
			try
			{
				loader.save (this, filename);
				setStatus (PlaylistStatus.SAVED);
				success = true;
				broadcastPlaylistSaved (filename);
			}
			catch (IOException ex)
			{
				ex.printStackTrace ();
			}
		}
		if (!success)
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			// filename may be null here; broadcastError then leaves out the filename extra.
			broadcastError (filename, null);
		}
	}

	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so any context can query it whether or not the service is
	 * running; with no stored entry the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus (ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains (PREFERENCE_STATUS))
			{
				status = PlaylistStatus.valueOf (prefs.getString (PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name ()));
			}
		}
		return status;
	}

	/**
	 * The field feeds broadcast extras and onDestroy; the preference feeds the static queries.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatus (PREFERENCE_STATUS, newStatus);
	}

	private void saveStatus (String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor preferencesEditor = prefs.edit ();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString (key, status.name ());
				// commit writes synchronously, so the new status is in place once setStatus
				// returns.
				preferencesEditor.commit ();
			}
		}
	}

	static boolean isExpanding (ContextWrapper ctx)
	{
		return (getStatus (ctx) == PlaylistStatus.EXPANDING);

	}

	static boolean isLoadingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus (ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

	}

	static boolean isSavingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus (ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

	}

	/*******************************************
	 * IntentService methods
	 *******************************************/

	@Override
	public void onCreate ()
	{
		super.onCreate ();


		// Local broadcasts reach only receivers registered in this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Handled here because an intent queued for onHandleIntent would run only after the
		// current job finished; the cancel intent still reaches the queue through
		// super.onStartCommand, where it is ignored.
		if ((intent != null) && (ACTION_CANCEL.equals (intent.getAction ())))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel ();
			}
			// stopSelf lets the service stop once the worker finishes; the running job ends by
			// itself after it sees the flags.
			stopSelf ();
		}
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();

			if (ACTION_LOAD.equals (action))
			{
				// Persisted before the filename check, so isLoadingOrExpanding reports true at
				// once.
				setStatus (PlaylistStatus.LOADING);
				String filename  = intent.getStringExtra (EXTRA_FILENAME);
				// Without the extra the age limit is 24 hours; intents from createLoadIntent always
				// carry 0 instead.
				long   maxAgeMS = intent.getLongExtra (EXTRA_MAX_AGE, Audioplayer_1606046624_40449da6c0_PlaylistManager.DEFAULT_LOAD_MAX_AGE);

				if ((filename != null) && (!"".equals (filename)))
				{
					Playlist playlist = loadPlaylist (filename, maxAgeMS);
					// The cancel check comes before the null test, so a load cancelled from any
					// source reports CANCELLED_LOADING even when loadPlaylist returned a playlist.
					if ((cancelled) || ((loader != null) && (loader.isCancelled ())) || ((expander != null) && (expander.isCancelled ())))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist; a failed or stale
						// load keeps the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra (EXTRA_FILENAME, filename);
						broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast (broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
						broadcastIntent.putExtra (EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast (broadcastIntent);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			}
			else if (ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist ();
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Each of the four extras must hold a string-array resource id; a missing
					// extra reads as 0.
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					boolean saveAfterExpansion = false;
					// A null filename also passes this test, since "".equals(null) is false; a
					// save request then ends in ERROR_SAVING through savePlaylist's null check.
					if (!"".equals (filename))
					{
						saveAfterExpansion = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist newPlaylist = null;
					// A cancel that arrived before this job started skips expansion entirely.
					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlist.id);
					}
					else
					{
						Resources resources = getResources ();
						if (resources != null)
						{
							// Kept in the field so a cancel intent or onDestroy can reach the
							// expander while addTracks runs.
							expander = new Playlist.PlaylistExpander (playlist.id, playlist.title);
							String[] files = resources.getStringArray (filesResId);
							String[] titles = resources.getStringArray (titlesResId);
							String[] descriptions = resources.getStringArray (descriptionsResId);
							String[] trackTypes = resources.getStringArray (trackTypesResId);

							// copy the properties of the original playlist
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.imageUri = playlist.imageUri;
							// expand the track list
							newPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
						}
					}

					if ((expander != null) && (expander.isCancelled ()))
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService and currentPlaylist get the new playlist before the
						// EXPANDED broadcast, and any save runs after it, so receivers see
						// EXPANDED before SAVED.
						AudioService.updatePlaylist (newPlaylist);
						Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast (broadcastIntent);
						if (saveAfterExpansion)
						{
							savePlaylist (newPlaylist, filename);
						}
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else
				{
					// Expansion needs a current playlist from an earlier load or
					// setCurrentPlaylist; with none, the error broadcast carries neither filename
					// nor id.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action))
			{
				// savePlaylist sets SAVING again itself; this earlier write also covers the case
				// where it skips straight to ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals (action))
			{
				// cancellation is handled in onStartCommand
			}
		}

	}

	@Override
	public void onDestroy ()
	{
		// The loader is skipped while saving because savePlaylist reuses that field for its write.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning ()) || (loader.isPending ())))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning ()) || (expander.isPending ())))
		{
			expander.cancel ();
		}
		super.onDestroy ();
	}

	/**
	 * The status extra is read from the field at send time, so callers must set the status before
	 * calling; null filename or id arguments are left out of the intent.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null)
		{
			broadcastIntent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (broadcastIntent);
	}

	/**
	 * Sent only after loader.save returns without an IOException and the status is SAVED.
	 */
	private void broadcastPlaylistSaved (String filename)
	{
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast (broadcastIntent);
	}

}
