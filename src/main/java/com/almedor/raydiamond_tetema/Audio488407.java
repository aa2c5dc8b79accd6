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

public class Audio488407 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
        private LocalBroadcastManager localBroadcastManager;

        private static AndromoActivity.ParentHelper navigationHelper = new AndromoActivity.ParentHelper();
        private static boolean defaultEnabled = true;
        private boolean playlistExpandable;
        private boolean pendingFirstPlay;
        private boolean retainingInstance;
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        private Playlist playlist;
        private String statusText;
        private AudioService audioService;
        private boolean serviceBound = false;
        private boolean serviceBinding = false;
        private PlaylistManagerReceiver playlistReceiver;
        private AudioCacheServiceReceiver cacheReceiver;
        private SeekBar seekBar;
        private TextView trackTitleView;
        private TextView timeCurrentView;
        private TextView timeTotalView;
        private ImageButton playButton;
        private ImageButton pauseButton;
        private View trackInfoView;
        int trackInfoScrollY;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        boolean showingTrackInfo;
        volatile String lastTrackInfoHtml;
        TrackInfoTask trackInfoTask;
        AudioItem pendingTrackItem;
        private AudioCacheService cacheService;
        private CacheSyncTask cacheSyncTask;
        private boolean cacheBound;
        int accentIndex = -1;
        private int pendingPermissionRequest = -1;
        private int pendingTrackIndex = -1;
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlayerType playerType = PlayerType.STREAM;

        private Toast toast = null;
        /**
         * The cache service loads its index as soon as it is bound. Until then, downloads go
         * through intents instead.
         */
        private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName arg1, IBinder arg2)
            {
                Audio488407.this.cacheService = ((AudioCacheService)((ServiceBinder)arg2).serviceRef.get());
                Audio488407.this.cacheBound = true;
                Audio488407.this.cacheService.selectFile("audio_cache.dat");
                Audio488407.this.cacheService.startMergeLoad("Audio488407_cache.dat");
                Audio488407.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg2)
            {
                Audio488407.this.cacheBound = false;
                Audio488407.this.playbackController = null;
            }
        };

        private CacheOperations playbackController;
        private int accentColor = -536870913;
        private int tintColor = -536870913;
        private MenuItem refreshMenuItem;
        // Makes the current time blink while playback is paused.
        private BlinkController blinkTimer = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if (Audio488407.this.timeCurrentView != null)
                {
                    TextView v0_1;
                    int visibility;
                    if (Audio488407.this.blinkVisible)
                    {
                        v0_1 = Audio488407.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    }
                    else
                    {
                        v0_1 = Audio488407.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    v0_1.setVisibility(visibility);
                    Audio488407.this.blinkVisible = !Audio488407.this.blinkVisible;
                }
            }
        });

        private boolean ringtoneMenuEnabled = true;
        private boolean notificationMenuEnabled = true;
        private boolean alarmMenuEnabled = true;
        private boolean shareMenuEnabled = true;
        private boolean showShareAction = true;
        private boolean refreshAnimating;
        private boolean needsRefresh;

        private boolean blinkVisible = false;

        private final Handler handler = new Handler();
        private int toolbarSwatchColor;

        private int displayRotation = -1;
        private int autoPlayTrack = -1;
        private ServiceConnection serviceConnection;
        private AudioServiceReceiver audioServiceReceiver;

        public Audio488407()
        {
            this.serviceConnection = new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName arg5, IBinder arg6)
                {
                    Audio488407.this.audioService = ((AudioService)((ServiceBinder)arg6).serviceRef.get());
                    Audio488407.this.serviceBound = true;
                    Audio488407.this.refreshControls();
                    // If this playlist is already loaded but paused, the current time starts
                    // blinking right away.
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
                            Playlist v1 = Audio488407.this.audioService.getPlaylist();
                            if ((v1 == null) || (v1.size() == 0))
                            {
                                Audio488407.this.audioService.setPlaylist(Audio488407.this.playlist);
                                Audio488407.this.audioService.startPosition = 0;
                                Audio488407.this.audioService.setAutoPlay(false);
                            }
                            else if (Audio488407.this.playlist.isSameAs(v1))
                            {
                                Audio488407.this.playlist = v1;
                                Audio488407.this.audioService.startPosition = 0;
                                Audio488407.this.audioService.setAutoPlay(false);
                                AudioListAdapter v0 = (AudioListAdapter) Audio488407.this.recyclerView.getAdapter();
                                if (v0 != null)
                                {
                                    v0.setPlaylist(v1);
                                }
                            }
                            // A track requested through the launch intent takes priority over the
                            // first-play flag. Both are one-shot and are cleared once acted on.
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
                    Audio488407.this.updateShuffleIcon(Audio488407.this.loadShuffleMode());
                    Audio488407.this.updateRepeatIcon(Audio488407.this.loadRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg1)
                {
                    Audio488407.this.serviceBound = false;
                }
            };
        }

        /**
         * Sets shuffle on both the activity's playlist and the service's playlist. The choice is
         * stored as the enum name under PLAYLIST_MODE, which loadShuffleMode parses back.
         */
        private void applyShuffleMode(Playlist.ShuffleMode arg6, String arg7)
        {
            Playlist v2 = null;
            if (this.playlist != null)
            {
                this.playlist.shuffleMode = arg6;
                if (arg6 == Playlist.ShuffleMode.SHUFFLE)
                {
                    this.playlist.shuffle();
                }
            }
            if (this.audioService != null)
            {
                v2 = this.audioService.getPlaylist();
            }
            if (v2 != null)
            {
                v2.shuffleMode = arg6;
                // The service copy is reshuffled only when its order differs from the activity's
                // list. A list already in that order, such as the one just shuffled above, keeps
                // it.
                if ((arg6 == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!v2.hasSameOrder(this.playlist))))
                {
                    v2.shuffle();
                }
            }
            this.updateShuffleIcon(arg6);
            SharedPreferences v0 = this.getAppPreferences();
            if (v0 != null)
            {
                SharedPreferences.Editor v0_1 = v0.edit();
                if (v0_1 != null)
                {
                    v0_1.putString("PLAYLIST_MODE", arg6.name());
                    v0_1.commit();
                }
            }
            if ((arg7 != null) && (arg7.length() > 0))
            {
                this.showToast(arg7);
            }
        }

        /**
         * Same pattern as applyShuffleMode for repeat. The service, the local playlist, the icon
         * and the REPEAT_MODE preference are all updated, and a toast appears only for a non-empty
         * message.
         */
        private void applyRepeatMode(Playlist.RepeatMode arg2, String arg3)
        {
            if (this.audioService != null)
            {
                this.audioService.setRepeatMode(arg2);
            }
            if (this.playlist != null)
            {
                this.playlist.repeatMode = arg2;
            }
            this.updateRepeatIcon(arg2);
            SharedPreferences v0 = this.getAppPreferences();
            if (v0 != null)
            {
                SharedPreferences.Editor v0_1 = v0.edit();
                if (v0_1 != null)
                {
                    v0_1.putString("REPEAT_MODE", arg2.name());
                    v0_1.commit();
                }
            }
            if ((arg3 != null) && (arg3.length() > 0))
            {
                this.showToast(arg3);
            }
        }

        /**
         * arg5 of -1 means the accent comes from the toolbar theme. If there is no theme, the
         * previous accentColor stays. The shuffle and repeat indicators use the inactive tint,
         * while the other controls use the accent.
         */
        private void applyThemeColors(int arg5)
        {
            if (arg5 == -1)
            {
                int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (themeId != 0)
                {
                    arg5 = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
                    this.accentColor = arg5;
                }
            }
            else
            {
                this.accentColor = arg5;
            }
            this.tintColor = this.accentColor;
            int v0_1 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (v0_1 != 0)
            {
                this.tintColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, v0_1), this.accentColor);
            }
            ImageView v1_1 = (ImageView)this.findViewById(R.id.play);
            if (v1_1 != null)
            {
                v1_1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            v1_1 = (ImageView)this.findViewById(R.id.pause);
            if (v1_1 != null)
            {
                v1_1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            TextView v1_2 = (TextView)this.findViewById(R.id.track_title);
            if (v1_2 != null)
            {
                v1_2.setTextColor(this.accentColor);
            }
            v1_2 = (TextView)this.findViewById(R.id.time_current);
            if (v1_2 != null)
            {
                v1_2.setTextColor(this.accentColor);
            }
            v1_1 = (ImageView)this.findViewById(R.id.prev);
            if (v1_1 != null)
            {
                v1_1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            v1_1 = (ImageView)this.findViewById(R.id.next);
            if (v1_1 != null)
            {
                v1_1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            v1_1 = (ImageView)this.findViewById(R.id.indicator_shuffle);
            if (v1_1 != null)
            {
                v1_1.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
            v1_1 = (ImageView)this.findViewById(R.id.indicator_repeat);
            if (v1_1 != null)
            {
                v1_1.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
            v1_2 = (TextView)this.findViewById(R.id.time_total);
            if (v1_2 != null)
            {
                v1_2.setTextColor(this.accentColor);
            }
        }

        /**
         * Before API 23 writing system settings needs no runtime grant.
         */
        private boolean canWriteSettings()
        {
            boolean v0_1;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                v0_1 = true;
            }
            else
            {
                v0_1 = Settings.System.canWrite(this);
            }
            return v0_1;
        }

        /**
         * The expander is placed in the manager's static slot before the service starts. The
         * intent passes the resource arrays for files, titles, descriptions and types, and asks
         * for a save once expansion finishes.
         */
        private void expandPlaylist()
        {
            Intent v1 = new Intent("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio488407_PlaylistManager.class);
            Playlist.ExpandTask v2 = new Playlist.ExpandTask(this);
            v2.key = "Audio488407/playlist_921451_702461_488407";
            v2.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            v2.shuffleMode = this.loadShuffleMode();
            v2.repeatMode = this.loadRepeatMode();
            v2.ownerClassName = this.getClass().getName();
            Audio488407_PlaylistManager.setLoadedPlaylist(v2.build());
            v1.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488407_track_files);
            v1.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488407_track_titles);
            v1.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488407_track_descriptions);
            v1.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488407_track_types);
            v1.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488407_playlist.json");
            v1.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(v1);
            // The spinner stops when PLAYLIST_EXPANDED or an expansion error arrives.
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
         * The stored name is parsed with valueOf, which throws IllegalArgumentException for a
         * string that is not a ShuffleMode constant. getString falls back to SEQUENTIAL when the
         * key is absent.
         */
        private Playlist.ShuffleMode loadShuffleMode()
        {
            Playlist.ShuffleMode v1 = null;
            SharedPreferences v0 = this.getAppPreferences();
            if (v0 != null)
            {
                v1 = Playlist.ShuffleMode.valueOf(v0.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
            // Reached only when the preferences object itself is null. The order is then the local
            // playlist, then the service, then SEQUENTIAL.
            if (v1 == null)
            {
                if (this.playlist != null)
                {
                    v1 = this.playlist.shuffleMode;
                }
                else if (this.audioService != null)
                {
                    v1 = this.audioService.getShuffleMode();
                }
                else
                {
                    v1 = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            return v1;
        }

        /**
         * Asks the manager to load the saved playlist file if it is younger than arg3
         * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
         */
        private void loadPlaylistWithMaxAge(long arg3)
        {
            Intent v0 = new Intent("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.LOAD", null, this, Audio488407_PlaylistManager.class);
            v0.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488407_playlist.json");
            v0.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.MAX_AGE_MILLISECS", arg3);
            this.startService(v0);
        }

        /**
         * Mirror of loadShuffleMode for repeat. The default is OFF, and an unknown stored name
         * throws.
         */
        private Playlist.RepeatMode loadRepeatMode()
        {
            Playlist.RepeatMode v1 = null;
            SharedPreferences v0 = this.getAppPreferences();
            if (v0 != null)
            {
                v1 = Playlist.RepeatMode.valueOf(v0.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            }
            if (v1 == null)
            {
                if (this.playlist != null)
                {
                    v1 = this.playlist.repeatMode;
                }
                else if (this.audioService != null)
                {
                    v1 = this.audioService.getRepeatMode();
                }
                else
                {
                    v1 = Playlist.RepeatMode.OFF;
                }
            }
            return v1;
        }

        private void onControlItemSelected(int arg2)
        {
            if (arg2 != R.id.play)
            {
                if (arg2 != R.id.pause)
                {
                    if (arg2 != R.id.stop)
                    {
                        if (arg2 != R.id.prev)
                        {
                            if (arg2 != R.id.next)
                            {
                                if (arg2 != R.id.indicator_shuffle)
                                {
                                    if (arg2 == R.id.indicator_repeat)
                                    {
                                        // Each tap on the repeat indicator cycles OFF, then
                                        // ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else if (this.isCurrentPlaylistPlaying())
                            {
                                this.startService(new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass()));
                            }
                            else if (this.playlist != null)
                            {
                                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter v0 = this.recyclerView.getAdapter();
                                if (v0 != null)
                                {
                                    v0.notifyDataSetChanged();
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
                            RecyclerView.Adapter v0_2 = this.recyclerView.getAdapter();
                            if (v0_2 != null)
                            {
                                v0_2.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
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
                // Play hands the activity's playlist to the service and starts at its current
                // index. Without a playlist it starts at index 0. Stop and pause need a bound
                // service and do nothing without one.
                if (this.audioService == null)
                {
                    return;
                }
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent v1 = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                if (this.playlist != null)
                {
                    arg2 = this.playlist.getCurrentIndex();
                }
                else
                {
                    arg2 = 0;
                }
                v1.putExtra("com.almedor.raydiamond_tetema.extra.TRACK_INDEX", arg2);
                v1.putExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                this.startService(v1);
                Audio488407.getEventName();
                this.getActivityTitleForAnalytics();
            }

        }

        @Override
        public final void onItemClick(int arg4)
        {
            if (arg4 < 0)
            {
                return;
            }
            this.playTrackAt(arg4);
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
            if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(index))
            {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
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
        public final void onCreateItemContextMenu(ContextMenu arg2, int arg3)
        {
            if ((this.playlist != null) && (this.playlist.isValidIndex(arg3)))
            {
                AudioItem v0 = this.playlist.getItem(arg3);
                if (v0 != null)
                {
                    arg2.setHeaderTitle(v0.title);
                    arg2.add(6, arg3, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    arg2.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only on devices with telephony.
                if ((this.ringtoneMenuEnabled) && (this.hasPhoneService()))
                {
                    arg2.add(1, arg3, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationMenuEnabled)
                {
                    arg2.add(2, arg3, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled)
                {
                    arg2.add(3, arg3, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled)
                {
                    arg2.add(4, arg3, 0, R.string.audio_context_menu_share);
                }
                if (v0 != null)
                {
                    this.addPlaybackItems(arg2, v0, arg3);
                }
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            int itemId = item.getItemId();
            // Items with id -1 don't carry a track index and go to the default handler.
            if (itemId == -1)
            {
                return super.onContextItemSelected(item);
            }
            int groupId = item.getGroupId();
            if (groupId == 6)
            {
                if (this.playlist != null)
                {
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
            // Every group handled below ends by returning true, even when nothing was done, so the
            // event isn't passed to the superclass. Only unknown groups reach super.
            switch (groupId)
            {
                case 1:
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
                        if (this.playlist != null)
                        {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null)
                            {
                                String text = this.formatNowPlaying(selected);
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
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code. With flags 0 a
                            // matching earlier PendingIntent would otherwise be returned with its
                            // old extras.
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
                            Intent loadIntent = Audio488407_PlaylistManager.buildLoadIntent(this, "Audio488407_playlist.json");
                            playIntent.putExtra("com.almedor.raydiamond_tetema.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null)
                            {
                                // The download goes straight to the bound cache service. Without a
                                // binding it is started with a DOWNLOAD intent that carries the
                                // play PendingIntent for autoplay.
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
                case 15:
                    this.playTrackAt(itemId);
                    Audio488407.getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // chosen row is its current track.
                case 16:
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
                // Rewinding the current track seeks the service to 0 and also clears the cached
                // position. For other tracks only the cached position is reset, and that needs the
                // cache service.
                case 18:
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

        /**
         * True whenever the service holds a playlist with this playlist's id, whether it is
         * playing, paused or stopped.
         */
        private boolean isCurrentPlaylistPlaying()
        {
            boolean v0 = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
            return v0;
        }

        /**
         * A null URI never counts as new. Any other value is new unless it equals the last stored
         * track-info text.
         */
        private boolean isNewTrackInfo(String arg1)
        {
            return (arg1 != null) && (!arg1.equals(this.lastTrackInfoHtml));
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

        /**
         * False without a bound cache service or for a null or empty file name.
         */
        private boolean cacheFileExists(String fileName)
        {
            return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedFilePath(fileName)).exists();
        }

        /**
         * Moves the service over to a freshly loaded playlist while keeping its current track. If
         * the service's list no longer matches the activity's old one and also has a different id,
         * the service keeps its own list and nothing changes.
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
                        if (!servicePlaylist.isSameAs(newPlaylist))
                        {
                            return;
                        }
                        // The service list's current index is trusted only if that slot still
                        // holds the service's current item. Otherwise the item is searched for in
                        // the new playlist, first by identity and then by URI.
                        int trackIndex = servicePlaylist.getCurrentIndex();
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
                        // An index of -1 or one out of range leaves the new playlist's own current
                        // index unchanged.
                        if (newPlaylist.isValidIndex(trackIndex))
                        {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The playback state is copied even when the lists already matched, so the new
                    // playlist shows playing or paused correctly.
                    newPlaylist.playerState = this.audioService.getState();
                }
                this.audioService.setPlaylist(newPlaylist);
                this.audioService.startPosition = 0;
            }
        }

        /**
         * The local current index is moved even when no service is bound. Playback starts only if
         * the adapter yields an item at that index and a service exists.
         */
        private void playTrackAt(int arg3)
        {
            if (this.playlist != null)
            {
                this.playlist.setCurrentIndex(arg3);
            }
            AudioListAdapter v0 = (AudioListAdapter) this.recyclerView.getAdapter();
            AudioItem v1 = v0 != null ? v0.getItem(arg3) : null;
            if ((v1 != null) && (this.audioService != null))
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent v0_1 = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                v0_1.putExtra("com.almedor.raydiamond_tetema.extra.TRACK_INDEX", arg3);
                this.startService(v0_1);
                // Clearing the cached title view makes refreshControls look it up again and
                // rewrite the title from the service.
                this.trackTitleView = null;
                // If not yet bound, the same play intent is reused for binding, and the connection
                // callback refreshes the controls.
                if (!this.serviceBound)
                {
                    this.serviceBinding = true;
                    this.bindService(v0_1, this.serviceConnection, 1);
                }
                else
                {
                    this.refreshControls();
                }
            }
        }

        /**
         * Syncs the seek bar, time labels, title and play/pause buttons with the service. The live
         * branch runs only when the service holds this playlist. Any other case resets everything
         * to the "no track" state.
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
                            // The title is replaced only when nothing is shown yet or it still
                            // reads "no track", so newer now-playing text from a broadcast isn't
                            // overwritten.
                            if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track))))
                            {
                                this.setTrackTitle(this.audioService.getNowPlayingText());
                            }
                            int v0 = this.audioService.getCurrentPosition();
                            // A position or duration of -1 means unknown and is shown as 0:00.
                            if (v0 != -1)
                            {
                                this.seekBar.setProgress(v0);
                                this.setCurrentTimeText(TimeFormatter.format(v0));
                            }
                            else
                            {
                                this.seekBar.setProgress(0);
                                this.setCurrentTimeText("0:00");
                            }
                            v0 = this.audioService.getDuration();
                            if (v0 != -1)
                            {
                                this.setTotalTimeText(TimeFormatter.format(v0));
                            }
                            else
                            {
                                this.setTotalTimeText("0:00");
                            }
                            // Progress polling starts only while playing. progressRunnable stops
                            // rescheduling itself once playback stops.
                            if (this.audioService.isPlaying())
                            {
                                this.seekBar.postDelayed(this.progressRunnable, 1000);
                            }
                        }
                        else
                        {
                            this.seekBar.setProgress(0);
                        }
                        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar arg1, int arg2, boolean arg3)
                            {
                                // Only drags by the user seek. Programmatic setProgress calls pass
                                // false and are ignored. The time label still follows the thumb
                                // even when the service holds another playlist.
                                if (arg3 && (Audio488407.this.audioService != null))
                                {
                                    if (Audio488407.this.isCurrentPlaylistPlaying())
                                    {
                                        Audio488407.this.audioService.seekTo(arg2);
                                    }
                                    Audio488407.this.setCurrentTimeText(TimeFormatter.format(arg2));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar arg1)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar arg1)
                            {
                            }
                        });
                        this.updatePlayPauseButtons(this.audioService.isPlaying());
                        return;
                    }
                }
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter v0_4 = this.recyclerView.getAdapter();
                if (v0_4 != null)
                {
                    v0_4.notifyDataSetChanged();
                }
                return;
            }
        }

        /**
         * Stores the first fully visible row, 0 when none is, plus the playlist state in this
         * activity's own preferences. Those are a different file from getAppPreferences.
         * refreshPlaylistAdapter reads listIndex back.
         */
        private void savePlaybackState()
        {
            if (this.layoutManager == null)
            {
                return;
            }
            int v3 = 0;
            int v1 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (v1 != -1)
            {
                v3 = v1;
            }
            SharedPreferences v1_1 = this.getPreferences(0);
            if (v1_1 != null)
            {
                SharedPreferences.Editor v1_2 = v1_1.edit();
                if (v1_2 != null)
                {
                    v1_2.putInt("listIndex", v3);
                    if (this.playlist != null)
                    {
                        v1_2.putString("playerState", this.playlist.playerState.name());
                        v1_2.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    v1_2.commit();
                }
            }
        }

        /**
         * Polls the service position about once a second, 1000 ms, while playback continues.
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


        private void setCurrentTimeText(String arg2)
        {
            if (this.timeCurrentView == null)
            {
                this.timeCurrentView = ((TextView)this.findViewById(R.id.time_current));
            }
            if (this.timeCurrentView != null)
            {
                this.timeCurrentView.setText(arg2);
            }
        }

        private void setTotalTimeText(String arg2)
        {
            if (this.timeTotalView == null)
            {
                this.timeTotalView = ((TextView)this.findViewById(R.id.time_total));
            }
            if (this.timeTotalView != null)
            {
                this.timeTotalView.setText(arg2);
            }
        }

        /**
         * arg9 is the track index and arg10 the sound type: 1 ringtone, 2 notification, 4 alarm,
         * matching getSoundTypeName. External storage must be mounted, and live streams are
         * refused.
         */
        private void setTrackAsRingtone(int arg9, int arg10) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(arg10)}), Toast.LENGTH_LONG).show();
                return;
            }
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem v0 = this.playlist.isValidIndex(arg9) ? this.playlist.getItem(arg9) : null;
            if (v0 != null) {
                if (v0.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(arg10)}), 
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a telephony-capable device. Notification and alarm
                // sounds are set on any device.
                if ((this.hasPhoneService()) || (arg10 != RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.AUDIO_ITEM", v0);
                    intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.almedor.raydiamond_tetema.SetRingtoneService.RINGTONE_TYPE", arg10);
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
         * Builds the share text. Example: title "Song", artist "A", album "B" gives "Song (A, B)".
         * Album alone gives "Song (B)". A web URI is appended after a space. Without a title the
         * URI alone is used. The result is always wrapped in the listening_to string.
         */
        private String formatNowPlaying(AudioItem arg8) {
            String v3 = "";
            if (arg8 != null) {
                String v2 = arg8.title;
                if (v2 != null && v2.length() > 0) {
                    String v0 = arg8.artist;
                    String v1 = arg8.album;
                    String v4 = arg8.year;
                    boolean v6 = v0 != null && v0.length() > 0;
                    boolean v5 = v1 != null && v1.length() > 0;
                    boolean v7 = v4 != null && v4.length() > 0;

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

                    if (!arg8.hasLink()) {
                        v3 = v2;
                    }
                    else {
                        v3 = (v2.length() > 0 ? v2 + " " : v2) + arg8.uri;
                    }
                }
                else if ((arg8.uri != null) && (arg8.uri.length() > 0)) {
                    v3 = arg8.uri;
                }
            }

            return getString(R.string.listening_to, new Object[]{v3});
        }

        /**
         * Accepts only the types 1, 2 and 4 and throws for anything else. The menu group for alarm
         * is 3, and callers translate it to 4 before calling.
         */
        private String getSoundTypeName(int arg3)
        {
            String v0_1;
            switch(arg3)
            {
                case RingtoneManager.TYPE_RINGTONE:
                {
                    v0_1 = this.getString(R.string.ringtone);
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION:
                {
                    v0_1 = this.getString(R.string.notification_sound);
                    break;
                }
                case RingtoneManager.TYPE_ALARM:
                {
                    v0_1 = this.getString(R.string.alarm_sound);
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException("Invalid type: " + arg3);
                }
            }
            return v0_1;
        }

        private static String getEventName()
        {
            return "Audio".toLowerCase() + "_event";
        }

        private void setTrackTitle(String arg2)
        {
            this.statusText = arg2;
            if (this.trackTitleView == null)
            {
                this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
            }
            if (this.trackTitleView != null)
            {
                this.trackTitleView.setText(arg2);
            }
        }

        /**
         * Counts as a phone when no TelephonyManager is available or the phone type isn't
         * PHONE_TYPE_NONE (0).
         */
        private boolean hasPhoneService()
        {
            TelephonyManager v0 = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            boolean v0_1 = (v0 == null) || (v0.getPhoneType() != 0) ? true : false;
            return v0_1;
        }

        /**
         * Exactly one of play and pause is visible. The playing flag counts only when the service
         * holds this playlist.
         */
        private void updatePlayPauseButtons(boolean arg3)
        {
            if ((!arg3) || (!this.isCurrentPlaylistPlaying()))
            {
                arg3 = false;
            }

            if (this.playButton == null) {
                this.playButton = ((ImageButton) this.findViewById(R.id.play));
            }
            if (this.playButton != null) {
                ImageButton localImageButton1 = this.playButton;
                int a;
                if (arg3) {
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
                if (arg3) {
                    a = View.VISIBLE;
                }
                else {
                    a = View.GONE;
                }
                localImageButton2.setVisibility(a);
            }
        }

        private void updateRepeatIcon(Playlist.RepeatMode arg4) {
            ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
            if (indicatorView == null) {
                return;
            }

            int tintColor;
            switch (arg4) {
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
                // Shuffle keeps whatever drawable is set and only switches to the accent tint.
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

        /**
         * Request code 50 comes from requestWriteSettingsPermission. The result code isn't used.
         * The permission is read again, and on success the stored sound type and track are
         * retried. Otherwise both are cleared to -1.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            if (requestCode == 50) {
                if (this.canWriteSettings()) {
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
         * Also restores dialog and refresh state from savedInstanceState, decides how the playlist
         * is loaded, and applies the theme.
         */
        @Override
        public void onCreate(Bundle arg9)
        {
            super.onCreate(arg9);
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            this.setToolbarTitle(R.string.Audio488407_activity_title);

            ViewStub v0 = (ViewStub) this.findViewById(R.id.music_controls);
            if (v0 != null) {
                v0.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated controls keep their own id and
                // findViewById(R.id.music_controls) still finds them.
                v0.setInflatedId(-1);
                if (v0.inflate() == null) {
                    v0.setVisibility(View.GONE);
                }
            }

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

            this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
            this.recyclerView.setHasFixedSize(true);
            this.layoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(this.layoutManager);
            if (this.accentIndex == -1) {
                this.accentIndex = AppInfo.getNameResId(this);
            }

            // v4 records that a track-info lookup was in progress when the state was saved.
            boolean v4 = false;
            if (arg9 != null) {
                this.showingTrackInfo = arg9.getBoolean("ShowingTrackInfo");
                this.lastTrackInfoHtml = arg9.getString("LastBad7Html");
                this.pendingTrackItem = (AudioItem) arg9.getParcelable("GettingTrackInfo");
                if (this.pendingTrackItem != null) {
                    v4 = true;
                }
                this.trackInfoTitle = arg9.getString("TrackInfoTitle");
                this.trackInfoAlbum = arg9.getString("TrackInfoAlbum");
                this.trackInfoArtist = arg9.getString("TrackInfoArtist");
                this.trackInfoYear = arg9.getString("TrackInfoYear");
                this.trackInfoShoutcast = arg9.getString("TrackInfoShoutcast");
                this.trackInfoDescription = arg9.getString("TrackInfoDescription");
                this.trackInfoScrollY = arg9.getInt("TrackInfoScrollY", 0);
                this.statusText = arg9.getString("StatusText");
                if (this.statusText != null) {
                    this.setTrackTitle(this.statusText);
                }
                this.refreshAnimating = arg9.getBoolean("StartProgressWhenActionReady");
                this.needsRefresh = arg9.getBoolean("NeedRefreshAction");
                this.playlistExpandable = arg9.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = this.getIntent();
            if (intent != null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }

            pendingFirstPlay = false;
            // With no manager work pending, an expandable playlist is loaded from its saved file
            // with a 24 h limit (86400000 = 24 × 60 × 60 × 1000 ms). The limit is 0 while a
            // track-info dialog or lookup is being restored. A fixed playlist is built from
            // resources right here.
            if (!Audio488407_PlaylistManager.isLoading(this)) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488407_track_types, R.array.Audio488407_track_files);
                if (this.playlistExpandable) {
                    this.needsRefresh = true;
                    long maxAge = 0;
                    if ((!this.showingTrackInfo) && (!v4)) {
                        maxAge = 86400000;
                    }
                    loadPlaylistWithMaxAge(maxAge);
                }
                else {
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
                // While the manager is busy the playlist arrives later through
                // PlaylistManagerReceiver. Only the refresh state is set up here.
                if (arg9 == null) {
                    this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488407_track_types, R.array.Audio488407_track_files);
                    this.needsRefresh = this.playlistExpandable;
                }
                if (Audio488407_PlaylistManager.isExpanding(this)) {
                    this.startRefreshAnimation();
                }
            }
            // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

            Display v0_2 = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (v0_2 != null) {
                displayRotation = v0_2.getRotation();
            }

            // -1 tells applyThemeColors to take the accent color from the toolbar theme.
            this.applyThemeColors(-1);
        }

        /**
         * Dialog 2 shows track details and clears showingTrackInfo when closed. Dialog 3 is the
         * progress dialog shown while a lookup runs.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface arg4, int arg5) {
                        Audio488407.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg1) {
                        Audio488407.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog v0_1 = new ProgressDialog(this);
                v0_1.setMessage(this.getString(R.string.getting_track_info));
                v0_1.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup too, so its callback can't
                // open the details dialog afterwards.
                v0_1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg3) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return v0_1;
            }
            default:
                return super.onCreateDialog(id);
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            MenuInflater v1 = this.getMenuInflater();
            v1.inflate(R.menu.audio_list_options_menu, menu);
            if (this.showShareAction) {
                MenuItem v0_1 = menu.findItem(R.id.share);
                if (v0_1 != null) {
                    v0_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (v0_1 != null) {
                        v0_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        v0_1.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
            else {
                menu.removeItem(R.id.share);
            }

            // The refresh entry exists only for expandable playlists. A spinner requested before
            // the menu existed starts now.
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
            return super.onCreateOptionsMenu(v1, menu, false);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        }

        @Override
        protected void onDestroy()
        {
            if (this.trackInfoTask != null)
            {
                this.trackInfoTask.cancel(true);
                this.trackInfoTask = null;
            }
            this.pendingTrackItem = null;
            this.audioService = null;
            super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean v0;
            switch (item.getItemId()) {
                case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    v0 = true;
                    break;
                }
                case R.id.refresh: {
                    this.savePlaybackState();
                    this.expandPlaylist();
                    Audio488407.getEventName();
                    this.getActivityTitleForAnalytics();
                    v0 = true;
                    break;
                }
                case R.id.repeat_mode_all: {
                    if (this.playlist != null) {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        v0 = true;
                        break;
                    }
                    v0 = false;
                    break;
                }
                case R.id.repeat_mode_off: {
                    if (this.playlist != null) {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                        v0 = true;
                        break;
                    }
                    v0 = false;
                    break;
                }
                case R.id.repeat_mode_single: {
                    if (this.playlist != null) {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        v0 = true;
                        break;
                    }
                    v0 = false;
                    break;
                }
                // Shares the service's now-playing text and web URI when it is prepared. Otherwise
                // it shares the local current item. With nothing to share, the app name is used.
                case R.id.share: {
                    String v6 = "";
                    if (this.audioService != null && this.audioService.isReady()) {
                        String title = this.audioService.getNowPlayingText();
                        if (title != null && (title.length() > 0) && !title.equals(this.getString(R.string.no_track))) {
                            v6 = this.getString(R.string.listening_to, new Object[]{title});
                        }
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasLink()){
                            if (v6.length() > 0) {
                                v6 = v6 + " ";
                            }
                            v6 = v6 + audioItem.uri;
                        }
                    }
                    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        v6 = this.formatNowPlaying(this.playlist.getCurrentItem());
                    }

                    String v3 = v6.length() == 0 ? this.getString(R.string.listening_to, new Object[] {AppInfo.getName(this, this.accentIndex)}) : v6;
                    Intent v1 = new Intent("android.intent.action.SEND");
                    v1.setType("text/plain");
                    v1.putExtra("android.intent.extra.TEXT", v3);
                    this.startActivity(v1);
                    v0 = true;
                    break;
                }
                case R.id.shuffle_mode_off: {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    v0 = false;
                    break;
                }
                case R.id.shuffle_mode_on: {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    v0 = false;
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    v0 = true;
                    break;
                }
                default: {
                    v0 = false;
                    break;
                }
            }
            if (!v0) {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }

        @Override
        protected void onPause()
        {
            super.onPause();
            savePlaybackState();
            retainingInstance = false;
        }

        @Override
        protected void onPrepareDialog(int arg7, Dialog arg8)
        {

            super.onPrepareDialog(arg7, arg8);
            TextView v2_5;
            TextView v2_4;
            TextView v2_3;
            TextView v2_2;
            TextView v2_1;
            // Each optional section is hidden together with its heading and divider when its text
            // is null or empty.
            if (arg7 == 2)
            {
                if ((this.showingTrackInfo) && (this.trackInfoView != null))
                {
                    TextView v2 = ((TextView) this.trackInfoView.findViewById(R.id.title_text));
                    if (v2 != null)
                    {
                        String v3_2;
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
                            final ScrollView v0_1 = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (v0_1 != null)
                            {
                                // The scroll is applied after layout, because scrollTo on a view
                                // not yet laid out has no effect.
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
            else if (arg7 == 3)
            {
                // Live streams get a metadata lookup. A URI equal to the last stored one skips the
                // lookup and shows an empty result. Other tracks have their tags read from the
                // asset or the URL.
                final AudioItem v1_1 = this.pendingTrackItem;
                if (v1_1 != null)
                {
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
                            // The task and pending item are cleared first so a later cancel finds
                            // nothing to cancel. The UI work is posted to the handler.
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
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // An empty tag title falls back to the playlist title.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : v1_1.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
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
                    if (v1_1.isAsset())
                    {
                        AssetInfoTask v4_3 = new AssetInfoTask(v0_3);
                        this.trackInfoTask = v4_3;
                        try {
                            String v0 = v1_1.uri;
                            // A recreated screen may still be loading its playlist.
                            String v2_3a = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is joined with the playlist folder. Example: folder
                            // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
                            // leaves the uri alone.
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
                    UrlInfoTask urlLoader = new UrlInfoTask(v0_3);
                    this.trackInfoTask = urlLoader;
                    urlLoader.execute(new String[]{v1_1.uri});
                }
                else
                {
                    // Without a pending item the progress dialog is removed. The removal is posted
                    // because the dialog is still being prepared.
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

        /**
         * Checks the submenu entry that matches the stored shuffle and repeat modes. Anything
         * other than ONE_TRACK and ALL_TRACKS checks "off".
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu arg5) {
            MenuItem shuffleItem;
            MenuItem repeatItem;
            Playlist.ShuffleMode shuffleMode;
            SubMenu subMenu;
            MenuItem item;
            Playlist.RepeatMode repeatMode;
            int v4 = -1;

            shuffleItem = arg5.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                subMenu = shuffleItem.getSubMenu();
                if (subMenu != null) {
                    shuffleMode = this.loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        v4 = R.id.shuffle_mode_off;
                    }
                    else {
                        v4 = R.id.shuffle_mode_on;
                    }

                    item = subMenu.findItem(v4);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            repeatItem = arg5.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                subMenu = repeatItem.getSubMenu();
                if (subMenu != null) {
                    repeatMode = this.loadRepeatMode();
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
            return super.onPrepareOptionsMenu(arg5);
        }

        /**
         * The request code is the menu group that asked (1, 2 or 3), and group 3 maps to sound
         * type 4. The stored track and type are cleared afterwards whatever the outcome.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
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

        /**
         * When returning to an expandable playlist, an EXPANDED status triggers a new expansion
         * and SAVED reloads the saved file with a 24 h limit. Other statuses do nothing.
         */
        @Override
        protected void onRestart()
        {
            super.onRestart();
            if (this.playlistExpandable)
            {
                AdManager.refresh();
                PlaylistStatus v0 = Audio488407_PlaylistManager.readStatus(this);
                if (v0 == PlaylistStatus.EXPANDED)
                {
                    this.expandPlaylist();
                }
                else if (v0 == PlaylistStatus.SAVED)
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
            this.retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            if (this.pendingTrackItem != null)
            {
                outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
            }
            outState.putString("LastBad7Html", this.lastTrackInfoHtml);
            outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
            // The scroll offset is taken from the live view only while the details dialog is
            // showing. Otherwise the key is left out and restores as 0.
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

        /**
         * Binding and receiver registration are guarded so repeated onStart calls don't bind or
         * register twice. onStop undoes each one.
         */
        @Override
        protected void onStart()
        {
            super.onStart();
            this.playerType = PodcastPreferences.getPlayerType(this);
            if (!this.serviceBound && !this.serviceBinding)
            {
                this.serviceBinding = true;
                Intent v1 = new Intent("com.almedor.raydiamond_tetema.audio.action.START", null, this, AudioService.class);
                v1.putExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
                this.bindService(v1, serviceConnection, 1);
            }
            if (!this.cacheBound)
            {
                this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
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
                IntentFilter v0_1 = new IntentFilter("com.almedor.raydiamond_tetema.broadcast.STATE_CHANGED");
                v0_1.addAction("com.almedor.raydiamond_tetema.broadcast.NOW_PLAYING_TEXT_CHANGED");
                v0_1.addAction("com.almedor.raydiamond_tetema.broadcast.POSITION_CHANGED");
                v0_1.addAction("com.almedor.raydiamond_tetema.broadcast.TRACK_CHANGED");
                v0_1.addAction("com.almedor.raydiamond_tetema.broadcast.ERROR");
                v0_1.addCategory("android.intent.category.DEFAULT");
                this.audioServiceReceiver = new AudioServiceReceiver();
                if (this.audioServiceReceiver != null)
                {
                    this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, v0_1);
                }
            }
            if (this.setRingtoneReceiver == null)
            {
                IntentFilter v0_1 = new IntentFilter("com.almedor.raydiamond_tetema.SetRingtoneService.RINGTONE_SET");
                v0_1.addAction("com.almedor.raydiamond_tetema.SetRingtoneService.ERROR");
                v0_1.addCategory("android.intent.category.DEFAULT");
                this.setRingtoneReceiver = new SetRingtoneReceiver();
                if (this.setRingtoneReceiver != null)
                {
                    this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, v0_1);
                }
            }
            if (this.playlistReceiver == null)
            {
                IntentFilter v0_1 = new IntentFilter("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_LOADED");
                v0_1.addAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                v0_1.addAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_SAVED");
                v0_1.addAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                v0_1.addAction("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.ERROR");
                v0_1.addCategory("android.intent.category.DEFAULT");
                this.playlistReceiver = new PlaylistManagerReceiver();
                if (this.playlistReceiver != null)
                {
                    this.localBroadcastManager.registerReceiver(this.playlistReceiver, v0_1);
                }
            }
            this.refreshControls();
        }

        /**
         * The playlist is saved unless the manager is already saving. Cached views are dropped so
         * they are looked up again after restart.
         */
        @Override
        protected void onStop()
        {
            super.onStop();
            // An in-flight cache sync is cancelled before the service bindings it reads from go
            // away.
            if ((this.playlistExpandable) && (!Audio488407_PlaylistManager.isSaving(this)))
            {
                this.savePlaylist();
            }
            if (this.cacheSyncTask != null)
            {
                this.cacheSyncTask.cancel(true);
                this.cacheSyncTask = null;
            }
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
            this.trackTitleView = null;
            this.seekBar = null;
            this.stopRefreshAnimation();
        }

        /**
         * -1 means there is no swatch, so the control background stays. The second value goes to
         * applyThemeColors, where -1 also means "use the theme".
         */
        @Override
        protected void onToolbarSwatchReady(int arg4, int arg5)
        {
            if (arg4 != -1)
            {
                this.toolbarSwatchColor = arg4;
                LinearLayout v0 = ((LinearLayout)this.findViewById(R.id.music_controls));
                if (v0 != null)
                {
                    v0.setBackgroundColor(this.toolbarSwatchColor);
                }
            }
            this.applyThemeColors(arg5);
        }

        @Override
        protected void onUserLeaveHint()
        {
        }

        /**
         * Saves the sound type and track before sending the user to the system write-settings
         * screen. The answer arrives in onActivityResult with code 50.
         */
        private void requestWriteSettingsPermission(final int arg3, int arg4)
        {
            this.pendingPermissionRequest = arg3;
            this.pendingTrackIndex = arg4;
            this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface arg4, int arg5)
                {
                    switch(arg5)
                    {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                        case -1:
                        {
                            Intent v5 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            v5.setData(Uri.parse("package:com.almedor.raydiamond_tetema"));
                            Audio488407.this.startActivityForResult(v5, 50);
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
                public final void onCancel(DialogInterface arg2)
                {
                    Audio488407.this.pendingPermissionRequest = -1;
                    Audio488407.this.pendingTrackIndex = -1;
                }
            });
        }

        /**
         * The pending type and track are stored first because the permission dialog and
         * onRequestPermissionsResult read them later. When permission is already granted the sound
         * is set immediately and the pending values are cleared.
         */
        private void setTrackAsSound(int arg3, final int arg4)
        {
            this.pendingPermissionRequest = arg3;
            this.pendingTrackIndex = arg4;
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface arg4, int arg5) {
                            switch (arg5) {
                                case -1: {
                                    // The stored sound type doubles as the permission request code
                                    // so the result handler knows which sound to set.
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
                        public final void onCancel(DialogInterface arg2) {
                            Audio488407.this.pendingPermissionRequest = -1;
                            Audio488407.this.pendingTrackIndex = -1;
                        }
                    });
                    return;
                }
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, arg3);
                return;
            }
            switch(arg3)
            {
                case 1:
                {
                    this.setTrackAsRingtone(arg4, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    this.setTrackAsRingtone(arg4, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    this.setTrackAsRingtone(arg4, RingtoneManager.TYPE_ALARM);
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

        /**
         * One listener serves both buttons, and it tells them apart by the button code.
         */
        private void showPermissionDialog(String arg3, DialogInterface.OnClickListener arg4, DialogInterface.OnCancelListener arg5) {
            new AlertDialog.Builder(this).setMessage(arg3).setPositiveButton(android.R.string.ok, arg4).setNegativeButton(android.R.string.cancel, arg4).setOnCancelListener(arg5).create().show();
        }

        /**
         * A single Toast is reused so quick taps replace its text instead of stacking toasts.
         */
        private void showToast(String arg4) {
            if ((arg4 != null) && (arg4.length() > 0)) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(arg4);
                    this.toast.show();
                }
            }
        }

        /**
         * Fills the details dialog for a live stream. The stream's now-playing line goes under the
         * title, and the status lines hold the online state, listeners, peak, maximum and bitrate.
         * Artist, album and year are blanked.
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
                                String v1 = System.getProperty("line.separator");
                                if (itemResult.getSongTitle().length() > 0) 
                                    trackInfoTitle = item.title + v1 + v1 + itemResult.getSongTitle();
                                else
                                    trackInfoTitle = item.title;
                                shortName = (getString(itemResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + v1 + getString(R.string.metadata_current_listeners, ((Object[]) new Object[]{Integer.valueOf(itemResult.currentListeners), Integer.valueOf(itemResult.uniqueListeners)})) + v1 + getString(R.string.metadata_peak_listeners, ((Object[]) new Object[]{Integer.valueOf(itemResult.peakListeners)}))) + v1 + getString(R.string.metadata_max_listeners, 
                                    ((Object[]) new Object[]{Integer.valueOf(itemResult.maxListeners)})) + v1 + getString(R.string.metadata_bitrate, ((Object[]) new Object[]{Integer.valueOf(itemResult.bitrate)}));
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
                        // Duration 1 equals Toast.LENGTH_LONG.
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

        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String v0 = intent.getAction();
                // playlistMatched is worked out before this.playlist is replaced. It is false when
                // there is no service or the service holds a playlist with another id. It is true
                // when the service has no playlist or one with the same id. The later audioService
                // dereference relies on false whenever audioService is null.
                boolean playlistMatched = true;
                if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(v0)) {
                    if ((Audio488407.this.audioService == null) || ((Audio488407.this.audioService.getPlaylist() != null) && !Audio488407.this.audioService.getPlaylist().isSameAs(Audio488407.this.playlist))) {
                        playlistMatched = false;
                    }

                    // The stored shuffle and repeat modes are read before the swap, so the
                    // incoming playlist takes on the user's settings instead of its own.
                    Playlist.RepeatMode wasRepeatMode = Audio488407.this.loadRepeatMode();
                    Playlist.ShuffleMode wasShuffleMode = Audio488407.this.loadShuffleMode();
                    Playlist v3 = Audio488407_PlaylistManager.getLoadedPlaylist();
                    if (v3 != null) {
                        Audio488407.this.playlist = v3;
                        Audio488407.this.playlist.repeatMode = wasRepeatMode;
                        Audio488407.this.playlist.shuffleMode = wasShuffleMode;
                        Audio488407.this.syncPlaylistWithService(Audio488407.this.playlist);
                        Audio488407.this.refreshPlaylistAdapter();
                        Audio488407.this.updateShuffleIcon(Audio488407.this.loadShuffleMode());
                        Audio488407.this.updateRepeatIcon(Audio488407.this.loadRepeatMode());
                        // A loaded playlist is written back at once. The EXPANDED branch below
                        // does not save here.
                        Audio488407.this.savePlaylist();
                        if (playlistMatched) {
                            Audio488407.this.audioService.setPlaylist(Audio488407.this.playlist);
                            Audio488407.this.audioService.startPosition = 0;
                        }

                        Audio488407.this.refreshControls();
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
                else if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(v0)) {
                    Audio488407.this.expandPlaylist();
                }
                else {
                    if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(v0)) {
                        if ((Audio488407.this.audioService == null) || ((Audio488407.this.audioService.getPlaylist() != null) && !Audio488407.this.audioService.getPlaylist().isSameAs(Audio488407.this.playlist))) {
                            playlistMatched = false;
                        }

                        Playlist.RepeatMode wasRepeatMode = Audio488407.this.loadRepeatMode();
                        Playlist.ShuffleMode wasShuffleMode = Audio488407.this.loadShuffleMode();
                        Playlist v3 = Audio488407_PlaylistManager.getLoadedPlaylist();
                        if (v3 != null) {
                            Audio488407.this.playlist = v3;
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

                        Audio488407.this.stopRefreshAnimation();
                    }
                    else if ("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(v0) ||
                            !"com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.broadcast.ERROR".equals(v0)) {
                    }
                    else {
                        String v0_1 = intent.getStringExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.STATUS");
                        if (v0_1 != null) {
                            // Only an expansion error stops the refresh spinner. Load and save
                            // errors change nothing here.
                            switch(PlaylistStatus.valueOf(v0_1)) {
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
         * The adapter is created once and only gets the new playlist after that. The saved scroll
         * row is then restored.
         */
        private void refreshPlaylistAdapter() {
            if (this.recyclerView == null) {
                return;
            }

            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio488407));
            } else {
                AudioListAdapter v0_1 = (AudioListAdapter) this.recyclerView.getAdapter();
                if (v0_1 != null) {
                    v0_1.setPlaylist(this.playlist);
                }

            }
            this.startCacheSync();

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // Auto-play runs only when the service is stopped, or paused on another playlist,
                // so returning to the screen doesn't interrupt current playback. The requested
                // track is cleared either way.
                if (this.autoPlayTrack >= 0) {
                    boolean currentPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylistPlaying)) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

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

        /**
         * The playlist is placed in the manager's static slot before the SAVE service starts,
         * because the service picks it up from there.
         */
        private void savePlaylist() {
            Intent v0 = new Intent("com.almedor.raydiamond_tetema.Audio488407.PlaylistManager.action.SAVE", null, this, Audio488407_PlaylistManager.class);
            v0.putExtra("com.almedor.raydiamond_tetema.PlaylistManager.extra.FILENAME", "Audio488407_playlist.json");
            Audio488407_PlaylistManager.setLoadedPlaylist(this.playlist);
            this.startService(v0);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        /**
         * Without a menu item yet, the flag is kept, and onCreateOptionsMenu starts the animation
         * once the item exists.
         */
        private void startRefreshAnimation() {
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

            this.refreshAnimating = false;
        }

        /**
         * The blinking label is left visible. This is skipped when the view hasn't been looked up
         * yet.
         */
        private void stopBlinking() {
            if ((this.blinkTimer != null) && (this.timeCurrentView != null)) {
                this.blinkTimer.stop();
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Broadcasts are ignored unless the service holds this playlist, so another playlist's
         * playback never changes these controls.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Audio488407.this.isCurrentPlaylistPlaying()) {
                    if ("com.almedor.raydiamond_tetema.broadcast.STATE_CHANGED".equals(action)) {
                        String stateName = intent.getStringExtra("com.almedor.raydiamond_tetema.extra.STATE");
                        intent.getIntExtra("com.almedor.raydiamond_tetema.extra.PLAYER_TYPE", 0);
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
                                // Stopping clears the title, but a "no track" title is left as it
                                // is.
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

                        RecyclerView.Adapter v0 = Audio488407.this.recyclerView.getAdapter();
                        if (v0 != null) {
                            v0.notifyDataSetChanged();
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
                            // Now-playing text that arrives after the service stopped is blanked,
                            // unless the title already reads "no track". Empty text becomes "no
                            // track".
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
            if (this.cacheService != null) {
                if (this.cacheSyncTask != null) {
                    this.cacheSyncTask.cancel(true);
                }
                this.cacheSyncTask = new CacheSyncTask();
                this.cacheSyncTask.activity = this;
                this.cacheSyncTask.execute();
            }
        }

        final class CacheSyncTask extends AsyncTask<Object, Void, Object>
        {
            Audio488407 activity;

            @Override
            protected final void onCancelled() {
            }

            /**
             * Reconciles each playlist item's cache entry with the files on disk and with the
             * service's playback state. It runs on a background thread and reads the activity's
             * fields directly. Cancellation is checked before every item, so a cancel in onStop
             * stops the loop at the next track. The result is true when any entry changed, which
             * tells onPostExecute to redraw the list.
             */
            @Override
            protected final Object doInBackground(Object[] arg13) {
                Playlist currentPlaylist = this.activity.playlist;
                boolean v8 = false;
                if (currentPlaylist != null && this.activity.cacheService != null) {
                    boolean v7 = CachePrefs.isEnabled();
                    boolean v6 = CachePrefs.isAutoDownloadEnabled();
                    if (this.activity.audioService != null) {
                        boolean v1 = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                        AudioItem v5 = v1 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                        int v2 = this.activity.playlist.size();
                        for (int v0 = 0; (v0 < v2) && (!isCancelled()); v0++) {
                            AudioItem v3 = this.activity.playlist.getItem(v0);
                            if (v3 != null) {
                                String v9 = v3.uri;
                                boolean v10 = v3.matches(v5);
                                if (this.activity.cacheService.isTracked(v9)) {
                                    CacheItem v11 = this.activity.cacheService.getItem(v9);
                                    if (v11.finished) {
                                        // A track marked cached loses that mark when caching is
                                        // off or its file is gone.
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
                                    // Queued entries are handed back to the download queue only
                                    // while queuing is enabled, and never for live streams or
                                    // items that can't be downloaded.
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

                                // The service's current track is stamped with its live state:
                                // STREAMING or PLAYING while playing, PAUSED when paused. In any
                                // other state the entry is left as it is.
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
                return new Boolean(v8);
            }

            @Override
            protected final void onPostExecute(Object result) {
                Boolean changed = (Boolean)result;
                // The list is redrawn only when the task wasn't cancelled and at least one entry
                // changed.
                if (!this.isCancelled() && changed && (this.activity.recyclerView != null)) {
                    RecyclerView.Adapter v0 = this.activity.recyclerView.getAdapter();
                    if (v0 != null) {
                        v0.notifyDataSetChanged();
                    }
                }
            }
        }
}
