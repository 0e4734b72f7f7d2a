/*
 * Shows the progress, cancellation and errors of file downloads on the episode screen, acting only
 * on broadcasts whose source URI matches the shown item. Progress with a known total fills both
 * the status line and the download bar; with no total, only the byte count is shown. Cancel and
 * error both hide the bar and refresh the menu items.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21235_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast21235_Episode episode;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS".equals(action)){
			String url = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if(url!=null&&url.length()>0&&url.equals(episode.getCurrentItemUrl())) {
				long progress = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES",0L);
				long total = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.TOTAL_BYTES",0L);
				// A total of 0, which is also the default when the extra is missing, gives the bar
				// no maximum. For example, 1048576 bytes against a total of 0 only prints the byte
				// count.
				if(total>0L) {
					episode.setStatusMessage(TimeFormatter.formatProgress(
						context,
						progress,
						total,
						context.getString(R.string.downloading_x_of_y_bytesize)));

					// toProgressUnits turns the long byte counts into the int values
					// setDownloadProgress takes. The bar hides itself once progress reaches max.
					Podcast21235_Episode.setDownloadProgress(
						episode,
						TimeFormatter.toProgressUnits(progress),
						TimeFormatter.toProgressUnits(total));
				} else
					episode.setStatusMessage(TimeFormatter.formatBytes(
						context,
						progress,
						context.getString(R.string.downloading_x_bytesize)));

				// The menu is redrawn on every progress notice, so the cancel item appears as soon
				// as the cache reports DOWNLOADING.
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED".equals(action)){
			String url = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if(url!=null&&url.length()>0&&url.equals(episode.getCurrentItemUrl())){
				Podcast21235_Episode.displayStatus(episode,CacheState.CANCELLED);
				Podcast21235_Episode.hideDownloadProgress(episode);
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(action)){
			String url=intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if(url!=null&&url.length()>0&&url.equals(episode.getCurrentItemUrl())){
				// This follows the cache receiver's rule: a non-empty message is shown wrapped in
				// error_message, otherwise the ERROR label.
				String msg = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
				if(msg!=null&&msg.length()>0)
					episode.setStatusMessage(context.getString(R.string.error_message,msg));
				else
					Podcast21235_Episode.displayStatus(episode,CacheState.ERROR);
				Podcast21235_Episode.hideDownloadProgress(episode);
				episode.updateMenuItems();
			}
		}
	}

	public Podcast21235_Episode$FileDownloaderReceiver(
		Podcast21235_Episode episode) {
		super();
		this.episode=episode;
	}
}
