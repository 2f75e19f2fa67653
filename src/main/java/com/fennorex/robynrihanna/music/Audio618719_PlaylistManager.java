package com.fennorex.robynrihanna.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread, while
 * cancel requests take effect immediately in onStartCommand.
 */
public class Audio618719_PlaylistManager extends IntentService {
    // *****************************
	// BEGIN Subclass  
	// *****************************
	
	// fields
	private static Playlist currentPlaylist = null;
	// enum of possible status codes
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// set to true when user wants to stop all work (loading, expanding, saving, etc.) of all Playlists
	private volatile boolean cancelled;
	// playlist store for saving and loading Playlist objects
	private volatile Playlist.PlaylistStore playlistStore;
	// playlist builder to handling expanding/constructing of Playlists from raw resource fields
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	// local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Default constructor
	 */
	public Audio618719_PlaylistManager() {
		super("Audio618719_PlaylistManager");
	}

	
	/**
	 * Creates an intent with <code>action</code> set to the load action, and places the 
	 * arguments in the embedded <code>extras</code> bundle.  The intent can be used to 
	 * send an action message to this playlist manager.
	 *
	 * @param context the context in which the intent is to run 
	 * @param filename the unique filename or identifier for the Playlist which is about to be loaded
	 * @return an intent with the current playlist manager as the destination
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// construct an intent to perform the load operation, and exclude all but the desired component 
		Intent i = new Intent("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.LOAD", null, context, Audio618719_PlaylistManager.class);
		
		// embed extras into the intent, containing information about the Playlist to be loaded, 
		// including the maximum age in order to be considered current (set to 0 here means 
		// it is valid no matter how stale it is)
		i.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts a saved playlist of any age; an intent without this extra
		// defaults to one day in onHandleIntent.
		i.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}
	
	
    // *****************************
	// Begin Public Static Utility methods
    // *****************************

    /**
	 * Returns the status code of the current playlist manager.
	 * 
	 * @param context the context from which to retrieve the status of the current playlist manager
	 * @return the enum status code of this playlist manager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// get the status from preferences
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status is read back from preferences, so callers see the last persisted state even when
		// no service is running.
		SharedPreferences prefs = context.getSharedPreferences("com.example.robynrihanna.music.Audio618719.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Updates and persists the status code of the current playlist manager.
	 * 
	 * @param status the enum status code of this playlist manager to update
	 */
	private void setStatus(PlaylistStatus status) {
		// update the status, then persist it to preferences 
		this.status = status;
		// Persisted with commit, so the write completes before this method returns.
		putStatus("STATUS", status);
	}
	
	
	/**
	 * Returns true if the playlist manager's current status is loading or expanding.
	 * @param context the context from which to retrieve the status of the current playlist manager
	 * @return true if the current playlist manager is loading or expanding 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist manager's current status is saving or expanding.
	 * @param context the context from which to retrieve the status of the current playlist manager
	 * @return true if the current playlist manager is saving or expanding  
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	
	/**
	 * Returns true if the playlist manager's current status is expanding.
	 * @param context the context from which to retrieve the status of the current playlist manager
	 * @return true if the current playlist manager is expanding 
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	/**
	 * Returns the prefix shared by this playlist manager's intent names.
	 */
	public static String getKeyPrefix() {
		return "com.example.robynrihanna.music.Audio618719.PlaylistManager.";
	}	
	
