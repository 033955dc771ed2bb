/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, which handles
 * one queued intent at a time. onHandleIntent picks the work from the intent's action and records
 * each step as a PlaylistStatus, both in a field and in private shared preferences. Other
 * components can read that stored status through the static helpers without binding to the
 * service. Results go out as local broadcasts, and a successful load or expansion becomes the
 * static current playlist that EXPAND and SAVE then work on. CANCEL is caught in onStartCommand on
 * the main thread so it can flag a loader or builder that the worker is still using.
 */
package com.mivorio.dev230101.app214383;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20772_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.mivorio.dev230101.app214383.Audio20772";

    /**
     * Gives PACKAGE followed by ".PlaylistManager.".
     */
    public static String getKeyPrefix() { return PACKAGE + ".PlaylistManager."; }
	
	public static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	public static final String BROADCAST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	public static final String BROADCAST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extras use a shorter prefix than the actions and broadcasts, without the Audio20772 segment,
	 * so senders and receivers must use these constants rather than rebuild the keys.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214383.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev230101.app214383.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214383.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app214383.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app214383.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app214383.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app214383.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app214383.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app214383.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the last status, stored by name under PREFS_KEY_STATUS.
     */
    private static final String STATUS_PREFS = "com.mivorio.dev230101.app214383.Audio20772.PlaylistManager";
	
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * Gives UNKNOWN when nothing has been stored yet. Otherwise it turns the stored name back into
     * the enum with valueOf, which throws if the name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper parentContext) {
		PlaylistStatus statusLoaded = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = parentContext.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			statusLoaded = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusLoaded;
	}
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any single service instance and is shared with every caller of the
	 * static accessors in the process.
	 */
	private static Playlist currentPlaylist;

    /**
     * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy
     * to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL command and never cleared in this class, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;

    public Audio20772_PlaylistManager() {
		super("Audio20772_PlaylistManager");
	}
	
	static boolean isExpanding(ContextWrapper parentContext) {
		boolean isExpanding = false;
		PlaylistStatus playlistStatus = readStatus(parentContext);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper parentContext) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus playlistStatus = readStatus(parentContext);
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper parentContext) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus playlistStatus = readStatus(parentContext);
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work. The CANCEL intent is still passed to super
	 * and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if a CANCEL command is issued, abort any active tasks
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stops the service even if intents are still queued, which leads to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Saving also runs through this.loader, so a save in progress is not cancelled here. Only
		// a pending or running load is.
		if (this.status != PlaylistStatus.SAVING) {
			// abort the loading
			if (this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoadState.PENDING || (this.loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// abort the expansion
		if (this.expander != null && (this.expander.state == Playlist.PlaylistBuilder.BuilderSource.PENDING || (this.expander.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING))) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// Stored before any work starts so that isLoadingOrExpanding reports true while
    			// the load runs.
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    			Playlist loaded;
    			// A null or empty filename ends the request as ERROR_LOADING, and the error
    			// broadcast carries that filename.
    			if (filename != null && !"".equals(filename)) {
    				loaded = loadPlaylist(filename, maxAgeMillisecs);
    			} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
    			}
    			// A cancellation wins over any result, even a playlist that did load.
    			if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
    			} else if (loaded != null) {
    				broadcastLoaded(filename, loaded);
    			} else {
    				// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
    				// ERROR_LOADING. It is still LOADING if the loader reported DISCARDED.
    				broadcastNotLoaded(status, filename);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
    			
    			String expandedId = playlist.id;
    			Playlist expanded = null;
    			// All four resource ids are required. Each defaults to 0, which getStringArray
    			// below cannot resolve.
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing filename (null) still passes this check. In that case savePlaylist
                // later reports ERROR_SAVING instead of saving.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
    			// Covers a cancel that arrived before expansion began; nothing is built in that
    			// case.
    			if (this.cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
    			} else {
					Resources res = getResources();
					if (res != null) {
	    				// The builder starts from the current playlist's id and title. Its other
	    				// metadata is copied just below, before the tracks are added.
	    				this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	    				if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] displayNames = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.source = playlist.source;
	    					expanded = expander
								.addTracks(files, displayNames, descriptions, trackTypes)
								.build();
	    				}
					}
    			}
    			
    			// A cancel that arrives during addTracks or build is seen here, even when build
    			// returned a playlist; one that came before expanding was reported above.
    			if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
    			} else if (!this.cancelled) {
	    			if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
    					// The service is told about the expanded result before receivers learn
    					// of the expansion.
    					AudioService.onPlaylistExpanded(expanded);
						broadcastExpanded(expanded);
						// if a filename is specified (and save is confirmed), save the expanded playlist
						if (saveAfterExpanding) {
    	    				// Moves the status on from EXPANDED to SAVING and then to SAVED or
    	    				// ERROR_SAVING. The expansion broadcast has already gone out either
    	    				// way.
    	    				savePlaylist(expanded, filename);
						}
	    			} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
	    			}
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// A null current playlist or a missing filename makes savePlaylist report
    			// ERROR_SAVING.
    			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    		} else if (ACTION_CANCEL.equals(action)) {
    			// cancellation is handled in onStartCommand
    		}
		}
	}

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Wraps the playlist in a new loader assigned to this.loader. Because the status is SAVING,
	 * onDestroy leaves it running. Invalid arguments and an IOException both fall through to the
	 * error status and broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Gives the playlist only when it is fresh. Otherwise it returns null and leaves the reason in
	 * status for broadcastNotLoaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loaded = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
    			// Taken before loading, so the time spent reading the file does not add to the
    			// playlist's age.
    			long currentTime = System.currentTimeMillis();
    			this.loader.load(this, filename);
    			if (this.loader.isCancelled() || (this.loader.state == Playlist.PlaylistLoader.LoadState.DISCARDED)) {
    				// just ignore it if it gets cancelled or discarded
    				return null;
    			} else {
    				final long loadedTime = this.loader.timestamp;
    				long ageMillisecs = currentTime - loadedTime;
    				// A max age of 0 or less turns off the age check. Example: a max age of
    				// 86,400,000 with a timestamp 90,000,000 ms old gives STALE. A timestamp in
    				// the future (negative age) is also stale.
    				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					// The audio service learns of the playlist before broadcastLoaded makes it
    					// the current one.
    					loaded = new Playlist(this.loader, this);
						setStatus(PlaylistStatus.FRESH);
						// let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(loaded);
    				}
    			}
    		} catch (FileNotFoundException fnf) {
    			// Caught before IOException because FileNotFoundException is its subclass;
    			// otherwise a missing file would be reported as ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	/**
	 * Keeps the field and the stored preference in step. commit() writes synchronously, so a
	 * status read right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref(PREFS_KEY_STATUS, newStatus);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
		
	/**
	 * Also makes the loaded playlist the current one, which later EXPAND and SAVE requests use.
	 */
	private void broadcastLoaded(String filename, Playlist loaded) {
		if (loaded != null) {
        	Intent localIntent = new Intent();
        	localIntent.setAction(BROADCAST_LOADED);
        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	setCurrentPlaylist(loaded);
        	localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
        	this.broadcastManager.sendBroadcast(localIntent);
        }
	}
		
	private void broadcastExpanded(Playlist expanded) {
        if (expanded != null) {
        	Intent localIntent = new Intent();
        	localIntent.setAction(BROADCAST_EXPANDED);
        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	setCurrentPlaylist(expanded);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        	this.broadcastManager.sendBroadcast(localIntent);
        }
	}
		
	/**
	 * The reason travels as the enum's name string under EXTRA_STATUS.
	 */
	private void broadcastNotLoaded(PlaylistStatus reason, String filename) {
    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_NOT_LOADED);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_STATUS, reason.name());
    	localIntent.putExtra(EXTRA_FILENAME, filename);
    	this.broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastSaved(String filename) {
    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_SAVED);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Sends the current this.status, so callers must call setStatus first; each call site in this
	 * class does. The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String forPlaylistId) {
    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_ERROR);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (forPlaylistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, forPlaylistId);
		}
    	this.broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sets max age to 0, which turns off the staleness check in loadPlaylist, so any readable
	 * playlist file loads.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
	    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio20772_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return loadIntent;
    }
	
}
