/*
 * Downloads files over HTTP on one worker thread, so requests run in the order they arrive. Each
 * start intent either queues a download or, with the CANCEL action, marks its FROM_URI in a shared
 * set. The worker checks that set before starting and after each read. A download writes to a
 * .part file beside TO_PATH and renames it into place only when it is complete. Each step answers
 * with a local broadcast that carries the request's extras. Each job calls stopSelf with its own
 * start id.
 */
package com.minoto.TravisScott;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and answers with local broadcasts
 * that carry the request's extras. The CANCEL action stops a request that is queued or running.
 */
public class FileDownloader extends Service
{
	private static final String PREFIX = "com.minoto.TravisScott.";
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * URLs cancelled but not yet seen by the worker. It is a concurrent set because onStartCommand
	 * adds on the main thread while the worker removes.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}


	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
		{
			// A cancel is keyed by URL only and queues no work. The first check that finds it
			// consumes it, so it stops one request for that URL.
			cancelled.add(url);
			return START_NOT_STICKY;
		}
		// A new request clears an earlier cancel for the same URL, which then no longer stops a
		// request still queued or running.
		cancelled.remove(url);
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				download(intent);
				// stopSelf(startId) stops the service only when this was the latest start it
				// received.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}


	@Override
	public void onDestroy()
	{
		// Drops queued requests and interrupts the worker.
		worker.shutdownNow();
		super.onDestroy();
	}


	private void download(Intent request)
	{
		String url = request.getStringExtra(PREFIX + "extra.FROM_URI");
		File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
		if (cancelled.remove(url))
		{
			answer(request, "CANCELLED");
			return;
		}
		// Without OVERWRITE a file that is already there is kept and counts as downloaded.
		if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
		{
			answer(request, "DOWNLOADED");
			return;
		}
		answer(request, "DOWNLOADING");
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any response other than 200 ends as ERROR, with the code and message.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// The type is compared without its parameters and in lower case: "text/html;
			// charset=UTF-8" is checked as text/html.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + type);
			// -1 when the server sends no length; it is passed on as it is.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				// The loop ends when read returns -1 at the end of the stream, or 0.
				for (int n; (n = in.read(buffer)) > 0; )
				{
					if (cancelled.remove(url))
					{
						// The stream is closed before the partial file is deleted.
						// try-with-resources closes it again on return.
						out.close();
						part.delete();
						answer(request, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// Progress goes out at most every 500 ms. lastProgress starts at 0, so the
					// first chunk always reports.
					if (System.currentTimeMillis() - lastProgress >= 500)
					{
						lastProgress = System.currentTimeMillis();
						Intent progress = broadcast(request, "PROGRESS");
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			// The finished file appears under TO_PATH only after a full download; a failed rename
			// ends as ERROR.
			if (!part.renameTo(target))
				throw new IOException("Unable to write " + target);
			answer(request, "DOWNLOADED");
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure removes the partial file. The answer carries the exception's message,
			// which can be null.
			part.delete();
			Intent error = broadcast(request, "ERROR");
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}


	private Intent broadcast(Intent request, String event)
	{
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Each answer copies the request's extras, so a receiver can match it by FROM_URI or
		// TO_PATH.
		intent.putExtras(request);
		return intent;
	}


	private void answer(Intent request, String event)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, event));
	}
}
