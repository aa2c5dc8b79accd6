/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action in onHandleIntent. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so other components can read it through the static getStatus helpers,
 * and outcomes go out as local broadcasts. The last loaded or expanded playlist sits in a static
 * field that expand and save read, so those actions work on whatever a load, an earlier expand or
 * setCurrentPlaylist left there. A cancel intent is handled in onStartCommand on the main thread:
 * it sets volatile flags, cancels any live task and stops the service.
 */
package com.almedor.raydiamond_tetema;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488406_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID = "com.almedor.raydiamond_tetema.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.almedor.raydiamond_tetema.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.almedor.raydiamond_tetema.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.almedor.raydiamond_tetema.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almedor.raydiamond_tetema.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.almedor.raydiamond_tetema.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almedor.raydiamond_tetema.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.almedor.raydiamond_tetema.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_MANAGER_PREFS = "com.almedor.raydiamond_tetema.Audio488406.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	/**
	 * Default staleness limit, used when a load intent has no max-age extra: 1000 * 60 * 60 * 24 =
	 * 86,400,000 ms.
	 */
	private static final long PLAYLIST_MAX_AGE = 1000L * 60 * 60 * 24;	// one day

	/**
	 * broadcastError and the not-loaded broadcast send this field's name as EXTRA_STATUS, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	// volatile variables also modified from onStartCommand while a request is being handled
	private volatile Playlist.LoadTask loadTask;
	private volatile Playlist.ExpandTask expandTask;
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio488406_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives each service instance; expand and save read it, and a successful load
	 * or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or reported in error by
	 * the task. Failures with a cause set STALE, NOT_FOUND or ERROR_LOADING; cancellation and task
	 * errors leave the caller's LOADING status for onHandleIntent to sort out. Example: max age
	 * 86,400,000 and a timestamp 90,000,000 ms old gives STALE; a timestamp in the future gives a
	 * negative age, also STALE.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		PlaylistStatus errStatus = null;
		Playlist playlist= null;
		loadTask = new Playlist.LoadTask();
		if (loadTask != null) {
			try {
				// Taken before load, so time spent reading the file does not add to the playlist's
				// age.
				final long currentTime = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasError()) {
					final long playlistAge = currentTime - loadTask.timestamp;
					if (maxAgeMillisecs > 0L &&  (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
						errStatus = PlaylistStatus.STALE;
					} else {
						playlist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errStatus != null) {
				setStatus(errStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it works from any context even when no service instance
	 * exists; UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast. The playlist is wrapped in a LoadTask stored in loadTask, so a cancel intent can
	 * still reach it, though onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			boolean saveDone = false;
			loadTask = new Playlist.LoadTask(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					saveDone = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (saveDone) {
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the next step runs and before
	 * any broadcast goes out.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);			
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	public Audio488406_PlaylistManager() {
		super("Audio488406_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is allowed to finish; a running or pending load is marked CANCELLED and a
	 * running or pending expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.mode = Playlist.LoadTask.LoadMode.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each intent is processed in turn on the worker thread; an ACTION_CANCEL intent reaches here
	 * too but matches no branch.
	 */
	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0 here, so the one-day default only applies to
				// intents built elsewhere.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the result: even a loaded playlist is reported as
					// CANCELLED_LOADING and not published as current.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || 
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);			
						}
					} else {
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, or
						// LOADING when the task reported an error without throwing.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);			
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist thisPlaylist = currentPlaylist;
				if (thisPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String thisPlaylistId = thisPlaylist.id;
					// Resource ids default to 0 when the extras are missing; they are passed to
					// getStringArray unchecked.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Empty filename disables saving. A missing filename is null, which passes
					// this test, and then savePlaylist rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) 
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
									: false);
					// A cancel that arrived before this request started stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
					} else if (thisPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The task takes the current playlist's id and name, and the lines
							// below copy its remaining metadata so the expanded playlist keeps
							// them.
							expandTask = new Playlist.ExpandTask(thisPlaylist.id,
									thisPlaylist.name);
							if (expandTask != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expandTask.author = thisPlaylist.author;
								expandTask.category = thisPlaylist.category;
								expandTask.comment = thisPlaylist.comment;
								expandTask.artwork = thisPlaylist.artwork;
								expandTask.ownerClassName = thisPlaylist.ownerClassName;
								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// As with loading, a cancelled task is reported as CANCELLED_EXPANDING even if
					// expand returned a playlist.
					if (expandTask != null ? expandTask.isCancelled() : false) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist so that a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);			
						}
						// Saving happens after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, thisPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Sets SAVING before savePlaylist validates anything, so isSavingOrExpanding
				// reports true while the request is in hand.
				setStatus(PlaylistStatus.SAVING);
				final Playlist thisPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(thisPlaylist, filename);
			}
		}
	}


	/**
	 * Runs on the main thread while onHandleIntent may be busy, which is why the flags and task
	 * fields it touches are volatile. The cancel intent still goes to super, so it is queued as
	 * well.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null ?  ACTION_CANCEL.equals(intent.getAction()) : false) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.mode = Playlist.LoadTask.LoadMode.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
