package com.mivorio.dev341420.app596037;

import android.os.Environment;

/**
 * State of the external storage, where the download cache lives.
 */
public final class StorageChecker {
	
	private StorageChecker() {
	}
	
	//Mounted, writable or read-only
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	//Mounted writable
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
