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
import android.content.pm.PackageManager;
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

/**
 * Implements the click listener for the transport buttons and the adapter's row-click and
 * row-context-menu callbacks, so the list adapter calls back into onItemClick and
 * onCreateItemContextMenu on this activity.
 */
public class Audio488407 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
        /**
         * Carries the cache, audio service, ringtone and playlist broadcasts. It is set in
         * onCreate, which runs before onStart registers any receiver on it.
         */
        private LocalBroadcastManager localBroadcastManager;

        /**
         * Static, so it is shared by every instance of this screen; isParentReachable asks it
         * whether the parent screen can be reached.
         */
        private static AndromoActivity.ParentHelper navigationHelper = new AndromoActivity.ParentHelper();
        private static boolean defaultEnabled = true;
        /**
         * True when Playlist.isExpandable accepts the track arrays. It then decides whether
         * onCreate asks the manager for the saved file, whether onStop saves the playlist and
         * whether onRestart reloads, and it survives recreation through the saved state.
         */
        private boolean playlistExpandable;
        /**
         * Asks for track 0 to start once both the playlist and the service are present; the
         * service connection and refreshPlaylistAdapter read it and clear it after acting.
         * onCreate resets it to false on each creation.
         */
        private boolean pendingFirstPlay;
        /**
         * Set in onRetainCustomNonConfigurationInstance while a configuration change hands over a
         * retained instance, and cleared again in onPause.
         */
        private boolean retainingInstance;
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        /**
         * The screen's own playlist. The service may hold this same object, an equivalent
         * playlist, or another screen's playlist; isCurrentPlaylistPlaying uses isSameAs to tell
         * whether the service's playlist counts as this one.
         */
        private Playlist playlist;
        /**
         * The text last passed to setTrackTitle, even when no view was found. Callers compare it
         * with the no_track string to decide whether the title may be replaced, and it is saved
         * across recreation under StatusText.
         */
        private String statusText;
        /**
         * Taken from the binder's serviceRef when the connection arrives and cleared in onDestroy;
         * code reaching into the service checks it for null either directly or through
         * isCurrentPlaylistPlaying.
         */
        private AudioService audioService;
        /**
         * serviceBinding is set as soon as bindService is called and serviceBound once the
         * connection callback runs. Together they keep onStart and playTrackAt from binding a
         * second time, and onStop unbinds when either flag is set.
         */
        private boolean serviceBound = false;
        private boolean serviceBinding = false;
        private PlaylistManagerReceiver playlistReceiver;
        private AudioCacheServiceReceiver cacheReceiver;
        /**
         * Views looked up lazily with findViewById and cached. onStop drops the seek bar and title
         * view, so both are found again after the next start.
         */
        private SeekBar seekBar;
        private TextView trackTitleView;
        private TextView timeCurrentView;
        private TextView timeTotalView;
        private ImageButton playButton;
        private ImageButton pauseButton;
        private View trackInfoView;
        /**
         * Contents of the track-info dialog (id 2), written by showTrackInfo or the file-tag
         * listener and read by onPrepareDialog. All of them are saved in onSaveInstanceState so a
         * recreated screen can show the same dialog again.
         */
        int trackInfoScrollY;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * True while dialog 2 is open; its OK and cancel handlers clear it, and onCreate uses it
         * to choose the playlist load age.
         */
        boolean showingTrackInfo;
        /**
         * URI of the last live stream whose lookup failed. isNewTrackInfo compares against it, so
         * a stream already known to fail is shown with an empty result instead of being fetched
         * again. It survives recreation under the key LastBad7Html.
         */
        volatile String lastTrackInfoHtml;
        /**
         * The running metadata lookup. The progress dialog's cancel handler and onDestroy cancel
         * it, and each result path clears it.
         */
        TrackInfoTask trackInfoTask;
        /**
         * Track whose info is being fetched. It is saved as a parcelable, so after recreation
         * onPrepareDialog can find it again, and the result and failure paths clear it.
         */
        AudioItem pendingTrackItem;
        /**
         * Set when cacheConnection connects and null until then. Download, download-and-play and
         * delete then fall back to sending intents to AudioCacheService.
         */
        private AudioCacheService cacheService;
        /**
         * The one running cache pass; startCacheSync cancels the previous task before starting a
         * new one, and onStop cancels it.
         */
        private CacheSyncTask cacheSyncTask;
        private boolean cacheBound;
        /**
         * Passed to AppInfo.getName when a share falls back to the app name; onCreate fills it
         * from AppInfo.getNameResId when it is still -1.
         */
        int accentIndex = -1;
        /**
         * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
         * answer, with -1 meaning none. Both are set before any prompt and reset when the prompt
         * is answered, refused, cancelled, or when the sound has been set.
         */
        private int pendingPermissionRequest = -1;
        private int pendingTrackIndex = -1;
        private SetRingtoneReceiver setRingtoneReceiver;
        /**
         * Refreshed in onStart from PodcastPreferences each time the screen becomes visible.
         */
        private PlayerType playerType = PlayerType.STREAM;

        /**
         * Kept between calls so showToast reuses one Toast and replaces its text, instead of
         * queuing a new toast for each shuffle or repeat change.
         */
        private Toast toast = null;
        /**
         * Connection to AudioCacheService, bound in onStart whenever cacheBound is false and
         * unbound in onStop.
         */
        private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder must be a ServiceBinder holding a reference to the cache service; any
                // other binder type throws ClassCastException here.
                Audio488407.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
                Audio488407.this.cacheBound = true;
                // The cache service is pointed at its shared data file and then merges in this
                // screen's own cache file. The cache pass starts right away, and
                // AudioCacheServiceReceiver starts another one when the LOADED broadcast arrives.
                Audio488407.this.cacheService.selectFile("audio_cache.dat");
                Audio488407.this.cacheService.startMergeLoad("Audio488407_cache.dat");
                Audio488407.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag and playbackController are reset here; cacheService keeps its last
                // reference.
                Audio488407.this.cacheBound = false;
                Audio488407.this.playbackController = null;
            }
        };

        private CacheOperations playbackController;
        /**
         * Starts as a fixed color and is replaced in applyThemeColors; tintColor holds the dimmed
         * variant used for inactive shuffle and repeat icons.
         */
        private int accentColor = -536870913;
        private int tintColor = -536870913;
        /**
         * The refresh action found in onCreateOptionsMenu, or null when the menu has no refresh
         * item. startRefreshAnimation and stopRefreshAnimation need it to show progress.
         */
        private MenuItem refreshMenuItem;
        // Makes the current time blink while playback is paused.
        private BlinkController blinkTimer = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                // Each tick applies the current phase and then flips blinkVisible, so the current
                // time alternates between visible and invisible. Nothing happens before the time
                // view has been looked up.
                if (Audio488407.this.timeCurrentView != null)
                {
                    TextView timeView;
                    int visibility;
                    if (Audio488407.this.blinkVisible)
                    {
                        timeView = Audio488407.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    }
                    else
                    {
                        timeView = Audio488407.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    Audio488407.this.blinkVisible = !Audio488407.this.blinkVisible;
                }
            }
        });

        /**
         * Switches for the four context menu entries. onCreateItemContextMenu only adds an entry
         * when its switch is on, and onContextItemSelected checks the same switch again before
         * acting.
         */
        private boolean ringtoneMenuEnabled = true;
        private boolean notificationMenuEnabled = true;
        private boolean alarmMenuEnabled = true;
        private boolean shareMenuEnabled = true;
        /**
         * Pins the share action to the toolbar; when false, onCreateOptionsMenu removes the share
         * item entirely.
         */
        private boolean showShareAction = true;
        /**
         * Remembers a refresh animation that was asked for before the menu existed, so
         * onCreateOptionsMenu can start it. It is saved across recreation.
         */
        private boolean refreshAnimating;
        /**
         * Whether the options menu keeps the refresh item; onCreate sets it for expandable
         * playlists and it is saved across recreation.
         */
        private boolean needsRefresh;

        /**
         * Starts false, so the first blink tick hides the current time and the next one shows it.
         */
        private boolean blinkVisible = false;

        /**
         * Created while the activity is constructed on the main thread, so runnables posted from
         * the metadata listeners run on the UI thread, where dialogs may be changed.
         */
        private final Handler handler = new Handler();
        /**
         * Last usable swatch from onToolbarSwatchReady, used as the controls background.
         */
        private int toolbarSwatchColor;

        /**
         * Read once in onCreate from the default display's rotation.
         */
        private int displayRotation = -1;
        /**
         * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
         * of the service connection and refreshPlaylistAdapter first has both a playlist and a
         * service acts on it and resets it to -1.
         */
        private int autoPlayTrack = -1;
        private ServiceConnection serviceConnection;
        private AudioServiceReceiver audioServiceReceiver;

        /**
         * Builds the AudioService connection that onStart and playTrackAt pass to bindService.
         */
        public Audio488407()
        {
            this.serviceConnection = new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder)
                {
                    // Same binder contract as the cache connection: a ServiceBinder whose
                    // serviceRef holds the service, or a ClassCastException.
                    Audio488407.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
                    Audio488407.this.serviceBound = true;
                    // Controls are refreshed first so the seek bar, times and buttons show
                    // whatever the service was already doing before this screen bound to it.
                    Audio488407.this.refreshControls();
                    // A session of this playlist that is already paused starts the blinking
                    // straight away, instead of waiting for the next state broadcast.
                    if ((Audio488407.this.audioService != null) && (Audio488407.this.isCurrentPlaylistPlaying()))
                    {
                        if (Audio488407.this.audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (Audio488407.this.blinkTimer != null)
                            {
                                Audio488407.this.blinkTimer.start();
                            }
                        }
                    }
                    if (Audio488407.this.playlist != null)
                    {
                        if (Audio488407.this.audioService != null)
                        {
                            Playlist servicePlaylist = Audio488407.this.audioService.getPlaylist();
                            // An empty service simply takes this screen's playlist without
                            // starting playback. A service that already holds an equivalent
                            // playlist is adopted instead, so the list and the service share one
                            // object.
                            if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                            {
                                Audio488407.this.audioService.setPlaylist(Audio488407.this.playlist);
                                Audio488407.this.audioService.startPosition = 0;
                                Audio488407.this.audioService.setAutoPlay(false);
                            }
                            else if (Audio488407.this.playlist.isSameAs(servicePlaylist))
                            {
                                // Adopting the service's object keeps the list's current index and
                                // player state identical to what is playing, and the adapter is
                                // pointed at the same object.
                                Audio488407.this.playlist = servicePlaylist;
                                Audio488407.this.audioService.startPosition = 0;
                                Audio488407.this.audioService.setAutoPlay(false);
                                AudioListAdapter adapter = (AudioListAdapter) Audio488407.this.recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                            // An explicit AutoPlayTrack wins over the first-play request. Both are
                            // cleared, so a later reconnect does not start playback again.
                            if (Audio488407.this.autoPlayTrack >= 0)
                            {
                                Audio488407.this.playTrackAt(Audio488407.this.autoPlayTrack);
                                Audio488407.this.autoPlayTrack = -1;
                                Audio488407.this.pendingFirstPlay = false;
                            }
                            else if (Audio488407.this.pendingFirstPlay)
                            {
                                Audio488407.this.playTrackAt(0);
                                Audio488407.this.pendingFirstPlay = false;
                            }
                        }
                    }
                    // The icons follow the modes saved in preferences, which now also reach the
                    // playlist the service may have handed over.
                    Audio488407.this.updateShuffleIcon(Audio488407.this.loadShuffleMode());
                    Audio488407.this.updateRepeatIcon(Audio488407.this.loadRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    Audio488407.this.serviceBound = false;
                }
            };
        }

        /**
         * Sets the mode on both this screen's playlist and the service's playlist, shuffling each
         * when shuffle is turned on. The service copy is only shuffled when its order differs from
         * the local one, so a playlist object shared by both is not shuffled twice. The mode is
         * then shown, saved under PLAYLIST_MODE and announced by toast when a message is given.
         */
        private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
        {
            Playlist servicePlaylist = null;
            if (this.playlist != null)
            {
                this.playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    this.playlist.shuffle();
                }
            }
            // The service's playlist may be another screen's playlist; it still receives the new
            // mode, because it is checked against this screen's playlist by order only.
            if (this.audioService != null)
            {
                servicePlaylist = this.audioService.getPlaylist();
            }
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;
                if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
                {
                    servicePlaylist.shuffle();
                }
            }
            this.updateShuffleIcon(shuffleMode);
            // commit writes the preferences file before returning, so the new mode is stored even
            // if the process ends right afterwards.
            SharedPreferences prefs = this.getAppPreferences();
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
                }
            }
            // Menu selections pass null and change the mode silently; the on-screen indicator
            // passes a message so the user sees the new mode.
            if ((message != null) && (message.length() > 0))
            {
                this.showToast(message);
            }
        }

        /**
         * Pushes the repeat mode to the service and to the local playlist, updates the icon,
         * stores it under REPEAT_MODE and shows the optional message. Unlike shuffle, the service
         * receives the mode whatever playlist it holds.
         */
        private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
        {
            if (this.audioService != null)
            {
                this.audioService.setRepeatMode(repeatMode);
            }
            if (this.playlist != null)
            {
                this.playlist.repeatMode = repeatMode;
            }
            this.updateRepeatIcon(repeatMode);
            SharedPreferences prefs = this.getAppPreferences();
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
            if ((message != null) && (message.length() > 0))
            {
                this.showToast(message);
            }
        }

        /**
         * A color of -1 means the accent comes from the toolbar theme. If there is no theme, the
         * previous accentColor stays. The shuffle and repeat indicators use the inactive tint,
         * while the other controls use the accent.
         */
        private void applyThemeColors(int color)
        {
            // A color of -1 asks for the toolbar theme's control color. When the theme attribute
            // resolves to 0, accentColor keeps its previous value.
            if (color == -1)
            {
                int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (themeId != 0)
                {
                    color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
                    this.accentColor = color;
                }
            }
            else
            {
                this.accentColor = color;
            }
            // tintColor defaults to the accent and is only replaced by the dimmed variant when a
            // toolbar theme exists.
            this.tintColor = this.accentColor;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.tintColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
            }
            // Each control is tinted only if the inflated controls layout contains it, so a layout
            // lacking some of these views still works.
            ImageView icon = (ImageView)this.findViewById(R.id.play);
            if (icon != null)
            {
                icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            icon = (ImageView)this.findViewById(R.id.pause);
            if (icon != null)
            {
                icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            TextView label = (TextView)this.findViewById(R.id.track_title);
            if (label != null)
            {
                label.setTextColor(this.accentColor);
            }
            label = (TextView)this.findViewById(R.id.time_current);
            if (label != null)
            {
                label.setTextColor(this.accentColor);
            }
            icon = (ImageView)this.findViewById(R.id.prev);
            if (icon != null)
            {
                icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            icon = (ImageView)this.findViewById(R.id.next);
            if (icon != null)
            {
                icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            // Shuffle and repeat start with the dim tint here; updateShuffleIcon and
            // updateRepeatIcon later switch the active mode to the accent.
            icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
            if (icon != null)
            {
                icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
            icon = (ImageView)this.findViewById(R.id.indicator_repeat);
            if (icon != null)
            {
                icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
            label = (TextView)this.findViewById(R.id.time_total);
            if (label != null)
            {
                label.setTextColor(this.accentColor);
            }
        }

        private boolean canWriteSettings()
        {
            boolean canWrite;
            // Before Android M there was no separate write-settings grant, so it counts as
            // granted; from M on, Settings.System.canWrite reports the user's choice for this app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                canWrite = true;
            }
            else
            {
                canWrite = Settings.System.canWrite(this);
            }
            return canWrite;
        }

        /**
         * Puts a playlist built from this screen's key, load mode and saved modes, but not from
         * the resource arrays, into the manager's static slot. It then asks the manager service to
         * expand the playlist from the four resource arrays and save it under the playlist file
         * name, and starts the refresh animation that the PLAYLIST_EXPANDED or expanding-error
         * broadcast stops.
         */
        private void expandPlaylist()
        {
            // The action selects the manager's EXPAND handling for this screen; the same intent
            // carries the resource ids of the four parallel track arrays below.
            Intent intent = new Intent("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio488407_PlaylistManager.class);
            Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
            expandTask.key = "Audio488407/playlist_921451_702461_488407";
            expandTask.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            expandTask.shuffleMode = this.loadShuffleMode();
            expandTask.repeatMode = this.loadRepeatMode();
            expandTask.ownerClassName = this.getClass().getName();
            // The playlist object travels through the manager's static slot rather than through
            // the intent, so it is set before the service is started.
            Audio488407_PlaylistManager.setLoadedPlaylist(expandTask.build());
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488407_track_files);
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488407_track_titles);
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488407_track_descriptions);
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488407_track_types);
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488407_playlist.json");
            // Asks the manager to write the expanded playlist to the same file that
            // loadPlaylistWithMaxAge and savePlaylist use.
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.startRefreshAnimation();
        }

        /**
         * Shuffle and repeat modes live in this file.
         */
        private SharedPreferences getAppPreferences()
        {
            return this.getSharedPreferences("com.almedor.raydiamond_tetema.AudioActivity", Context.MODE_PRIVATE);
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
            return this.getString(R.string.Audio488407_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            return this.getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity()
        {
            return false;
        }

        /**
         * Reads PLAYLIST_MODE with SEQUENTIAL as the default, so once preferences exist the result
         * is not null and the fallbacks to the playlist and the service only apply when
         * getSharedPreferences returns null. A stored name that is not a ShuffleMode constant
         * makes valueOf throw IllegalArgumentException.
         */
        private Playlist.ShuffleMode loadShuffleMode()
        {
            Playlist.ShuffleMode shuffleMode = null;
            SharedPreferences prefs = this.getAppPreferences();
            if (prefs != null)
            {
                shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
            if (shuffleMode == null)
            {
                if (this.playlist != null)
                {
                    shuffleMode = this.playlist.shuffleMode;
                }
                else if (this.audioService != null)
                {
                    shuffleMode = this.audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            return shuffleMode;
        }

        /**
         * Asks the manager to load the saved playlist file if it is younger than maxAgeMillis
         * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
         */
        private void loadPlaylistWithMaxAge(long maxAgeMillis)
        {
            // The manager's LOAD action for this screen. onCreate passes 0 while a dialog or
            // lookup is being restored and 86400000 ms, one day, otherwise; onRestart passes one
            // day.
            Intent intent = new Intent("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.LOAD", null, this, Audio488407_PlaylistManager.class);
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488407_playlist.json");
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            this.startService(intent);
        }

        /**
         * Same scheme as loadShuffleMode, with REPEAT_MODE defaulting to OFF and valueOf throwing
         * on an unknown stored name.
         */
        private Playlist.RepeatMode loadRepeatMode()
        {
            Playlist.RepeatMode repeatMode = null;
            SharedPreferences prefs = this.getAppPreferences();
            if (prefs != null)
            {
                repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            }
            if (repeatMode == null)
            {
                if (this.playlist != null)
                {
                    repeatMode = this.playlist.repeatMode;
                }
                else if (this.audioService != null)
                {
                    repeatMode = this.audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
            return repeatMode;
        }

        /**
         * Handles the control ids. Play, pause and stop go to the service as intents; prev and
         * next go to the service when it holds this playlist and otherwise only move the local
         * playlist's position; shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles
         * through its three modes.
         */
        private void onControlItemSelected(int itemId)
        {
            if (itemId != R.id.play)
            {
                if (itemId != R.id.pause)
                {
                    if (itemId != R.id.stop)
                    {
                        if (itemId != R.id.prev)
                        {
                            if (itemId != R.id.next)
                            {
                                if (itemId != R.id.indicator_shuffle)
                                {
                                    if (itemId == R.id.indicator_repeat)
                                    {
                                        // The next repeat mode is computed from the saved value,
                                        // not the icon: OFF goes to ONE_TRACK, ONE_TRACK to
                                        // ALL_TRACKS and ALL_TRACKS back to OFF.
                                        switch (this.loadRepeatMode())
                                        {
                                            case OFF: {
                                                this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                                break;
                                            }
                                            case ONE_TRACK: {
                                                this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                                break;
                                            }
                                            case ALL_TRACKS: {
                                                this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                                else if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                                }
                                else
                                {
                                    // Any mode other than SEQUENTIAL, SHUFFLE included, turns
                                    // shuffle off.
                                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else if (this.isCurrentPlaylistPlaying())
                            {
                                // Skipping goes through an intent with the service's own next
                                // action, so the service, not this screen, advances the track it
                                // plays.
                                this.startService(new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass()));
                            }
                            else if (this.playlist != null)
                            {
                                // With nothing of this playlist loaded in the service, only the
                                // highlighted position moves, as a manual advance, and the list is
                                // redrawn to show it.
                                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (this.isCurrentPlaylistPlaying())
                        {
                            this.startService(new Intent(this.audioService.getActionPrevious(), null, this, this.audioService.getClass()));
                        }
                        else if (this.playlist != null)
                        {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Play, pause and stop need the bound service; before it connects these
                        // buttons do nothing.
                        if (this.audioService == null)
                        {
                            return;
                        }
                        this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                    }
                }
                else
                {
                    if (this.audioService == null)
                    {
                        return;
                    }
                    this.startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                }
            }
            else
            {
                if (this.audioService == null)
                {
                    return;
                }
                // Play hands the service this screen's playlist from position 0 and names the
                // playlist's current index, or 0 without a playlist; the itemId parameter is
                // reused to hold that index.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                if (this.playlist != null)
                {
                    itemId = this.playlist.getCurrentIndex();
                }
                else
                {
                    itemId = 0;
                }
                intent.putExtra("com.almedor.raydiamond_tetema.extra.TRACK_INDEX", itemId);
                // PLAYER_TYPE 0 is sent here and in the bind intent of onStart and the
                // download-and-play intent.
                intent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio488407.getEventName();
                this.getActivityTitleForAnalytics();
            }

        }

        @Override
        public final void onItemClick(int position)
        {
            // A negative position, such as RecyclerView's -1 for a row that is no longer bound, is
            // ignored.
            if (position < 0)
            {
                return;
            }
            this.playTrackAt(position);
            Audio488407.getEventName();
            this.getActivityTitleForAnalytics();
        }

        @Override
        public void onBackPressed()
        {
            super.onBackPressed();
        }

        /** Offers the download, playback and cache actions that onContextItemSelected handles. */
        private void addPlaybackItems(ContextMenu menu, AudioItem item, int index)
        {
            // Download, cancel and delete entries are offered only for remote items. Cancel calls
            // the cache service directly, so it appears only while that service is bound.
            if (item.isRemote())
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                if (this.cacheService != null)
                {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only on the row that the service, holding this playlist,
            // is currently on.
            if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(index))
            {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // Rewind needs the service; onContextItemSelected then resets the row's stored
            // progress.
            if (this.audioService != null)
            {
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
        }

        /**
         * Context menu groups are 6 for track info, 1 ringtone, 2 notification, 3 alarm, 4
         * share and 11-19 download and playback. The item id carries the track index, which
         * onContextItemSelected reads back.
         */
        @Override
        public final void onCreateItemContextMenu(ContextMenu menu, int index)
        {
            // An invalid index gives no menu entries at all, so the index carried in each item id
            // was valid when the menu was built.
            if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
            {
                AudioItem item = this.playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with a phone radio, as judged by
                // hasPhoneService.
                if ((this.ringtoneMenuEnabled) && (this.hasPhoneService()))
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationMenuEnabled)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                // Only a resolved item gets the playback entries, since they depend on whether it
                // is remote.
                if (item != null)
                {
                    this.addPlaybackItems(menu, item, index);
                }
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            // The item id carries the track index; -1 marks an item without one, which the
            // superclass handles.
            int itemId = item.getItemId();
            if (itemId == -1)
            {
                return super.onContextItemSelected(item);
            }
            int groupId = item.getGroupId();
            if (groupId == 6)
            {
                if (this.playlist != null)
                {
                    // Storing the item before showDialog(3) lets onPrepareDialog pick it up and
                    // start the lookup, and lets onSaveInstanceState keep it if the screen is
                    // recreated meanwhile.
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null)
                    {
                        selected.type.isLiveStream();
                        this.pendingTrackItem = selected;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId)
            {
                case 1:
                    // Each sound group sets the track at once when settings may be written;
                    // otherwise it asks for that permission first and remembers the type and index
                    // for onActivityResult.
                    if (this.ringtoneMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setTrackAsSound(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setTrackAsSound(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setTrackAsSound(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        // The share text comes from formatNowPlaying for the selected row, whether
                        // or not it is playing.
                        if (this.playlist != null)
                        {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null)
                            {
                                String text = this.formatNowPlaying(selected);
                                // When formatNowPlaying yields an empty string, the app name found
                                // through accentIndex is shared instead.
                                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentIndex)}) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Without an intent the toast above is the only feedback, and the method
                        // still returns true after the switch.
                        if (shareIntent != null)
                        {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem selected = this.playlist.getItem(itemId);
                        // Download-and-play applies only to remote items that are not live
                        // streams; otherwise the case ends and the method returns true.
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                        {
                            // A fresh request code keeps this PendingIntent from matching one made
                            // for another track, since extras are not part of PendingIntent
                            // identity.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.almedor.raydiamond_tetema.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.almedor.raydiamond_tetema.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYLIST_MANAGER_PREFIX", Audio488407_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.almedor.raydiamond_tetema.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that wraps the
                            // manager's load intent for this screen's playlist file, with its own
                            // request code.
                            Intent loadIntent = Audio488407_PlaylistManager.buildLoadIntent(this, "Audio488407_playlist.json");
                            playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null)
                            {
                                // A bound cache service takes the download with the play intent
                                // directly; otherwise the same download is requested by intent,
                                // with AUTOPLAY set and the play intent attached.
                                if (this.cacheService != null)
                                {
                                    this.cacheService.startDownload(selected.uri, false, true, service);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.almedor.raydiamond_tetema.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                Audio488407.getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                        {
                            // A plain download carries no play intent; without a bound service it
                            // goes by intent with AUTOPLAY false.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(selected.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.almedor.raydiamond_tetema.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.almedor.raydiamond_tetema.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service, which is also the only case in
                    // which the menu offers it.
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null)
                        {
                            this.cacheService.cancelDownload(selected.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the chosen track through playTrackAt.
                case 15:
                    this.playTrackAt(itemId);
                    Audio488407.getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the service holds this playlist and is on the
                    // chosen track; otherwise the switch ends and the method still returns true.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 18:
                    // Rewind resets the stored cache progress of the chosen track to 0, and when
                    // it is the service's current track the service also seeks to 0. The list is
                    // redrawn only when one of these changed something.
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deleting works through the bound cache service or, without it, through a DELETE
                // intent to AudioCacheService naming the item's URI.
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteCachedFile(selected.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.almedor.raydiamond_tetema.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.almedor.raydiamond_tetema.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        private boolean isCurrentPlaylistPlaying()
        {
            // True whenever the service holds this playlist by isSameAs, whatever its playback
            // state, so a stopped or paused session counts as well.
            boolean playing = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
            return playing;
        }

        private boolean isNewTrackInfo(String uri)
        {
            // True for any non-null URI other than the last stream whose lookup failed; null
            // counts as not new.
            return (uri != null) && (!uri.equals(this.lastTrackInfoHtml));
        }

        @Override
        protected boolean isParentReachable()
        {
            return Audio488407.navigationHelper.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled()
        {
            return true;
        }

        private boolean cacheFileExists(String fileName)
        {
            // A name can only be turned into a path through the bound cache service; a null or
            // empty name, or no service, counts as no file.
            return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedFilePath(fileName)).exists();
        }

        /**
         * Hands a newly loaded playlist to the service while keeping the service on the track it
         * is actually playing. If the service's playlist is not equivalent to this screen's one
         * but is the same playlist as the new one, the new playlist's index is moved to the
         * service's current item. The player state is copied and the service gets the new playlist
         * from position 0.
         */
        private void syncPlaylistWithService(Playlist newPlaylist)
        {
            if (this.audioService != null && newPlaylist != null)
            {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    Playlist.beginCompare();
                    if (!servicePlaylist.isEquivalent(this.playlist))
                    {
                        // A service busy with an unrelated playlist is left untouched and keeps
                        // its own playlist.
                        if (!servicePlaylist.isSameAs(newPlaylist))
                        {
                            return;
                        }
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // The service playlist's index is trusted only when it points at the item
                        // the service reports; otherwise that item is searched in the new
                        // playlist, first by equality and then by URI, giving -1 when it is
                        // absent.
                        if ((trackIndex == -1) || (!AudioItem.areEqual(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
                        {
                            AudioItem serviceTrack = this.audioService.getCurrentItem();
                            if (serviceTrack != null)
                            {
                                trackIndex = newPlaylist.indexOf(serviceTrack);
                                if (trackIndex == -1)
                                {
                                    trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                                }
                            }
                            else
                            {
                                trackIndex = -1;
                            }
                        }
                        // -1 or an index out of range leaves the new playlist's own position
                        // unchanged.
                        if (newPlaylist.isValidIndex(trackIndex))
                        {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    newPlaylist.playerState = this.audioService.getState();
                }
                this.audioService.setPlaylist(newPlaylist);
                this.audioService.startPosition = 0;
            }
        }

        /**
         * Sets the local index first; then, if the adapter has an item there and the service
         * exists, gives the service this playlist and sends PLAY for that index. Without a service
         * nothing plays, although the local index has moved.
         */
        private void playTrackAt(int index)
        {
            if (this.playlist != null)
            {
                this.playlist.setCurrentIndex(index);
            }
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            AudioItem item = adapter != null ? adapter.getItem(index) : null;
            if ((item != null) && (this.audioService != null))
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                intent.putExtra("com.almedor.raydiamond_tetema.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Clearing the cached title view makes refreshControls rewrite the title from the
                // service's now-playing text.
                this.trackTitleView = null;
                // When not yet bound, the PLAY intent doubles as the bind intent and the
                // connection callback refreshes the controls; when bound, they are refreshed here.
                if (!this.serviceBound)
                {
                    this.serviceBinding = true;
                    this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    this.refreshControls();
                }
            }
        }

        /**
         * Rebuilds the control area from the service. When the service holds this playlist the
         * seek bar is enabled, sized to the duration, set to the position and, while playing,
         * polled each second; otherwise the controls reset to 0:00 and no_track and blinking
         * stops. Nothing happens when the layout has no seek bar.
         */
        private void refreshControls()
        {
            this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
            if (this.seekBar == null)
            {
                return;
            }
            else
            {
                if (this.audioService != null)
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        this.seekBar.setEnabled(true);
                        if (this.audioService.isReady())
                        {
                            this.seekBar.setMax(this.audioService.getDuration());
                            // The title is only replaced when no view was cached or nothing
                            // meaningful is shown, so error or stream text set by a broadcast
                            // stays.
                            if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track))))
                            {
                                this.setTrackTitle(this.audioService.getNowPlayingText());
                            }
                            int timeMillis = this.audioService.getCurrentPosition();
                            // A position of -1 from the service means none, shown as 0:00; a
                            // duration of -1 is shown the same way.
                            if (timeMillis != -1)
                            {
                                this.seekBar.setProgress(timeMillis);
                                this.setCurrentTimeText(TimeFormatter.format(timeMillis));
                            }
                            else
                            {
                                this.seekBar.setProgress(0);
                                this.setCurrentTimeText("0:00");
                            }
                            timeMillis = this.audioService.getDuration();
                            if (timeMillis != -1)
                            {
                                this.setTotalTimeText(TimeFormatter.format(timeMillis));
                            }
                            else
                            {
                                this.setTotalTimeText("0:00");
                            }
                            if (this.audioService.isPlaying())
                            {
                                // Starts the once-a-second poll; progressRunnable posts itself
                                // again while the service reports playing.
                                this.seekBar.postDelayed(this.progressRunnable, 1000);
                            }
                        }
                        else
                        {
                            this.seekBar.setProgress(0);
                        }
                        // The listener seeks only for drags by the user while the service holds
                        // this playlist; otherwise just the time label follows the thumb.
                        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                if (fromUser && (Audio488407.this.audioService != null))
                                {
                                    if (Audio488407.this.isCurrentPlaylistPlaying())
                                    {
                                        Audio488407.this.audioService.seekTo(progress);
                                    }
                                    Audio488407.this.setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });
                        // Pause shows only when the service is playing this playlist;
                        // updatePlayPauseButtons checks that again.
                        this.updatePlayPauseButtons(this.audioService.isPlaying());
                        return;
                    }
                }
                // Reached without a service or when the service holds another playlist.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // The rows are redrawn so none of them still shows a playing state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
        }

        /**
         * Stores the first fully visible row, or 0 when none is, plus the playlist's player state
         * and current index, in the activity's own preferences. refreshPlaylistAdapter later
         * scrolls back to listIndex.
         */
        private void savePlaybackState()
        {
            if (this.layoutManager == null)
            {
                return;
            }
            int listIndex = 0;
            // RecyclerView reports -1 when no row is fully visible.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != -1)
            {
                listIndex = firstVisible;
            }
            // getPreferences uses a file private to this activity, separate from the shared file
            // that holds the modes.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

        /**
         * Polls the service once a second for the seek position. It stops when playback stops, the
         * service is gone or the seek bar was dropped, and refreshControls starts it again.
         */
        private Runnable progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio488407.this.audioService != null) {
                    if (Audio488407.this.seekBar != null) {
                        int position = Audio488407.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio488407.this.seekBar.setProgress(position);
                            Audio488407.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            // A -1 position is handed to the seek bar as it is, while the label
                            // shows 0:00.
                            Audio488407.this.seekBar.setProgress(position);
                            Audio488407.this.setCurrentTimeText("0:00");
                        }
                        if (Audio488407.this.audioService.isPlaying()) {
                            Audio488407.this.seekBar.postDelayed(Audio488407.this.progressRunnable, 1000);
                        }
                    }
                }
            }
        };


        private void setCurrentTimeText(String text)
        {
            // Looked up once and cached; setTrackTitle and setTotalTimeText follow the same
            // pattern.
            if (this.timeCurrentView == null)
            {
                this.timeCurrentView = ((TextView)this.findViewById(R.id.time_current));
            }
            if (this.timeCurrentView != null)
            {
                this.timeCurrentView.setText(text);
            }
        }

        private void setTotalTimeText(String text)
        {
            if (this.timeTotalView == null)
            {
                this.timeTotalView = ((TextView)this.findViewById(R.id.time_total));
            }
            if (this.timeTotalView != null)
            {
                this.timeTotalView.setText(text);
            }
        }

        /**
         * soundType is a RingtoneManager type (ringtone, notification or alarm), matching
         * getSoundTypeName. External storage must be mounted, and live streams are
         * refused.
         */
        private void setTrackAsRingtone(int trackIndex, int soundType) {
            // External storage must be mounted; the toast names the requested sound type.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                return;
            }
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An invalid index gives a null item and the could-not-get-item toast.
            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), 
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // Only a ringtone needs a phone; notification and alarm sounds are set on any
                // device.
                if ((this.hasPhoneService()) || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                    // The work is done by SetRingtoneService, which receives the item, the
                    // playlist folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Builds "title (artist, album, year)" from the parts that are present, joined by commas,
         * appends the URI for items with a link, and falls back to the URI alone when there is no
         * title; the result goes through the listening_to string. For title T, no artist, album B
         * and year Y the inner text is "T (B, Y)".
         */
        private String formatNowPlaying(AudioItem item) {
            String v3 = "";
            if (item != null) {
                String v2 = item.title;
                if (v2 != null && v2.length() > 0) {
                    String v0 = item.artist;
                    String v1 = item.album;
                    String v4 = item.year;
                    boolean v6 = v0 != null && v0.length() > 0;
                    boolean v5 = v1 != null && v1.length() > 0;
                    boolean v7 = v4 != null && v4.length() > 0;

                    // The parentheses are added only when at least one of artist, album and year
                    // is present.
                    if (v6 || (v5 || v7)) {
                        v2 = v2 + " (";
                        if (v6) {
                            v2 = v2 + v0;
                            if (v5) {
                                v2 = v2 + ", " + v1;
                            }
                            if (v7) {
                                v2 = v2 + ", " + v4;
                            }
                        }
                        else if (v5) {
                            v2 = v2 + v1;
                            if (v7) {
                                v2 = v2 + ", " + v4;
                            }
                        }
                        else if (v7) {
                            v2 = v2 + v4;
                        }

                        v2 = v2 + ")";
                    }

                    if (!item.hasLink()) {
                        v3 = v2;
                    }
                    else {
                        // The title is non-empty on this path, so the URI always follows after one
                        // space.
                        v3 = (v2.length() > 0 ? v2 + " " : v2) + item.uri;
                    }
                }
                else if ((item.uri != null) && (item.uri.length() > 0)) {
                    v3 = item.uri;
                }
            }

            // An item with neither title nor URI still yields the listening_to string, with an
            // empty argument.
            return getString(R.string.listening_to, new Object[]{v3});
        }

        /**
         * Maps the three RingtoneManager types to display names. Any other value throws
         * IllegalArgumentException, so callers pass only those three.
         */
        private String getSoundTypeName(int soundType)
        {
            String typeName;
            switch(soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                {
                    typeName = this.getString(R.string.ringtone);
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION:
                {
                    typeName = this.getString(R.string.notification_sound);
                    break;
                }
                case RingtoneManager.TYPE_ALARM:
                {
                    typeName = this.getString(R.string.alarm_sound);
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
            }
            return typeName;
        }

        private static String getEventName()
        {
            // Returns "audio_event".
            return "Audio".toLowerCase() + "_event";
        }

        private void setTrackTitle(String title)
        {
            // statusText is updated even when no view is found, so refreshControls and the
            // receivers see what was last set.
            this.statusText = title;
            if (this.trackTitleView == null)
            {
                this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
            }
            if (this.trackTitleView != null)
            {
                this.trackTitleView.setText(title);
            }
        }

        private boolean hasPhoneService()
        {
            TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
            // none.
            boolean hasPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
            return hasPhone;
        }

        private void updatePlayPauseButtons(boolean playing)
        {
            // Pause shows only when playing is true and the service holds this playlist; play
            // shows otherwise, so exactly one of the two is visible.
            if ((!playing) || (!this.isCurrentPlaylistPlaying()))
            {
                playing = false;
            }

            if (this.playButton == null) {
                this.playButton = ((ImageButton) this.findViewById(R.id.play));
            }
            if (this.playButton != null) {
                ImageButton localImageButton1 = this.playButton;
                int a;
                if (playing) {
                    a = View.GONE;
                }
                else {
                    a = View.VISIBLE;
                }
                localImageButton1.setVisibility(a);
            }

            if (this.pauseButton == null) {
                this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
            }
            if (this.pauseButton != null) {
                ImageButton localImageButton2 = this.pauseButton;
                int a;
                if (playing) {
                    a = View.VISIBLE;
                }
                else {
                    a = View.GONE;
                }
                localImageButton2.setVisibility(a);
            }
        }

        /**
         * OFF shows the plain repeat icon in the dim tint, ONE_TRACK the repeat-one icon in the
         * accent, ALL_TRACKS the plain icon in the accent. Nothing happens when the layout has no
         * repeat indicator.
         */
        private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
            ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
            if (indicatorView == null) {
                return;
            }

            int tintColor;
            switch (repeatMode) {
                case OFF: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = this.accentColor;
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        /**
         * SEQUENTIAL shows the shuffle icon in the dim tint; SHUFFLE keeps the current drawable
         * and only switches it to the accent.
         */
        private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
            ImageButton indicatorView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
            if (indicatorView == null) {
                return;
            }

            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    tintColor = this.accentColor;
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Request code 50 comes from the write-settings screen opened by
            // requestWriteSettingsPermission. On return the pending sound is retried if the grant
            // is now present, and otherwise dropped.
            if (requestCode == 50) {
                if (this.canWriteSettings()) {
                    // setTrackAsSound may itself ask for storage permission, keeping the pending
                    // values until that answer comes back.
                    if ((this.pendingPermissionRequest != -1) && (this.pendingTrackIndex != -1)) {
                        this.setTrackAsSound(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                }
                else {
                    this.pendingPermissionRequest = -1;
                    this.pendingTrackIndex = -1;
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onClick(View view) {
            if(view != null)
            {
                // Each control id is passed on to onControlItemSelected; views with other ids are
                // ignored.
                int id = view.getId();
                if (id == R.id.play) {
                    this.onControlItemSelected(R.id.play);
                }
                else if (id == R.id.pause) {
                    this.onControlItemSelected(R.id.pause);
                }
                else if (id == R.id.stop) {
                    this.onControlItemSelected(R.id.stop);
                }
                else if (id == R.id.prev) {
                    this.onControlItemSelected(R.id.prev);
                }
                else if (id == R.id.next) {
                    this.onControlItemSelected(R.id.next);
                }
                else if (id == R.id.indicator_shuffle) {
                    this.onControlItemSelected(R.id.indicator_shuffle);
                }
                else if (id == R.id.indicator_repeat) {
                    this.onControlItemSelected(R.id.indicator_repeat);
                }
            }
        }

        /**
         * Inflates the controls stub, wires the buttons, restores dialog and refresh state, then
         * either asks the manager to load an expandable playlist, builds a fixed playlist from
         * resources, or, while the manager is busy, only waits for its broadcast. Colors come last
         * from the toolbar theme.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            this.setToolbarTitle(R.string.Audio488407_activity_title);

            ViewStub v0 = (ViewStub) this.findViewById(R.id.music_controls);
            if (v0 != null) {
                v0.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
                v0.setInflatedId(-1);
                if (v0.inflate() == null) {
                    v0.setVisibility(View.GONE);
                }
            }

            // The buttons are wired only if the controls layout contains them; the stop id has no
            // listener set here.
            if (this.playButton == null) {
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            }
            if (this.playButton != null) {
                this.playButton.setOnClickListener(this);
            }

            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            }
            if (this.pauseButton != null) {
                this.pauseButton.setOnClickListener(this);
            }

            ImageButton currentControl = (ImageButton) this.findViewById(R.id.prev);
            if (currentControl != null) {
                currentControl.setOnClickListener(this);
            }

            currentControl = (ImageButton) this.findViewById(R.id.next);
            if (currentControl != null) {
                currentControl.setOnClickListener(this);
            }

            currentControl = (ImageButton) this.findViewById(R.id.indicator_shuffle);
            if (currentControl != null) {
                currentControl.setOnClickListener(this);
            }

            currentControl = (ImageButton) this.findViewById(R.id.indicator_repeat);
            if (currentControl != null) {
                currentControl.setOnClickListener(this);
            }

            // The recycler must exist in audio_main; a missing view throws NullPointerException on
            // the next line.
            this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
            this.recyclerView.setHasFixedSize(true);
            this.layoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(this.layoutManager);
            if (this.accentIndex == -1) {
                this.accentIndex = AppInfo.getNameResId(this);
            }

            // v4 records that a track-info lookup was in progress before recreation.
            boolean v4 = false;
            if (savedInstanceState != null) {
                this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                // LastBad7Html is the same key that onSaveInstanceState writes for
                // lastTrackInfoHtml.
                this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
                this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (this.pendingTrackItem != null) {
                    v4 = true;
                }
                this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                this.statusText = savedInstanceState.getString("StatusText");
                if (this.statusText != null) {
                    this.setTrackTitle(this.statusText);
                }
                // Both refresh flags are restored before onCreateOptionsMenu reads them.
                this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = this.getIntent();
            if (intent != null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }

            pendingFirstPlay = false;
            // While the manager is already loading this playlist, the screen waits for its
            // broadcast instead of sending another request.
            if (!Audio488407_PlaylistManager.isLoading(this)) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488407_track_types, R.array.Audio488407_track_files);
                if (this.playlistExpandable) {
                    this.needsRefresh = true;
                    long maxAge = 0;
                    // Restoring an open dialog or lookup passes a max age of 0; otherwise a saved
                    // file up to 86400000 ms, one day, old is requested.
                    if ((!this.showingTrackInfo) && (!v4)) {
                        maxAge = 86400000;
                    }
                    loadPlaylistWithMaxAge(maxAge);
                }
                else {
                    // A fixed playlist is built at once from the four resource arrays and shown,
                    // with no manager round trip.
                    Playlist.ExpandTask v11 = new Playlist.ExpandTask(this);
                    v11.key = "Audio488407/playlist_921451_702461_488407";
                    v11 = v11.fromResources(this, R.array.Audio488407_track_files, R.array.Audio488407_track_titles, R.array.Audio488407_track_descriptions, R.array.Audio488407_track_types);
                    v11.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                    v11.shuffleMode = this.loadShuffleMode();
                    v11.repeatMode = this.loadRepeatMode();
                    v11.ownerClassName = this.getClass().getName();
                    this.playlist = v11.build();
                    this.refreshPlaylistAdapter();
                }
            }
            else {
                // Only a fresh start works out expandability here; a restored state already
                // carried it.
                if (savedInstanceState == null) {
                    this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488407_track_types, R.array.Audio488407_track_files);
                    this.needsRefresh = this.playlistExpandable;
                }
                // An expansion still running from before gets its refresh animation back.
                if (Audio488407_PlaylistManager.isExpanding(this)) {
                    this.startRefreshAnimation();
                }
            }
            // Volume keys adjust the music stream while this screen is in front.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

            Display v0_2 = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (v0_2 != null) {
                displayRotation = v0_2.getRotation();
            }

            // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may apply another
            // color later.
            this.applyThemeColors(-1);
        }

        /**
         * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
         * indeterminate progress dialog whose cancel stops the lookup. Their contents are filled
         * in onPrepareDialog, which runs before each showing.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            switch (id) {
            case 2: {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // views inside the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio488407.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio488407.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removeDialog(3) makes the next
                        // showDialog(3) build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            MenuInflater menuInflater = this.getMenuInflater();
            menuInflater.inflate(R.menu.audio_list_options_menu, menu);
            // When shown, the share item is pinned to the toolbar with the share icon; otherwise
            // it is removed.
            if (this.showShareAction) {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
            else {
                menu.removeItem(R.id.share);
            }

            // The refresh item stays only when needsRefresh is set, and a refresh requested before
            // the menu existed is started now that the item is known.
            if (this.needsRefresh) {
                this.refreshMenuItem = menu.findItem(R.id.refresh);
                if (this.refreshAnimating) {
                    this.startRefreshAnimation();
                }
            }
            else {
                this.refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }
            return super.onCreateOptionsMenu(menuInflater, menu, false);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        }

        @Override
        protected void onDestroy()
        {
            // A running lookup is cancelled so its listener does not post dialog work to a
            // destroyed screen.
            if (this.trackInfoTask != null)
            {
                this.trackInfoTask.cancel(true);
                this.trackInfoTask = null;
            }
            this.pendingTrackItem = null;
            this.audioService = null;
            super.onDestroy();
        }

        /**
         * Refresh saves scroll and playback position and re-expands the playlist; repeat items
         * need a playlist; share builds text from the service when it is ready, else from the
         * local current track; stop goes to the service when it is bound.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled;
            switch (item.getItemId()) {
                case R.id.goto_current_track: {
                    // This item only shows the no_current_track toast.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                case R.id.refresh: {
                    this.savePlaybackState();
                    this.expandPlaylist();
                    Audio488407.getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case R.id.repeat_mode_all: {
                    if (this.playlist != null) {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                        break;
                    }
                    handled = false;
                    break;
                }
                case R.id.repeat_mode_off: {
                    if (this.playlist != null) {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                        break;
                    }
                    handled = false;
                    break;
                }
                case R.id.repeat_mode_single: {
                    if (this.playlist != null) {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                        break;
                    }
                    handled = false;
                    break;
                }
                case R.id.share: {
                    String shareText = "";
                    // With a ready service, the text is its now-playing text, unless that is the
                    // no_track placeholder, followed by the current item's URI when the item has a
                    // link.
                    if (this.audioService != null && this.audioService.isReady()) {
                        String title = this.audioService.getNowPlayingText();
                        if (title != null && (title.length() > 0) && !title.equals(this.getString(R.string.no_track))) {
                            shareText = this.getString(R.string.listening_to, new Object[]{title});
                        }
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasLink()){
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + audioItem.uri;
                        }
                    }
                    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = this.formatNowPlaying(this.playlist.getCurrentItem());
                    }

                    // Empty text falls back to the app name found through accentIndex.
                    String sendText = shareText.length() == 0 ? this.getString(R.string.listening_to, new Object[] {AppInfo.getName(this, this.accentIndex)}) : shareText;
                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra("android.intent.extra.TEXT", sendText);
                    this.startActivity(sendIntent);
                    handled = true;
                    break;
                }
                case R.id.shuffle_mode_off: {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
                }
                case R.id.shuffle_mode_on: {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    handled = true;
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
            if (!handled) {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }

        @Override
        protected void onPause()
        {
            super.onPause();
            // Scroll and playback positions are saved on each pause, so a refresh or restart can
            // scroll back.
            savePlaybackState();
            retainingInstance = false;
        }

        /**
         * For dialog 2, writes each field and hides the heading, line and text of every empty one.
         * For dialog 3, starts the metadata lookup for pendingTrackItem with a stream, asset or
         * URL loader, or removes the dialog when there is no item.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {

            super.onPrepareDialog(id, dialog);
            TextView v2_5;
            TextView v2_4;
            TextView v2_3;
            TextView v2_2;
            TextView v2_1;
            if (id == 2)
            {
                // Fields are only written while the dialog is meant to show and its view exists.
                if ((this.showingTrackInfo) && (this.trackInfoView != null))
                {
                    TextView v2 = ((TextView) this.trackInfoView.findViewById(R.id.title_text));
                    if (v2 != null)
                    {
                        String v3_2;
                        // An empty title is replaced by the track_has_no_title text rather than
                        // hidden like the other fields.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        {
                            v3_2 = this.trackInfoTitle;
                        }
                        else
                        {
                            v3_2 = this.getString(R.string.track_has_no_title);
                        }
                        v2.setText(v3_2);
                    }
                    View v0 = this.trackInfoView.findViewById(R.id.artist_heading);
                    View v1 = this.trackInfoView.findViewById(R.id.artist_line);
                    v2_1 = ((TextView)this.trackInfoView.findViewById(R.id.artist_text));
                    // Each section has a heading, a line and a text view, and all three are shown
                    // or hidden together.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2_1 != null)
                        {
                            v2_1.setText(this.trackInfoArtist);
                            v2_1.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.GONE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2_1 != null)
                        {
                            v2_1.setVisibility(View.GONE);
                        }
                    }
                    v0 = this.trackInfoView.findViewById(R.id.album_heading);
                    v1 = this.trackInfoView.findViewById(R.id.album_line);
                    v2_2 = ((TextView)this.trackInfoView.findViewById(R.id.album_text));
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2_2 != null)
                        {
                            v2_2.setText(this.trackInfoAlbum);
                            v2_2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.GONE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2_2 != null)
                        {
                            v2_2.setVisibility(View.GONE);
                        }
                    }
                    v0 = this.trackInfoView.findViewById(R.id.year_heading);
                    v1 = this.trackInfoView.findViewById(R.id.year_line);
                    v2_3 = ((TextView)this.trackInfoView.findViewById(R.id.year_text));
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2_3 != null)
                        {
                            v2_3.setText(this.trackInfoYear);
                            v2_3.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.GONE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2_3 != null)
                        {
                            v2_3.setVisibility(View.GONE);
                        }
                    }
                    v0 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    v1 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    v2_4 = ((TextView)this.trackInfoView.findViewById(R.id.shoutcast_text));
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2_4 != null)
                        {
                            v2_4.setText(this.trackInfoShoutcast);
                            v2_4.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.GONE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2_4 != null)
                        {
                            v2_4.setVisibility(View.GONE);
                        }
                    }
                    v0 = this.trackInfoView.findViewById(R.id.description_heading);
                    v1 = this.trackInfoView.findViewById(R.id.description_line);
                    v2_5 = ((TextView)this.trackInfoView.findViewById(R.id.description_text));
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2_5 != null)
                        {
                            v2_5.setText(this.trackInfoDescription);
                            v2_5.setVisibility(View.VISIBLE);
                            // Only the description section restores the saved scroll offset,
                            // posted so it happens after the dialog has been laid out.
                            final ScrollView v0_1 = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (v0_1 != null)
                            {
                                v0_1.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        v0_1.scrollTo(0, Audio488407.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (v0 != null)
                        {
                            v0.setVisibility(View.GONE);
                        }
                        if (v1 != null)
                        {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2_5 != null)
                        {
                            v2_5.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else if (id == 3)
            {
                final AudioItem v1_1 = this.pendingTrackItem;
                if (v1_1 != null)
                {
                    // Live streams use the stream lookup; a URI whose last lookup failed goes
                    // straight to showTrackInfo with an empty result.
                    if (v1_1.type.isLiveStream())
                    {
                        if (!this.isNewTrackInfo(v1_1.uri))
                        {
                            this.showTrackInfo(v1_1, ItemResult.empty());
                        }
                        else
                        {
                            this.pendingTrackItem = v1_1;
                            MetadataListener v0_2 = new MetadataListener() {
                                @Override
                                public void metadataRead(ItemResult result) {
                                    if (result != null) {
                                        showTrackInfo(v1_1, result);
                                        return;
                                    }
                                    // A failed lookup is remembered, so the same stream is not
                                    // asked again.
                                    lastTrackInfoHtml = v1_1.uri;
                                    postTrackInfoFailed();
                                }
                            };
                            // Kept in trackInfoTask so the progress dialog's cancel handler can
                            // stop it.
                            StreamInfoTask infoLoader = new StreamInfoTask(v0_2);
                            this.trackInfoTask = infoLoader;
                            infoLoader.execute(new String[]{v1_1.uri});
                        }
                        return;
                    }
                    this.pendingTrackItem = v1_1;
                    // Shows the tags read from the track file.
                    MetadataListener v0_3 = new MetadataListener() {
                        @Override
                        public void metadataRead(ItemResult tags) {
                            // Both fields are cleared first, marking the lookup as done even when
                            // the result is null.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (tags == null) {
                                postTrackInfoFailed();
                                return;
                            }
                            final String title = tags.title;
                            final String artist = tags.artist;
                            final String album = tags.album;
                            final String year = tags.year;
                            // Dialog changes are posted to the handler, which belongs to the
                            // thread that created the activity.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // The file's own title tag wins; the playlist title is
                                        // used when the tag is empty.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : v1_1.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        // Tags from a file carry no listener figures, so the
                                        // trackInfoShoutcast section is hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = v1_1.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the playlist folder when one is set. An open failure
                    // still shows the dialog, using the playlist's own title and description.
                    if (v1_1.isAsset())
                    {
                        AssetInfoTask v4_3 = new AssetInfoTask(v0_3);
                        this.trackInfoTask = v4_3;
                        try {
                            String v0 = v1_1.uri;
                            // A recreated screen may still be loading its playlist.
                            String v2_3a = this.playlist != null ? this.playlist.folder : null;
                            // For folder "music" and URI "a.mp3" the path is "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = (v2_3a != null) && !("".equals(v2_3a)) ? v2_3a + "/" + v0 : v0;
                            v4_3.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException v3_5) {
                            v3_5.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(v1_1, ItemResult.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Any other item is read from its URI by UrlInfoTask.
                    UrlInfoTask urlLoader = new UrlInfoTask(v0_3);
                    this.trackInfoTask = urlLoader;
                    urlLoader.execute(new String[]{v1_1.uri});
                }
                else
                {
                    // With no item to look up, the progress dialog is removed once this call has
                    // returned.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            MenuItem shuffleItem;
            MenuItem repeatItem;
            Playlist.ShuffleMode shuffleMode;
            SubMenu subMenu;
            MenuItem item;
            Playlist.RepeatMode repeatMode;
            int shuffleItemId = -1;

            // Each time the menu is shown, the submenu entries matching the saved shuffle and
            // repeat modes are checked.
            shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                subMenu = shuffleItem.getSubMenu();
                if (subMenu != null) {
                    shuffleMode = this.loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleItemId = R.id.shuffle_mode_off;
                    }
                    else {
                        shuffleItemId = R.id.shuffle_mode_on;
                    }

                    item = subMenu.findItem(shuffleItemId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                subMenu = repeatItem.getSubMenu();
                if (subMenu != null) {
                    repeatMode = this.loadRepeatMode();
                    // OFF, and any other repeat value, checks the off entry.
                    int itemId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK: {
                            itemId = R.id.repeat_mode_single;
                            break;
                        }
                        case ALL_TRACKS: {
                            itemId = R.id.repeat_mode_all;
                            break;
                        }
                        default:
                            break;
                    }

                    item = subMenu.findItem(itemId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            // The request code is the sound type from setTrackAsSound (1 ringtone, 2 notification,
            // 3 alarm), and a grant retries with the pending track. Pending values are cleared
            // after every code, including codes passed to the superclass.
            switch (requestCode)
            {
                case 1:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        this.setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        this.setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        this.setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;

        }

        @Override
        protected void onRestart()
        {
            super.onRestart();
            // Returning to an expandable playlist re-expands it when the manager last reported
            // EXPANDED, or reloads the saved file up to a day old when it reported SAVED; other
            // states do nothing.
            if (this.playlistExpandable)
            {
                AdManager.refresh();
                PlaylistStatus status = Audio488407_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED)
                {
                    this.expandPlaylist();
                }
                else if (status == PlaylistStatus.SAVED)
                {
                    this.loadPlaylistWithMaxAge(86400000);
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
        public Object onRetainCustomNonConfigurationInstance()
        {
            // onPause clears this flag again.
            this.retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            // Saved only while a lookup is pending, so onCreate can tell a restored lookup from a
            // fresh start.
            if (this.pendingTrackItem != null)
            {
                outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
            }
            outState.putString("LastBad7Html", this.lastTrackInfoHtml);
            outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
            // The scroll offset is written only while the dialog shows; otherwise TrackInfoScrollY
            // is absent and restores as 0.
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                View d = this.trackInfoView.findViewById(R.id.scrollview);
                if (d != null)
                {
                    this.trackInfoScrollY = d.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", this.trackInfoTitle);
            outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
            outState.putString("TrackInfoArtist", this.trackInfoArtist);
            outState.putString("TrackInfoYear", this.trackInfoYear);
            outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
            outState.putString("TrackInfoDescription", this.trackInfoDescription);
            outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
            outState.putBoolean("NeedRefreshAction", this.needsRefresh);
            outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
            outState.putString("StatusText", this.statusText);
        }

        @Override
        protected void onStart()
        {
            // Binds the audio service with a START action unless already bound or binding, binds
            // the cache service, registers each receiver that is not yet registered, and refreshes
            // the controls; onStop undoes each step.
            super.onStart();
            this.playerType = PodcastPreferences.getPlayerType(this);
            // serviceBinding is set before bindService, so a second start before the connection
            // arrives does not bind again.
            if (!this.serviceBound && !this.serviceBinding)
            {
                this.serviceBinding = true;
                Intent serviceIntent = new Intent("com.almedor.raydiamond_tetema.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            if (!this.cacheBound)
            {
                this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (this.cacheReceiver == null)
            {
                this.cacheReceiver = new AudioCacheServiceReceiver();
                IntentFilter cacheFilter = new IntentFilter("com.almedor.raydiamond_tetema.AudioCache.broadcast.STATUS_CHANGE");
                cacheFilter.addAction("com.almedor.raydiamond_tetema.AudioCache.broadcast.LOADED");
                cacheFilter.addCategory("android.intent.category.DEFAULT");
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
            if (this.audioServiceReceiver == null)
            {
                IntentFilter serviceFilter = new IntentFilter("com.almedor.raydiamond_tetema.broadcast.STATE_CHANGED");
                serviceFilter.addAction("com.almedor.raydiamond_tetema.broadcast.NOW_PLAYING_TEXT_CHANGED");
                serviceFilter.addAction("com.almedor.raydiamond_tetema.broadcast.POSITION_CHANGED");
                serviceFilter.addAction("com.almedor.raydiamond_tetema.broadcast.TRACK_CHANGED");
                serviceFilter.addAction("com.almedor.raydiamond_tetema.broadcast.ERROR");
                serviceFilter.addCategory("android.intent.category.DEFAULT");
                this.audioServiceReceiver = new AudioServiceReceiver();
                if (this.audioServiceReceiver != null)
                {
                    this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
                }
            }
            if (this.setRingtoneReceiver == null)
            {
                IntentFilter ringtoneFilter = new IntentFilter("com.almedor.raydiamond_tetema.SetRingtoneService.RINGTONE_SET");
                ringtoneFilter.addAction("com.almedor.raydiamond_tetema.SetRingtoneService.ERROR");
                ringtoneFilter.addCategory("android.intent.category.DEFAULT");
                this.setRingtoneReceiver = new SetRingtoneReceiver();
                if (this.setRingtoneReceiver != null)
                {
                    this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
                }
            }
            if (this.playlistReceiver == null)
            {
                IntentFilter playlistFilter = new IntentFilter("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistFilter.addAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistFilter.addAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistFilter.addAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistFilter.addAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.ERROR");
                playlistFilter.addCategory("android.intent.category.DEFAULT");
                this.playlistReceiver = new PlaylistManagerReceiver();
                if (this.playlistReceiver != null)
                {
                    this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
                }
            }
            // The controls are refreshed at once with whatever service reference is held, and
            // again when the connection arrives.
            this.refreshControls();
        }

        @Override
        protected void onStop()
        {
            super.onStop();
            // An expandable playlist is saved unless the manager is already saving it.
            if ((this.playlistExpandable) && (!Audio488407_PlaylistManager.isSaving(this)))
            {
                this.savePlaylist();
            }
            if (this.cacheSyncTask != null)
            {
                this.cacheSyncTask.cancel(true);
                this.cacheSyncTask = null;
            }
            // Unbinding while only binding is still pending also cancels that bind.
            if (this.serviceBound || this.serviceBinding)
            {
                this.unbindService(this.serviceConnection);
                this.serviceBound = false;
                this.serviceBinding = false;
            }
            if (this.cacheBound)
            {
                this.unbindService(this.cacheConnection);
                this.cacheBound = false;
            }
            if (this.cacheReceiver != null)
            {
                this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
                this.cacheReceiver = null;
            }
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
                this.audioServiceReceiver = null;
            }
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
                this.setRingtoneReceiver = null;
            }
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
                this.playlistReceiver = null;
            }
            // Cached views are dropped, so they are looked up again after the next start.
            this.trackTitleView = null;
            this.seekBar = null;
            this.stopRefreshAnimation();
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int themeColor)
        {
            // A swatch of -1 leaves the controls background alone; the theme color goes to
            // applyThemeColors, where -1 means use the toolbar theme.
            if (swatchColor != -1)
            {
                this.toolbarSwatchColor = swatchColor;
                LinearLayout controlsLayout = ((LinearLayout)this.findViewById(R.id.music_controls));
                if (controlsLayout != null)
                {
                    controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
                }
            }
            this.applyThemeColors(themeColor);
        }

        @Override
        protected void onUserLeaveHint()
        {
        }

        /**
         * Remembers the request, explains it in a dialog and, on OK, opens the system
         * write-settings screen for this app with request code 50, from which onActivityResult
         * continues. Cancel, back or dismissing clear the pending values.
         */
        private void requestWriteSettingsPermission(final int soundType, int trackIndex)
        {
            this.pendingPermissionRequest = soundType;
            this.pendingTrackIndex = trackIndex;
            this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE.
                        case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package data URI opens this app's own entry on the settings
                            // screen.
                            intent.setData(Uri.parse("package:com.almedor.raydiamond_tetema"));
                            Audio488407.this.startActivityForResult(intent, 50);
                            break;
                        }
                        case -2:
                        {
                            Audio488407.this.pendingPermissionRequest = -1;
                            Audio488407.this.pendingTrackIndex = -1;
                            break;
                        }
                        default:
                        {
                            Audio488407.this.pendingPermissionRequest = -1;
                            Audio488407.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Audio488407.this.pendingPermissionRequest = -1;
                    Audio488407.this.pendingTrackIndex = -1;
                }
            });
        }

        /**
         * Needs WRITE_EXTERNAL_STORAGE. Without it, the sound type (1, 2 or 3) becomes the
         * permission request code so onRequestPermissionsResult can resume, with a rationale
         * dialog first when the system advises one. With the grant, the type maps to
         * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and the pending values are cleared; other
         * types only clear them.
         */
        private void setTrackAsSound(int soundType, final int trackIndex)
        {
            this.pendingPermissionRequest = soundType;
            this.pendingTrackIndex = trackIndex;
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case -1: {
                                    // The stored type serves as the request code; the other
                                    // buttons and cancel reset it to -1 instead.
                                    ActivityCompat.requestPermissions(Audio488407.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio488407.this.pendingPermissionRequest);
                                    break;
                                }
                                case -2: {
                                    Audio488407.this.pendingPermissionRequest = -1;
                                    Audio488407.this.pendingTrackIndex = -1;
                                    break;
                                }
                                default: {
                                    Audio488407.this.pendingPermissionRequest = -1;
                                    Audio488407.this.pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio488407.this.pendingPermissionRequest = -1;
                            Audio488407.this.pendingTrackIndex = -1;
                        }
                    });
                    return;
                }
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
                return;
            }
            switch(soundType)
            {
                case 1:
                {
                    this.setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    this.setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    this.setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }

        private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
            // OK and Cancel share one click listener, which tells them apart by the which value
            // (-1 positive, -2 negative).
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        }

        private void showToast(String message) {
            // Null or empty messages show nothing.
            if ((message != null) && (message.length() > 0)) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }

        /**
         * Builds the info dialog for a stream. The title gains the stream's song title after a
         * blank line when there is one, and the listener section lists status, current and unique
         * listeners, peak, max and bitrate. A null result, or the same object as
         * ItemResult.empty(), leaves that section empty, so onPrepareDialog hides it.
         */
        private void showTrackInfo(final AudioItem item, final ItemResult itemResult) {
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String shortName = "";
                            if ((itemResult == null) || (itemResult == ItemResult.empty())) {
                                trackInfoTitle = item.title;
                            }
                            else {
                                String lineSeparator = System.getProperty("line.separator");
                                // With item title T and song title S the title reads T, a blank
                                // line, then S.
                                if (itemResult.getSongTitle().length() > 0) 
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator + itemResult.getSongTitle();
                                else
                                    trackInfoTitle = item.title;
                                shortName = (getString(itemResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(itemResult.currentListeners), Integer.valueOf(itemResult.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(itemResult.peakListeners)})) + lineSeparator + getString(R.string.metadata_max_listeners, 
                                    new Object[]{Integer.valueOf(itemResult.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(itemResult.bitrate)});
                            }

                            trackInfoShoutcast = shortName;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewTrackInfo(item.uri);
                        }
                    });
            }
        }

        /**
         * Replaces the progress dialog with the unable_to_get_track_info toast, after a failed
         * lookup.
         */
        private void postTrackInfoFailed() {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio488407.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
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
         * Registered for the cache STATUS_CHANGE and LOADED broadcasts in onStart.
         */
        public class AudioCacheServiceReceiver extends BroadcastReceiver {
            public AudioCacheServiceReceiver() {
                super();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // The rows show each track's cache state: redraw them when a state changes or a
                // cache file is loaded, and check a loaded file's records against the files on disk.
                RecyclerView.Adapter adapter = Audio488407.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if ("com.almedor.raydiamond_tetema.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                    Audio488407.this.startCacheSync();
                }
            }
        }

        /**
         * LOADED and EXPANDED install the manager's playlist with the saved modes, sync it with
         * the service and redraw; NOT_LOADED falls back to expanding; an ERROR whose status is
         * ERROR_EXPANDING stops the refresh animation; SAVED and the other error statuses change
         * nothing.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean playlistMatched = true;
                if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // playlistMatched stays true only when a service exists and either has no
                    // playlist or holds this screen's previous one; then the new playlist is
                    // pushed to it again after syncing.
                    if ((Audio488407.this.audioService == null) || ((Audio488407.this.audioService.getPlaylist() != null) && !Audio488407.this.audioService.getPlaylist().isSameAs(Audio488407.this.playlist))) {
                        playlistMatched = false;
                    }

                    // The modes are read before the playlist is swapped, because loadRepeatMode
                    // and loadShuffleMode fall back to this.playlist when preferences are missing.
                    Playlist.RepeatMode wasRepeatMode = Audio488407.this.loadRepeatMode();
                    Playlist.ShuffleMode wasShuffleMode = Audio488407.this.loadShuffleMode();
                    Playlist loadedPlaylist = Audio488407_PlaylistManager.getLoadedPlaylist();
                    if (loadedPlaylist != null) {
                        Audio488407.this.playlist = loadedPlaylist;
                        Audio488407.this.playlist.repeatMode = wasRepeatMode;
                        Audio488407.this.playlist.shuffleMode = wasShuffleMode;
                        Audio488407.this.syncPlaylistWithService(Audio488407.this.playlist);
                        Audio488407.this.refreshPlaylistAdapter();
                        Audio488407.this.updateShuffleIcon(Audio488407.this.loadShuffleMode());
                        Audio488407.this.updateRepeatIcon(Audio488407.this.loadRepeatMode());
                        // The loaded playlist is saved back to the playlist file straight away.
                        Audio488407.this.savePlaylist();
                        if (playlistMatched) {
                            Audio488407.this.audioService.setPlaylist(Audio488407.this.playlist);
                            Audio488407.this.audioService.startPosition = 0;
                        }

                        Audio488407.this.refreshControls();
                        // A paused session of this playlist resumes blinking once the new playlist
                        // is in place.
                        if ((Audio488407.this.audioService != null) && (Audio488407.this.isCurrentPlaylistPlaying())) {
                            if (Audio488407.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (Audio488407.this.blinkTimer != null) {
                                    Audio488407.this.blinkTimer.start();
                                }
                            }
                        }
                    }

                    return;
                }
                else if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // With no usable saved file, the playlist is expanded from the resources;
                    // expandPlaylist starts the refresh animation.
                    Audio488407.this.expandPlaylist();
                }
                else {
                    if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        if ((Audio488407.this.audioService == null) || ((Audio488407.this.audioService.getPlaylist() != null) && !Audio488407.this.audioService.getPlaylist().isSameAs(Audio488407.this.playlist))) {
                            playlistMatched = false;
                        }

                        Playlist.RepeatMode wasRepeatMode = Audio488407.this.loadRepeatMode();
                        Playlist.ShuffleMode wasShuffleMode = Audio488407.this.loadShuffleMode();
                        Playlist loadedPlaylist = Audio488407_PlaylistManager.getLoadedPlaylist();
                        if (loadedPlaylist != null) {
                            Audio488407.this.playlist = loadedPlaylist;
                            Audio488407.this.playlist.repeatMode = wasRepeatMode;
                            Audio488407.this.playlist.shuffleMode = wasShuffleMode;
                            Audio488407.this.syncPlaylistWithService(Audio488407.this.playlist);
                            Audio488407.this.refreshPlaylistAdapter();
                            Audio488407.this.updateShuffleIcon(Audio488407.this.loadShuffleMode());
                            Audio488407.this.updateRepeatIcon(Audio488407.this.loadRepeatMode());
                            if (playlistMatched) {
                                Audio488407.this.audioService.setPlaylist(Audio488407.this.playlist);
                                Audio488407.this.audioService.startPosition = 0;
                            }
                        }

                        // The animation stops even when the manager delivered no playlist.
                        Audio488407.this.stopRefreshAnimation();
                    }
                    else if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ||
                            !"com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.ERROR".equals(action)) {
                    }
                    else {
                        // Only ERROR broadcasts get here. Their STATUS extra names a
                        // PlaylistStatus, and a name that is not a constant makes valueOf throw.
                        String status = intent.getStringExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            switch(PlaylistStatus.valueOf(status)) {
                                case ERROR_SAVING:
                                case ERROR_LOADING: {
                                } break;
                                case ERROR_EXPANDING: {
                                    Audio488407.this.stopRefreshAnimation();
                                } break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Creates the adapter on first use or gives it the new playlist, restarts the cache pass
         * and scrolls to the saved listIndex. With both playlist and service present, a pending
         * AutoPlayTrack or first-play request is played only when the service is stopped, or
         * paused on another playlist, so a session already playing is not interrupted.
         */
        private void refreshPlaylistAdapter() {
            if (this.recyclerView == null) {
                return;
            }

            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio488407));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }

            }
            // Each new playlist gets a fresh cache pass, cancelling any pass still running over
            // the old one.
            this.startCacheSync();

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean currentPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylistPlaying)) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    // AutoPlayTrack is dropped even when playback was not started, so it is tried
                    // only once.
                    this.autoPlayTrack = -1;
                }
                else {
                    if (!this.pendingFirstPlay) {
                        return;
                    }
                    boolean currentPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylistPlaying)) {
                        this.playTrackAt(0);
                    }
                }
                this.pendingFirstPlay = false;
            }

        }

        private void savePlaylist() {
            // The playlist object travels through the manager's static slot, and the intent names
            // only the file.
            Intent intent = new Intent("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.SAVE", null, this, Audio488407_PlaylistManager.class);
            intent.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488407_playlist.json");
            Audio488407_PlaylistManager.setLoadedPlaylist(this.playlist);
            this.startService(intent);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        private void startRefreshAnimation() {
            // Expanding the refresh item's action view shows progress; before the menu is built,
            // the request is kept in refreshAnimating and replayed by onCreateOptionsMenu.
            if (this.refreshMenuItem != null) {
                MenuItemCompat.expandActionView(this.refreshMenuItem);
                this.refreshAnimating = false;
            }
            else {
                // Started again once the refresh menu item exists.
                this.refreshAnimating = true;
            }
        }

        private void stopRefreshAnimation() {
            if (this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(this.refreshMenuItem);
            }

            // Cleared either way, so a later onCreateOptionsMenu does not start the animation
            // again.
            this.refreshAnimating = false;
        }

        private void stopBlinking() {
            // The time view is forced visible, so stopping never leaves it in a hidden blink
            // phase.
            if ((this.blinkTimer != null) && (this.timeCurrentView != null)) {
                this.blinkTimer.stop();
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Broadcasts are ignored while the service holds another playlist. STATE_CHANGED updates
         * buttons, blinking and title per state and redraws the list; POSITION_CHANGED moves the
         * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Audio488407.this.isCurrentPlaylistPlaying()) {
                    if ("com.almedor.raydiamond_tetema.broadcast.STATE_CHANGED".equals(action)) {
                        String stateName = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.STATE");
                        intent.getIntExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                        // A null or unknown state name makes valueOf throw.
                        switch (AudioService.PlaybackState.valueOf(stateName)) {
                            case Preparing: {
                                if (Audio488407.this.audioService != null) {
                                    Audio488407.this.setTrackTitle(Audio488407.this.audioService.getNowPlayingText());
                                }
                                Audio488407.this.updatePlayPauseButtons(true);
                                Audio488407.this.stopBlinking();
                                if (Audio488407.this.seekBar != null) {
                                    Audio488407.this.seekBar.setProgress(0);
                                }
                                Audio488407.this.setCurrentTimeText("0:00");
                                break;
                            }
                            case Stopped: {
                                if (Audio488407.this.seekBar == null) {
                                    Audio488407.this.seekBar = ((SeekBar)Audio488407.this.findViewById(R.id.seekbar));
                                }
                                if (Audio488407.this.seekBar != null) {
                                    Audio488407.this.seekBar.setProgress(0);
                                }
                                Audio488407.this.setCurrentTimeText("0:00");
                                Audio488407.this.updatePlayPauseButtons(false);
                                Audio488407.this.stopBlinking();
                                // After a stop the title is blanked, unless it already shows
                                // no_track.
                                if ((Audio488407.this.statusText != null) && (!Audio488407.this.statusText.equals(Audio488407.this.getString(R.string.no_track)))) {
                                    Audio488407.this.setTrackTitle("");
                                }
                                break;
                            }
                            case Playing: {
                                Audio488407.this.refreshControls();
                                Audio488407.this.updatePlayPauseButtons(true);
                                Audio488407.this.stopBlinking();
                                break;
                            }
                            case Paused: {
                                Audio488407.this.updatePlayPauseButtons(false);
                                if (Audio488407.this.blinkTimer != null) {
                                    Audio488407.this.blinkTimer.start();
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        RecyclerView.Adapter adapter = Audio488407.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    else if ("com.almedor.raydiamond_tetema.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio488407.this.seekBar != null) {
                            int position = intent.getIntExtra("com.almedor.raydiamond_tetema.extra.SEEK_POSITION", 0);
                            Audio488407.this.seekBar.setProgress(position);
                            Audio488407.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    else if ("com.almedor.raydiamond_tetema.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.NOW_PLAYING_TEXT");
                        if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                            // While stopped, new text is blanked unless the title still reads
                            // no_track, which matches the Stopped case above; empty text becomes
                            // no_track.
                            if ((Audio488407.this.audioService != null) && (Audio488407.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio488407.this.statusText != null) && (!Audio488407.this.statusText.equals(Audio488407.this.getString(R.string.no_track)))) {
                                nowPlaying = "";
                            }
                        }
                        else {
                            nowPlaying = Audio488407.this.getString(R.string.no_track);
                        }
                        Audio488407.this.setTrackTitle(nowPlaying);
                    }
                    else if (!"com.almedor.raydiamond_tetema.broadcast.TRACK_CHANGED".equals(action) && "com.almedor.raydiamond_tetema.broadcast.ERROR".equals(action)) {
                        // Only ERROR broadcasts reach this branch; a null message leaves the title
                        // unchanged.
                        String message = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Audio488407.this.setTrackTitle(message);
                        }
                    }
                }
            }
        }

        /** Runs a new cache pass over the playlist, once the cache service is bound. */
        private void startCacheSync() {
            // Nothing runs before the cache service is bound; cacheConnection calls this again
            // once it is.
            if (this.cacheService != null) {
                if (this.cacheSyncTask != null) {
                    this.cacheSyncTask.cancel(true);
                }
                this.cacheSyncTask = new CacheSyncTask();
                this.cacheSyncTask.activity = this;
                this.cacheSyncTask.execute();
            }
        }

        /**
         * Reconciles the cache service's records with the playlist and the player in the
         * background. Finished records whose file is gone, or with caching off, are reset;
         * downloaded records are marked finished or cleared; queued ones are downloaded when
         * auto-download is on; the service's current track is marked PLAYING, STREAMING or PAUSED
         * and stale play states become STOPPED. onPostExecute redraws the list only when a record
         * changed.
         */
        final class CacheSyncTask extends AsyncTask<Object, Void, Object>
        {
            /**
             * Set by startCacheSync before execute; the task reaches the playlist and both
             * services through it.
             */
            Audio488407 activity;

            @Override
            protected final void onCancelled() {
            }

            @Override
            protected final Object doInBackground(Object[] params) {
                Playlist currentPlaylist = this.activity.playlist;
                boolean v8 = false;
                if (currentPlaylist != null && this.activity.cacheService != null) {
                    boolean v7 = CachePrefs.isEnabled();
                    boolean v6 = CachePrefs.isAutoDownloadEnabled();
                    if (this.activity.audioService != null) {
                        boolean v1 = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                        // When the service plays another playlist, AudioItem.empty() stands for
                        // its current item, so no row matches.
                        AudioItem v5 = v1 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                        int v2 = this.activity.playlist.size();
                        // isCancelled is checked on every step, so startCacheSync or onStop can
                        // cut the pass short.
                        for (int v0 = 0; (v0 < v2) && (!isCancelled()); v0++) {
                            AudioItem v3 = this.activity.playlist.getItem(v0);
                            if (v3 != null) {
                                String v9 = v3.uri;
                                boolean v10 = v3.matches(v5);
                                if (this.activity.cacheService.isTracked(v9)) {
                                    CacheItem v11 = this.activity.cacheService.getItem(v9);
                                    if (v11.finished) {
                                        // A finished record stays finished only when caching is on
                                        // and its file still exists.
                                        if (!(v7 && this.activity.cacheFileExists(v11.fileName))) {
                                            this.activity.cacheService.setFinished(v9, false);
                                            v8 = true;
                                        }
                                    }
                                    else if (v11.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (v7 && this.activity.cacheFileExists(v11.fileName)) {
                                            this.activity.cacheService.setFinished(v9, true);
                                        }
                                        else {
                                            this.activity.cacheService.setStatus(v9, CacheItem.CacheState.NONE);
                                        }
                                        v8 = true;
                                    }

                                    CacheItem.CacheState v12 = v11.state;
                                    // Queued remote tracks are downloaded only with auto-download
                                    // on, and never for live streams.
                                    if (v6 && (v12 == CacheItem.CacheState.QUEUED)) {
                                        if (v3.isRemote() && !v3.type.isLiveStream()) {
                                            this.activity.cacheService.download(v3.uri);
                                        }
                                    }
                                    else if (((v12 == CacheItem.CacheState.PLAYING) || (v12 == CacheItem.CacheState.STREAMING)) && (!v1 || !v10)) {
                                        this.activity.cacheService.setStatus(v9, CacheItem.CacheState.STOPPED);
                                        v8 = true;
                                    }
                                }

                                // The current track gets the live state; when the service is
                                // neither playing nor paused, its row is left as it is.
                                if (v1 && v10) {
                                    CacheItem.CacheState newState;
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        }
                                        else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    else {
                                        if (!this.activity.audioService.isPaused()) {
                                            continue;
                                        }
                                        newState = CacheItem.CacheState.PAUSED;
                                    }
                                    this.activity.cacheService.setStatus(v9, newState);
                                    v8 = true;
                                }
                            }
                        }
                    }
                    else {
                        // Without a service only the file checks run, and no play states are
                        // touched.
                        int v2 = this.activity.playlist.size();
                        for (int v0 = 0; (v0 < v2) && (!isCancelled()); v0++) {
                            AudioItem v3 = this.activity.playlist.getItem(v0);
                            if (v3 != null) {
                                String v9 = v3.uri;
                                if (this.activity.cacheService.isTracked(v9)) {
                                    CacheItem v11 = this.activity.cacheService.getItem(v9);
                                    if (v11.finished) {
                                        if (v7 && this.activity.cacheFileExists(v11.fileName)) {
                                            continue;
                                        }
                                        this.activity.cacheService.setFinished(v9, false);
                                    }
                                    else {
                                        if (v11.state != CacheItem.CacheState.DOWNLOADED) {
                                            continue;
                                        }
                                        if (v7 && this.activity.cacheFileExists(v11.fileName)) {
                                            this.activity.cacheService.setFinished(v9, true);
                                        }
                                        else {
                                            this.activity.cacheService.setStatus(v9, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    v8 = true;
                                }
                            }
                        }
                    }
                }
                else if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                // The Boolean tells onPostExecute whether any record changed.
                return new Boolean(v8);
            }

            @Override
            protected final void onPostExecute(Object result) {
                Boolean changed = (Boolean)result;
                // A cancelled pass, an unchanged cache or a missing recycler leaves the list as
                // drawn.
                if (!this.isCancelled() && changed && (this.activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
}
