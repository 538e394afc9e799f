/*
 * Holds a screen's tracks, the current index and a shuffle order that step walks in SHUFFLE mode;
 * previous and advance move the current index through it. PlaylistExpander builds a Playlist from
 * resource arrays, replacing each playlist-file entry with the tracks that file lists.
 * PlaylistLoader saves a Playlist to a JSON file in the app's files folder and reads one back. The
 * static appContext, stored by isExpandable or the expander's Context constructor, lets an
 * expander made with (id, name) open asset files later.
 */
package com.minoto.TravisScott;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with its current track, its shuffled order and its modes.
 */
public class Playlist
{
	/**
	 * SHUFFLE makes step follow the order list instead of list order.
	 */
	public enum PlaylistMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Only advance reads this, and only when a track has ended.
	 */
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/**
	 * MANUAL always wraps around; TRACK_ENDED defers to the repeat mode.
	 */
	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	// Lets an expander started without a Context read an asset playlist file.
	private static Context appContext;

	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String artwork;
	public String category;
	public String info;
	public String type;
	public String path;
	public long duration;
	public long length;
	/** Asset sub-folder of the asset tracks; null or "" for none. */
	public String folder;
	public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public ArrayList<AudioItem> tracks = new ArrayList<>();
	// Track indices in shuffled order.
	private final List<Integer> order = new ArrayList<>();
	/**
	 * Minus one means no track is current.
	 */
	private int currentIndex = -1;


	/**
	 * True when a track type names a playlist file, which the playlist manager expands.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
	{
		appContext = context.getApplicationContext();
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		// Only pairs present in both arrays are checked; for example, 5 types and 3 files checks
		// the first 3 types.
		int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
		for (int i = 0; i < count; i++)
		{
			if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST)
				return true;
		}
		return false;
	}


	public int size()
	{
		return tracks.size();
	}


	public boolean isSamePlaylist(Playlist other)
	{
		// A null id matches nothing, not even itself.
		return other != null && id != null && id.equals(other.id);
	}


	public boolean isEqualTo(Object other)
	{
		return this == other;
	}


	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		if (this == other)
			return true;
		// orderList may rebuild either order before the two are compared.
		if (other == null || other.size() != size() || !orderList().equals(other.orderList()))
			return false;
		for (int i = 0; i < size(); i++)
		{
			if (!AudioItem.areSame(tracks.get(i), other.tracks.get(i)))
				return false;
		}
		return true;
	}


	private List<Integer> orderList()
	{
		// Whenever the size no longer matches the track count, the order becomes the identity. For
		// example, going from 3 to 4 tracks gives [0,1,2,3] and loses the shuffle. A same-size
		// order survives even if the tracks changed.
		if (order.size() != tracks.size())
		{
			order.clear();
			for (int i = 0; i < tracks.size(); i++)
				order.add(i);
		}
		return order;
	}


	public void shuffle()
	{
		// This shuffles in place; the result only matters once mode is SHUFFLE.
		Collections.shuffle(orderList());
	}


	public int getCurrentIndex()
	{
		return currentIndex;
	}


	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}


	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}


	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}


	public int indexOf(AudioItem item)
	{
		return tracks.indexOf(item);
	}


	public int indexOfUrl(String url)
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			if (url != null && url.equals(tracks.get(i).url))
				return i;
		}
		return -1;
	}


	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < tracks.size();
	}


	public boolean isCurrentIndex(int index)
	{
		// With no current track, currentIndex is -1, so -1 never counts as current.
		return index != -1 && index == currentIndex;
	}


	public String urlAt(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}


	// The next step in play order: the shuffled order in SHUFFLE mode, the list order otherwise.
	private int step(int index, int direction)
	{
		List<Integer> sequence = mode == PlaylistMode.SHUFFLE ? orderList() : null;
		// In SHUFFLE mode this looks up the index's place in the order; an index of -1, or one not
		// in the order, gives -1.
		int position = sequence != null ? sequence.indexOf(index) : index;
		int next = position + direction;
		// A negative position means starting outside the list: going forward lands on the first
		// place and going back lands on the last.
		if (position < 0)
			next = direction > 0 ? 0 : size() - 1;
		if (next < 0 || next >= size())
			return -1;
		// For example, with order [2,0,1] and index 0 at place 1, a step forward reaches place 2,
		// which is track 1.
		return sequence != null ? sequence.get(next) : next;
	}


	/**
	 * Moves back one track, from the first to the last.
	 */
	public boolean previous()
	{
		if (size() == 0)
			return false;
		int index = step(currentIndex, -1);
		// Stepping back from the first place wraps to the last place in play order.
		currentIndex = index != -1 ? index : step(-1, -1);
		return true;
	}


