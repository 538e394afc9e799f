package com.minoto.TravisScott;

/**
 * The cache as the screens see it: a record per track URL.
 */
public interface CacheSession
{
	CacheItem getCacheItem(String key);


	interface CacheListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
