package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats play times and download sizes for the screens' time and status texts.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	//Play time in ms as m:ss, or h:mm:ss from one hour on; 0:00 for none
	public static String formatMillis(int ms) {
		if (ms <= 0) return "0:00";
		int total = ms / 1000;
		int hours = total / 3600;
		int minutes = (total / 60) % 60;
		int seconds = total % 60;
		if (hours > 0) return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}

	//Play time in seconds, formatted as formatMillis does
	public static String formatSeconds(int s) {
		return formatMillis(s * 1000);
	}

	//Download progress with both sizes put into fmt
	public static String formatProgress(Context context, long done, long total, String fmt) {
		return String.format(fmt, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	//Downloaded size put into fmt
	public static String formatBytes(Context context, long done, String fmt) {
		return String.format(fmt, Formatter.formatFileSize(context, done));
	}

	//Bytes scaled to KiB for a progress bar
	public static int toProgressUnits(long bytes) {
		return (int) (bytes / 1024);
	}
}