	/**
	 * Moves on one track. MANUAL goes from the last track to the first. At the end of a track
	 * the repeat mode decides: ONE_TRACK stays, ALL_TRACKS goes round, and OFF stops after the last
	 * track and returns false.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (size() == 0)
			return false;
		// ONE_TRACK keeps the index and reports success only while a valid track is current;
		// otherwise it falls through to a normal step.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int index = step(currentIndex, 1);
		if (index == -1)
		{
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
				return false;
			// Past the end, this wraps to the first place in play order for MANUAL and for
			// ALL_TRACKS.
			index = step(-1, 1);
		}
		currentIndex = index;
		return true;
	}


	/**
	 * Collects the tracks and metadata of a playlist before expansion; build copies them into a
	 * new Playlist.
	 */
	public static class PlaylistExpander
	{
		private enum State
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public String id;
		public String name;
		public String className;
		public String title;
		public String author;
		public String description;
		public String artwork;
		public String category;
		public String info;
		public String type;
		public String path;
		public long duration;
		public long length;
		public String folder = "";
		public PlaylistSource source;
		public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ArrayList<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile, so that a cancel from another thread is seen by the loop in build.
		 */
		private volatile State state = State.PENDING;


		public PlaylistExpander(Context context)
		{
			// Sets only the shared context; id, name and tracks stay unset.
			appContext = context.getApplicationContext();
		}


		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}


