/*
 * Runs HTTP downloads one request intent at a time on the IntentService worker thread, and reports
 * each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * onHandleIntent reads the request extras and calls downloadFile, which resolves the target file,
 * holds a Wi-Fi lock and streams through HttpDownloads while DownloadProgressListener forwards
 * byte counts. Cancel requests are handled at once in onStartCommand on the main thread, which
 * sets the volatile cancelled flags that the worker and listener read. onCreate must set
 * broadcastManager before any broadcast is sent.
 */
package com.fennetro.quran.FaresAbbad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * These fields are shared between the main thread (onStartCommand, onDestroy) and the worker
	 * thread, hence volatile; downloadUri and timestamp describe the current download so that
	 * cancel requests can be matched against it.
	 */
	private volatile boolean cancelled;
	private volatile String downloadUri;
	private volatile long timestamp;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the listener of the latest download, replaced in downloadFile, so that a cancel can
	 * set its flag while saveToFile is still running.
	 */
	DownloadProgressListener progressListener;
	
	/**
	 * HttpDownloads calls this during saveToFile: it receives the total size, is asked for a
	 * buffer size, and gets running byte counts, with the cancelled flag returned to the caller.
	 */
	final class DownloadProgressListener implements HttpDownloads.ProgressCallback
	{
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;
		
		DownloadProgressListener(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
		
		@Override
		public final int getBufferSize()
		{
			// Uses 5% of the total or 2 MiB, whichever is larger: a 100 MiB file gives about 5
			// MiB, and a 10 MiB file gives 2 MiB; a total of 0 (never set) also gives 2 MiB.
			return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
		}
		
		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Once cancelled is set, this listener sends no further PROGRESS broadcasts.
			if(!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/**
	 * Each broadcast helper uses its own action and the default category, copies every extra of
	 * the request intent so receivers can tell which request it answers, then adds FROM_URI and
	 * its stage-specific extras.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
	{
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null)
			downloadingIntent.putExtras(originalIntent.getExtras());
		downloadingIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", fromUri);
		downloadingIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadingIntent);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
	{
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null)
			downloadedIntent.putExtras(originalIntent.getExtras());
		downloadedIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}
	
	/**
	 * Both byte counts are sent so a receiver can compute a fraction; totalBytes stays 0 until
	 * setTotalBytes is called.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
	{
		Intent progressIntent = new Intent();
		progressIntent.setAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.PROGRESS");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null)
			progressIntent.putExtras(originalIntent.getExtras());
		progressIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", fromUri);
		progressIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.PROGRESS_BYTES", progressBytes);
		progressIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(progressIntent);
	}
	
	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null)
			cancelledIntent.putExtras(originalIntent.getExtras());
		cancelledIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(cancelledIntent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.fennetro.quran.FaresAbbad.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null)
			errorIntent.putExtras(originalIntent.getExtras());
		errorIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.fennetro.quran.FaresAbbad.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper relies on this instance, so it has to exist before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stopping the service also stops a running download: the listener returns true on its
		// next progress call, and the worker sees cancelled afterwards.
		cancelled = true;
		if(progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if((action != null) && (action.equals("com.fennetro.quran.FaresAbbad.FileDownloader.action.CANCEL")))
			{
				boolean match = false;
				String inFromUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
				long inTimestamp = intent.getLongExtra("com.fennetro.quran.FaresAbbad.extra.TIMESTAMP", 0);
				// The timestamps match when either one is 0 (missing) or when the cancel is at or
				// after the download's stamp. For example, a cancel stamped 1000 stops a download
				// stamped 900 but not one stamped 1200, so an older cancel does not stop a newer
				// request.
				if((inTimestamp == 0) || (timestamp == 0) || (inTimestamp >= timestamp))
					match = true;
				// A cancel without FROM_URI stops whatever is running; otherwise the URI must be
				// non-empty, equal the current downloadUri and pass the time check.
				if((inFromUri == null) || ((inFromUri.length() > 0) && (inFromUri.equals(downloadUri)) && (match)))
				{
					cancelled = true;
					if(progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(downloadUri, intent);
					// stopSelf() without a start id stops the service even if request intents are
					// still queued.
					stopSelf();
				}
			}
		}
		// Passing through to the superclass queues the intent, so a cancel intent also reaches
		// onHandleIntent, where it is skipped.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if("com.fennetro.quran.FaresAbbad.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// These are written before the transfer starts so that a cancel arriving in the meantime
		// can be matched against them.
		downloadUri = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.fennetro.quran.FaresAbbad.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.fennetro.quran.FaresAbbad.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fennetro.quran.FaresAbbad.extra.UNACCEPTABLE_MIME_TYPES");
		// OVERWRITE defaults to true; when it is false, an existing target file is returned
		// without downloading and reported as DOWNLOADED.
		boolean overwrite = intent.getBooleanExtra("com.fennetro.quran.FaresAbbad.extra.OVERWRITE", true);
		
		if((downloadUri != null) && (toPath != null))
		{
			// The result is null only after an IOException inside downloadFile, which has already
			// broadcast ERROR, so nothing more is sent in that case.
			File result = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked first, so that an interrupted download reports CANCELLED rather than
			// DOWNLOADED.
			if(cancelled)
			{
				broadcastCancelled(downloadUri, intent);
				return;
			}
			else if(result != null)
				broadcastDownloaded(downloadUri, result.getAbsolutePath(), intent);
		}
		else
		{
			// Sent for any intent missing a URI or target path.
			broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
		}
	}
	
	/**
	 * Returns the target File, or null after an IOException; when toPath is a directory, the file
	 * name is derived from the URI, and an IllegalArgumentException for an unknown name propagates
	 * to the caller.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,  Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		File toFile = null;
		if((fromUri != null) && (toPath != null))
		{
			toFile = new File(toPath);
			if(toFile.isDirectory())
			{
				// No Content-Disposition or MIME type is available, so the name comes from the URI
				// alone.
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if(filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, filename);
			}
			if((overwrite) || (!toFile.exists()))
			{
				WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// Keeps Wi-Fi active for the length of the transfer so the connection is not
				// dropped partway through.
				WifiManager.WifiLock downloadLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				
				try
				{
					if(downloadLock != null)
					{
						// The lock is not reference counted, so the single release in the finally
						// block undoes the acquire.
						downloadLock.setReferenceCounted(false);
						try
						{
							downloadLock.acquire();
						}
						catch(UnsupportedOperationException e)
						{
							// If acquire fails, it is only logged, and the download continues
							// without the lock.
							e.printStackTrace();
						}
					}
					
					broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
					// The field is set before connecting so that a cancel can reach this listener;
					// the request intent is copied with new Intent(...) for its PROGRESS extras.
					progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
					DownloadProgressListener listener = progressListener;
					// 30 s connect timeout, 60 s read timeout
					HttpURLConnection connection = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
					if(connection != null)
					{
						if((unacceptableMimeTypes != null) && (HttpDownloads.hasUnacceptableContentType(connection, unacceptableMimeTypes)))
						{
							connection.disconnect();
							// Throwing FileNotFoundException sends a rejected content type down
							// the IOException path, so it ends in an ERROR broadcast carrying this
							// message.
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpDownloads.saveToFile(connection, toFile, listener);
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
					toFile = null;
					broadcastError(fromUri, e.getMessage(), originalIntent);
				}
				finally
				{
					// The isHeld check skips the release when acquire did not take the lock.
					if((downloadLock != null) && (downloadLock.isHeld()))
						downloadLock.release();
				}
			}
		}
		return toFile;
	}
}
