/*
 * Plays a playlist's tracks one at a time through a single MediaPlayer, which is released and
 * rebuilt for each track. Screens bind to reach the service object and hand it a Playlist. They
 * then send start intents with the play, pause, stop, previous and next actions. Each change of
 * track, title, state, position or error goes out as a local broadcast. The state moves from
 * Stopped to Preparing in play, to Playing once prepared, between Playing and Paused, and back to
 * Stopped on stop, failure or the playlist's end. setState copies every state into the current
 * playlist's playbackState.
 */
package com.minoto.TravisScott;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it, hand it their playlist and
 * send it the actions its getters name; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.minoto.TravisScott.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/**
	 * The running instance, held weakly, so the static followService can read its playlist and
	 * state without keeping a destroyed service alive.
	 */
	private static WeakReference<AudioService> running = new WeakReference<>(null);

	/** Where the next track starts, in ms. */
	public int startPosition;
	/**
	 * volatile, so a read from another thread sees the last playlist and state set.
	 */
	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private boolean autoStart;
	private MediaPlayer player;
	private AudioItem currentItem;


	@Override
	public void onCreate()
	{
		super.onCreate();
		running = new WeakReference<>(this);
	}


	@Override
	public void onDestroy()
	{
		release();
		running.clear();
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action changes nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			// PLAY resumes the paused track when no index or the current index is asked for.
			// Otherwise it prepares the asked track, else the current one, else track 0 when the
			// current index is negative. Example: paused on track 2, TRACK_INDEX 2 resumes, while
			// TRACK_INDEX 3 prepares track 3 anew.
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			if (playlist == null)
				sendError(getString(R.string.error_no_playlist));
			else if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex()))
				resume();
			else
				play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			// Pause acts only while Playing; during Preparing the player has not started, so the
			// request is dropped.
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))
		{
			// NEXT advances the playlist as a manual step and PREVIOUS steps back. play follows
			// only when that call returns true, and then plays whatever index the playlist now
			// holds.
			if (playlist == null)
				sendError(getString(R.string.error_no_playlist));
			else if (ACTION_NEXT.equals(action) ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous())
				play(playlist.getCurrentIndex());
		}
		// The system does not restart the service to redeliver these commands.
		return START_NOT_STICKY;
	}


	/** A loaded playlist shows the state of the service when the service plays it. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		followService(playlist);
	}


	public static void onPlaylistExpanded(Playlist playlist)
	{
		followService(playlist);
	}


	private static void followService(Playlist playlist)
	{
		AudioService service = running.get();
		// The playlist the running service plays takes the service's state. Any other playlist, or
		// every playlist when no service runs, shows Stopped.
		boolean playing = service != null && playlist.isSamePlaylist(service.playlist);
		playlist.playbackState = playing ? service.state : PlaybackState.Stopped;
	}


	public Playlist getPlaylist()
	{
		return playlist;
	}


	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Setting null only drops the playlist; a player already running is not released.
		if (playlist == null)
			return;
		playlist.playbackState = state;
		// With autoStart on and nothing playing, the handed playlist's current track starts, or
		// track 0 when its index is negative.
		if (autoStart && state == PlaybackState.Stopped)
			play(Math.max(playlist.getCurrentIndex(), 0));
	}


	/** With true, a playlist handed over while nothing plays starts playing. */
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}


	public PlaybackState getPlaybackState()
	{
		return state;
	}


	public AudioItem getCurrentItem()
	{
		return currentItem;
	}


	/** A track is prepared: playing or paused. */
	public boolean hasTrack()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}


	public String getNowPlayingText()
	{
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}


	public int getPosition()
	{
		// -1 while Preparing or Stopped, when there is no prepared player to ask.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}


	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}


	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}


	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}


	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}


	public boolean isStreaming()
	{
		return currentItem != null && currentItem.source.isLiveStream();
	}


	public Playlist.PlaylistMode getPlaylistMode()
	{
		return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
	}


	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}


	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}


	public void seekTo(int ms)
	{
		// Seeks only while a track is prepared, and broadcasts the requested position.
		if (hasTrack())
		{
			player.seekTo(ms);
			send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
		}
	}


	public String getPlayAction()
	{
		return ACTION_PLAY;
	}


	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}


	public String getStopAction()
	{
		return ACTION_STOP;
	}


	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}


	public String getNextAction()
	{
		return ACTION_NEXT;
	}


	private void play(int index)
	{
		// The previous player is released first, so only one exists at a time.
		release();
		AudioItem item = playlist.getItem(index);
		// When the playlist gives no item for the index, playback stops instead.
		if (item == null)
		{
			stop();
			return;
		}
		// Index, item, Preparing state and the track and title broadcasts all come before the
		// player is built, so screens update even if preparing then fails.
		playlist.setCurrentIndex(index);
		currentItem = item;
		setState(PlaybackState.Preparing);
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				// Asset tracks are opened inside the playlist's folder when it has one: folder
				// music and url a.mp3 give music/a.mp3.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
				try (AssetFileDescriptor asset = getAssets().openFd(path))
				{
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			}
			else
				player.setDataSource(item.url);
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A source that cannot be opened is handled like a player error.
			fail();
		}
	}


	private void resume()
	{
		player.start();
		setState(PlaybackState.Playing);
	}


	private void stop()
	{
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}


	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}


	private void fail()
	{
		// The title is read before stop clears currentItem, so the message can name the failed
		// track.
		String title = currentItem != null ? currentItem.title : "";
		stop();
		sendError(getString(R.string.error_unable_to_play, title));
	}


	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// startPosition applies once. It is reset after the first prepared track, so later tracks
		// start at 0.
		if (startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		resume();
	}


	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// At a track's end the playlist decides, with the TRACK_ENDED reason, whether another
		// track follows. If not, or without a playlist, playback stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}


	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
			playlist.playbackState = state;
		// Each state change carries the state's name and a PLAYER_TYPE of 0.
		send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}


	private void sendError(String message)
	{
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}


	private void send(Intent intent)
	{
		// LocalBroadcastManager keeps these broadcasts inside the app's own process.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
