package com.mivorio.dev341420.app596037;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file per request (FROM_URI into TO_PATH) with one HttpURLConnection, writing to
 * TO_PATH.part and renaming it when complete. Reports DOWNLOADING, PROGRESS (at most every 500 ms),
 * DOWNLOADED, CANCELLED and ERROR broadcasts. The CANCEL action is taken in onStartCommand, so it
 * reaches the running download instead of waiting behind it.
 */
public final class FileDownloader extends IntentService {
	private static final String CANCEL = "com.mivorio.dev341420.app596037.FileDownloader.action.CANCEL";
	
	//Uri of the download in progress, and whether it was cancelled
	private volatile String runningUri;
	private volatile boolean cancelled;
	//Uris cancelled while queued; a CANCEL's own turn in the queue clears its uri again
	private final Set<String> dropped = Collections.synchronizedSet(new HashSet<String>());
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (uri != null) {
				dropped.add(uri);
				if (uri.equals(runningUri)) cancelled = true;
			}
		}
		// Every start, CANCEL included, goes through the queue so the service stops when it ends.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
		if (CANCEL.equals(intent.getAction())) {
			dropped.remove(uri);
			return;
		}
		String path = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.TO_PATH");
		if (uri == null || path == null) return;
		cancelled = false;
		runningUri = uri;
		if (dropped.contains(uri)) {
			runningUri = null;
			sendBroadcast(broadcast("CANCELLED", uri));
			return;
		}
		
		Intent downloading = broadcast("DOWNLOADING", uri);
		downloading.putExtra("com.mivorio.dev341420.app596037.extra.TO_PATH", path);
		sendBroadcast(downloading);
		
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev341420.app596037.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String mime : unacceptable) {
					if (type.startsWith(mime)) throw new IOException("unacceptable content type " + mime);
				}
			}
			long total = Math.max(0, connection.getContentLength());
			long done = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= 500) {
						lastProgress = now;
						Intent progress = broadcast("PROGRESS", uri);
						progress.putExtra("com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.mivorio.dev341420.app596037.extra.TOTAL_BYTES", total);
						sendBroadcast(progress);
					}
				}
			}
			finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				part.delete();
				sendBroadcast(broadcast("CANCELLED", uri));
				return;
			}
			File file = new File(path);
			file.delete();
			if (!part.renameTo(file)) throw new IOException("cannot write " + path);
			Intent downloaded = broadcast("DOWNLOADED", uri);
			downloaded.putExtra("com.mivorio.dev341420.app596037.extra.TO_PATH", path);
			downloaded.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false));
			sendBroadcast(downloaded);
		}
		catch (IOException e) {
			part.delete();
			Intent error = broadcast("ERROR", uri);
			error.putExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			sendBroadcast(error);
		}
		finally {
			if (connection != null) connection.disconnect();
			runningUri = null;
		}
	}
	
	//A FileDownloader broadcast for uri, not yet sent
	private Intent broadcast(String name, String uri) {
		Intent in = new Intent("com.mivorio.dev341420.app596037.FileDownloader.broadcast." + name);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.setPackage(getPackageName());
		in.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", uri);
		return in;
	}
}
