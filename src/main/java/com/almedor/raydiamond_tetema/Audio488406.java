/*
 * Drives a screen that lists one playlist and plays it through a bound audio service, with a seek
 * bar, time and title labels, transport, shuffle and repeat controls, and per-track context
 * actions. The list is built straight from resource arrays or, when those need expanding, is
 * loaded, expanded and saved by a playlist manager service that reports back by local broadcast.
 * onStart binds the audio and cache services and registers four receivers, and onStop undoes all
 * of it, so service fields and cached views may be null between those calls. Shuffle and repeat
 * choices live in shared preferences and are pushed to both the local list and the service's list.
 */
package com.almedor.raydiamond_tetema;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio488406 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean featureFlag = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Starts at -1 as an unset marker. onCreate fills it from AppInfo.getNameResId, and both share
     * actions pass it to AppInfo.getName to build the fallback text that names the app.
     */
    int accentColor = -1;

    private LocalBroadcastManager localBroadcast;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Kind of sound being set while a permission step is pending: 1 ringtone, 2 notification, 3
     * alarm, or -1 for none. It doubles as the runtime permission request code, so
     * onRequestPermissionsResult can tell the kinds apart. Every dialog button, cancel, result and
     * direct path resets it to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Track index for the pending sound, taken from the context menu item id, or -1 when nothing
     * is pending. onActivityResult only resumes the sound request when both pending fields are
     * set.
     */
    private int pendingPermissionType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It stays null until onCreate builds it from resources or a
     * playlist manager broadcast delivers it, and a later broadcast or the service connection can
     * swap in another instance, so every use checks it first.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and refreshPlaybackUi and the stopped-state handling compare it with the
     * no_track string to decide whether to replace the shown title.
     */
    private String statusText;
    /**
     * The one cache pass allowed to run. startCacheTask cancels the old one before starting
     * another, and onStop cancels it.
     */
    private PlaylistCacheTask asyncTask;
    /**
     * Created once and reused, so toggling shuffle or repeat quickly replaces the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next and the text labels. applyThemeColors replaces this
     * starting value from the toolbar theme or from the toolbar swatch.
     */
    private int normalTint = 0xdfffffff;
    /**
     * applyThemeColors sets this to a dimmed form of normalTint when the toolbar theme resolves;
     * the shuffle and repeat icons use it for their off states.
     */
    private int activeTint = 0xdfffffff;

    /**
     * Set when the service connection fires. It is not cleared on disconnect, only in onDestroy,
     * so isPlayingCurrentPlaylist and the other checks decide whether the service is in a usable
     * state for this screen.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. It stops onStart from binding a second time
     * while the first connection is still on its way, and lets onStop unbind a bind that never
     * connected.
     */
    private boolean bindPending = false;

    /**
     * Null until the cache connection fires. Actions that need it either hide their menu entry,
     * fall back to starting the cache service with an intent, or do nothing.
     */
    private AudioCacheService audioCacheService;
    private CacheOperations pendingConnection;
    private boolean cacheBound;

    /**
     * These switches decide both which menu entries appear and whether onContextItemSelected acts
     * on them; all start true and no code in this class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private BlinkController blinkController;
    /**
     * Visibility the next blink tick applies; the blink runnable flips it after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * The track info dialog's inflated view, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. These fields are saved in onSaveInstanceState and read back in
     * onCreate, so a shown dialog returns with the same text and scroll offset after the activity
     * is recreated.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set just before showDialog(3) and cleared when the
     * result is shown or the fetch is cancelled; a restored non-null value makes onCreate load the
     * playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * Background metadata fetch for pendingItem; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last item whose metadata fetch came back null. isNewHtml compares against it, so
     * asking again for the same live stream skips the fetch and shows title-only info. It is
     * written from metadata callbacks, which hand their view work to the handler.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need the playlist manager to load or expand them; then the
     * list arrives by broadcast, is saved in onStop, and is refreshed in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;

    /**
     * The refresh action's menu item, or null before the options menu exists or when the menu
     * drops its refresh entry; the spinner is shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before refreshItem existed; onCreateOptionsMenu starts it
     * then. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created along with the activity, so posted work runs on the main thread; metadata callbacks
     * use it for all dialog changes.
     */
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Poll that copies the service position into the seek bar and time label once a second while
     * the service plays.
     */
    private Runnable progressRunnable;
    private int toolbarColor;

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service acts on it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The callbacks are built here because each anonymous class captures this activity.
     */
    public Audio488406() {
        // On connect, shows the service's state and brings the service and this screen onto one
        // playlist: an empty service gets ours without auto-play, a service holding the same list
        // lends us its instance, and a service busy with some other list is left alone.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service; the null checks that follow cover
                // a reference that gives back null.
                Audio488406.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio488406.this.serviceBound = true;
                Audio488406.this.refreshPlaybackUi();
                // A service already paused on this list makes the time label blink, just as a
                // Paused broadcast would.
                if (Audio488406.this.audioService != null && Audio488406.this.isPlayingCurrentPlaylist() && Audio488406.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio488406.this.blinkController != null) {
                        Audio488406.this.blinkController.start();
                    }
                }
                if (!(Audio488406.this.playlist == null || Audio488406.this.audioService == null)) {
                    Playlist playlist = Audio488406.this.audioService.getPlaylist();
                    // The service has no tracks: ours becomes its list, starting at the top with
                    // auto-play off, so nothing plays until asked.
                    if (playlist == null || playlist.size() == 0) {
                        Audio488406.this.audioService.setPlaylist(Audio488406.this.playlist);
                        Audio488406.this.audioService.startPosition = 0;
                        Audio488406.this.audioService.setAutoPlay(false);
                    } else if (Audio488406.this.playlist.isSameAs(playlist)) {
                        Audio488406.this.playlist = playlist;
                        Audio488406.this.audioService.startPosition = 0;
                        Audio488406.this.audioService.setAutoPlay(false);

                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audio488406.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                    // A requested track wins over a general auto-play request; both are cleared so
                    // refreshList does not start playback a second time.
                    if (Audio488406.this.autoPlayTrack >= 0) {
                        Audio488406.this.playTrack(Audio488406.this.autoPlayTrack);
                        Audio488406.this.autoPlayTrack = -1;
                        Audio488406.this.autoPlayPending = false;
                    } else if (Audio488406.this.autoPlayPending) {
                        Audio488406.this.playTrack(0);
                        Audio488406.this.autoPlayPending = false;
                    }
                }
                // The icons follow the stored preferences first, since getShuffleMode and
                // getRepeatMode read them before looking at the playlist or service.
                Audio488406.this.updateShuffleIcon(Audio488406.this.getShuffleMode());
                Audio488406.this.updateRepeatIcon(Audio488406.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag changes; the audioService field keeps its value.
                Audio488406.this.serviceBound = false;
            }
        };

        // On connect, points the cache service at its files and runs a cache pass. startCacheTask
        // returns at once while audioCacheService is null, so any pass asked for earlier by
        // refreshList effectively happens here.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio488406.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio488406.this.cacheBound = true;
                // selectFile is called before startMergeLoad; the first names a shared cache file,
                // the second this screen's own file.
                Audio488406.this.audioCacheService.selectFile("audio_cache.dat");
                Audio488406.this.audioCacheService.startMergeLoad("Audio488406_cache.dat");
                Audio488406.this.startCacheTask();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio488406.this.cacheBound = false;
                Audio488406.this.pendingConnection = null;
            }
        };
        // Alternates the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps
        // the label's space, so the controls row does not shift while blinking.
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio488406.this.currentTimeView != null) {
                    Audio488406.this.currentTimeView.setVisibility(Audio488406.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio488406.this.blinkVisible = !Audio488406.this.blinkVisible;
                }
            }
        });
        // Each run reads the service position; -1 means no position and shows 0:00. It reschedules
        // itself only while the service plays, so pause or stop ends the chain, and onStop nulling
        // seekBar ends it at the next tick.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio488406.this.audioService != null && Audio488406.this.seekBar != null) {
                    int position = Audio488406.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio488406.this.seekBar.setProgress(position);
                        Audio488406.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio488406.this.seekBar.setProgress(position);
                        Audio488406.this.setCurrentTimeText("0:00");
                    }
                    if (Audio488406.this.audioService.isPlaying()) {
                        // Posting on the seek bar keeps the poll on the UI thread; the one-second
                        // period matches the whole seconds shown in the label.
                        Audio488406.this.seekBar.postDelayed(Audio488406.this.progressRunnable, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share sentence for one item: the title, then in parentheses whichever of artist,
     * album and year are set, comma-separated, then the link when the item has one, all placed
     * into the listening_to string. Example: title "Blue", no artist, album "Sea", year "2001" and
     * a link "u" give "Blue (Sea, 2001) u". A null item formats an empty string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title only the uri is used, or an empty string if that is missing too;
            // artist, album, year and the link are all skipped.
            if (title == null || title.length() <= 0) {
                str = (audioItem.uri == null || audioItem.uri.length() <= 0) ? str : audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // The parentheses only appear when at least one detail exists; a bare title is
                // used as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    str = sb.toString();
                    // Artist leads when present, with album and year after it; otherwise album
                    // leads, then year alone. Example: artist "A", no album and year "1999" give
                    // "Song (A, 1999)".
                    if (hasArtist) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(str);
                        sb2.append(artist);
                        str = sb2.toString();
                        if (hasAlbum) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append(str);
                            sb3.append(", ");
                            sb3.append(album);
                            str = sb3.toString();
                        }
                        if (hasYear) {
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append(str);
                            sb4.append(", ");
                            sb4.append(year);
                            str = sb4.toString();
                        }
                    } else if (hasAlbum) {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append(str);
                        sb5.append(album);
                        str = sb5.toString();
                        if (hasYear) {
                            StringBuilder sb6 = new StringBuilder();
                            sb6.append(str);
                            sb6.append(", ");
                            sb6.append(year);
                            str = sb6.toString();
                        }
                    } else if (hasYear) {
                        StringBuilder sb7 = new StringBuilder();
                        sb7.append(str);
                        sb7.append(year);
                        str = sb7.toString();
                    }
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(str);
                    sb8.append(")");
                    str = sb8.toString();
                } else {
                    str = title;
                }
                // The link is separated by a space only when some text comes before it.
                if (audioItem.hasLink()) {
                    if (str.length() > 0) {
                        StringBuilder sb9 = new StringBuilder();
                        sb9.append(str);
                        sb9.append(" ");
                        str = sb9.toString();
                    }
                    StringBuilder sb10 = new StringBuilder();
                    sb10.append(str);
                    sb10.append(audioItem.uri);
                    str = sb10.toString();
                }
            }
        }
        // The description, empty or not, always passes through the listening_to format string.
        return getString(R.string.listening_to, new Object[]{str});
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager
     * answers with PLAYLIST_EXPANDED, handled by PlaylistManagerReceiver, or with an ERROR
     * broadcast; the refresh spinner runs until one of them stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488406_PlaylistManager.class);
        // The task carries the current shuffle and repeat choices and this class's name, and the
        // built list is handed to the manager through its static setter before the service is
        // started.
        Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
        expandTask.key = "Audio488406/playlist_921451_702461_488406";
        expandTask.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expandTask.shuffleMode = getShuffleMode();
        expandTask.repeatMode = getRepeatMode();
        expandTask.ownerClassName = getClass().getName();
        Audio488406_PlaylistManager.setCurrentPlaylist(expandTask.build());
        // The manager gets resource ids rather than the arrays, plus the JSON file name it saves
        // to once expansion ends.
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488406_track_files);
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488406_track_titles);
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488406_track_descriptions);
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488406_track_types);
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488406_playlist.json");
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The file name is not specific to this screen, so repeat and shuffle choices are shared with
     * any code that opens the same file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almedor.raydiamond_tetema.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // An absent key gives OFF. valueOf throws if the stored text is not a RepeatMode constant
        // name, and the fallbacks below only apply when getPrefs returns null.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same pattern as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when the service is bound and holds a list that isSameAs this one. The service can
     * hold a list from elsewhere; then the controls, broadcasts and seek input on this screen
     * behave as if nothing is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /** Returns true when the given stream address is not the one that last failed to give metadata. */
    private boolean isNewHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * Asks the manager to read the saved JSON playlist. onCreate passes 0 when the track info
     * dialog is being restored and 86,400,000 ms (24 hours) otherwise, as does onRestart. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.action.LOAD", null, this,
                Audio488406_PlaylistManager.class);
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488406_playlist.json");
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Selects track i in the local list and, when its adapter row exists and the service is bound,
     * makes the service play it from this list. Without an adapter row or a service only the local
     * index moves.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(i) : null;
        if (audioItem != null && this.audioService != null) {
            // The service is given this list before the PLAY intent, so the TRACK_INDEX extra
            // refers to this list's order of tracks.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent2 = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent2.putExtra("com.almedor.raydiamond_tetema.extra.TRACK_INDEX", i);
            startService(intent2);
            // Dropping the cached title view makes refreshPlaybackUi take the title from the
            // service's now playing text instead of keeping the old one.
            this.titleView = null;
            // If the connection has not come up, bind with the same intent; onServiceConnected
            // then refreshes the controls, and bindPending keeps onStart from binding again.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent2, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Shows the current playlist, runs a cache pass, restores the saved scroll row, and then
     * honours a pending auto-play request once a service is bound.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio488406));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            startCacheTask();

            // getPreferences is the activity's own file, separate from the shuffle and repeat
            // file; "listIndex" is written by savePlaybackState.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }

            // With no service yet the auto-play request is kept for onServiceConnected.
            if (this.playlist == null || this.audioService == null) {
                return;
            }
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on another list, so
                // it never cuts into something playing. Example: a service playing another
                // screen's list gives no playback here, yet the request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Sets track i2 as sound kind i (1 ringtone, 2 notification, 3 alarm) once external storage
     * may be written. Without the storage grant it asks for it, first explaining when the platform
     * says a rationale is due, with i as the request code; onRequestPermissionsResult then
     * finishes the job.
     */
    private void requestSoundWithPermission(int i, int i2) {
        this.pendingPermissionCode = i;
        this.pendingPermissionType = i2;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE; the same listener serves the
                        // Cancel button, which drops the pending request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio488406.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio488406.this.pendingPermissionCode);
                                return;
                            default:
                                Audio488406.this.pendingPermissionCode = -1;
                                Audio488406.this.pendingPermissionType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio488406.this.pendingPermissionCode = -1;
                        Audio488406.this.pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.pendingPermissionCode);
            }
            return;
        }
        // Kinds map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2),
        // 3 to TYPE_ALARM (4). Other kinds do nothing, and the pending values are cleared either
        // way.
        switch (i) {
            case 1:
                startSetRingtoneService(i2, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(i2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(i2, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Stores the pending kind and track, then on OK opens the system screen that grants this app
     * write access to system settings, with request code 50; onActivityResult resumes from the
     * stored values.
     */
    private void requestWriteSettings(int i, int i2) {
        this.pendingPermissionCode = i;
        this.pendingPermissionType = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.almedor.raydiamond_tetema"));
                        Audio488406.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio488406.this.pendingPermissionCode = -1;
                        Audio488406.this.pendingPermissionType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio488406.this.pendingPermissionCode = -1;
                Audio488406.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * One click listener handles both buttons, so it must switch on which button was pressed; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing. A single toast is created lazily and its text replaced on
     * each call.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * From API 23 write access to system settings is a special grant checked at run time; earlier
     * versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Looks the label up on first use and skips silently when the layout has none;
     * setTotalTimeText and setTrackTitle follow the same pattern.
     */
    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * Applies the repeat mode to the service, the local list and the icon, stores it, and shows
     * the message when one is given. commit writes synchronously, so the next getRepeatMode
     * already reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Applies the shuffle mode to the local list and the service's list, reshuffling each when
     * shuffle is turned on, then updates the icon, stores the mode and shows any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is only reshuffled when there is no local list or
                // hasSameOrder reports an order different from the local one, so a list that
                // already matches the local shuffle keeps that order.
                boolean needsShuffle = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in instance state even
     * when the view is missing.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    /**
     * Fills the track info fields from the item and an optional metadata result and swaps the
     * progress dialog for the info dialog. Metadata callbacks call this, so the dialog work is
     * posted to the handler. Artist, album and year are always blanked, which hides those rows in
     * onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ItemResult itemResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio488406.this.removeDialog(3);
                    String str = "";
                    // A null or the empty result gives only the item title and no stream block.
                    if (itemResult == null || itemResult == ItemResult.empty()) {
                        Audio488406.this.trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (itemResult.getSongTitle().length() > 0) {
                            // The song title follows a blank line: item "Radio X" playing "Tune"
                            // gives "Radio X", an empty line, then "Tune".
                            Audio488406.this.trackInfoTitle = new StringBuilder().append(audioItem.title).append(lineSeparator)
                                    .append(lineSeparator).append(itemResult.getSongTitle()).toString();
                        } else {
                            Audio488406.this.trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Stream block, one line each: online, or offline when online is 0, then
                        // current and unique listeners, peak, maximum and bitrate.
                        sb.append(Audio488406.this.getString(itemResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);

                        sb.append(Audio488406.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(itemResult.currentListeners), Integer.valueOf(itemResult.uniqueListeners)}));
                        sb.append(lineSeparator);
                        sb.append(Audio488406.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(itemResult.peakListeners)}));
                        sb.append(lineSeparator);
                        sb.append(Audio488406.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(itemResult.maxListeners)}));
                        sb.append(lineSeparator);
                        sb.append(Audio488406.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(itemResult.bitrate)}));
                        str = sb.toString();
                    }
                    Audio488406.this.trackInfoShoutcast = str;
                    Audio488406.this.trackInfoArtist = "";
                    Audio488406.this.trackInfoAlbum = "";
                    Audio488406.this.trackInfoYear = "";
                    Audio488406.this.trackInfoDescription = audioItem.description;
                    // A new dialog starts at the top; the saved scroll offset only matters when an
                    // already shown dialog is restored.
                    Audio488406.this.trackInfoScrollY = 0;
                    Audio488406.this.showingTrackInfo = true;
                    Audio488406.this.showDialog(2);
                    Audio488406.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows the spinner in the refresh action's view. Before the options menu exists it only
     * records the request for onCreateOptionsMenu; with the item present the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean pending = false;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            pending = true;
        }
        this.refreshAnimating = pending;
    }

    /**
     * Stops the blink and forces the label visible, since the blink may have stopped on its hidden
     * phase. Does nothing until both the controller and the label are known.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Pause shows only when playing is true and the service is on this list; otherwise play shows,
     * so exactly one of the two is visible when both buttons exist. 8 and 0 are View.GONE and
     * View.VISIBLE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? 8 : 0);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with
     * normalTint; OFF and any other value show the plain icon with activeTint, which
     * applyThemeColors dims.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only switches to normalTint and keeps whatever drawable the button already has;
     * SEQUENTIAL and other values set the shuffle icon with the dimmed activeTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Hands the given playlist to the audio service, keeping the service's current track where possible. */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();
                // In both callers the playlist field already holds newPlaylist. When the service's
                // list is equivalent to it, only the player state is copied before the hand-over.
                if (!servicePlaylist.isEquivalent(this.playlist)) {
                    // A service busy with a different list is left untouched and keeps that list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Recovers the service's position: its index is kept when the item there is
                    // still the one it plays; otherwise the new list is searched by item, then by
                    // uri. Example: the service list reports index -1 while track "b" plays;
                    // indexOf finds "b" at 5 in the new list, which becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied into the list it is about to receive.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions are ignored; any other row starts that track.
     */
    @Override
    public final void onItemClick(int packedPosition) {
        if (packedPosition >= 0) {
            playTrack(packedPosition);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids select the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11-19
     * download and playback). The item id carries the track index, and onContextItemSelected reads
     * it back with getItemId(). The ringtone entry needs telephony, and track info needs a non-null
     * item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && hasCellularPhone()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addPlaybackItems(contextMenu, item, i);
            }
        }
    }

    /** Offers the download, playback and cache actions that onContextItemSelected handles. */
    private void addPlaybackItems(ContextMenu contextMenu, AudioItem item, int i) {
        // Download entries only appear for remote items; cancel also needs a bound cache service,
        // which its handler checks again.
        if (item.isRemote()) {
            contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
            if (this.audioCacheService != null) {
                contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
        }
        contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
        // Pause and stop are offered only for the track the service is playing from this list,
        // matching the checks in groups 16 and 17.
        if (isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(i)) {
            contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
        }
        if (this.audioService != null) {
            contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the grant is now present, the stored
     * kind and track go on to the storage permission step; otherwise the pending request is
     * dropped. Every code still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int i2, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingPermissionType != -1) {
                    requestSoundWithPermission(this.pendingPermissionCode, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                    // own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass()));
                        break;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        } else {
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getActionPrevious(), null, this, this.audioService.getClass()));
                        break;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            break;
                        } else {
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play always hands this list to the service first, replacing whatever it
                        // held, and starts at the local current index, or 0 when there is no list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                        intent.putExtra("com.almedor.raydiamond_tetema.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Routes context menu picks by group id, with the item id as the track index; item id -1 goes
     * to the base class. Every break reaches the final return true, so a pick from these groups
     * counts as handled even when its guard stops it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (this.showRingtoneMenu) {
                    // Sound kinds need the write-settings grant first; without it the settings
                    // screen opens, and onActivityResult later continues with
                    // requestSoundWithPermission.
                    if (canWriteSettings()) {
                        requestSoundWithPermission(1, menuItem.getItemId());
                    } else {
                        requestWriteSettings(1, menuItem.getItemId());
                    }
                    return true;
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(2, menuItem.getItemId());
                    } else {
                        requestWriteSettings(2, menuItem.getItemId());
                    }
                    return true;
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(3, menuItem.getItemId());
                    } else {
                        requestWriteSettings(3, menuItem.getItemId());
                    }
                    return true;
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            String shareText = buildTrackDescription(item);
                            // An empty description falls back to a sentence naming the app.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentColor)});
                            }
                            Intent sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                            shareIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    case 6:
                        // Stores the item and shows the progress dialog; onPrepareDialog for id 3
                        // starts the actual fetch.
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(menuItem.getItemId());
                            if (item != null) {
                                item.type.isLiveStream();
                                this.pendingItem = item;
                                showDialog(3);
                            }
                        }
                        return true;
                    case 11:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(menuItem.getItemId());
                            // Live streams and local items are not downloaded, so these entries do
                            // nothing for them.
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps the system from
                                // matching an earlier one with an equal intent and reusing its old
                                // extras, since flag 0 does not update them.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.almedor.raydiamond_tetema.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.almedor.raydiamond_tetema.extra.TRACK_INDEX", menuItem.getItemId());
                                playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYLIST_MANAGER_PREFIX", Audio488406_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.almedor.raydiamond_tetema.extra.TITLE", title);
                                }
                                // The play intent also carries a PendingIntent that reloads this
                                // screen's playlist file, built from the manager's load intent.
                                Intent loadIntent = Audio488406_PlaylistManager.createLoadIntent(this, "Audio488406_playlist.json");
                                playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise the DOWNLOAD intent starts the service with the
                                    // same autoplay intent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.almedor.raydiamond_tetema.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(menuItem.getItemId());
                            // Plain download: same guard as download-and-play, but with autoplay
                            // off and no play intent.
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.almedor.raydiamond_tetema.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a bound cache service; without one the pick is ignored.
                        if (!(this.playlist == null || this.audioCacheService == null)) {
                            AudioItem item = this.playlist.getItem(menuItem.getItemId());
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(menuItem.getItemId());
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        if (!(this.audioService == null || this.playlist == null)) {
                            // Pause and stop act only when the chosen row is the service's current
                            // track in this list, the same test that decided whether the entries
                            // were offered.
                            boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItem.getItemId());
                            if (isCurrent) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (!(this.audioService == null || this.playlist == null)) {
                            boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItem.getItemId());
                            if (isCurrent) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    case 18:
                        if (!(this.audioService == null || this.playlist == null)) {
                            boolean changed = false;
                            // Rewind: the playing track seeks to 0 and its stored progress is
                            // reset; any other track only has its stored progress reset, which
                            // needs the cache service. The rows are redrawn when something
                            // changed.
                            boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItem.getItemId());
                            if (isCurrent) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(menuItem.getItemId()), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(menuItem.getItemId()), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(menuItem.getItemId());
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    // Delete goes straight to a bound cache service, or through a
                                    // DELETE intent that starts it.
                                    this.audioCacheService.deleteCachedFile(item.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.almedor.raydiamond_tetema.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                break;
        }
        return true;
    }

    /**
     * Wires the controls, builds the list view and restores saved state, then either asks the
     * playlist manager for the list or builds it from resources at once. When the manager is
     * already busy nothing new is started, and the list arrives with its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488406_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID: the inflated layout keeps its own root id instead of taking the
            // stub's.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip a relayout
        // when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Keys mirror those written in onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored title is shown right away instead of waiting for the service.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is idle, an expandable list is loaded from its saved file, with max age 0
        // while track info is being restored and 24 hours otherwise, and a plain list is built
        // from the resource arrays here and shown at once.
        if (!Audio488406_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488406_track_types, R.array.Audio488406_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
                expandTask.key = "Audio488406/playlist_921451_702461_488406";
                Playlist.ExpandTask task = expandTask.fromResources(this,
                        R.array.Audio488406_track_files,
                        R.array.Audio488406_track_titles,
                        R.array.Audio488406_track_descriptions,
                        R.array.Audio488406_track_types);
                task.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                task.shuffleMode = getShuffleMode();
                task.repeatMode = getRepeatMode();
                task.ownerClassName = getClass().getName();
                this.playlist = task.build();
                refreshList();
            }
        } else {
            // The manager is busy and its broadcast will deliver the list. The flags are only
            // worked out on a fresh start, since a restored bundle already carried them, and an
            // expansion in progress gets its spinner.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488406_track_types, R.array.Audio488406_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio488406_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take tints from the toolbar theme; onToolbarSwatchReady may
        // call it again with a swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog shown
     * while info is fetched. The info view is kept in a field so onPrepareDialog can fill it each
     * time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not brought back after recreation.
                                Audio488406.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio488406.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and prepares a new fetch.
                        if (Audio488406.this.pendingTask != null) {
                            Audio488406.this.pendingTask.cancel(true);
                            Audio488406.this.pendingTask = null;
                            Audio488406.this.pendingItem = null;
                            Audio488406.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Keeps the share action always visible or removes it, keeps the refresh entry only when
     * refreshNeeded, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh entry stays, so startRefreshAnimation knows
        // whether it can show the spinner now or must wait.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled, and the pending item and service references are
        // dropped with the activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share text prefers the service's now playing text plus the playing item's link when the
     * service is ready; otherwise it describes the local current track, and failing both it names
     * the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String str = "";
                if (this.audioService != null && this.audioService.isReady()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // Text equal to the no_track string counts as nothing playing.
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        str = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (str.length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(str);
                            sb.append(" ");
                            str = sb.toString();
                        }

                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(str);
                        sb2.append(currentItem.uri);
                        str = sb2.toString();
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    str = buildTrackDescription(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                return true;
            case R.id.refresh:
                // The scroll row and current track are stored before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            // Shuffle items set handled to false, so after the mode changes the base class still
            // gets the item and its answer is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items only act when a list exists; without one the base class gets them.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Every pause stores the first fully visible row together with the list's player state and
        // current index.
        super.onPause();
        savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Dialog 2: each section's heading, divider and text show only when its field is non-empty,
     * and the title falls back to track_has_no_title. Dialog 3: starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the restored scroll offset is applied after the dialog's views
                        // are laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio488406.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams use a stream info task, except a stream whose last fetch failed:
                // that one opens title-only info without a new request.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataListener streamListener = new MetadataListener() {
                            @Override
                            public final void metadataRead(ItemResult itemResult) {
                                if (itemResult != null) {
                                    Audio488406.this.lastBadHtml = null;
                                    Audio488406.this.showTrackInfo(audioItem, itemResult);
                                    return;
                                }
                                // The failing uri is recorded so the next request for it skips the
                                // fetch; a success clears it.
                                Audio488406.this.lastBadHtml = audioItem.uri;
                                if (Audio488406.this.handler != null) {
                                    Audio488406.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio488406.this.removeDialog(3);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Audio488406.this);
                                            builder.setMessage(Audio488406.this.getString(R.string.metadata_cannot_retrieve_data));
                                            builder.setPositiveButton(android.R.string.yes, null);
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ItemResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Files and non-stream urls: on success the dialog opens with the empty result, so
                // only the title and description appear; a null result shows the retrieve error.
                MetadataListener fileListener = new MetadataListener() {
                    @Override
                    public final void metadataRead(ItemResult itemResult) {
                        if (itemResult != null) {
                            Audio488406.this.lastBadHtml = null;
                            Audio488406.this.showTrackInfo(audioItem, ItemResult.empty());
                            return;
                        }
                        Audio488406.this.lastBadHtml = audioItem.uri;
                        if (Audio488406.this.handler != null) {
                            Audio488406.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio488406.this.removeDialog(3);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio488406.this);
                                    builder.setMessage(Audio488406.this.getString(R.string.metadata_cannot_retrieve_data));
                                    builder.setPositiveButton(android.R.string.yes, null);
                                    builder.create().show();
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.pendingTask = assetTask;
                    try {
                        String str = audioItem.uri;
                        // Asset paths are relative to the playlist folder: folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3", while a null or empty folder uses the uri
                        // alone.
                        String folder = this.playlist.folder;
                        if (!(folder == null || "".equals(folder))) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(folder);
                            sb.append("/");
                            sb.append(str);
                            str = sb.toString();
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(str)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio488406.this.removeDialog(3);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio488406.this);
                                    builder.setMessage(String.format(Audio488406.this.getString(R.string.podcast_cannot_retrieve_file_msg), new Object[]{audioItem.uri}));
                                    builder.setPositiveButton(android.R.string.yes, null);
                                    builder.create().show();
                                }
                            });
                        }
                    }
                } else {
                    UrlInfoTask urlTask = new UrlInfoTask(fileListener);
                    this.pendingTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio488406.this.removeDialog(3);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Audio488406.this);
                        builder.setMessage(Audio488406.this.getString(R.string.podcast_cannot_retrieve_data));
                        builder.setPositiveButton(android.R.string.yes, null);
                        builder.create().show();
                    }
                });
            }
        }
    }

    /**
     * Marks the stored shuffle and repeat choices in their submenus each time the menu is
     * prepared; any repeat value other than ALL_TRACKS or ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu2.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSoundWithPermission and map to the three
     * RingtoneManager types. A grant (0) in the first slot starts the service for the stored
     * track; an empty result array, as after an interrupted request, does nothing. The pending
     * values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Only an expandable list is refreshed on return: an EXPANDED status leads to a fresh
     * expansion, a SAVED status to a load with a 24-hour max age, and other statuses to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio488406_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog's scroll offset is read from its ScrollView
     * only while the dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services if not already bound, registers the four local receivers,
     * and shows the controls from the current state; until the service connects refreshPlaybackUi
     * shows the idle controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter intentFilter;
        // bindPending blocks a second bind while the first is still connecting; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.almedor.raydiamond_tetema.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop unregisters and nulls all
        // four, so each start registers them once.
        if (this.cacheReceiver == null) {
            this.cacheReceiver = new AudioCacheServiceReceiver();
            intentFilter = new IntentFilter("com.almedor.raydiamond_tetema.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.localBroadcast.registerReceiver(this.cacheReceiver, intentFilter);
        }
        if (this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.almedor.raydiamond_tetema.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.almedor.raydiamond_tetema.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.almedor.raydiamond_tetema.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.almedor.raydiamond_tetema.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.almedor.raydiamond_tetema.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.almedor.raydiamond_tetema.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.almedor.raydiamond_tetema.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. A bind is unbound
     * whether it completed or is still pending. The cached title and seek bar views are dropped so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio488406_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.asyncTask != null) {
            this.asyncTask.cancel(true);
            this.asyncTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i is the toolbar colour, or -1 when none is available, and colours the control row; i2 goes
     * to applyThemeColors, where -1 means derive the tints from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Re-reads the seek bar and brings every control in line with the service. With no service, or
     * a service on another list, everything shows the idle state and the blink stops.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int duration;
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isReady()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service when no title view is cached, no text was
                // shown, or the text is no_track; playTrack and onStop drop the cached view to
                // force this. Example: after tapping a row the title becomes the service's now
                // playing text.
                if (!(this.titleView != null && this.statusText != null && !this.statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Only a playing service starts the once-a-second poll; a paused one shows a still
                // position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                // A service that is not ready shows progress 0, while the seek bar maximum and the
                // time labels keep their earlier values.
                duration = 0;
                this.seekBar.setProgress(duration);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    // Only user drags seek, and only on this list; the time label follows the
                    // thumb.
                    if (fromUser && Audio488406.this.audioService != null) {
                        if (Audio488406.this.isPlayingCurrentPlaylist()) {
                            Audio488406.this.audioService.seekTo(i);
                        }
                        Audio488406.this.setCurrentTimeText(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Runs a new cache pass over the playlist, once the cache service is bound. */
    private void startCacheTask() {
        if (this.audioCacheService != null) {
            if (this.asyncTask != null) {
                // Cancelling the older pass leaves only the newest one able to redraw the rows,
                // since onPostExecute skips a cancelled task.
                this.asyncTask.cancel(true);
            }
            this.asyncTask = new PlaylistCacheTask();
            this.asyncTask.activity = this;
            this.asyncTask.execute();
        }
    }

    /**
     * Background pass that checks each playlist item's cache record against the files on disk and,
     * with a service bound, against what is playing. It returns true when any record changed, and
     * the rows are then redrawn on the main thread. activity must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio488406 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The Boolean from doInBackground decides whether the rows are redrawn.
            if (!isCancelled()) {
                Boolean bool = (Boolean) obj;
                if (bool.booleanValue() && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another list, the current-item checks compare against
                    // an empty item, and the playing-state block below is skipped.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (this.activity.audioCacheService.isTracked(str)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(str);
                                // A finished record whose file is missing, or any finished record
                                // while caching is disabled, goes back to unfinished.
                                if (cacheItem.finished) {
                                    boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setFinished(str, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setFinished(str, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading when auto-download is on and
                                // the item is remote and not live; a record marked playing or
                                // streaming that is not the service's current track becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused, whether or not it had a record
                            // before.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, so no playing or paused states
                    // are set.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i2 = 0; i2 < count && !isCancelled(); i2++) {
                        AudioItem item = this.activity.playlist.getItem(i2);
                        if (item != null) {
                            String str2 = item.uri;
                            if (this.activity.audioCacheService.isTracked(str2)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(str2);
                                boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (cacheItem.finished) {
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setFinished(str2, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileExists) {
                                        this.activity.audioCacheService.setFinished(str2, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(str2, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state: redraw them when a state changes or a
            // cache file is loaded, and check a loaded file's records against the files on disk.
            RecyclerView.Adapter adapter = Audio488406.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.almedor.raydiamond_tetema.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio488406.this.startCacheTask();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this list. State changes update buttons,
     * blink and rows; position changes move the seek bar; text changes and errors replace the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio488406.this.isPlayingCurrentPlaylist()) {
                if ("com.almedor.raydiamond_tetema.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.almedor.raydiamond_tetema.extra.STATE"));
                    intent.getIntExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Playing: a full refresh, which also restarts the position poll.
                        case Playing:
                            Audio488406.this.refreshPlaybackUi();
                            Audio488406.this.updatePlayPauseButtons(true);
                            Audio488406.this.stopBlinking();
                            break;
                        // Preparing: the pause button shows and the position resets while the
                        // track loads.
                        case Preparing:
                            if (Audio488406.this.audioService != null) {
                                Audio488406.this.setTrackTitle(Audio488406.this.audioService.getNowPlayingText());
                            }
                            Audio488406.this.updatePlayPauseButtons(true);
                            Audio488406.this.stopBlinking();
                            if (Audio488406.this.seekBar != null) {
                                Audio488406.this.seekBar.setProgress(0);
                            }
                            Audio488406.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped: the seek bar is looked up if not cached, and the title is
                        // blanked unless it already reads no_track.
                        case Stopped:
                            if (Audio488406.this.seekBar == null) {
                                Audio488406.this.seekBar = (SeekBar) Audio488406.this.findViewById(R.id.seekbar);
                            }
                            if (Audio488406.this.seekBar != null) {
                                Audio488406.this.seekBar.setProgress(0);
                            }
                            Audio488406.this.setCurrentTimeText("0:00");
                            Audio488406.this.updatePlayPauseButtons(false);
                            Audio488406.this.stopBlinking();
                            if (Audio488406.this.statusText != null && !Audio488406.this.statusText.equals(Audio488406.this.getString(R.string.no_track))) {
                                Audio488406.this.setTrackTitle("");
                            }
                            break;
                        // Paused: play shows and the time label blinks until a Playing, Preparing
                        // or Stopped state or an idle refresh stops it.
                        case Paused:
                            Audio488406.this.updatePlayPauseButtons(false);
                            if (Audio488406.this.blinkController != null) {
                                Audio488406.this.blinkController.start();
                                break;
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio488406.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.almedor.raydiamond_tetema.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio488406.this.seekBar != null) {
                        int intExtra = intent.getIntExtra("com.almedor.raydiamond_tetema.extra.SEEK_POSITION", 0);
                        Audio488406.this.seekBar.setProgress(intExtra);
                        Audio488406.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.almedor.raydiamond_tetema.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. When the service is stopped and the title shows
                    // something other than no_track, the new text is replaced by an empty title,
                    // as in the Stopped case.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = Audio488406.this.getString(R.string.no_track);
                    } else if (Audio488406.this.audioService != null && Audio488406.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio488406.this.statusText != null && !Audio488406.this.statusText.equals(Audio488406.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    Audio488406.this.setTrackTitle(stringExtra);
                } else if (!"com.almedor.raydiamond_tetema.broadcast.TRACK_CHANGED".equals(action) && "com.almedor.raydiamond_tetema.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio488406.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.almedor.raydiamond_tetema.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.almedor.raydiamond_tetema.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the local list with the
     * manager's current one, reapply the stored modes, give it to the service where possible and
     * redraw; NOT_LOADED falls back to expansion; SAVED is ignored; ERROR only stops the spinner
     * after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service is bound and
                // holds no list, or holds one that isSameAs the old local list. Example: a service
                // on another screen's list gives false, so the hand-over below is skipped.
                boolean attach = !(Audio488406.this.audioService == null
                        || Audio488406.this.audioService.getPlaylist() != null
                        && !Audio488406.this.audioService.getPlaylist().isSameAs(Audio488406.this.playlist));
                Playlist.RepeatMode repeatMode = Audio488406.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio488406.this.getShuffleMode();
                Playlist currentPlaylist = Audio488406_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio488406.this.playlist = currentPlaylist;
                    Audio488406.this.playlist.repeatMode = repeatMode;
                    Audio488406.this.playlist.shuffleMode = shuffleMode;
                    Audio488406.this.attachPlaylistToService(Audio488406.this.playlist);
                    Audio488406.this.refreshList();
                    Audio488406.this.updateShuffleIcon(Audio488406.this.getShuffleMode());
                    Audio488406.this.updateRepeatIcon(Audio488406.this.getRepeatMode());
                    // A loaded list is written back through the manager's SAVE action.
                    Audio488406.this.savePlaylist();
                    // attachPlaylistToService may return early; this second hand-over makes sure a
                    // service that was free or on the old list gets the new one.
                    if (attach) {
                        Audio488406.this.audioService.setPlaylist(Audio488406.this.playlist);
                        Audio488406.this.audioService.startPosition = 0;
                    }
                    Audio488406.this.refreshPlaybackUi();
                    if (Audio488406.this.audioService != null && Audio488406.this.isPlayingCurrentPlaylist() && Audio488406.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio488406.this.blinkController != null) {
                        Audio488406.this.blinkController.start();
                    }
                }
            } else if ("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio488406.this.expandPlaylist();
            } else if ("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like LOADED, but with no save here, since the expand request asked the manager
                // to save, and the spinner stops even when no list came back.
                boolean attach = !(Audio488406.this.audioService == null
                        || Audio488406.this.audioService.getPlaylist() != null
                        && !Audio488406.this.audioService.getPlaylist().isSameAs(Audio488406.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio488406.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio488406.this.getShuffleMode();
                Playlist currentPlaylist2 = Audio488406_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio488406.this.playlist = currentPlaylist2;
                    Audio488406.this.playlist.repeatMode = repeatMode2;
                    Audio488406.this.playlist.shuffleMode = shuffleMode2;
                    Audio488406.this.attachPlaylistToService(Audio488406.this.playlist);
                    Audio488406.this.refreshList();
                    Audio488406.this.updateShuffleIcon(Audio488406.this.getShuffleMode());
                    Audio488406.this.updateRepeatIcon(Audio488406.this.getRepeatMode());
                    if (attach) {
                        Audio488406.this.audioService.setPlaylist(Audio488406.this.playlist);
                        Audio488406.this.audioService.startPosition = 0;
                    }
                }
                Audio488406.this.stopRefreshAnimation();
            } else if (!"com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // valueOf needs a PlaylistStatus constant name in the STATUS extra; only
                        // ERROR_EXPANDING changes anything.
                        PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio488406.this.stopRefreshAnimation();
                                return;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "audio_event", built from a lowercased "Audio".
     */
    private static String getEventKey() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences for refreshList to scroll back to, together with the list's player state and
     * index when a list exists. Does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the list to the manager through its static setter and asks it to save to this screen's
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almedor.raydiamond_tetema.Audio488406.PlaylistManager.action.SAVE", null, this,
                Audio488406_PlaylistManager.class);
        intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488406_playlist.json");
        Audio488406_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * With i equal to -1, normalTint becomes the control colour of the toolbar theme and stays as
     * it was when that theme attribute is missing; any other i is used directly. activeTint is a
     * dimmed normalTint when the toolbar theme resolves, else equal to it. Shuffle and repeat
     * start dimmed until their update methods run.
     */
    private void applyThemeColors(int i) {
        int themeColor;
        if (i == -1) {
            themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeColor));
                this.normalTint = themeColor;
            }
        } else {
            this.normalTint = i;
        }
        this.activeTint = this.normalTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeTint = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.normalTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalTint);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.normalTint);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.normalTint);
        }
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService for track i as RingtoneManager type i2. Refuses with a toast when
     * external storage is not mounted, there is no list, the index is invalid, the item is a live
     * stream, or a ringtone is asked for without phone hardware; notification and alarm sounds
     * skip the phone check.
     */
    private void startSetRingtoneService(int i, int i2) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = this.playlist.isValidIndex(i) ? this.playlist.getItem(i) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasCellularPhone() || i2 != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSetRingtoneLabel(i2)}), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSetRingtoneLabel(i2)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound kind for error toasts: types 1, 2 and 4 are TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM. 3 and any other value throw IllegalArgumentException.
     */
    private String getSetRingtoneLabel(int i) {
        int resId;
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }
}
