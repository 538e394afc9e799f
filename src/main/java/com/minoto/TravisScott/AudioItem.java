package com.minoto.TravisScott;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is where it plays from (an asset name, or a URL) and is also its
 * cache key.
 */
public class AudioItem implements Parcelable
{
	/** Where a track comes from; the names are the values of the track type arrays. */
	public enum Source
	{
		ASSET, URL, STREAM, PLAYLIST;

		/** A live stream: it is not cached and not set as a sound. */
		public boolean isLiveStream()
		{
			return this == STREAM;
		}


		static Source fromType(String type)
		{
			for (Source source : values())
			{
				if (source.name().equalsIgnoreCase(type))
					return source;
			}
			return URL;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public String url;
	public Source source = Source.URL;


	public AudioItem()
	{
	}


	public static AudioItem empty()
	{
		return EMPTY;
	}


	public boolean isRemote()
	{
		return source != Source.ASSET && url != null && url.contains("://");
	}


	public boolean isDownloadable()
	{
		return isRemote() && !source.isLiveStream();
	}


	public boolean isAsset()
	{
		return source == Source.ASSET;
	}


	public boolean isSameItem(AudioItem other)
	{
		return other != null && url != null && url.equals(other.url);
	}


	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.isSameItem(b));
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(url);
		out.writeString(source.name());
	}


	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.url = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}


		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
