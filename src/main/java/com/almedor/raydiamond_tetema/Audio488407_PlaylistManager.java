/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through Playlist.LoadTask and,
 * if it is fresh enough, keeps it as the process-wide loaded playlist. EXPAND builds a new
 * playlist from string-array resources on top of that loaded playlist and may then save it, and
 * SAVE writes the loaded playlist to a file. Each status change is also written to private shared
 * preferences, so the static helpers can query progress from any component. CANCEL is handled as
 * soon as it arrives rather than in queue order: it flags the running tasks and stops the service.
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

public class Audio488407_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; it is only ever set to true, so every later request handled by this
	 * instance sees it.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the task of the current request so onStartCommand and onDestroy, which run on the main
	 * thread, can cancel it while the worker is busy.
	 */
	private volatile Playlist.ExpandTask expander;
	private volatile Playlist.LoadTask loader;

	/**
	 * In-memory copy of the last status, kept alongside the persisted one; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives service instances; LOAD and EXPAND set it and EXPAND and SAVE read
	 * it, so both of those need an earlier successful LOAD or EXPAND in the same process.
	 */
	private static Playlist loadedPlaylist;

	public Audio488407_PlaylistManager() {
		super("Audio488407_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its age; intents built without
	 * this extra fall back to the one-day default in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.LOAD",
				null,
				context,
				Audio488407_PlaylistManager.class);

		intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME",
				fileName);

		intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l);

		return intent;
	}

	// Load playlist from file; returns null unless it was read and is fresh enough.
	private Playlist loadPlaylist(String fileName,
								  long maxAgeMillisecs) {
		Playlist playlist = null;

		// Replacing the field points cancellation from onStartCommand and onDestroy at this load.
		loader = new Playlist.LoadTask();

		if (loader != null) {
			try {
				// The time is taken before reading, so read time is not counted as file age; e.g.
				// with a one-day limit of 86400000 ms, a file stamped 90000000 ms before now gives
				// STALE and a null result.
				long now = System.currentTimeMillis();

				loader.load(this,
						fileName);

				// On cancel or error no status is set here, so it stays LOADING and the caller
				// decides what to broadcast.
				if (!loader.isCancelled()
						&& !loader.hasError()) {
					long fileAge = now - loader.timestamp;

					// A limit of zero or less disables the age check; when a limit applies, a
					// negative age (timestamp later than now) is treated as stale.
					if (maxAgeMillisecs <= 0
							|| (fileAge >= 0
							&& fileAge <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Read the last status stored in the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must use the same preferences name and key as setStatus; with no stored value the result
		// is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null
				&& prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist,
							  String fileName) {
		// A missing playlist or file name counts as a failed save and is reported at once, without
		// touching the loader.
		if (playlist == null
				|| fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(fileName,
					null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Assigned while status is SAVING, so onDestroy leaves this task alone and the write
			// can finish.
			loader = new Playlist.LoadTask(playlist);

			if (loader != null) {
				try {
					loader.save(this,
							fileName);

					setStatus(PlaylistStatus.SAVED);

					// PLAYLIST_SAVED is sent only after save returns without throwing.
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_SAVED");

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME",
							fileName);

					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(fileName,
							null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS",
						status.name());

				editor.commit();
			}
		}
	}

	/**
	 * The current status is always included so receivers can tell which step failed; file name and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String fileName,
								String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.ERROR");

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.STATUS",
				status.name());

		if (fileName != null) {
			broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME",
					fileName);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while expanding as well, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.";
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so results reach only receivers registered in
		// this app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading (unless just busy saving the playlist).
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.mode = Playlist.LoadTask.LoadMode.CANCELLED;
		}

		// Cancel expansion.
		if (expander != null
				&& (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load playlist from file.
			if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME");

				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (fileName == null
						|| "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName,
							null);
				} else {
					Playlist playlist = loadPlaylist(fileName,
							maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back; an expander left from an
					// earlier request also counts.
					if (cancelled
							|| (loader != null
							&& loader.isCancelled())
							|| (expander != null
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName,
								null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_LOADED");

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers calling getLoadedPlaylist see
						// the new playlist.
						setLoadedPlaylist(playlist);

						broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME",
								fileName);

						broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
						// the task reported an error.
						broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.STATUS",
								status.name());

						broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME",
								fileName);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a change during expansion does not affect this
				// request.
				Playlist baseFolder = loadedPlaylist;

				if (baseFolder != null) {
					// Captured up front so error broadcasts can still name the base playlist when
					// expansion fails.
					String playlistId = baseFolder.id;

					final int filesId = intent.getIntExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILES_RES_ID",
							0);

					final int titlesId = intent.getIntExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.TITLES_RES_ID",
							0);

					final int descriptionsId = intent.getIntExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);

					final int trackTypesId = intent.getIntExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					final String fileName = intent.getStringExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME");

					// Saving needs the flag and a non-empty name; a null name with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					Playlist expPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null,
								baseFolder.id);

					} else {
						Resources resources = getResources();

						if (resources != null) {
							// The new playlist keeps the base id and name, and the lines below
							// copy over its metadata.
							expander = new Playlist.ExpandTask(baseFolder.id,
									baseFolder.name);

							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesId);

								String[] titles = resources.getStringArray(titlesId);

								String[] descriptions = resources.getStringArray(descriptionsId);

								String[] trackTypes = resources.getStringArray(trackTypesId);

								expander.author = baseFolder.author;

								expander.category = baseFolder.category;

								expander.comment = baseFolder.comment;

								expander.artwork = baseFolder.artwork;

								expander.ownerClassName = baseFolder.ownerClassName;

								// The four arrays are passed together, one entry per track.
								expPlaylist = expander.expand(fileNames,
										titles,
										descriptions,
										trackTypes).getPlaylist();
							}
						}
					}

					// Checked after both branches, so a cancel that arrives during expand still
					// wins over a returned playlist.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null,
								playlistId);
					} else if (expPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expPlaylist);

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setLoadedPlaylist(expPlaylist);

						broadcastIntent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.PLAYLIST_ID",
								expPlaylist.id);

						broadcaster.sendBroadcast(broadcastIntent);

						// The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
						// first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expPlaylist,
									fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null,
								playlistId);
					}
				} else {
					// With no loaded playlist there is nothing to expand, so no file name or
					// playlist id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null,
							null);
				}
			} else if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever was loaded or expanded last; if nothing was, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;

				final String fileName = intent.getStringExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist,
						fileName);
			} else if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId) {
		// This runs on the main thread when the intent arrives, before it is queued, so it can
		// reach the task running now; the CANCEL intent is still passed on and does nothing in
		// onHandleIntent.
		if (intent != null
				&& "com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.mode = Playlist.LoadTask.LoadMode.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels again any task that is still
			// pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent,
				flags,
				startId);
	}
}
