/*
 * Runs as an Android service that keeps one map of downloaded audio entries current (currentCache,
 * named by currentFileName) and drives four helper services by intent: FileDownloader fetches
 * URLs, AudioCacheSaver and AudioCacheLoader write and read map files, and AudioCacheUpdater
 * records a finished download in a map file that is not current. Four inner receivers take the
 * helpers' local broadcasts, update the current map, and rebroadcast results under the service's
 * own AudioCache actions. Shared state ties these together: loadingFileName and savingFileName
 * block duplicate loads and saves, pendingUrls and activeDownloads decide when the download
 * notification leaves the foreground, and lastChangeTime against lastSaveTime decides whether a
 * save is needed. The static cacheMaps registry holds maps by file name across service instances.
 * onCreate must run first, since it sets the map directory and registers the receivers that every
 * asynchronous result depends on.
 */
package com.minoto.TravisScott;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind, getting a ServiceBinder around this instance and calling the CacheSession
 * methods directly, or start it with an action intent handled in onStartCommand.
 */
public class AudioCacheService extends Service
        implements CacheSession
{
	/**
	 * Static registry of maps by file name, created on the first putCache as a ConcurrentHashMap;
	 * it stays null until then, which getCache treats as "no map".
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Empty means no file has been chosen yet, which setCurrentFile treats as a case where entries
	 * gathered so far are merged into the first chosen file.
	 */
	private String currentFileName = "";
	/**
	 * File whose load starts once the running save ends; loadFile clears it when it starts loading
	 * that same name.
	 */
	private String nextFileName = "";
	/**
	 * Name of the file whose load is running, or empty; loadFile refuses to start a second load of
	 * the same name.
	 */
	private String loadingFileName;
	/**
	 * Name of the file whose save is running, or empty; startSaver ignores requests for this name,
	 * and only saver results for this name are acted on.
	 */
	private String savingFileName;
	/**
	 * Milliseconds of the last status change, load or merge, stamped by cacheListener and the
	 * loader receiver.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of downloads counted toward the foreground notification; receivers clamp it at zero
	 * and stop the foreground state there.
	 */
	private int activeDownloads;
	/**
	 * URLs whose download is in flight; the set is created on first use and set back to null once
	 * emptied.
	 */
	private Set<String> pendingUrls;
	/**
	 * Receives the outcome of a delete done by the map and turns it into a DELETED broadcast or an
	 * ERROR broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback()
	{
		@Override
		public final void onDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built with the map callback at construction so the CacheSession methods have a map even
	 * before onCreate; onCreate only replaces it when it is null or the shared EMPTY map.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(mapCallback);
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional second listener; it gets each status change after the STATUS_CHANGE broadcast has
	 * gone out.
	 */
	private CacheSession.CacheListener externalListener;


	/**
	 * Attached to whichever map is current; each status change stamps lastChangeTime, which makes
	 * hasUnsavedChanges true until a save started after it is confirmed.
	 */
	private CacheSession.CacheListener cacheListener = new CacheSession.CacheListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (externalListener != null)
			{
				externalListener.onStatusChanged(key, status);
			}
		}
	};


	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is made for each bind, each wrapping this same service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any map is used, so directories and paths built later by startDownload
		// resolve under "audio_cache" in the app's private files directory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
		IntentFilter filter;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager
					= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; this one uses the id "audio_cache" that
		// getNotificationBuilder passes, and stays quiet: low importance, hidden on the lock
		// screen, no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(mapCallback);
		}
		// The map's status changes must reach cacheListener, or changes would not be broadcast and
		// hasUnsavedChanges would stay false.
		currentCache.listener = cacheListener;
		// Each receiver is created and registered once per service instance; every filter lists
		// exactly the actions its receiver's onReceive checks for.
		if (downloaderReceiver == null)
		{
			filter = new IntentFilter("com.minoto.TravisScott.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.minoto.TravisScott.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.minoto.TravisScott.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.minoto.TravisScott.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.minoto.TravisScott.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null)
		{
			filter = new IntentFilter("com.minoto.TravisScott.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.minoto.TravisScott.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.minoto.TravisScott.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Cleared here so the first save after start is not blocked by the name guard in
				// startSaver.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			filter = new IntentFilter("com.minoto.TravisScott.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.minoto.TravisScott.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.minoto.TravisScott.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.minoto.TravisScott.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Cleared here so the first load is not blocked by the name guard in loadFile.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			filter = new IntentFilter("com.minoto.TravisScott.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.minoto.TravisScott.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.minoto.TravisScott.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}


	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so results of helper services that finish after this
		// point are no longer applied to this instance.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the name before saveCurrentCache lets the final save start even when a save
			// of the same file is still running.
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a background save of the current map when there are unsaved changes; its result
		// will not reach this instance, since the saver receiver is already gone.
		saveCurrentCache();
		if (currentCache != null)
		{
			// The maps can stay registered in the static cacheMaps, so their hooks into this
			// service are cut, those of the maps that were current before included.
			currentCache.listener = null;
			currentCache.callback = null;
		}
		if (cacheMaps != null)
		{
			for (AudioCacheMap map : cacheMaps.values())
			{
				map.listener = null;
				map.callback = null;
			}
		}
		// From here on the CacheSession methods fall back to their defaults (empty path, false,
		// empty item) because they test currentCache for null.
		currentCache = null;
		super.onDestroy();
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String fileName;
		// START and SET_ITEM only bring the service up; the other actions map onto the same
		// methods bound clients call.
		String action = intent.getAction();
		if (action.equals("com.minoto.TravisScott.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.minoto.TravisScott.AudioCache.action.SAVE_CACHE"))
		{
			// An empty or missing FILENAME falls back to the current file; when both are empty the
			// name stays empty and startSaver ignores it.
			fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped when nothing changed after the last
			// confirmed save started.
			boolean onlyIfChanged = intent.getBooleanExtra("com.minoto.TravisScott.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged && !hasUnsavedChanges())
				;
			else
				saveFile(fileName);
		}
		else if (action.equals("com.minoto.TravisScott.AudioCache.action.LOAD_CACHE"))
		{
			fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}
			// loadFile ignores an empty name and a name whose load is already running.
			loadFile(fileName);
		}
		else if (action.equals("com.minoto.TravisScott.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.minoto.TravisScott.AudioCache.action.DOWNLOAD"))
		{
			// OVERWRITE bypasses the already-in-cache check in startDownload; AUTOPLAY and the
			// PendingIntent travel with the download and come back in its DOWNLOADED result.
			String url = intent.getStringExtra("com.minoto.TravisScott.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.minoto.TravisScott.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.minoto.TravisScott.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.minoto.TravisScott.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, autoPlay, pendingIntent);
		}
		else if (action.equals("com.minoto.TravisScott.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("com.minoto.TravisScott.extra.FROM_URI");
			deleteCache(url);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// until a new intent arrives.
		return START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind for later binds instead of onBind.
		return true;
	}


	/**
	 * Registers a map under a file name, or removes the entry when cache is null; an empty or null
	 * name is ignored. For example putCache("a", null) drops "a" and leaves other entries in
	 * place.
	 */
	public static void putCache(String fileName, AudioCacheMap cache)
	{	
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null)
			return;
		if (cache != null)
		{
			cacheMaps.put(fileName, cache);
		}
		else
		{
			cacheMaps.remove(fileName);
		}
	}


	/**
	 * Returns the map registered under the name, or null for an empty name, an unused registry or
	 * an unknown name.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return null;
		if (cacheMaps == null)
			return null;
		return cacheMaps.get(fileName);
	}


	/**
	 * Saves to the current file only when changes are pending; startSaver still skips an empty
	 * current name or a save of that name already running.
	 */
	private void saveCurrentCache()
	{
		if (hasUnsavedChanges())
		{
			System.currentTimeMillis();
			startSaver(currentFileName, currentCache);
		}
	}


	// stateless static function, can be called without current cache
	private static void markNotFound(Context context, String fileName)
	{
		// Writes the key "notfound_" plus the file name as true into the private preferences
		// "AudioCacheService"; mergeAndDelete reads the same key and then skips that file. apply()
		// stores the change asynchronously.
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	
	/**
	 * The map is registered under the name before the saver starts, since the intent carries only
	 * the file name and a timestamp, not the map.
	 */
	private void startSaver(String fileName, AudioCacheMap cache)
	{
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName))
			return;
		Intent saver = new Intent(this, AudioCacheSaver.class);
		putCache(fileName, cache);
		saver.putExtra("com.minoto.TravisScott.extra.FILENAME", fileName);
		// The saver reports this start time back in SAVED, where it becomes lastSaveTime.
		saver.putExtra("com.minoto.TravisScott.extra.TIMESTAMP", System.currentTimeMillis());
		// Set before starting, so further requests for this name are dropped until a SAVED,
		// CANCELLED or ERROR result for it clears the name.
		savingFileName = fileName;
		// A foreground start is used so the saver can run while the app is in the background on
		// API 26 and later, which requires the saver to call startForeground itself.
		ContextCompat.startForegroundService(this, saver);
	}


	private void switchCache(String fileName, boolean mergeCurrent)
	{
		// If no map is registered under the name, a fresh map becomes current at once, holding
		// the previous map's entries when merging, and the file is loaded in the background. Its
		// LOADED broadcast for the current file calls switchCache again with merging on.
		AudioCacheMap cache = getCache(fileName);
		if (cache == null)
		{
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(mapCallback);
			currentCache.listener = cacheListener;
			if (mergeCurrent && previous != null)
				currentCache.mergeFrom(previous);
			putCache(fileName, currentCache);
			// Start loading the new cache
			loadFile(fileName);
		}
		else
		{
			// A registered map may have had its hooks cut in onDestroy or may have been registered
			// without them, so callback and listener are attached again before it becomes current.
			cache.callback = mapCallback;
			cache.listener = cacheListener;
			if (mergeCurrent)
			{
				if (currentCache != null && cache != currentCache)
				{
					cache.mergeFrom(currentCache);
				}
			}
			currentCache = cache;
		}
		// Set in both branches, so the loader's LOADED result for this name counts as current and
		// is applied.
		currentFileName = fileName;
	}


	private boolean hasUnsavedChanges()
	{
		// Changes count as unsaved when a status change, load or merge stamped lastChangeTime
		// after the last confirmed save began. lastSaveTime is only set when the saver reports SAVED
		// for the file being saved, to the time that save started.
		return (lastChangeTime > lastSaveTime);
	}


	/**
	 * Built once and reused; startDownload and the PROGRESS handler set their own text or progress
	 * on this shared builder before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}


	/**
	 * Reports a removed download to listeners with the URL as FROM_URI and the removed local path
	 * as TO_PATH.
	 */
	final void broadcastDeleted(String fromUri, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.minoto.TravisScott.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", fromUri);
		intent.putExtra("com.minoto.TravisScott.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * The status is sent as the enum constant's name, with the entry's key as FILE.
	 */
	final void broadcastStatusChange(String key, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.minoto.TravisScott.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minoto.TravisScott.extra.STATUS", status.name());
		intent.putExtra("com.minoto.TravisScott.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sent both for results applied to the current map and for results the updater wrote to
	 * another file, with the URL and the local path.
	 */
	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.minoto.TravisScott.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", key);
		intent.putExtra("com.minoto.TravisScott.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Sent when a load is applied, or when a merge-and-delete load has been merged into the
	 * current map.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent loaded = new Intent();
		loaded.setAction("com.minoto.TravisScott.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.minoto.TravisScott.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(loaded);
	}
	
	
	/**
	 * Sent when a running save or load of the named file is cancelled.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent cancelled = new Intent();
		cancelled.setAction("com.minoto.TravisScott.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.minoto.TravisScott.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(cancelled);
	}
	
	
	/**
	 * ERROR with a message, tagged with the key or URL it concerns.
	 */
	final void broadcastErrorFor(String key, String message)
	{
		Intent error = new Intent();
		error.setAction("com.minoto.TravisScott.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.minoto.TravisScott.extra.ERROR_MESSAGE", message);
		error.putExtra("com.minoto.TravisScott.extra.FILE", key);
		localBroadcastManager.sendBroadcast(error);
	}
	
	
	/**
	 * ERROR with no message and an empty FILE, used where the failing helper gave no usable
	 * details.
	 */
	final void sendErrorBroadcast()
	{
		Intent error = new Intent();
		error.setAction("com.minoto.TravisScott.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.minoto.TravisScott.extra.FILE", "");
		localBroadcastManager.sendBroadcast(error);
	}


	/**
	 * Dropping an emptied set to null keeps isPending's null check meaningful; removing an unknown
	 * URL does nothing.
	 */
	private void pendingUrlsRemove(String fromUri)
	{
		if (pendingUrls != null)
		{
			pendingUrls.remove(fromUri);
			if (pendingUrls.isEmpty())
			{
				pendingUrls = null;
			}
		}
	}


	/**
	 * ArraySet ignores duplicates, so a URL added by startDownload and again by the DOWNLOADING
	 * handler is still one entry.
	 */
	private void trackPending(String fromUri)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(fromUri);
	}


	/**
	 * False for a null URL or when no download is pending, so callers need no null checks.
	 */
	final boolean isPending(String fromUri)
	{
		return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
	}


	/**
	 * The name is recorded before startService, so a second call for the same file during the load
	 * returns without starting another loader.
	 */
	final void loadFile(String fileName)
	{
		// Schedule loading of cache
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.minoto.TravisScott.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loader);
			if (fileName.equals(nextFileName))
			{
				nextFileName = "";
			}
		}
	}


	// CacheSession implementation

    public final boolean download(String key)
    {
        // Plain download with no overwrite, no autoplay and no PendingIntent.
        return startDownload(key, false, false, null);
    }


    /**
     * Returns true when the URL is already pending, already cached with its file present, or
     * queued now; false when there is no map, the key is empty, or caching is disabled. For
     * example, with the entry flagged downloaded but its file missing, it falls through and
     * downloads again.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent)
	{
		// Early return keeps a repeated request from starting a second download and raising
		// activeDownloads twice for one URL.
		if (isPending(key))
		{
			return true;
		}

    	if (currentCache != null && key != null && key.length() > 0)
		{
			if (!overwrite && currentCache.isDownloaded(key))
			{
				String path = currentCache.getLocalPath(key);
				File file = new File(path);
				if (file.exists())
				{
					// Marks an entry whose file is on disk as READY and tells listeners through
					// ALREADY_IN_CACHE instead of downloading.
					currentCache.setStatus(key, CacheItem.CacheState.READY);
					Intent already = new Intent();
					already.setAction("com.minoto.TravisScott.AudioCache.broadcast.ALREADY_IN_CACHE");
					already.addCategory(Intent.CATEGORY_DEFAULT);
					already.putExtra("com.minoto.TravisScott.extra.FROM_URI", key);
					already.putExtra("com.minoto.TravisScott.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(already);
					return true;
				}
			}
	        // The enabled check comes after the cached-file check, so existing files are still
	        // reported while caching is disabled.
	        if (!CachePreferences.isCacheEnabled())
	            return false;
			currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

	        String fileDir = currentCache.getDirectory();
	        File dirFile = new File(fileDir);
	        // The cache directory is created before its path is handed to the downloader.
	        dirFile.mkdirs();

	        String filePath = currentCache.buildPath(key);
	        // The path is stored on the entry first, so the TO_PATH sent below is read back from
	        // the map.
	        currentCache.setPath(key, filePath);

	        Intent downloadService = new Intent(this, FileDownloader.class);
	        downloadService.putExtra("com.minoto.TravisScott.extra.FROM_URI", key);
	        downloadService.putExtra("com.minoto.TravisScott.extra.TO_PATH", currentCache.getLocalPath(key));
	        downloadService.putExtra("com.minoto.TravisScott.extra.ACCEPT_HEADER", "audio/*");
	        downloadService.putExtra("com.minoto.TravisScott.extra.AUTOPLAY", autoPlay);
	        // Tags the download with the current file name; the receiver compares it with
	        // currentFileName to tell whether the result belongs to the map that is current when
	        // it arrives.
	        downloadService.putExtra("com.minoto.TravisScott.extra.AUDIO_CACHE_FILENAME", currentFileName);
	        downloadService.putExtra("com.minoto.TravisScott.extra.TIMESTAMP", System.currentTimeMillis());
	        if (pendingIntent != null)
	        {
		        downloadService.putExtra("com.minoto.TravisScott.extra.AUTOPLAY_INTENT", pendingIntent);
	        }
	        downloadService.putExtra("com.minoto.TravisScott.extra.OVERWRITE", false);
	        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloadService.putStringArrayListExtra("com.minoto.TravisScott.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// Update the foreground notification
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// The counter is raised and the foreground notification shown only for a download that
			// starts. Receivers lower it on DOWNLOADED, CANCELLED and ERROR, clamp it at zero, save,
			// and leave the foreground state when it reaches zero.
			activeDownloads++;
			// The same notification id is updated by the PROGRESS handler, so progress shows in
			// this foreground notification.
			startForeground(R.id.audio_download_notification, notification);
	        startService(downloadService);
			// Recorded only after the downloader was started, so isPending marks downloads this
			// service counted.
			trackPending(key);
			return true;
    	}
    	return false;
    }


	/**
	 * Only entries in QUEUED or DOWNLOADING get a CANCEL request; the counter and pending set
	 * change later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String key)
	{

		if (currentCache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState status = currentCache.getStatus(key);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.minoto.TravisScott.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.minoto.TravisScott.extra.FROM_URI", key);
				intent.putExtra("com.minoto.TravisScott.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.minoto.TravisScott.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}


    /**
     * Returns true when the key is flagged downloaded, even though an existing file is removed
     * later in the background; false for no map, an empty key, disabled caching or an entry not
     * flagged downloaded.
     */
    public final boolean deleteCache(final String key)
	{
        if (currentCache == null)
            return false;
		if (key == null || key.length() <= 0)
			return false;
        if (!CachePreferences.isCacheEnabled())
            return false;
		if (currentCache.isDownloaded(key))
		{
			final String localPath = currentCache.getLocalPath(key);
			if (localPath == null || localPath.length() <= 0)
			{
				// An entry flagged downloaded but with no stored path counts as handled and is
				// left unchanged.
				return true;
			}
			File file = new File(localPath);
			if (file.exists())
			{
				// The callback reads the currentCache field when it runs, so it updates whichever
				// map is current at that time.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public final void onDeleteFinished(boolean success)
					{
						if (success)
						{
							currentCache.setFlag(key, false);
							currentCache.setStatus(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, localPath);
						}
						else
						{
							broadcastErrorFor(key, getString(R.string.unable_to_delete_file, localPath));
						}
					}
				});
				task.execute(localPath);

			}
			else
			{
				// File not found
                currentCache.setFlag(key, false);
                currentCache.setStatus(key, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}


	/**
	 * The accessors below read the current map and return fixed defaults once onDestroy has
	 * cleared it.
	 */
	public final String getLocalPath(String key)
	{
		if (currentCache != null)
			return currentCache.getLocalPath(key);
		else
			return "";
	}


	public final boolean isDownloaded(String key)
	{
		if (currentCache != null)
			return currentCache.isDownloaded(key);
		else
			return false;
	}


	public final boolean isTracked(String fromUri)
	{
		if (currentCache != null)
			return currentCache.isTracked(fromUri);
		else
			return false;
	}


	@Override
	public final CacheItem getCacheItem(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}


    /**
     * Same name: nothing happens. No current name yet: entries gathered so far are merged into the
     * new file's map. Otherwise the old map stays registered under its name, is saved, and the new
     * file's map replaces it without merging.
     */
    public final void setCurrentFile(String fileName)
	{
		if (fileName.length() <= 0)
			return;

		if (currentCache != null)
		{
			if (fileName.equals(currentFileName))
			{
				return;
			}
			else if (currentFileName == null || currentFileName.length() <= 0)
			{
				// Just loads the cache map for the new data
				switchCache(fileName, true);
				return;
			}
			else
			{
				// Keep the current cache map registered
				putCache(currentFileName, currentCache);

				// Start saving current cache
				saveFile(currentFileName);
			}
		}
		// Switch cache without merging current
		switchCache(fileName,  false);
    }

	
	/**
	 * Asks the loader to read another file with MERGE_AND_DELETE; the LOADED handler then merges
	 * and deletes it. Files marked not found, and the current file, are skipped.
	 */
	public final void mergeAndDelete(String fileName)
	{
		if (fileName.length() <= 0)
			return;
		boolean fileNotFound = false;
		if (fileName.length() > 0)
		{
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		if (fileNotFound || fileName.equals(currentFileName))
			return;
		// Send intent to load and merge the cache contents with current contents
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.minoto.TravisScott.extra.FILENAME", fileName);
		loader.putExtra("com.minoto.TravisScott.extra.MERGE_AND_DELETE", true);
		startService(loader);
	}
	

	/**
	 * Saves the current map under the given name, whatever file the map was loaded from.
	 */
	private void saveFile(String fileName)
	{
		// Start saving file
		startSaver(fileName, currentCache);
	}


    /**
     * Delegates to the current map; does nothing when there is none.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status)
	{
		// Delegate to cache and call
		if (currentCache != null)
		{
			currentCache.setStatus(key, status);
		}
	}


    /**
     * Delegates to the current map; does nothing when there is none.
     */
    public final void setItemProgress(String key, int progress)
	{
		// Delegate to cache and call
		if (currentCache != null)
		{
			currentCache.setProgress(key, progress);
		}
	}

	
	/**
	 * Delegates to the current map; does nothing when there is none.
	 */
	public final void setItemFlag(String key, boolean flag)
	{
		// Delegate to cache and call
		if (currentCache != null)
		{
			currentCache.setFlag(key, flag);
		}
	}


	/**
	 * Applies downloader results; "active" means the result was tagged with the current file name.
	 * Results for another file are still applied when the current map tracks the URL, and the
	 * others are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean active;
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.AUDIO_CACHE_FILENAME");
			if (fileName != null && fileName.equals(currentFileName))
				active = true;
			else
				active = false;
			if ("com.minoto.TravisScott.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.minoto.TravisScott.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (!active && !currentCache.isTracked(key))
					return;
				String path = intent.getStringExtra("com.minoto.TravisScott.extra.TO_PATH");
				currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
				// Records the URL as pending even when the download was not started through
				// startDownload; for one that was, this changes nothing.
				trackPending(key);
				// Rebroadcast!
				Intent downloading = new Intent();
				downloading.setAction("com.minoto.TravisScott.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.minoto.TravisScott.extra.FROM_URI", key);
				downloading.putExtra("com.minoto.TravisScott.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(downloading);
			}
			if ("com.minoto.TravisScott.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.minoto.TravisScott.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				// If change set needs to be updated
				if (active || currentCache.isTracked(fromUri))
				{
					String toPath = intent.getStringExtra("com.minoto.TravisScott.extra.TO_PATH");
					currentCache.setFlag(fromUri, true);
					currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.minoto.TravisScott.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.minoto.TravisScott.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								// Fires the caller's autoplay intent once the file is in place; a
								// PendingIntent cancelled by its creator is ignored.
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException canceled)
							{
							}
						}
					}
					// The counter is lowered for the current file, or for another file's download
					// this service counted. Example: a download started under file A finishes
					// after a switch to B while B's map tracks the URL; active is false, isPending
					// is true, so the counter drops.
					boolean updateActiveDownloads = active;
					if (!active)
					{
						if (isPending(fromUri))
						{
							updateActiveDownloads = true;
						}
					}

					// Remove from tracking set if tracked!
					pendingUrlsRemove(fromUri);

					// Update the download count and the foreground state.
					broadcastDownloaded(fromUri, toPath);
					if (updateActiveDownloads)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				// else: not current, let the update service handle
				if (!active)
				{
					String toPath = intent.getStringExtra("com.minoto.TravisScott.extra.TO_PATH");
					if (fileName == null || fileName.length() <= 0)
						return;
					if (toPath == null || toPath.length() <= 0)
						return;

					// Launch the update service to update the cache file
					Intent update = new Intent("com.minoto.TravisScott.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null)
					{
						update.putExtras(intent.getExtras());
					}
					update.putExtra("com.minoto.TravisScott.extra.AUDIO_CACHE_FILENAME", fileName);
					update.putExtra("com.minoto.TravisScott.extra.KEY", fromUri);
					update.putExtra("com.minoto.TravisScott.extra.PATH", toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, update);
				}
			}
			// Only updates the notification text and bar; the title is the part of the path after
			// the last '/' or '\', e.g. ".../audio_cache/track.mp3" gives "track.mp3".
			if ("com.minoto.TravisScott.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.minoto.TravisScott.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (!active && !currentCache.isTracked(key))
					return;
				long downloaded = intent.getLongExtra("com.minoto.TravisScott.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.minoto.TravisScott.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.minoto.TravisScott.extra.TO_PATH");
				String title = "";
				if (path != null)
				{
					int lastPos = path.lastIndexOf('/');
					if (lastPos < 0)
					{
						lastPos = path.lastIndexOf('\\');
					}
					if (lastPos >= 0)
						title = path.substring(lastPos + 1);
					else
						title = path;
				}
				// Update the notification
				Notification notification = getNotificationBuilder()
						.setContentText(title)
						.setProgress((int)total, (int)downloaded, false).build();
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}
			// The status is applied as for other results, but the counter is lowered only for the
			// current file or a pending URL.
			if ("com.minoto.TravisScott.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.minoto.TravisScott.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (!active && !currentCache.isTracked(key))
					return;
				currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
				if (!active && !isPending(key))
					return;
				// Remove from tracking set
				pendingUrlsRemove(key);

				// Update the download count and the foreground state.
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveCurrentCache();
					stopForeground(true);
				}
			}
			if ("com.minoto.TravisScott.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.minoto.TravisScott.extra.FROM_URI");
				if (key == null || key.length() <= 0)
					return;
				if (!active && !currentCache.isTracked(key))
					return;
				currentCache.setStatus(key, CacheItem.CacheState.ERROR);
				String message = intent.getStringExtra("com.minoto.TravisScott.extra.ERROR_MESSAGE");
				// The downloader's message is forwarded when present; otherwise the ERROR
				// broadcast carries no message and an empty FILE.
				if (message != null && message.length() > 0)
				{
					Intent error = new Intent();
					error.setAction("com.minoto.TravisScott.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("com.minoto.TravisScott.extra.ERROR_MESSAGE", message);
					error.putExtra("com.minoto.TravisScott.extra.FILE", key);
					localBroadcastManager.sendBroadcast(error);
				}
				else
					sendErrorBroadcast();
				if (!active && !isPending(key))
					return;
				// Remove from tracking set
				pendingUrlsRemove(key);

				// Update the download count and the foreground state.
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveCurrentCache();
					stopForeground(true);
				}
			}
		}
	}


	/**
	 * Acts only on results for the file named in savingFileName; results for older saves are
	 * ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.minoto.TravisScott.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Notify service that changes were saved
				String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// lastSaveTime becomes the save's start time, not its end, so a change made
					// during the save stays unsaved. Example: save started at 1000, change at
					// 1500, SAVED arrives; 1500 > 1000 keeps hasUnsavedChanges true.
					lastSaveTime = intent.getLongExtra("com.minoto.TravisScott.extra.TIMESTAMP", 0);
					Intent saved = new Intent();
					saved.setAction("com.minoto.TravisScott.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.minoto.TravisScott.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(saved);

					// Any pending file to load?
					savingFileName = "";
					// A load waiting behind the save starts once the save has ended, whether it
					// succeeded, was cancelled or failed.
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			else if ("com.minoto.TravisScott.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
			else if ("com.minoto.TravisScott.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					sendErrorBroadcast();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}


	/**
	 * Applies loader results, either plain loads of the current file or merge-and-delete loads of
	 * another file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.minoto.TravisScott.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Receiving the loaded cache
				String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0)
					return;

				boolean mergeAndDelete = intent.getBooleanExtra("com.minoto.TravisScott.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
						return;

					// Does nothing unless a map is registered under the merged file's name.
					AudioCacheMap cache = getCache(fileName);
					if (cache != null)
					{
						// Merge all records from current to other cache map
						cache.callback = mapCallback;
						cache.listener = cacheListener;
						if (cache != currentCache && currentCache != null)
						{
							cache.mergeFrom(currentCache);
						}
						currentCache = cache;
						// The merged map becomes current and is registered under the current file
						// name, so later saves write it to the current file.
						putCache(currentFileName, currentCache);

						// Delete the merged cache file
						File file = getFileStreamPath(fileName);
						String localPath = file.getAbsolutePath();
						if (file.exists())
						{
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public final void onDeleteFinished(boolean success)
								{
								}
							});
							task.execute(localPath);
						}

						// Mark as not reloading in future
						markNotFound(AudioCacheService.this, fileName);
						if (fileName != null && fileName.length() > 0 && cacheMaps != null)
						{
							cacheMaps.remove(fileName);
						}
						// Stamping the change time makes the merged content count as unsaved.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				}
				else
				{
					// A load result only takes effect while its file is still current; a result for
					// a file that was switched away from only ends its load.
					if (fileName.equals(currentFileName))
					{
						// When the registry holds the same map as currentCache nothing is merged;
						// when it holds a different map under this name, the current entries are
						// merged into it and it becomes current.
						switchCache(fileName, true);
						if (fileName.equals(nextFileName))
						{
							nextFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
						return;
					}
					if (fileName.equals(loadingFileName))
						loadingFileName = "";
				}
			}
			else if ("com.minoto.TravisScott.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.minoto.TravisScott.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.minoto.TravisScott.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				// A missing file for the load in progress is reported as a generic ERROR.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					sendErrorBroadcast();
					loadingFileName = "";
				}
			}
			else if ("com.minoto.TravisScott.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.minoto.TravisScott.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.minoto.TravisScott.extra.MERGE_AND_DELETE", false);
				// A failed merge-and-delete load is dropped without marking, so a later
				// mergeAndDelete can try it again.
				if (mergeAndDelete)
					return;
				if (fileName != null && fileName.equals(loadingFileName))
				{
					sendErrorBroadcast();
					loadingFileName = "";
				}
			}
		}
	}
	
	
	/**
	 * Handles results of updates the downloader receiver started for files that are not current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.minoto.TravisScott.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.minoto.TravisScott.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				String path = intent.getStringExtra("com.minoto.TravisScott.extra.PATH");
				
				boolean autoPlay = intent.getBooleanExtra("com.minoto.TravisScott.extra.AUTOPLAY", false);
				if (autoPlay)
				{
					PendingIntent pendingIntent = intent.getParcelableExtra("com.minoto.TravisScott.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException canceled)
						{
						}
					}
				}
				// The URL is still pending only when the DOWNLOADED result was not applied to the
				// current map, since the downloader receiver already removes the URLs it handles
				// there.
				if (isPending(key))
				{
					// Remove from tracking set
					pendingUrlsRemove(key);

					// Update foreground status...
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
                        saveCurrentCache();
						stopForeground(true);
						return;
					}
				}
                else
				{
					broadcastDownloaded(key, path);
				}
				return;
			}
			
			// A cancelled update lowers the counter only for a URL still pending; nothing is
			// broadcast.
			if ("com.minoto.TravisScott.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
                String key = intent.getStringExtra("com.minoto.TravisScott.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key))
                {
                    // Remove from tracking set
                    pendingUrlsRemove(key);

                    // Update foreground status...
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
						stopForeground(true);
						return;
					}
				}
				return;
			}
			
			// A failed update lowers the counter only for a URL still pending; nothing is
			// broadcast.
			if ("com.minoto.TravisScott.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
                String key = intent.getStringExtra("com.minoto.TravisScott.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    // Remove from tracking set
                    pendingUrlsRemove(key);

                    // Update foreground status...
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

}