	/**
	 * Returns the playlist that is currently being managed.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the current playlist 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// *****************************
	// End Public Static Utility methods
	// *****************************
	
	
	// *****************************
	// BEGIN IntentService Methods
	// *****************************
	
	// sets the broadcast manager
	@Override
	public void onCreate() {
		super.onCreate();
		
		// get the broadcast broadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);			
	}	
	
	// cancels unfinished work
	@Override
	public void onDestroy() {
		// if the operation is still in progress, cancel the playlist store and builder as well
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null)  {
				if (playlistStore.state == Playlist.PlaylistStore.LoadState.PENDING || playlistStore.state == Playlist.PlaylistStore.LoadState.RUNNING) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				} 
			}
		}
			
		if (playlistBuilder != null) {
			if (playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.PENDING ||	playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.RUNNING) {
				playlistBuilder.cancel();
			}
		}			
		
		super.onDestroy();
	}
	
	// called when the service is starting
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {	
		if (intent != null) {
			// process cancel actions right away, since the service will be blocked on another intent
			String action = intent.getAction();
			
			// Cancel is handled here because onHandleIntent may be busy with an earlier intent on
			// the worker thread.
			if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				// stopSelf leads to onDestroy, which also cancels any pending or running builder.
				stopSelf();			
			}
		}
		
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	// processes the intent 
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.LOAD".equals(action)) {
				// set status, get filename from intent
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME");
				// Missing extra means a one-day limit; createLoadIntent always sets 0 for no
				// limit.
				final long maxAge = intent.getLongExtra("com.example.robynrihanna.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					// if the filename is null or missing, set the status to error loading, and broadcast the error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// attempt to load the playlist from disk file, using input freshness constraints
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after loading, so a cancelled load never reports success
				// even if a playlist was read.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {	
					// if cancelled, check the status of both of the playlist store/builder and the overall cancelled flag for thread safety
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}										
				
				if (playlist != null) {
					// success, so broadcast the success
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// if the load failed, broadcast the error
					broadcastPlaylistNotLoaded(filename);
				}
			} else if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.EXPAND".equals(action)) {
				// set status
				setStatus(PlaylistStatus.EXPANDING);
				
				// if the current playlist is null, nothing to do here, so return
				Playlist cp = currentPlaylist;
				
				// Expansion needs a playlist already loaded by an earlier load action.
				if (cp == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// get the id of the current playlist
				final String id = cp.id;
				Playlist playlist = null;
				
				// get all arguments passed in intent extras, including resource identifiers and desired stored filename of 
				// the playlist
				final int filesId = intent.getIntExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("com.example.robynrihanna.music.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("com.example.robynrihanna.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("com.example.robynrihanna.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check here, but savePlaylist then rejects it.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.robynrihanna.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cp.id);
				} else if (cp != null) {
					// check to make sure that the current loaded playlist also still exists
					Resources resources = getResources();
					
					if (resources != null) {
						// construct a playlist builder object and set its basic properties
						// (additional properties will be set below)
						playlistBuilder = new Playlist.PlaylistBuilder(cp.id, cp.name);
						
						// check to make sure that the builder exists
						if (playlistBuilder != null) {
							// load the resource arrays
							final String[] files = resources.getStringArray(filesId);				
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String [] trackTypes = resources.getStringArray(trackTypesId);
							
							// complete setting up the playlist builder and build the new playlist by expanding 
							// the Playlist loaded in the load action
							playlistBuilder.title = cp.title;
							playlistBuilder.author = cp.author;
							playlistBuilder.description = cp.description;
							playlistBuilder.category = cp.category;
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build(); 
						} 
					} 
				}
				
				// The builder field may hold one from an earlier expand when this run was
				// cancelled before creating a new one.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {	
					// if the builder was cancelled, broadcast the cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cp.id);
					return;
				}
				
				// check to make sure the playlist was actually able to be expanded (constructed)
				if (playlist != null) {
					// success, so broadcast back the resulting playlist
					setStatus(PlaylistStatus.EXPANDED);
					
					// notify the audio service
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}					
					
					// if saving was requested, save it now
					if (saveAfterExpanding) {
						// Saving sets its own SAVING, then SAVED or ERROR_SAVING status, replacing
						// EXPANDED.
						savePlaylist(playlist, filename);
					}
				} else {
					// if expanding failed, attempt to broadcast the error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.SAVE".equals(action)) {				
				// save the current playlist to the given filename
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.robynrihanna.music.Audio618719.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL: already done at this point in onStartCommand, so nothing to do here
			}
		}
	}
	
	/**
	 * Helper method which saves the given playlist to a specified filename on disk.
	 * 
	 * @param playlist the playlist to be saved
	 * @param filename the filename to which the playlist is to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty filename falls through to the error broadcast without
		// touching the store.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// attempt to save the playlist to the given filename
			setStatus(PlaylistStatus.SAVING);
			
			// create a new playlist store from the playlist
			playlistStore = new Playlist.PlaylistStore(playlist);
			
			if (playlistStore != null) {
		    		// save the playlist store to file
					try {
						playlistStore.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// fall through to the error broadcast statement below
					}
			}
		}
			
		// if we ended up here, the save failed, so broadcast an error message 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Helper method that attempts to load a specified Playlist from a local disk storage file.
	 * 
	 * @param filename the desired disk file from which the playlist should be loaded from, if possible
	 * @param maxAge the maximum age in milliseconds of a usable playlist, or 0 or less for any age
	 * @return the loaded playlist, if loading was successful, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// the active playlist store instance
		playlistStore = new Playlist.PlaylistStore();
		
		if (playlistStore != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				// A cancelled or failed load leaves the result null without changing the LOADING
				// status.
				if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.LoadState.FAILED) {
					// reconstruct a playlist from the store properties
					long age = (nowMillis - playlistStore.timestampMillis);
					
					// A negative age (timestamp in the future) counts as not fresh unless the age
					// limit is disabled.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// the playlist is considered fresh enough
						playlist = new Playlist(playlistStore, this, (byte) 0);
						
						// success
						setStatus(PlaylistStatus.FRESH);		
						
						// notify the audio service
						AudioService.onPlaylistLoaded(playlist);						
					} else {
						// the playlist is available locally but too old
						setStatus(PlaylistStatus.STALE);
					}
				} 
			} catch (FileNotFoundException e) {
				// if a file not found exception is thrown, then the filename was not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// if any other I/O exception was thrown, then the file could not be read 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	} 	
	
	// *****************************
	// BEGIN Private Utility Methods
	// *****************************
	
	/**
	 * Helper method which saves the specified status value to application preferences.
	 * 
	 * @param key the preference key to which to save the status value
	 * @param value the status value to persist to preferences
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.example.robynrihanna.music.Audio618719.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());	
				// commit writes synchronously on the worker thread, so the status is on disk
				// before any broadcast.
				editor.commit();
			}
		} 
	}

	
	/**
	 * Broadcasts the error details in a new message intent.
	 * 
	 * @param filename the filename that produced the error
	 * @param playlistId the id of the playlist that exhibited the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.ERROR");	
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reports whatever status was set last, so callers must set the specific error status
		// first.
		intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// broadcast the message using the local broadcast manager
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts a success message in a new message intent.
	 * 
	 * @param playlist the playlist that was loaded
	 * @param filename the filename from which the playlist was loaded
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			// prepare to broadcast the Playlist, first by creating a new message intent, with the matching action
			Intent intent = new Intent();
			intent.setAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// set the playlist object to be broadcast, and include the basic properties as match extras
			currentPlaylist = playlist;
			intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			// broadcast the message using the local broadcast manager
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcasts a failure message in a new message intent.
	 * 
	 * @param filename the filename that produced the error
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
			// prepare to broadcast the failure, by first creating a new message intent, with the matching action
			Intent intent = new Intent();
			intent.setAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.STATUS", status.name());
			intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME", filename);
			
			// broadcast the message using the local broadcast manager
			broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Broadcasts a success message in a new message intent.
	 * 
	 * @param playlist the playlist that resulted from expanding the previously-loaded playlist, if any 
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			// prepare to broadcast the Playlist, first by creating a new message intent, with the matching action
			Intent intent = new Intent();
			intent.setAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// set the playlist object to be broadcast, and include the basic properties as match extras
			currentPlaylist = playlist;
			intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			// broadcast the message using the local broadcast manager
			broadcastManager.sendBroadcast(intent);
		}
	} 
	
	/**
	 * Broadcasts a filename in a new message intent.
	 * 
	 * @param filename the filename to which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
			// prepare to broadcast the success, by first creating a new message intent, with the matching action
			Intent intent = new Intent();
			intent.setAction("com.example.robynrihanna.music.Audio618719.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			intent.putExtra("com.example.robynrihanna.music.PlaylistManager.extra.FILENAME", filename);
			
			// broadcast the message using the local broadcast manager
			broadcastManager.sendBroadcast(intent);		
	}
	
	
	// *****************************
	// End Private Utility Methods
	// *****************************		
	
	// *****************************
	// END Subclass
	// *****************************
}
