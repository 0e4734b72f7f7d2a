/*
 * Keeps the current audio cache map and answers the AdapterSource calls by passing them on to it,
 * with fixed fallbacks once the map is gone. Start commands save or load cache files, or download
 * or delete items. The work goes to the AudioCacheSaver, AudioCacheLoader and FileDownloader
 * services through startService, and their results come back to the three receivers registered in
 * onCreate. Those receivers update cache, loading, saving and pendingFileName here and call the
 * broadcast helpers at the end of the class. Switching to another cache file goes through
 * requestPlay, which saves the loaded file first and keeps the new name pending until that save
 * ends.
 */
package com.mivorio.dev341420.app596037;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AdapterSource {
	//Currently loaded audio cache saved as loadedFileName
	AdapterSource cache = new AudioCacheMap();
	/**
	 * Name of the file the current map came from. It stays empty until the first load completes,
	 * which makes requestPlay load at once instead of saving first.
	 */
	String loadedFileName = "";
	
	boolean loading;
	/**
	 * Name being loaded, or empty when idle. loading and this name are set together in loadCache
	 * and cleared together in the loader receiver.
	 */
	String loadingFileName;
	/**
	 * File to load once the running save ends, or empty for none. requestPlay sets it; the saver
	 * receiver consumes it, and it is cleared when that name gets loaded another way.
	 */
	String pendingFileName = "";
	
	boolean saving;
	/**
	 * Name being saved, or empty when idle. The saver receiver ignores results for any other name.
	 */
	String savingFileName;
	
	//Listener of cache changes
	CacheListener listener;
	
    private final Handler handler = new Handler();
    
	//Broadcast receivers
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	//AdapterSource
	@Override
	public final int getProgress(String uri) {
		// The map is null after onDestroy, and -1 then stands for no progress.
		if (cache != null) return cache.getProgress(uri);
		return -1;
	}

	@Override
	public final CacheItem getItem(String uri) {
		if (cache != null) return cache.getItem(uri);
		return CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		if (cache != null) return cache.getCachePath();
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		// The listener is kept on the service, not handed to the map, so the ServiceCacheListener
		// attached in onCreate stays on the map.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) cache.setProgress(uri, progress);
	}

	@Override
	public final void setProgressAndStatus(String uri, int progress, CacheState status) {
		if (cache != null) cache.setProgressAndStatus(uri, progress, status);
		
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if (cache != null) cache.setStatus(uri, status);
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cache != null) cache.setPath(uri, path);
	}

	//Service binder
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind instead of onBind when clients bind again
		// after all of them have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// A fresh map replaces a missing one or the shared EMPTY instance, so the listener below
		// is never attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		
		//Create and register receiver for file downloads
		if (downloaderReceiver == null) {
			IntentFilter plf = new IntentFilter();
			plf.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");
			plf.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADING");
			plf.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
			plf.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");
			plf.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver,  plf);
		}
		//Create and register receiver for cache asset saver
		if (saverReceiver == null) {
			IntentFilter pvm = new IntentFilter();
			pvm.addAction("com.mivorio.dev341420.app596037.AudioCacheSaver.broadcast.SAVED");
			pvm.addAction("com.mivorio.dev341420.app596037.AudioCacheSaver.broadcast.CANCELLED");
			pvm.addAction("com.mivorio.dev341420.app596037.AudioCacheSaver.broadcast.ERROR");
			pvm.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver,  pvm);
				// The saving state starts idle along with its receiver; onDestroy resets it the
				// same way when it unregisters.
				saving = false;
				savingFileName = "";
			}
		}
		//Create and register receiver for asset loader
		if (loaderReceiver == null) {
			IntentFilter pvm = new IntentFilter();
			pvm.addAction("com.mivorio.dev341420.app596037.AudioCacheLoader.broadcast.LOADED");
			pvm.addAction("com.mivorio.dev341420.app596037.AudioCacheLoader.broadcast.CANCELLED");
			pvm.addAction("com.mivorio.dev341420.app596037.AudioCacheLoader.broadcast.ERROR");
			pvm.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver,  pvm);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	//Register a receiver for broadcasts sent within this app
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// are not delivered to it. Earlier releases use the two-argument overload.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		//Unregister broadcast receiver
		if (downloaderReceiver != null) {
			// All three receivers are unregistered before the final save, so this instance no
			// longer reacts to that save's result.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		//Unregister broadcast receiver
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		//Unregister broadcast receiver
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver  = null;
			loading = false;
			loadingFileName = "";
		}
		
		//Save current cache
		saveCache(loadedFileName);
	
		// The save above runs after savingFileName was reset, so its same-name guard does not skip
		// it, and it puts the map into the intent before the map is dropped here. With no file
		// loaded, the empty name makes it return without saving. After this, every AdapterSource
		// call returns its fallback.
		if (cache != null) cache.setListener(null);
		cache = null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Not sticky: if the process is killed, the system does not recreate the service unless
    	// new start commands are pending.
    	int retval = Service.START_NOT_STICKY; 
		
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (action.equals("com.mivorio.dev341420.app596037.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE")){
        	String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
        	// A missing or empty FILENAME falls back to the same default cache file for both
        	// saving and loading.
        	if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev341420.app596037_cache.dat";
        	saveCache(fileName);
        }
        else if (action.equals("com.mivorio.dev341420.app596037.AudioCache.action.LOAD_CACHE")){
        	String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
        	if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev341420.app596037_cache.dat";
        	loadCache(fileName);
        }
        else if (action.equals("com.mivorio.dev341420.app596037.AudioCache.action.SET_ITEM")){
        }
        else if (action.equals("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD")){
        	String url = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
        	
        	// The OVERWRITE extra is read into resume and passed on as startDownload's overwrite
        	// flag; it defaults to false.
        	boolean resume = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.OVERWRITE", false);
        	boolean play = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
        	startDownload(url, resume, play);
        }
        else if (action.equals("com.mivorio.dev341420.app596037.AudioCache.action.DELETE")){
        	String url = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
        	// The boolean result is not reported back to the sender.
        	deleteItem(url);
        }
        
        return retval;
    }

	//AdapterSource
	@Override
	public final boolean contains(String uri) {
		if (cache != null) return cache.contains(uri);
		return false;
	}

	@Override
	public final boolean isCached(String uri) {
		if (cache != null) return cache.isCached(uri);
		return false;
	}

	@Override
	public final void setCached(String uri, boolean value) {
		if (cache != null) cache.setCached(uri, value);
	}

	@Override
	public final CacheState getStatus(String uri) {
		if (cache != null) return cache.getStatus(uri);
		return CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		if (cache != null) return cache.getFilePath(uri);
		return "";
	}

	@Override
	public final String getFileName(String uri) {
		if (cache != null) return cache.getFileName(uri);
		return "";
	}

	@Override
	public final String createPath(String uri) {
		if (cache != null) return cache.createPath(uri); 
		return "";
	}
	
	//Save cache
	final void saveCache(String cacheFilePath) {
		if (cacheFilePath == null || cacheFilePath.length() == 0 || cache == null) return;
		// A second request for the name already being saved is dropped. A request for another name
		// replaces savingFileName, after which the saver receiver ignores the first save's result.
		if (cacheFilePath.equals(savingFileName)) return;
		
		Intent saver = new Intent(this, AudioCacheSaver.class);
		// The map is carried as a parcel, so this cast requires the held AdapterSource to be an
		// AudioCacheMap.
		saver.putExtra("com.mivorio.dev341420.app596037.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		saver.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", cacheFilePath);
		
		saving = true;
		savingFileName = cacheFilePath;
		startService(saver);
	}
	
	//Load cache
	final void loadCache(String cacheFilePath) {
		if (cacheFilePath == null || cacheFilePath.length() == 0 || cache == null) return;
		// Same guard as in saveCache: only one load per name at a time.
		if (cacheFilePath.equals(loadingFileName)) return;
		// The file already loaded is not read again, which would drop the changes since (a download
		// started from the list); the caller still gets its LOADED broadcast.
		if (cacheFilePath.equals(loadedFileName) && !loading) { broadcastLoaded(cacheFilePath); return; }
		
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", cacheFilePath);
		
		loading = true;
		loadingFileName = cacheFilePath;
		startService(loader);
		
		// Clearing a matching pending name keeps the saver receiver from starting this load a
		// second time. Example: with "b.dat" pending, a direct LOAD_CACHE for "b.dat" leaves
		// nothing pending.
		if (cacheFilePath.equals(pendingFileName)) pendingFileName = "";
	}
	
	//Request play
	public final void requestPlay(String cacheFilePath) {
		if (cacheFilePath == null || cacheFilePath.length() == 0) return;
		// With nothing loaded there is nothing to save, so the requested file loads at once.
		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(cacheFilePath);
			return;
		}
		// Example: with "a.dat" loaded, a request for "b.dat" stores it as pending and saves
		// "a.dat"; the saver receiver loads "b.dat" when that save ends, whatever its outcome. If
		// "a.dat" is already being saved, saveCache returns early and the running save's result
		// starts the load.
		if (!cacheFilePath.equals(loadedFileName)) {
			//We'll schedule load after saving is complete
			pendingFileName = cacheFilePath;
			saveCache(loadedFileName);
		}
		else pendingFileName = "";
	}
	
	//Cancel a download in progress
    public final void cancelDownload(String uri) {
    	if (cache == null || uri == null || uri.length() == 0) return;
    	CacheState status = cache.getStatus(uri);
    	if (status == CacheState.QUEUED) {
    		//Queued downloads are left as they are
    	}
    	else if (status == CacheState.DOWNLOADING) {
    		// Only a running download gets a CANCEL command. If the FileDownloader reports the
    		// cancel, the downloader receiver sets the CANCELLED status.
    		Intent cancel = new Intent("com.mivorio.dev341420.app596037.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    		cancel.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", uri);
    		startService(cancel);
    	}
    }
	
    //Delete cache item
	public final boolean deleteItem(String uri) {
		//Delete only if storage is available
		if (cache == null || uri == null || uri.length() == 0 || !StorageChecker.isExternalStorageAvailable() || !cache.isCached(uri)) return false;
		// Past the guard the item is cached. An empty stored path returns true without touching
		// the entry.
		String path = cache.getFilePath(uri);
		if (path == null || path.length() == 0) return true;
		File f = new File(path);
		// An existing file is removed by a DeleteTask run with the path, and the entry update is
		// left to the DeleteCallback given the uri and path. A file that is already gone just has
		// its entry reset to uncached and READY.
		if (f.exists()) new DeleteTask(new DeleteCallback(this, uri, path)).execute(path);
		else {
			cache.setCached(uri, false);
			cache.setStatus(uri, CacheState.READY);
		}
		return true;
	}

	/**
	 * Start a new file download 
	 * @param uri address of the file to download
	 * @param overwrite download again even if the file is already cached
	 * @param autoplay play the file when it is available
	 * @return true if the file is already cached or the download was started
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
		
		if (cache == null || uri == null || uri.length() == 0) return false;
		
		// With overwrite false, a cached entry whose file still exists ends the call here. Its
		// status goes to READY and ALREADY_IN_CACHE is broadcast with the path and the autoplay
		// flag instead of a download. A cached entry whose file is gone falls through to a fresh
		// download.
		if (!overwrite && cache.isCached(uri)) {
			String path = cache.getFilePath(uri);
			File f = new File(path);
			//Check if file still exists... and play it if it does
			if (f.exists()) {
				cache.setStatus(uri, CacheState.READY);
				Intent in = new Intent();
		    	in.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
		    	in.addCategory(Intent.CATEGORY_DEFAULT);
		    	in.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", uri);
		    	in.putExtra("com.mivorio.dev341420.app596037.extra.TO_PATH", path);
		    	in.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", autoplay);
		    	sendBroadcast(in);
		    	
				return true;
			}
		}
		
		//Download only if storage is available
		if (!StorageChecker.isExternalStorageAvailable()) return false;
		
		// The entry is marked QUEUED before its path is set; cancelDownload leaves QUEUED entries
		// alone.
		cache.setStatus(uri, CacheState.QUEUED);

		//Create path
		File p = new File(cache.getCachePath());
		// Creates the cache directory and any parent directories before the file path is assigned.
		p.mkdirs();
		
		String path = cache.createPath(uri);
		// The path is stored on the entry, and TO_PATH below is read back from the entry.
		cache.setPath(uri, path);
		
		Intent download = new Intent(this, FileDownloader.class);
		download.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", uri);
		download.putExtra("com.mivorio.dev341420.app596037.extra.TO_PATH", cache.getFilePath(uri));
		download.putExtra("com.mivorio.dev341420.app596037.extra.ACCEPT_HEADER", "audio/*");
		download.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", autoplay);
		// The OVERWRITE flag sent to the downloader is always false, whatever overwrite was passed
		// here. Here overwrite only decides whether the cached shortcut above applies.
		download.putExtra("com.mivorio.dev341420.app596037.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		download.putStringArrayListExtra("com.mivorio.dev341420.app596037.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(download);
		// true means a download was handed to FileDownloader. Its progress comes back through the
		// downloader receiver.
		return true;
	}
	
	///////////////
	// Broadcasts
	///////////////
	
	final void broadcastLoaded(String filename) {
		// Sent both for a completed load and when loadCache finds the file already loaded.
		Intent loaded = new Intent();
		loaded.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", filename);
		sendBroadcast(loaded);
	}

	final void broadcastSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", filename);
		sendBroadcast(saved);
	}
	
	//Broadcast a cancelled message
	final void broadcastCancelled(String uri) {
		// The loader and saver receivers call this with a cache file name, which goes out as
		// FILENAME.
		Intent cancelled = new Intent();
		cancelled.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", uri);
		sendBroadcast(cancelled);
	}
	
	//Broadcast a plain error message
	final void broadcastError() {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is sent empty. broadcastErrorMessage and broadcastFileError fill it, so receivers
		// can tell a plain error from those.
		error.putExtra("com.mivorio.dev341420.app596037.extra.FILE", "");
		sendBroadcast(error);
	}

	//Broadcast an error message for a file
	final void broadcastErrorMessage(String file, String message) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE", message);
		error.putExtra("com.mivorio.dev341420.app596037.extra.FILE", file);
		// The same value goes out as both FILE and FROM_URI.
		error.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", file);
		sendBroadcast(error);
	}

	//Broadcast a status change of a cache item
	final void broadcastStatusChange(String file, CacheState status) {
		Intent changed = new Intent();
		changed.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
		changed.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, which CacheState.valueOf can turn back into the
		// constant.
		changed.putExtra("com.mivorio.dev341420.app596037.extra.STATUS", status.name());
		changed.putExtra("com.mivorio.dev341420.app596037.extra.FILE", file);
		sendBroadcast(changed);
	}
	
	final void broadcastDownloaded(String uri, String path, boolean autoPlay) {
		Intent in = new Intent();
    	in.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
    	in.addCategory(Intent.CATEGORY_DEFAULT);
    	in.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", uri);
    	in.putExtra("com.mivorio.dev341420.app596037.extra.TO_PATH", path);
    	in.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", autoPlay);
    	sendBroadcast(in);
	}
	
	final void broadcastDownloading(String uri, String path) {
		Intent in = new Intent();
    	in.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING");
    	in.addCategory(Intent.CATEGORY_DEFAULT);
    	in.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", uri);
    	in.putExtra("com.mivorio.dev341420.app596037.extra.TO_PATH", path);
    	sendBroadcast(in);
	}

	//Broadcast a deleted cache item
	final void broadcastDeleted(String uri, String path) {
		Intent in = new Intent();
    	in.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
    	in.addCategory(Intent.CATEGORY_DEFAULT);
    	in.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", uri);
    	in.putExtra("com.mivorio.dev341420.app596037.extra.TO_PATH", path);
    	sendBroadcast(in);
	}
	
	final void broadcastFileError(String uri) {
		Intent in = new Intent();
    	in.setAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
    	in.addCategory(Intent.CATEGORY_DEFAULT);
    	// Same ERROR action as broadcastError, but FILE holds the uri and no ERROR_MESSAGE is
    	// added.
    	in.putExtra("com.mivorio.dev341420.app596037.extra.FILE", uri);
    	sendBroadcast(in);
	}

}
