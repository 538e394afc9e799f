package com.minoto.TravisScott;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of one map file, by track URL. Safe to use from any thread.
 */
public class AudioCacheMap
{
	public interface MapCallback
	{
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Where downloads go; AudioCacheService sets it when it is created.
	static String directory = "";

	public CacheSession.CacheListener listener;
	public MapCallback callback;
	private final Map<String, CacheItem> items = new HashMap<>();


	public AudioCacheMap(MapCallback callback)
	{
		this.callback = callback;
	}


	private CacheItem record(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}


	public synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}


	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.keepOffline;
	}


	public void setStatus(String key, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			record(key).state = status;
		}
		CacheSession.CacheListener listener = this.listener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}


	public synchronized CacheItem.CacheState getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}


	/**
	 * The file of a tracked URL, or "" when it has none. A stored path is given back as it is.
	 */
	public synchronized String getLocalPath(String key)
	{
		CacheItem item = items.get(key);
		if (item != null)
			return item.localPath;
		return key != null && new File(key).isAbsolute() ? key : "";
	}


	public String getDirectory()
	{
		return directory;
	}


	public String buildPath(String key)
	{
		// The file keeps the URL's last segment, after a hash of the whole URL that keeps two
		// tracks with the same file name apart.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int end = name.indexOf('?');
		if (end >= 0)
			name = name.substring(0, end);
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}


	public synchronized void setPath(String key, String path)
	{
		record(key).localPath = path;
	}


	public synchronized void setFlag(String key, boolean flag)
	{
		record(key).keepOffline = flag;
	}


	public synchronized void setProgress(String key, int progress)
	{
		record(key).progress = progress;
	}


	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}


	/**
	 * Copies the other map's records into this one; where both have a URL, the other's wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> copies = new HashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this)
		{
			items.putAll(copies);
		}
	}


	synchronized void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.localPath);
			out.writeBoolean(item.keepOffline);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}


	static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = map.record(in.readUTF());
			item.localPath = in.readUTF();
			item.keepOffline = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
		return map;
	}
}
