/*
 * Plays one playlist track at a time on a fresh MediaPlayer per track, prepared asynchronously.
 * Start commands are dispatched in onStartCommand to play, pause, stop, next and previous; play
 * builds the player, onPrepared starts it if the state is still Preparing, onCompletion advances
 * through the playlist and errors end in fail. Every state change goes through setState, which
 * mirrors it into the playlist, moves the service in or out of the foreground and broadcasts it.
 * Loaded playlists arrive through the static hand-overs, which post to the main thread so handOver
 * and setPlaylist can resolve a PLAY that waited for them.
 */
package com.almedor.raydiamond_tetema;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. Screens start it with the action getters'
 * strings and bind to it with any intent; it reports through local broadcasts.
 * Fields the cache tasks read from their worker threads are volatile; the MediaPlayer itself is
 * only touched on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, extra and broadcast name; senders and receivers elsewhere must build
     * the same strings.
     */
    private static final String P = "com.almedor.raydiamond_tetema.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 488400;

    /** The running instance, for the static hand-overs from the PlaylistManagers. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms. */
    public int startPosition;

    /**
     * Null between releasePlayer and the next play; state Playing is only reached after a player
     * was started, so pause can call it without a null check.
     */
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; the position, duration and seek
     * methods check it before touching the player.
     */
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    /** A PLAY is waiting for the playlist pendingPlaylistId (any when null) to arrive. */
    private boolean autoPlay;
    /**
     * Together with pendingIndex, kept while autoPlay waits; pendingIndex -1 means the playlist's
     * current index, or 0.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set after the channel exists so the static hand-overs find a ready service; onDestroy
        // clears it first so hand-overs started later are dropped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // One read of the volatile field, so the checks and the play call below work on the same
        // playlist.
        Playlist list = this.playlist;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when the playlist reports it moved; at the end of the list nothing
            // changes.
            if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
                play(list.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (list != null && list.previous()) {
                play(list.getCurrentIndex());
            }
        }
        // The service is not recreated with a null intent after being killed.
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX picks the track; the paused track (or no index while paused) resumes. A PLAY
     * for a playlist the service does not hold fires its PLAYLIST_LOAD_INTENT and waits for
     * onPlaylistLoaded.
     */
    private void onPlay(Intent intent) {
        // -1 means the intent names no track.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
        String id = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
        Playlist list = this.playlist;
        // Loading starts only when a load intent came and the held playlist is missing or has
        // another id; with a held playlist "a", a PLAY for "b" waits, while a PLAY without an id
        // plays on "a".
        if (loadIntent != null && (list == null || id != null && !id.equals(list.id))) {
            this.autoPlay = true;
            this.pendingPlaylistId = id;
            this.pendingIndex = index;
            try {
                // The loaded playlist comes back through onPlaylistLoaded, handOver and
                // setPlaylist, which plays pendingIndex.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will never deliver, so nothing is left waiting.
                this.autoPlay = false;
            }
        } else if (this.state == PlaybackState.Paused && list != null
                && (index < 0 || index == list.getCurrentIndex() && list.getItem(index) == this.currentItem)) {
            // Resumes when no track is named, or the named one is current and still the same
            // object as the paused item, so a replaced playlist at the same index starts anew.
            resume();
        } else if (list != null) {
            // Without an index the current track plays; a current index of -1 becomes 0 through
            // max.
            play(index >= 0 ? index : Math.max(list.getCurrentIndex(), 0));
        }
    }

    private void play(int index) {
        Playlist list = this.playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        // An index out of range or a missing playlist stops playback instead of failing.
        if (item == null) {
            stop();
            return;
        }
        // Set before preparing, so the playlist points at the chosen track even if preparation
        // fails.
        list.setCurrentIndex(index);
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        this.currentItem = item;
        // Live streams report no duration; getDuration reads this flag.
        this.streaming = item.type.isLiveStream();
        this.nowPlayingText = item.title != null ? item.title : "";
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks live under the playlist's folder; the descriptor can be closed
                // right after setDataSource because the player does not need it once the call
                // returns.
                AssetFileDescriptor fd = getAssets().openFd(list.folder + "/" + item.uri);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                this.player.setDataSource(cachedPathOr(item));
            }
            // Returns at once; onPrepared or onError follows later on the main thread, where the
            // player was created.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failure here sends ERROR and the Stopped state instead of TRACK_CHANGED.
            fail(item);
            return;
        }
        // Receivers get the new track and its title before the Preparing state.
        send(new Intent(P + "broadcast.TRACK_CHANGED"));
        send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", this.nowPlayingText));
        setState(PlaybackState.Preparing);
    }

    /** The downloaded copy of a remote track when the shared cache has one, else its URL. */
    private static String cachedPathOr(AudioItem item) {
        // Only remote tracks are looked up in the cache; other uris go to the player unchanged.
        AudioCacheMap map = item.isRemote() ? AudioCacheService.getCacheMap("audio_cache.dat") : null;
        return map != null && map.isCached(item.uri) ? map.getFilePath(item.uri) : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // startPosition is not reset here, so each later prepared track also starts there until it
        // is changed.
        if (this.startPosition > 0) {
            mp.seekTo(this.startPosition);
        }
        // A pause during preparation left the state at Paused, so the track stays still until
        // resume calls start.
        if (this.state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = this.playlist;
        // The playlist decides the next track for an automatic advance; when it reports none,
        // playback stops and the notification goes.
        if (list != null && list.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(this.currentItem);
        // true marks the error handled, so MediaPlayer does not also call onCompletion and skip to
        // the next track.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        // The error text replaces the title, so getNowPlayingText shows it until the next track
        // plays.
        this.nowPlayingText = getString(R.string.unable_to_play,
                item != null && item.title != null ? item.title : getString(R.string.track_has_no_title));
        setState(PlaybackState.Stopped);
        send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", this.nowPlayingText));
    }

    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        } else if (this.state == PlaybackState.Preparing) {
            // No player call yet: onPrepared sees Paused and does not start.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (this.prepared) {
            this.player.start();
            setState(PlaybackState.Playing);
        } else {
            // Not prepared yet, so going back to Preparing lets onPrepared start the track when it
            // is ready.
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        // Avoids a second STATE_CHANGED broadcast and notification removal when already stopped.
        if (this.state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        // Cleared before release, so the getters stop using the player before it goes.
        this.prepared = false;
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        Playlist list = this.playlist;
        if (list != null) {
            // Screens holding the playlist read the state from it without asking the service.
            list.playerState = newState;
        }
        // The service stays in the foreground only while preparing or playing; pause and stop
        // remove the notification.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        // The state travels as its enum name, so receivers parse it with PlaybackState.valueOf.
        send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        Playlist list = this.playlist;
        if (list != null && list.ownerClassName != null) {
            // A tap opens the screen that owns the playlist by class name; SINGLE_TOP reuses it
            // when it is on top, and the extra tells it where it was opened from.
            Intent open = new Intent().setClassName(this, list.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
            // replaced on each rebuild.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void send(Intent intent) {
        // Receivers whose filters list CATEGORY_DEFAULT match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Called on a PlaylistManager worker thread once a playlist is loaded. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOverLater(loaded, true);
    }

    /** Called on a PlaylistManager worker thread with the expanded playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOverLater(expanded, false);
    }

    private static void handOverLater(final Playlist list, final boolean playable) {
        // Read once on the worker thread; with no running service or no playlist the hand-over is
        // dropped.
        final AudioService service = instance;
        if (service != null && list != null) {
            // Posted to the main looper so handOver, and any play it starts, run on the thread
            // that owns the MediaPlayer.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.handOver(list, playable);
                }
            });
        }
    }

    /**
     * A waiting PLAY takes the playlist it asked for, and starts on it unless it comes from an
     * expansion: the screen then hands over the expanded playlist, which starts it.
     * Otherwise the playlist is only taken when the service has none, or is stopped on one with
     * the same id.
     */
    private void handOver(Playlist list, boolean playable) {
        // For example with a PLAY waiting for "b", a loaded "b" is taken and played, while an
        // expanded "b" is only held and autoPlay stays set until the screen's setPlaylist starts
        // it.
        if (this.autoPlay && (this.pendingPlaylistId == null || this.pendingPlaylistId.equals(list.id))) {
            if (playable) {
                setPlaylist(list);
            } else {
                this.playlist = list;
            }
        } else if (this.playlist == null || this.state == PlaybackState.Stopped && list.isSameAs(this.playlist)) {
            this.playlist = list;
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** Takes the playlist; a PLAY waiting for this playlist starts now. */
    public void setPlaylist(Playlist list) {
        this.playlist = list;
        // autoPlay is cleared before play, so a later hand-over of the same playlist does not
        // restart the track.
        if (this.autoPlay && list != null && (this.pendingPlaylistId == null || this.pendingPlaylistId.equals(list.id))) {
            this.autoPlay = false;
            play(this.pendingIndex >= 0 ? this.pendingIndex : Math.max(list.getCurrentIndex(), 0));
        }
    }

    /** false drops a PLAY that is waiting for its playlist to load. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public boolean isReady() {
        return this.prepared;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = this.playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = this.playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = this.playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        // Reads the player only while prepared, so it never touches a released or unprepared
        // player.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        // For example a live stream reports -1 even when prepared, as the player has no fixed
        // length for it.
        return this.prepared && !this.streaming ? this.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** True while the current track is a live stream. */
    public boolean isStreaming() {
        return this.streaming;
    }

    public void seekTo(int position) {
        if (this.prepared) {
            // Ignored with no broadcast until the track is prepared.
            this.player.seekTo(position);
            send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    /** The track last played (may be null). */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** The track's title, or the error text after a failure. */
    public String getNowPlayingText() {
        return this.nowPlayingText;
    }
}
