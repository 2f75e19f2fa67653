/*
 * Shows one playlist of audio tracks in a RecyclerView above play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService while AudioCacheService
 * tracks downloads. onCreate builds the playlist from resource arrays or asks
 * Audio618719_PlaylistManager to load a saved copy. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of that. When the player connects, the
 * activity and the service settle on one playlist and any autoplay request runs; the receivers
 * then keep the seek bar, times, title and buttons in step. Shuffle and repeat modes persist in
 * shared preferences, and track details appear in managed dialogs filled by background lookup
 * tasks.
 */
package com.fennorex.robynrihanna.music;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.Resources;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for every control button wired in onCreate and as both
 * PlaylistAdapter callbacks, so a row tap reaches onItemClick and a row long-press builds its menu
 * in onItemContextMenu.
 */
public class Audio618719 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    // Parent activity class names helper
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean isEnabled = true;
    /**
     * Tint for the player buttons, title and time texts. applyThemeColors replaces it, from the
     * toolbar theme when given -1 and otherwise with the given colour, and the shuffle and repeat
     * indicators use it to show that a mode is on.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors resolves
     * it from the toolbar theme and falls back to normalColor.
     */
    private int accentColor = -536870913;
    /**
     * Index of this class's name in R.array.activity_000_classes, found once in onCreate; it stays
     * INVALID_POSITION when the class is not listed. ActivityNames.getTitle uses it for the
     * fallback share text.
     */
    int classIndex = AdapterView.INVALID_POSITION;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with R.string.no_track to decide whether a newer title may replace it, and it
     * survives recreation under STATE_STATUS_TEXT.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by playerConnection and set to null only in onDestroy, so it keeps its last value after
     * a disconnect or the unbind in onStop. Callers guard it with a null check or with
     * isCurrentPlaylistPlaying, which requires it.
     */
    private AudioService audioService;
    private CacheHolder pendingCacheHolder;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it and sets it back to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play the first track once a playlist and a service are both present; onCreate
     * clears it and both autoplay sites clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from a bindService call until onStop unbinds, so onStart does not bind again while a
     * connection is still pending; onStop unbinds when either this or playerBound is set.
     */
    private boolean playerBinding = false;
    /**
     * Receives the AudioService binding started in onStart or in playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reads the service through the binder's serviceRef, then makes the activity and the
        // service agree on one playlist and runs any waiting autoplay. The player UI is refreshed
        // first and the mode indicators last, after the service has its playlist.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            playerBound = true;
            updatePlaybackUi();
            // A paused track of this playlist makes the current-time text blink, as the Paused
            // broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startProgressBlink();
                }
            }
            // Nothing is synchronised until both sides exist; while the playlist is still loading,
            // refreshPlaylistView handles the autoplay flags later instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one is adopted, so the activity,
                // adapter and service share one instance and the service's current index and state
                // show in the list. An empty or missing one is replaced by this activity's
                // playlist, and a non-empty playlist from elsewhere is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex goes back to 0 and autostart is switched off both when the
                        // service's playlist is adopted here and when it is replaced below, as in
                        // playTrackAt.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over the request to play track 0, and
                // both are cleared so a later reconnect does not replay them. Example:
                // AutoPlayTrack 3 plays position 3 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the
            // saved preferences over the playlist's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            playerBound = false;
        }
    };
    /**
     * onStart sets this true as soon as it calls bindService, before the connection arrives, so it
     * means a binding exists or is pending; onStop unbinds on it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Receives the AudioCacheService binding made in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Makes audio_cache.dat the service's active cache, saving any other named cache first,
        // queues a merge of this activity's own cache file when one exists, and then starts a
        // CacheSyncTask to reconcile the cache entries with the playlist.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            if ("audio_cache.dat".length() > 0) {
                // Three cases: a current cache with no name is switched with the flag true; a
                // cache under another name is registered and saved under that name before
                // switching with false; no cache at all is switched with false. A cache already
                // named audio_cache.dat is left as it is.
                if (audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentCacheName)) {
                        if (audioCacheService.currentCacheName == null || audioCacheService.currentCacheName.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentCacheName, audioCacheService.currentCache);
                            audioCacheService.saveCache(audioCacheService.currentCacheName);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }
            if ("Audio618719_cache.dat".length() > 0) {
                // Runs only when AudioCacheService.isNotFound reports the file as present and it
                // is not already the active cache; AudioCacheLoader is then started on the
                // service's context with the file name and MERGE_AND_DELETE set true.
                if (!AudioCacheService.isNotFound(audioCacheService, "Audio618719_cache.dat")) {
                    if (!"Audio618719_cache.dat".equals(audioCacheService.currentCacheName)) {
                        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.fennorex.robynrihanna.music.extra.FILENAME", "Audio618719_cache.dat");
                        intent.putExtra("com.fennorex.robynrihanna.music.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }
            }
            // A new task per connection; its activity field must be set before execute because
            // doInBackground reads everything through it. The reference is kept so onStop can
            // cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio618719.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and pendingCacheHolder; audioCacheService itself keeps its last
        // value.
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            pendingCacheHolder = null;
        }
    };
    /**
     * Views looked up lazily by the setters below and cached; seekBar and trackTitleView are
     * dropped in onStop and looked up again on next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrackAt
     * binds again when it is false.
     */
    private boolean playerBound = false;
    /**
     * Feature switches, all true here. They decide which entries onItemContextMenu adds and
     * whether the matching context actions run, and shareMenuEnabled decides whether
     * onCreateOptionsMenu keeps the share item; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink applies; each blink flips it.
     */
    private boolean progressVisible = false;
    /**
     * Blinks the current-time text while playback is paused. Each run applies progressVisible and
     * then flips it, so successive runs alternate visible and invisible; startProgressBlink posts
     * it, and showTrackTitle restarts it and forces the text visible.
     */
    private DelayedHider progressBlinker = new DelayedHider(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });
    /**
     * Polls the service once a second and writes the position to the seek bar and current-time
     * text. It reposts itself only while isPlaying is true, so the chain ends by itself on pause
     * or stop; updatePlaybackUi starts it. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int secs = audioService.getPosition();
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        setCurrentTimeText(TimeFormatter.formatMillis(secs));
                    } else {
                        seekBar.setProgress(secs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Root of the inflated track-info dialog layout; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and reapplied after
     * the description is set; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track-info dialog; they are saved and restored with the instance state
     * so a recreated activity can refill the same dialog. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the lookup, and saved as a Parcelable so a recreated
     * activity starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    ProgressUpdater trackInfoTask;
    /**
     * URL of the last live item whose lookup returned no track; isNewHtml then skips a new lookup
     * for the same URL and only the item's own fields are shown. A successful lookup clears it.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity on the main thread; used to post dialog work out of
     * onPrepareDialog and out of lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu shows it then. Saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it once a saved playlist
     * exists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be up; cleared by its OK button and by cancelling,
     * saved across recreation, and a true value makes onCreate request the saved playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. Loaded or expanded playlists replace it, and onServiceConnected
     * can swap in the service's own instance.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * True when a saved playlist exists. It makes onCreate load from the playlist manager, onStop
     * save through it, and onRestart reload or expand.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private int lastRotation = -1;
    /**
     * Keys in the PREFS_FILE preferences holding the enum names of the shuffle and repeat modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the instance-state Bundle; values are stored under these exact strings, so renaming
     * one drops whatever was saved under the old key.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ICON = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own getPreferences file, written by saveListState; LIST_INDEX_PREF is
     * read back by restoreListScroll.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Context-menu group ids. Each entry's item id is the track position and its group picks the
     * action in onContextItemSelected; the ringtone groups 1 to 3 also serve as runtime-permission
     * request codes.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CHOOSE_RINGTONE = 1;
    private static final int CONTEXT_MENU_CHOOSE_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_CHOOSE_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;
    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Name of the shared-preferences file that holds the shuffle and repeat modes.
     */
    private static final String PREFS_FILE = "com.exampledev.robynrihanna.music.AudioActivity";
    /**
     * 86400000 ms is 24 hours; the maximum playlist age sent with load requests from onRestart,
     * and from onCreate unless a track-info dialog forces 0.
     */
    private static final int PLAYLIST_EXPANDABLE_THRESHOLD_MILLISECS = 86400000;
    /**
     * Request code for the system write-settings screen, kept apart from the ringtone group ids
     * used as permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace its text rather than queueing
     * new messages.
     */
    private Toast toast = null;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Ringtone action group and track position waiting for a permission, or -1 for none. Both are
     * set before any permission prompt and reset to -1 once the action runs, is denied or is
     * cancelled.
     */
    private int pendingRequestGroup = -1;
    private int pendingRequestIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows AudioService broadcasts. Each action is ignored unless the service holds this
     * activity's playlist, so a service playing another playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.exampledev.robynrihanna.music.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.exampledev.robynrihanna.music.extra.STATE");
                    // valueOf needs the exact enum name; a null or unknown state string throws
                    // here.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the pause button at once, takes the title from the
                        // service and resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            showTrackTitle();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // seekBar may have been dropped in onStop, so it is looked up again. The
                        // title is blanked unless it already shows the no_track text; a null
                        // statusText leaves the title as it is.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showTrackTitle();
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track))) {
                                    break;
                                } else {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // updatePlaybackUi sets the seek bar range and total time for the new
                        // track and starts the once-a-second position polling.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            showTrackTitle();
                            break;
                        // Only the buttons change; the position text keeps its value and starts
                        // blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startProgressBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so each row's per-track state
                    // follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // The extra defaults to 0 and is shown in the same units as getPosition.
                    if ("com.exampledev.robynrihanna.music.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int secs = intent.getIntExtra("com.exampledev.robynrihanna.music.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(secs);
                            setCurrentTimeText(TimeFormatter.formatMillis(secs));
                        }
                    } else {
                        if ("com.exampledev.robynrihanna.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String text = intent.getStringExtra("com.exampledev.robynrihanna.music.extra.NOW_PLAYING_TEXT");
                            // An empty or missing text becomes the no_track string. While the
                            // service is stopped, a real text is blanked unless the title already
                            // shows no_track. Example: stopped, title "Song A", new text "Song B"
                            // gives an empty title.
                            if (text == null || text.length() == 0) {
                                text = getString(R.string.no_track);
                            } else {
                                if (audioService != null) {
                                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                            text = "";
                                        }
                                    }
                                }
                            }
                            setTrackTitle(text);
                        } else {
                            // TRACK_CHANGED takes no action; ERROR shows its message in the title
                            // line when the message is not null.
                            if (!"com.exampledev.robynrihanna.music.broadcast.TRACK_CHANGED".equals(action)) {
                                if ("com.exampledev.robynrihanna.music.broadcast.ERROR".equals(action)) {
                                    String message = intent.getStringExtra("com.exampledev.robynrihanna.music.extra.ERROR_MESSAGE");
                                    if (message != null) {
                                        setTrackTitle(message);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the playlist manager service: a loaded or expanded playlist replaces the current
     * one, a missing saved playlist starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when a service exists and holds either
                // no playlist or one matching the current playlist, in which case the new playlist
                // is also handed to the service below.
                boolean isCurrentPlaylistPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentPlaylistPlaying = false;
                }
                // The modes come from getRepeatMode and getShuffleMode, which read the saved
                // preferences first, and overwrite what the loaded file holds, so the user's
                // choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio618719_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new playlist to the service while keeping the index of the track
                    // it is playing; see syncServicePlaylist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with the modes applied, is written back through the
                    // manager; the EXPANDED branch has no such call, and expandPlaylist sets
                    // SAVE_AFTER_EXPANDING on its request.
                    savePlaylist();

                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // Checked again after the replacement, now with isCurrentPlaylistPlaying, to
                    // resume the pause blink.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startProgressBlink();
                    }
                }
            } else {
                if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist could be loaded, so one is built from the resource arrays
                    // through expandPlaylist.
                    expandPlaylist();
                } else {
                    // Same replacement as for a loaded playlist but without saving; the refresh
                    // spinner is hidden whether or not a playlist came back.
                    if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isCurrentPlaylistPlaying = true;
                        if (audioService == null
                                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                            isCurrentPlaylistPlaying = false;
                        }
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loadedPlaylist = Audio618719_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (isCurrentPlaylistPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        hideRefreshMenu();
                    } else if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        // nothing to do once the playlist is saved
                    } else if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING
                        // changes anything here, by hiding the spinner, and other statuses leave
                        // it as it is.
                        String statusString = intent.getStringExtra("com.example.robynrihanna.music.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    hideRefreshMenu();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on storage and
     * with the player's state. doInBackground runs off the main thread and reads the activity's
     * fields and services through activity; it returns whether anything changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio618719 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Storage counts as available when mounted read-write or read-only, since only the
            // existence of cached files is checked here.
            boolean storageAvailable = true;

            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageAvailable = false;
                }
                // Wi-Fi state is read once per run and decides whether queued items start
                // downloading.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    AudioItem currentItem;

                    // The current item only counts when the service holds this playlist; otherwise
                    // AudioItem.empty() is compared instead.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop after the item in progress.
                    int i = 0, size = activity.playlist.size();
                    while (true) {
                        if (i >= size || isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = false;
                            // An item is the current one when both URLs are present and their
                            // normalized forms match ignoring case; a null URL on either side
                            // never matches.
                            if (currentItem != null) {
                                if (item.url != null) {
                                    if (currentItem.url != null) {
                                        final String itemUri = AudioItem.normalizeUri(item.url);
                                        final String currentItemUri = AudioItem.normalizeUri(currentItem.url);
                                        isCurrentItem = itemUri.equalsIgnoreCase(currentItemUri);
                                    }
                                }
                            }

                            // Pinning rules for tracked URIs: a pinned entry whose file is gone,
                            // or whose storage is unavailable, is unpinned; an unpinned DOWNLOADED
                            // entry is pinned when its file exists and reset to NONE when it does
                            // not. Example: DOWNLOADED, unpinned, file present becomes pinned;
                            // after the file is deleted it becomes NONE.
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!storageAvailable || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // On Wi-Fi a QUEUED, downloadable, non-live item is handed to
                                // downloadItem.
                                if (wifiConnected && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current item becomes STOPPED.
                                    if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                        if (!samePlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                            }
                            // Runs whether or not the URI was tracked above: the current item is
                            // marked STREAMING or PLAYING while the service plays, PAUSED while it
                            // is paused, and left alone in any other state.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int i = 0, size = activity.playlist.size();
                    while (true) {
                        if (i >= size || isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!storageAvailable || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            // Boxed to Boolean and read back in onPostExecute.
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when a status changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it holds this playlist and otherwise just move the list's
     * selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first gives the service this activity's playlist, so pressing it switches the
            // service to this list, and then starts the track at the playlist's current index, or
            // 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.exampledev.robynrihanna.music.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.exampledev.robynrihanna.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        // When the service is on another playlist or unbound, only the local
                        // current index moves, so the next Play starts from there.
                        if (id == R.id.prev) {
                            if (isCurrentPlaylistPlaying()) {
                                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.skipPrevious();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isCurrentPlaylistPlaying()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for
                                // the new state.
                                if (id == R.id.indicator_shuffle) {
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF, with a toast naming each new mode.
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = getRepeatMode();

                                        switch (mode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a URL that differs from the last one whose lookup failed; a null URL gives false
     * and so takes the same path as a known failure.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Only a writable mount counts here, unlike CacheSyncTask, which also accepts read-only media.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The named preferences file PREFS_FILE, as opposed to the per-activity getPreferences file
     * used for list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its display name for the messages in setRingtoneOfType; any
     * other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * From API 23 on, Settings.System.canWrite reports whether the user has granted write-settings
     * access; earlier versions return true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Tests only that the service holds a playlist matching this one; the service may still be
     * stopped or paused.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Posts the blink once; the running flag keeps repeated calls from posting it twice.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.runnable, progressBlinker.delayMillis);
                progressBlinker.running = true;
            }
        }
    }

    /**
     * The playlist is stored as the manager's current playlist before the SAVE request starts, so
     * the service finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.SAVE", null, this, Audio618719_PlaylistManager.class);
        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME", "Audio618719_playlist.json");

        Audio618719_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service nothing happens; a service holding no playlist gets the new one
        // directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                Playlist shown = playlist;
                boolean same = true;
                // shown is the activity's playlist field, which the receivers assign the new
                // playlist to just before calling here, so this compares the service's playlist
                // with the new one field by field. When every field matches, or both are the same
                // object, the current index is left untouched.
                if (shown != current) {
                    if (shown instanceof Playlist) {
                        if (!EqualsUtil.equal(current.name, shown.name) || !EqualsUtil.equal(current.key, shown.key)
                                || !EqualsUtil.equal(current.className, shown.className) || !EqualsUtil.equal(current.audioFolder, shown.audioFolder)
                                || !EqualsUtil.equal(current.shuffleMode, shown.shuffleMode) || !EqualsUtil.equal(current.playlistMode, shown.playlistMode)
                                || !EqualsUtil.equal(current.repeatMode, shown.repeatMode) || !EqualsUtil.equal(current.source, shown.source)
                                || !EqualsUtil.equal(current.items, shown.items) || !EqualsUtil.equal(current.shuffledOrder, shown.shuffledOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playlist that does not match the new one stays in place and
                    // nothing is handed over.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the playing item;
                    // otherwise the playing item is searched for in the new items, first by equals
                    // and then by URL ignoring case. Example: playing URL "Song.mp3", new items
                    // "intro.mp3" and "song.mp3", no equals match: the URL pass gives index 1.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.sameItem(current.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        index = -1;
                        if (playing != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (playing.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                            if (index == -1 && playing.url != null) {
                                for (int n = 0; n < size; n++) {
                                    if (playing.url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A -1 from a failed search, or an index beyond the new list, leaves the new
                    // playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist; saveListState later
                // stores it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The saved preference comes first; the playlist's mode, then the service's, then OFF are used
     * only when that read gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key reads as OFF; a stored string that is not a RepeatMode name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Same as readSavedRepeatMode, with SEQUENTIAL as the default under PREF_PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted accentColor; SHUFFLE keeps the current icon and
     * tints it normalColor. Both end with an SRC_IN filter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, then redraws the indicator, saves the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service reuses the activity's shuffled order when the sizes agree or the service
            // list is empty, so both play the same order; otherwise it shuffles on its own.
            // Example: a 10-entry order and 10 service items are copied; 12 service items lead to
            // servicePlaylist.shuffle().
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null && playlist.shuffledOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffledOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledOrder = new ArrayList<>(playlist.shuffledOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes the file before returning, unlike apply.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending tinted normalColor with SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the activity's playlist directly;
     * the indicator, the PREFS_FILE entry and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The Toast is created once with empty text and only its text changes afterwards, so a new
     * message replaces one still on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Selects pos, takes the item from the adapter rather than the playlist, and when there is one
     * sends a PLAY intent for pos after giving the service this playlist. Without an adapter or an
     * audioService nothing plays.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.itemAt(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.exampledev.robynrihanna.music.extra.TRACK_INDEX", pos);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi's title check look it up
                // again and take the title from the service.
                trackTitleView = null;

                // When not bound, the PLAY intent itself is used to bind and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed now.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays. An empty
     * playlist with this activity's key, modes and class name is set as the manager's current one
     * first, the request sets SAVE_AFTER_EXPANDING, and the refresh spinner shows until EXPANDED
     * or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618719_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio618719/playlist_1065413_872899_618719";
        builder.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio618719_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618719_track_files);
        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618719_track_titles);
        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618719_track_descriptions);
        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618719_track_types);
        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME", "Audio618719_playlist.json");
        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the saved
     * scroll, and runs a waiting autoplay when a service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // deal with playlist autoplay
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay runs when the service is active, or paused on another playlist, so a
                // paused track of this playlist is not restarted. autoPlayTrack is cleared either
                // way, so a skipped request is dropped.
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No autoplay request, so the flags are left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, together with the
     * playlist's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt(LIST_INDEX_PREF, firstVisible);
                    if (playlist != null) {
                        prefsEdit.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        prefsEdit.putInt(STATE_CURRENT_TRACK, playlist.currentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; the age goes in MAX_AGE_MILLISECS and the
     * outcome arrives as a PlaylistManagerReceiver broadcast.
     */
    private void schedulePlaylistLoad(long ageMilliSecs) {
        Intent intent = new Intent("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.LOAD", null, this, Audio618719_PlaylistManager.class);
        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME", "Audio618719_playlist.json");
        intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);
        startService(intent);
    }

    /**
     * Puts the progress layout on the refresh item when it exists; before the menu exists only
     * startProgressWhenReady is set, so onCreateOptionsMenu shows it later.
     */
    private void showRefreshMenu() {
        boolean handleStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            handleStart = false;
        }
        startProgressWhenReady = handleStart;
    }

    /**
     * Removes the progress view and drops any waiting request to show it.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh on each call. With the service on this playlist it fills the
     * range, position, times and title, starts polling while playing and installs the seek
     * listener; otherwise it resets every control to the no-track state.
     */
    private void updatePlaybackUi() {
        String formatted;
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, in the same units as
                    // getPosition, so progress maps straight to a playback position.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when no title view is cached, no status
                    // is set yet, or the title shows no_track; otherwise a now-playing text
                    // already received is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int secs = audioService.getPosition();
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        formatted = TimeFormatter.formatMillis(secs);
                    } else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTimeText(formatted);

                    // A duration of -1 shows 0:00.
                    int durationSecs = audioService.getDuration();
                    if (durationSecs != -1) {
                        formatted = TimeFormatter.formatMillis(durationSecs);
                    } else {
                        formatted = "0:00";
                    }
                    setTotalTimeText(formatted);

                    // Each call made while playing posts a new polling round one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A drag seeks the service only when it holds
                // this playlist, but the time text follows the thumb as long as a service is
                // known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // No service, or the service on another playlist: a disabled seek bar, zero times,
                // the play button and the no_track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTitle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up once and skips silently when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Restarts the blinker and forces the time visible, ending a pause blink; nothing happens
     * until currentTimeView has been cached.
     */
    private void showTrackTitle() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.restart();
                currentTimeView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Every entry's item id is the track position and its group id picks the action; a position of
     * -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog starts the
                // lookup.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Ringtone, notification and alarm follow one path: with write-settings access
                // they go on to the storage permission check, otherwise the user is first asked to
                // open the settings screen.
                case CONTEXT_MENU_CHOOSE_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_CHOOSE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_CHOOSE_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_CHOOSE_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_CHOOSE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_CHOOSE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_CHOOSE_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_CHOOSE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_CHOOSE_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Shares describeItem's text, or the listening_to string with the activity title
                // when the item gives nothing.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String str = describeItem(audioItem);
                                str = str.length() == 0 ? getString(R.string.listening_to, ActivityNames.getTitle(this, classIndex)) : str;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, str);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Needs a downloadable, non-live item. The PendingIntent that plays after the
                // download goes straight to the bound cache service, or, when unbound, rides in a
                // DOWNLOAD intent that also starts the service.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int id = IdGenerator.nextId();
                            PendingIntent playIntent = downloadAndAutoPlay(audioItem, position, playlist, id);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.fennorex.robynrihanna.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fennorex.robynrihanna.music.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.fennorex.robynrihanna.music.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fennorex.robynrihanna.music.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same check as above; when unbound, the DOWNLOAD intent carries AUTOPLAY false.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.fennorex.robynrihanna.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennorex.robynrihanna.music.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.fennorex.robynrihanna.music.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadItem(audioItem.url);
                            }
                        }
                    }
                    break;
                // Only a QUEUED or DOWNLOADING entry is cancelled; the CANCEL intent names the
                // URI, the current time and the active cache file.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (audioCacheService.currentCache != null && url != null && url.length() > 0) {
                                CacheItem.CacheItemStatus status = audioCacheService.currentCache.getStatus(url);
                                if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.fennorex.robynrihanna.music.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.fennorex.robynrihanna.music.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.fennorex.robynrihanna.music.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.fennorex.robynrihanna.music.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentCacheName);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Both play the chosen position, starting the service on it or moving it there.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_RESUME:
                    playTrackAt(position);
                    break;
                // Pause and stop act on the service's current track, not on pos; pos only has to
                // be selectable in this playlist, which must be the service's.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // When the service holds this playlist, the player seeks to 0 and the item's saved
                // progress is reset; otherwise only the saved progress is reset, which needs the
                // cache service. The list is redrawn when either ran.
                case CONTEXT_MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean resetPlaylist = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            resetPlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                            resetPlaylist = true;
                        }
                        if (resetPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or starts the service with a
                // DELETE intent when unbound.
                case CONTEXT_MENU_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.fennorex.robynrihanna.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennorex.robynrihanna.music.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // A handled group returns true even when its guard skipped the action.
        return true;
    }

    /**
     * Builds the PendingIntent the cache service fires after the download: a PLAY intent for
     * AudioService with the index, player type 0, playlist key, manager key prefix, title and a
     * nested PendingIntent that loads the saved playlist file.
     */
    private PendingIntent downloadAndAutoPlay(final AudioItem item, int index, Playlist playlist, int jobId) {
        String trackTitle = item.title;
        Intent intent = new Intent("com.exampledev.robynrihanna.music.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.exampledev.robynrihanna.music.extra.TRACK_INDEX", index);
        intent.putExtra("com.exampledev.robynrihanna.music.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            intent.putExtra("com.exampledev.robynrihanna.music.extra.PLAYLIST_ID", playlist.key);
        }
        intent.putExtra("com.exampledev.robynrihanna.music.extra.PLAYLIST_MANAGER_PREFIX", Audio618719_PlaylistManager.getKeyPrefix());

        if (trackTitle != null) {
            if (!trackTitle.isEmpty()) {
                intent.putExtra("com.exampledev.robynrihanna.music.extra.TITLE", trackTitle);
            }
        }
        Intent loadIntent = Audio618719_PlaylistManager.createLoadIntent(this, "Audio618719_playlist.json");
        // Each PendingIntent gets its own request code, a fresh id here and jobId for the outer
        // one. With flags 0 the platform returns an existing matching PendingIntent unchanged, so
        // distinct codes keep each request's extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.exampledev.robynrihanna.music.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return PendingIntent.getService(this, jobId, intent, 0);
    }

    /**
     * Shows share as an action with its icon or removes it, keeps the refresh item only when
     * needRefreshAction is set, and applies a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * found stays true for handled items; false sends the item on to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;
        switch (item.getItemId()) {
            // Scrolls to the current track only when the service holds this playlist and has a
            // track.
            case R.id.goto_current_track:
                if (isCurrentPlaylistPlaying() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // The scroll position is saved before the rebuild so restoreListScroll can return to
            // it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                break;
            // Without a playlist the repeat items count as not handled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    found = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    found = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    found = false;
                }
                break;
            // With a service track, the text is listening_to with its title followed by its URL;
            // otherwise the playlist's current item is described. An empty result falls back to
            // listening_to with the activity title.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        text = describeItem(playlist.currentItem());
                    }
                }

                text = text.length() == 0 ? getString(R.string.listening_to, ActivityNames.getTitle(this, classIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            // The mode is applied and found is then set false, so the base class also receives
            // these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                found = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                found = false;
                break;
            // Stop goes to the service whatever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                found = false;
                break;
        }

        return found || super.onOptionsItemSelected(item);
    }

    /**
     * Builds text like "Title (Album, Artist, Year) url". Any missing part is left out with its
     * comma; with no title, only the URL is used. The result is wrapped in listening_to, and is
     * empty when there is nothing to describe.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                desc = itemTitle;
                // Example: title "Song", artist "Band", no album or year, URL "u" gives "Song
                // (Band) u" before wrapping; with no URL it ends at the closing parenthesis.
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }

                    desc += ")";
                }

                if (item.hasUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    desc = item.url;
                }
            }
        }

        return desc.length() == 0 ? "" : getString(R.string.listening_to, desc);
    }

    /**
     * -1 means derive normalColor from the toolbar theme, and a theme lookup giving 0 keeps the
     * previous colour. accentColor starts as normalColor and is replaced from the theme when one
     * resolves. Buttons and texts get normalColor and the two indicators accentColor, which the
     * indicator methods later adjust per mode.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.toDisplayColor(ThemeUtils.loadThemeStyle(this, themeId));
            }
        } else {
            normalColor = themeColor;
        }

        accentColor = normalColor;

        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.resolveColorWithDefault(ThemeUtils.loadThemeStyle(this, themeResId), normalColor);
        }

        final ImageView play = findViewById(R.id.play);
        final PorterDuff.Mode srcIn = PorterDuff.Mode.SRC_IN;
        if (play != null) {
            play.setColorFilter(normalColor, srcIn);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, srcIn);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }

        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, srcIn);
        }

        final ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, srcIn);
        }

        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, srcIn);
        }

        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, srcIn);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog runs before every showing,
     * so it does the filling and starts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo so a recreated activity does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running lookup and removes the dialog, so the next
                        // showDialog builds a new one; with no task running nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the track-info dialog from the saved fields, or starts the lookup behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The title falls back to track_has_no_title; each other section's heading, rule and
            // text hide when its value is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View groupView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }

                groupView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }
                groupView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }
                groupView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }
                groupView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(TextView.VISIBLE);

                        // The scroll is posted so it runs after the current layout pass, once the
                        // new description is in place.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (groupView != null) {
                        groupView.setVisibility(TextView.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(TextView.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for pendingTrackInfoItem: live items use InfoLoaderTask unless
            // their URL failed last time, assets use AssetInfoTask on an opened descriptor, and
            // others use StreamInfoTask. Results come back through the result processors.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (!isNewHtml(item.url)) {
                        showTrackInfo(item, Track.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;

                    final InfoLoaderTask.InfoResultProcessor resultProcessor = new InfoLoaderTask.InfoResultProcessor() {
                        @Override
                        public void onCancelled(String htmlUrl) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                        @Override
                        public void onPostExecute(String htmlUrl, Track track) {
                            if (track == null) {
                                // remember the address so the same lookup is not tried again
                                lastBadHtml = htmlUrl;
                                showTrackInfo(item, Track.empty());
                                return;
                            }
                            // A found track clears the remembered failure and is shown with its
                            // stream details.
                            lastBadHtml = null;
                            showTrackInfo(item, track);
                        }
                    };

                    InfoLoaderTask infoTask = new InfoLoaderTask(resultProcessor);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{item.url});
                    return;
                }
                pendingTrackInfoItem = item;

                final AssetInfoTask.AudioInfoResultProcessor resultProcessor = new AssetInfoTask.AudioInfoResultProcessor() {
                    @Override
                    public void onCancelled(String uri) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                    @Override
                    public void onPostExecute(String filenameUri, AudioMetaData metaData) {
                        // Missing metadata still shows the item's own title and description.
                        if (metaData == null) {
                            showTrackInfo(item, Track.empty());
                            return;
                        }
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // The metadata title wins when non-empty, else the playlist title; the
                        // shoutcast section is blanked and the description comes from the item.
                        trackInfoTitle = metaData.title != null && metaData.title.length() > 0 ? metaData.title : item.title;
                        trackInfoAlbum = metaData.album;
                        trackInfoArtist = metaData.artist;
                        trackInfoYear = metaData.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(resultProcessor);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        // Asset paths are relative to the playlist's audio folder when one is set.
                        // For example, folder "music" and url "a.mp3" open "music/a.mp3"; a null
                        // or empty folder, or no playlist yet (a restored dialog), opens "a.mp3" as is.
                        String path = playlist != null ? playlist.audioFolder : null;
                        String uri = path != null && !"".equals(path) ? path + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        return;
                    } catch (IOException ex) {
                        // An asset that cannot be opened ends the lookup; the dialog is removed
                        // through the handler, after onPrepareDialog returns.
                        ex.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(resultProcessor);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.url});
                return;
            }
            // No pending item, for example after a cancel, leaves nothing to look up, so the
            // progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state at once and posts the UI steps in order: remove the progress dialog,
     * fill the fields, reset the scroll, mark the dialog as showing, show it.
     */
    private void showTrackInfo(final AudioItem item, final Track track) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a real Track or from the item alone. Artist, album and year are
     * blanked in both cases, so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, Track track) {
        String shoutcast;
        // Track.empty() is recognised by reference. Example: item "Show" and stream name "Radio"
        // give the title "Show", two line breaks, "Radio"; an empty stream name gives just "Show".
        if (track != null && track != Track.empty()) {
            String singleNewline = System.getProperty("line.separator");
            trackInfoTitle = track.getStreamName().length() > 0
                    ? item.title + singleNewline + singleNewline + track.getStreamName() : item.title;
            // Five lines: online or offline by whether onlineStatus is non-zero, current and total
            // listeners, peak, maximum, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(track.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(singleNewline)
                    .append(getString(R.string.metadata_current_listeners, track.currentListeners, track.totalListeners))
                    .append(singleNewline)
                    .append(getString(R.string.metadata_peak_listeners, track.peakListeners))
                    .append(singleNewline)
                    .append(getString(R.string.metadata_max_listeners, track.maxListeners))
                    .append(singleNewline)
                    .append(getString(R.string.metadata_bitrate, track.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The lookup is over once a result is being shown, so nothing is left to cancel.
     */
    void showTrackInfoPanel() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info starts at the top of the dialog's scroll view.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * A status result for item: a success forgets the remembered bad address, and a null track
     * shows only the item's own title and description.
     */
    void onTrackResult(AudioItem item, Track track) {
        if (track != null) {
            lastBadHtml = null;
        }
        showTrackInfo(item, track != null ? track : Track.empty());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618719_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons, finds classIndex, restores dialog and title state,
     * and then gets a playlist: loaded through the manager when a saved one exists, built from
     * resources when not, or left to a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio618719_activity_title);

        // The controls come from a ViewStub given the music_controls layout at runtime.
        final ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // This is default, but here for clarity:
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imgView = findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setOnClickListener(this);
        }
        imgView = findViewById(R.id.next);
        if (imgView != null) {
            imgView.setOnClickListener(this);
        }
        imgView = findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setOnClickListener(this);
        }
        imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Changes in the adapter's content never resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A class name matches when it equals the package name, a dot and an array entry.
        if (classIndex == AdapterView.INVALID_POSITION) {
            String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
            String me = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = AdapterView.INVALID_POSITION;
            for (int ix = 0, size = classNames.length; ix < size; ix++) {
                if (me.equals(prefix + classNames[ix])) {
                    index = ix;
                    break;
                }
            }
            classIndex = index;
        }

        boolean autoStartTrackInfo = false;

        // Restores the dialog, title and menu state; a pending track-info item means its lookup
        // must restart, which also forces a playlist age of 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                autoStartTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SHOWING_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ICON);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // A pending autoplay is not taken from the intent.
        autoPlayPending = false;
        // When the manager is idle, a saved playlist is loaded, with age 0 if a track-info dialog
        // is involved and 24 hours otherwise; without one, the playlist is built from the four
        // resource arrays.
        if (!Audio618719_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedState(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAgeMillisecs = autoStartTrackInfo || showingTrackInfo ? 0 : PLAYLIST_EXPANDABLE_THRESHOLD_MILLISECS;
                schedulePlaylistLoad(maxPlaylistAgeMillisecs);
            } else {
                // audioService is still null in onCreate, so refreshPlaylistView skips its
                // autoplay step and onServiceConnected handles it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio618719/playlist_1065413_872899_618719";
                builder.source = Playlist.PlaylistBuilder.Source.FROM_STATIC_RESOURCES;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio618719_track_files);
                String[] titles = resources.getStringArray(R.array.Audio618719_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio618719_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio618719_track_types);
                builder.addTracks(files, titles, descriptions, types);
                builder.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy: a fresh start only records whether a saved playlist exists, and
            // a running expansion shows the spinner; the result arrives as a broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedState(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio618719_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        // The display rotation at creation is recorded in lastRotation.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * Cancels a running lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A denied or empty result does nothing; the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_CHOOSE_RINGTONE:
                // The request code is the menu group, and pendingRequestIndex holds the track
                // position.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_CHOOSE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_CHOOSE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestGroup = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only for a saved playlist: the manager's last status decides whether to expand again
     * (EXPANDED) or reload with the 24-hour age (SAVED).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus plistStatus = Audio618719_PlaylistManager.getStatus(this);
            if (plistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plistStatus == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(PLAYLIST_EXPANDABLE_THRESHOLD_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog before saving; the other values come from the
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SHOWING_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ICON, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated call does
     * nothing, then draws the player, which with no service yet shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!playerBound) {
            if (!playerBinding) {
                playerBinding = true;
                Intent intent = new Intent("com.exampledev.robynrihanna.music.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.exampledev.robynrihanna.music.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // Marked bound before the connection arrives, so onStop unbinds even a pending
            // binding.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.robynrihanna.music.broadcast.STATE_CHANGED");
            filter.addAction("com.exampledev.robynrihanna.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.exampledev.robynrihanna.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.exampledev.robynrihanna.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.exampledev.robynrihanna.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.robynrihanna.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.exampledev.robynrihanna.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds, unregisters, drops the cached seek bar and title view, and hides the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio618719_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The same class list that onCreate searches for classIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A toolbar colour other than -1 also paints the music controls' background; the window colour
     * goes to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(windowColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returning from the write-settings screen: with access granted the pending ringtone action
     * goes on to the storage check; without it the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestGroup != -1) {
                        if (pendingRequestIndex != -1) {
                            setRingtoneWithPermission(pendingRequestGroup, pendingRequestIndex);
                        }
                    }
                } else {
                    pendingRequestGroup = -1;
                    pendingRequestIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending action, then needs WRITE_EXTERNAL_STORAGE. Without it a rationale dialog
     * or a direct request follows, using the group as request code so onRequestPermissionsResult
     * can finish; with it the sound is set now.
     */
    private void setRingtoneWithPermission(int requestType, final int index) {
        pendingRequestGroup = requestType;
        pendingRequestIndex = index;

        // Verify that all required permissions have been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            boolean provideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (provideRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio618719.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestGroup);
                                        return;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancelled
                                        pendingRequestGroup = -1;
                                        pendingRequestIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestGroup = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission already granted
            switch (requestType) {
                case CONTEXT_MENU_CHOOSE_RINGTONE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_CHOOSE_NOTIFICATION_SOUND:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_CHOOSE_ALARM_SOUND:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestGroup = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Records the pending action and asks the user to open this app's write-settings page; the
     * result returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestGroup = requestType;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));

                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancelled
                                pendingRequestGroup = -1;
                                pendingRequestIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: writable storage, a playlist, a valid position, a non-live item, and
     * telephony for the ringtone type. The item, audio folder and type then go to
     * SetRingtoneService.
     */
    private void setRingtoneOfType(final int pos, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.itemAt(pos);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.exampledev.robynrihanna.music.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.exampledev.robynrihanna.music.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.exampledev.robynrihanna.music.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; a back press or
     * outside tap reaches onCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Negative positions are ignored; any other plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Builds the row menu with the position as each entry's item id, and adds nothing for an
     * invalid position. Ringtone needs telephony, the download entries need a downloadable
     * non-live item, and play, pause, stop and reset are always added.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {

                final AudioItem item = playlist.itemAt(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_CHOOSE_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_CHOOSE_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_CHOOSE_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
                }
                if (item != null && item.isDownloadable() && !item.source.isLive()) {
                    menu.add(CONTEXT_MENU_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, pos, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(CONTEXT_MENU_DELETE_FILE, pos, 0, R.string.audio_context_menu_delete_file);
                }
                menu.add(CONTEXT_MENU_PLAY, pos, 0, R.string.play);
                menu.add(CONTEXT_MENU_PAUSE, pos, 0, R.string.pause);
                menu.add(CONTEXT_MENU_STOP, pos, 0, R.string.stop);
                menu.add(CONTEXT_MENU_RESET, pos, 0, R.string.audio_context_menu_reset);
            }
        }
    }

}
