package com.minoto.TravisScott;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, "7.html" on the stream's server, and hands on what it says.
 * When the page cannot be read (code -1) or is not a status line (code -3), the listener hears
 * onError, then onResolved with DownloadResult.empty().
 */
public class TrackResolver extends MetadataTask<String, DownloadResult>
{
	public interface TrackResolverListener
	{
		void onResolved(DownloadResult result);

		void onError(String url, int code);
	}

	private final TrackResolverListener listener;
	private String url;
	private int error;


	public TrackResolver(TrackResolverListener listener)
	{
		this.listener = listener;
	}


	@Override
	protected DownloadResult doInBackground(String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Servers answer browsers with the page and players with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try (InputStream in = connection.getInputStream())
			{
				// A status page is one short line; a stream would never end.
				for (int n; page.size() < 65536 && (n = in.read(buffer)) > 0; )
					page.write(buffer, 0, n);
			}
			DownloadResult result = DownloadResult.parse(page.toString("UTF-8"));
			if (result == null)
				error = -3;
			return result;
		}
		catch (IOException | RuntimeException e)
		{
			error = -1;
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}


	@Override
	protected void onPostExecute(DownloadResult result)
	{
		if (result == null)
		{
			listener.onError(url, error);
			result = DownloadResult.empty();
		}
		listener.onResolved(result);
	}
}