		public PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}


		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			for (int i = 0; i < files.length; i++)
			{
				AudioItem item = new AudioItem();
				item.url = files[i];
				// Where the titles or descriptions array is shorter, the missing entries become ""
				// and a missing type reaches fromType as null.
				item.title = i < titles.length ? titles[i] : "";
				item.description = i < descriptions.length ? descriptions[i] : "";
				item.source = AudioItem.Source.fromType(i < types.length ? types[i] : null);
				tracks.add(item);
			}
			return this;
		}


		public boolean isPending()
		{
			return state == State.PENDING;
		}


		public boolean isRunning()
		{
			return state == State.RUNNING;
		}


		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}


		public void cancel()
		{
			state = State.CANCELLED;
		}


		/**
		 * The playlist of the tracks, with each playlist-file entry replaced by the tracks its file
		 * lists. Null when a file cannot be read or the expansion is cancelled.
		 */
		public Playlist build()
		{
			// An expander cancelled earlier stays CANCELLED here.
			if (state == State.PENDING)
				state = State.RUNNING;
			Playlist playlist = new Playlist();
			try
			{
				for (AudioItem item : tracks)
				{
					// Cancellation is checked before each track, so an expansion can stop between
					// playlist files.
					if (state == State.CANCELLED)
						return null;
					if (item.source == AudioItem.Source.PLAYLIST)
						playlist.tracks.addAll(readPlaylistFile(item));
					else
						playlist.tracks.add(item);
				}
			}
			catch (IOException e)
			{
				return null;
			}
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.info = info;
			playlist.type = type;
			playlist.path = path;
			playlist.duration = duration;
			playlist.length = length;
			playlist.folder = folder;
			playlist.mode = mode;
			playlist.repeatMode = repeatMode;
			// Only RUNNING becomes DONE, so a cancel that arrives during the copy is kept even
			// though a playlist is returned.
			if (state == State.RUNNING)
				state = State.DONE;
			return playlist;
		}


		/**
		 * Reads an M3U file, from the assets or a URL: each line that is not a comment names a
		 * track, and an "#EXTINF:length,title" line before it gives its title.
		 */
		private List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException
		{
			List<AudioItem> items = new ArrayList<>();
			// Any entry containing "://" is opened as a URL; everything else is an asset.
			boolean remote = entry.url.contains("://");
			// Asset reads need the shared context set by isExpandable or the Context constructor.
			if (!remote && appContext == null)
				throw new FileNotFoundException(entry.url);
			// The folder prefix is used only for assets; for example, folder "mp3" and entry
			// "list.m3u" open "mp3/list.m3u".
			String path = folder != null && folder.length() > 0 ? folder + "/" + entry.url : entry.url;
			try (InputStream in = remote ? new URL(entry.url).openStream() : appContext.getAssets().open(path))
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String title = null;
				for (String line; (line = reader.readLine()) != null; )
				{
					line = line.trim();
					// The title is taken before the comment skip below, so it carries over to the
					// next track line; for example, "#EXTINF:123,Intro" gives "Intro".
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
						title = line.substring(line.indexOf(',') + 1).trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					AudioItem item = new AudioItem();
					item.url = line;
					item.title = title != null ? title : line.substring(line.lastIndexOf('/') + 1);
					item.description = entry.description;
					item.source = line.contains("://") ? AudioItem.Source.URL : AudioItem.Source.ASSET;
					items.add(item);
					// This reset makes an EXTINF title apply to only one track.
					title = null;
				}
			}
			return items;
		}
	}


	/**
	 * Reads and writes a playlist file in the app's files folder, as JSON with its save time.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Public and volatile, so another thread can set CANCELLED directly.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The file's save time, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;


		public PlaylistLoader()
		{
		}


		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}


		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}


		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}


		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}


		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}


		private void finish(LoaderState done)
		{
			// A cancel from another thread stays.
			if (state != LoaderState.CANCELLED)
				state = done;
		}


		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException
		{
			// A loader cancelled before starting reads nothing, and json stays unset.
			if (isCancelled())
				return;
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8")))
			{
				for (String line; (line = reader.readLine()) != null; )
					text.append(line).append('\n');
				// The whole file is joined line by line and parsed as a single object.
				json = new JSONObject(text.toString());
				// The timestamp is required; when it is missing, the JSONException below marks the
				// load FAILED.
				timestamp = json.getLong("timestamp");
			}
			catch (IOException | JSONException e)
			{
				finish(LoaderState.FAILED);
				// Callers see only IOException; a missing file reaches them as the
				// FileNotFoundException from openFileInput.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish(LoaderState.DONE);
		}


		/**
		 * Builds the playlist from the json that the last successful load read, so this must
		 * follow load.
		 */
		public Playlist getPlaylist(Context context) throws IOException
		{
			try
			{
				Playlist result = new Playlist();
				// optString with a null default turns a missing key into a null field.
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.title = json.optString("title", null);
				result.author = json.optString("author", null);
				result.description = json.optString("description", null);
				result.artwork = json.optString("artwork", null);
				result.category = json.optString("category", null);
				result.info = json.optString("info", null);
				result.type = json.optString("type", null);
				result.path = json.optString("path", null);
				result.duration = json.optLong("duration");
				result.length = json.optLong("length");
				result.folder = json.optString("folder", "");
				// mode and repeatMode are required; an unknown name throws
				// IllegalArgumentException, which becomes an IOException.
				result.mode = PlaylistMode.valueOf(json.getString("mode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = track.optString("title", null);
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					item.description = track.optString("description", null);
					item.url = track.getString("url");
					item.source = AudioItem.Source.valueOf(track.getString("source"));
					result.tracks.add(item);
				}
				// The order is optional; when it is absent, orderList later rebuilds the identity.
				JSONArray order = json.optJSONArray("order");
				for (int i = 0; order != null && i < order.length(); i++)
					result.order.add(order.getInt(i));
				// A missing currentIndex means no current track.
				result.currentIndex = json.optInt("currentIndex", -1);
				return result;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException(e);
			}
		}


		/**
		 * Writes the playlist given to the constructor; the state becomes RUNNING here even after
		 * a cancel, but finish keeps a CANCELLED state.
		 */
		public void save(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				JSONObject file = new JSONObject();
				file.put("timestamp", System.currentTimeMillis());
				// org.json's put drops a key whose value is null, so null fields are absent from
				// the file and load reads them back as null.
				file.put("id", playlist.id);
				file.put("name", playlist.name);
				file.put("title", playlist.title);
				file.put("author", playlist.author);
				file.put("description", playlist.description);
				file.put("artwork", playlist.artwork);
				file.put("category", playlist.category);
				file.put("info", playlist.info);
				file.put("type", playlist.type);
				file.put("path", playlist.path);
				file.put("duration", playlist.duration);
				file.put("length", playlist.length);
				file.put("folder", playlist.folder);
				file.put("mode", playlist.mode.name());
				file.put("repeatMode", playlist.repeatMode.name());
				file.put("currentIndex", playlist.currentIndex);
				file.put("order", new JSONArray(playlist.order));
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					tracks.put(new JSONObject()
							.put("title", item.title)
							.put("album", item.album)
							.put("artist", item.artist)
							.put("year", item.year)
							.put("description", item.description)
							.put("url", item.url)
							.put("source", item.source.name()));
				}
				file.put("tracks", tracks);
				// The whole JSON is written in one call; MODE_PRIVATE replaces any earlier file of
				// that name.
				out.write(file.toString().getBytes("UTF-8"));
			}
			catch (IOException | JSONException e)
			{
				finish(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish(LoaderState.DONE);
		}
	}
}
