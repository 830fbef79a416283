/*
 * Runs playlist load, expand and save requests one at a time on IntentService's background worker.
 * It reports each outcome as a local broadcast and records progress as a status name in private
 * shared preferences. A load reads a saved file, treats it as stale past a maximum age, registers
 * it with AudioService and makes it the static current playlist. An expand adds tracks from
 * string-array resources to that current playlist, can then save the result, and a save writes the
 * current playlist to a named file. Cancel requests are acted on in onStartCommand on the main
 * thread, so they reach a running loader or expander without waiting in the queue.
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

public class Audioplayer_1606046624_40449da6c0_PlaylistManager extends IntentService {

    /**
     * Request actions accepted by onHandleIntent and onStartCommand; ACTION_CANCEL is the only one
     * acted on in onStartCommand.
     */
    private static final String ACTION_EXPAND
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Result broadcasts sent through LocalBroadcastManager, so they reach only receivers
     * registered in this app process.
     */
    private static final String ACTION_PLAYLIST_LOADED
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_ERROR
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_STATUS
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.sampleuser.djbulanbintangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file holding the last status under PREF_STATUS, read back by
     * the static readStatus helpers.
     */
    private static final String PLAYLIST_MGR_PREFS_FILE_NAME
            = "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 hours in milliseconds, 24 * 60 * 60000 = 86,400,000; used when a load intent carries no
     * EXTRA_MAX_AGE.
     */
    public static final long DEFAULT_LOAD_MAX_AGE = 24 * 60 * 60000L;

    /**
     * Static, so the playlist outlives each short-lived service instance; load and expand replace
     * it and save reads it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread; setStatus keeps it matched with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand and checked by the load and expand branches
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The loader or expander of the current job, kept in fields so a cancel request or onDestroy
     * can mark them cancelled mid-run.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1606046624_40449da6c0_PlaylistManager() {
        super("Audioplayer_1606046624_40449da6c0_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, since loadPlaylist only compares ages when
     * loadMaxAge is above zero.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1606046624_40449da6c0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or the
     * loader was cancelled or reported an error; in those last two cases the status stays as the
     * caller set it.
     */
    private Playlist loadPlaylist(String savedPlaylistFilename, long loadMaxAge) {
        Playlist loadedPlaylist = null;
        long lastModifiedTime, now;
        loader = new Playlist.PlaylistLoader();
        try {
            now = System.currentTimeMillis();
            // The current time is taken before load so a slow load does not make the
            // file look older.
            loader.load(this, savedPlaylistFilename);
            if (!loader.isCancelled() && !loader.hasError()) {
                lastModifiedTime = loader.lastModified;
                long age = now - lastModifiedTime;
                // Age below zero means the file's modification time is later than now and is
                // treated as stale too; with the default max age, a file written 25 hours ago has
                // age 90,000,000 > 86,400,000 and is rejected.
                if (loadMaxAge > 0 && (age < 0
                        || age > loadMaxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is registered with AudioService only once it passes the age check.
                loadedPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.addPlaylist(loadedPlaylist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been saved yet; a stored name that is not a
     * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MGR_PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the leading part of every ACTION_ constant above, so callers can recognise this
     * service's actions and broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return "com.sampleuser.djbulanbintangoffline.Audioplayer_1606046624_40449da6c0.PlaylistManager.";
    }

    /**
     * Replaces the playlist that ACTION_SAVE writes and ACTION_EXPAND extends.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1606046624_40449da6c0_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Sends PLAYLIST_SAVED on success; a null playlist, a null or empty file name, or an
     * IOException all end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy sees it, though onDestroy leaves a loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Status is set before the broadcast because sendErrorBroadcast copies the current status
        // into EXTRA_STATUS.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Updates the in-memory field and the persisted copy together, so readStatus in other
     * components sees the same state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(ACTION_PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedBroadcast);
    }

    /**
     * commit writes synchronously, so the status is on disk before the next step runs on this
     * worker thread.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MGR_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(key, newStatus.name());
                spEditor.commit();
            }
        }
    }

    /**
     * Reads the status field instead of taking it as an argument, so callers must call setStatus
     * first; the file name and playlist id are added only when not null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ACTION_PLAYLIST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The static checks below read persisted status, not the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every branch of onHandleIntent can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is cancelled unless a save is under way, so a save is
        // allowed to finish; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; a null intent is
        // ignored.
        if (intent != null) {
            Playlist loadedPlaylist;
            final String action = intent.getAction();
            final Resources res;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // DEFAULT_LOAD_MAX_AGE applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long loadMaxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_LOAD_MAX_AGE);
                // A missing or empty name fails at once with ERROR_LOADING and no read is
                // attempted.
                if (savedPlaylistFilename == null || "".equals(savedPlaylistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(savedPlaylistFilename, null);
                } else {
                    loadedPlaylist = loadPlaylist(savedPlaylistFilename, loadMaxAge);
                    // A cancelled loader, a cancel request or a cancelled expander takes priority
                    // over any playlist that was read.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(savedPlaylistFilename, null);
                    } else if (loadedPlaylist != null) {
                        final Intent loadBroadcast = new Intent();
                        loadBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                        loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = loadedPlaylist;
                        loadBroadcast.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
                        loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadBroadcast);
                    } else {
                        // Covers stale, missing and unreadable files; EXTRA_STATUS tells receivers
                        // which, for example STALE or NOT_FOUND.
                        final Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
                        broadcastManager.sendBroadcast(notLoadedBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current static playlist, so a load or setCurrentPlaylist
                // must come first or this ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String loadedPlaylistId = loadedPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off; a null name passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpansion = (
                        !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel request that arrived before this intent skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylistId);
                } else {
                    res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id, title and four track
                        // arrays; addTracks then takes the four resource arrays and build produces
                        // the new playlist.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        String[] fileList = res.getStringArray(filesResId);
                        String[] titleList = res.getStringArray(titlesResId);
                        String[] descriptionList = res.getStringArray(descriptionsResId);
                        String[] trackTypesList = res.getStringArray(trackTypesResId);
                        expander.files = loadedPlaylist.files;
                        expander.titles = loadedPlaylist.titles;
                        expander.descriptions = loadedPlaylist.descriptions;
                        expander.trackTypes = loadedPlaylist.trackTypes;

                        expandedPlaylist =
                                expander.addTracks(fileList, titleList, descriptionList, trackTypesList)
                                        .build();
                    }
                }
                // The expander can be cancelled from the main thread during addTracks or build,
                // and that is checked before any result is used.
                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is updated before the static playlist is replaced and the
                    // broadcast goes out.
                    AudioService.updatePlaylist(expandedPlaylist);
                    final Intent expandBroadcast = new Intent();
                    expandBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandBroadcast);
                    // Saving starts only after the EXPANDED broadcast, so receivers learn of the
                    // expansion even if the save then fails.
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then writes whatever playlist is current when
                // this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, savePlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while an
        // earlier intent is still being worked on.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared in this service; any load or expand that checks it
                // afterwards in this instance is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a running expander or a loader
                // that is not saving.
                stopSelf();
            }
        }
        // super still queues the intent, so a cancel request also reaches onHandleIntent, which
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
