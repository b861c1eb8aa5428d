/*
 * Shows a playlist of audio streams in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. onCreate
 * inflates the controls and either builds the playlist from resource arrays or asks
 * Radio246076_PlaylistManager to load a saved JSON list; the manager then hands the list back
 * through broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers local broadcast receivers, and onStop saves the list, unbinds and unregisters, so the
 * service fields can be null at almost any moment and handlers test them first. Play, pause, stop
 * and skip reach the service as startService intents, and the service reports state, position and
 * now-playing text back as broadcasts that update the controls. Shuffle and repeat choices are
 * written to shared preferences, and scroll position to the activity's own preferences.
 */
package com.mivorio.dev516441.app867202;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Provides controls for playing a playlist containing audio streams.
 */
public class Radio246076 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the value is passed
     * to AppInfo.getAppName to build the fallback share text when a track yields no text of its
     * own.
     */
    int appIconId = -1;
    /**
     * Both are overwritten by applyThemeColors, from the toolbar theme or from the swatch colour;
     * the theme colour tints the play, pause and stop buttons and the title and time text.
     */
    private int toolbarThemeColor = 0xDFFFFFFF, toolbarAccentColor = 0xDFFFFFFF;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone request once the user comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The pending ringtone request: pendingPermissionRequest holds the menu group (1 ringtone, 2
     * notification, 3 alarm) and pendingPermissionCode the playlist position, with -1 meaning
     * nothing is pending. They must outlive the settings screen and the runtime permission dialog,
     * and every finish, refusal or cancel resets both to -1.
     */
    private int pendingPermissionRequest = -1, pendingPermissionCode = -1;

    /**
     * Static, so all instances of this activity share one checker; isParentReachable queries it
     * with the key "material".
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

    /**
     * The list shown in the RecyclerView. It can be replaced by the instance the service already
     * holds or by the one the playlist manager loads, which is why other code compares lists with
     * isSameAs instead of by reference. Null until onCreate builds it or a manager broadcast
     * supplies it.
     */
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences.getPlayerType at every onStart, so the initial value
     * only holds until the first start.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton;
    private ImageButton stopButton;

    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the visible
     * toast instead of queuing another one behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * the no-track string when playback stops, to decide whether to blank the title.
     */
    private String statusText;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks that
     * bindService was already called; onStart checks both so it never binds twice, and onStop
     * unbinds when either is set, even if the connection never arrived.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * Reconciles the activity's list with whatever the service already holds, then consumes any
     * pending autoplay request, because autoplay cannot run until both the list and the service
     * exist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // refreshPlaybackState returns at once unless the service holds this list, so on a
            // fresh service it does nothing, and on return to a list already in play it restores
            // the title, time and buttons.
            refreshPlaybackState();
            // A service already paused on this list shows the blinking clock; the Preparing,
            // Playing and Stopped states stop it.
            if ( audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if ( blinkTask != null ) blinkTask.start();
            }

            if ( playlist != null && audioService != null )
            {
                // The local shadows the field; the field is reached through Radio246076.this
                // below.
                final Playlist playlist = audioService.getPlaylist();
                // A service with no list, or an empty one, adopts this activity's list. Player
                // type 3 and autoplay off keep the service from starting on its own, so the code
                // below alone decides whether anything plays.
                if ( playlist == null || playlist.size() == 0 )
                {
                    audioService.setPlaylist(Radio246076.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if ( Radio246076.this.playlist.isSameAs(playlist) )
                {
                    // Still pointing at the same playlist, so allow expansion to occur
                    Radio246076.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the service's instance, so the rows show the
                    // current index and player state the service keeps on it.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist(playlist);
                }
                // A track index from the launch intent takes precedence over generic autoplay of
                // track 0. Both flags are cleared so that each fires once. As in setupAdapter, a
                // service paused on this same list, or playing, is left alone.
                final boolean mayAutoPlay = audioService.isStopped() ||
                    audioService.isPaused() && !Radio246076.this.playlist.isSameAs(audioService.getPlaylist());
                if ( Radio246076.this.autoPlayTrack >= 0 )
                {
                    // For example, with the service stopped and autoPlayTrack 2 from the intent,
                    // track 2 plays; with the service already playing any list, nothing starts,
                    // yet the index is still reset to -1 so a later connection does not replay it.
                    if ( mayAutoPlay )
                        Radio246076.this.playTrack(Radio246076.this.autoPlayTrack);
                    Radio246076.this.autoPlayTrack = -1;
                    Radio246076.this.autoPlayPending = false;
                }
                else if ( Radio246076.this.autoPlayPending )
                {
                    if ( mayAutoPlay )
                        Radio246076.this.playTrack(0);
                    Radio246076.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            // Only serviceBound is cleared here; serviceBindRequested stays true, so onStart does
            // not bind again until onStop has unbound and reset both flags.
            serviceBound = false;
        }

    };

    /**
     * Toggles the elapsed-time view on every tick, so the clock blinks while a track is paused.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // blinkState flips after each use, so the time view alternates between visible and
                // invisible on every tick the BlinkTimer delivers.
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Gates for the ringtone, notification, alarm and share entries, checked both when the context
     * menu is built and when an entry is chosen; all start true and this class never changes them.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true;
    /**
     * True keeps the share action always visible with its icon in onCreateOptionsMenu; false
     * removes it from the options menu.
     */
    private boolean shareMenuShown = true;
	/**
	 * Starts false, so the first blink tick hides the time text.
	 */
	private boolean blinkState = false;

    /**
     * All three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep each one registered at most once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean ready = true;
    /**
     * Created with the activity, so it posts to the thread that built it; loadTrackInfo and the
     * track-info error paths post through it, so dialog changes run on that thread even when
     * called from a task callback.
     */
    private final Handler handler = new Handler();

	@Override
	protected boolean isParentReachable()
	{
        // Asks the shared checker with the fixed key "material".
        return reachabilityChecker.isReachable(this, "material");
	}

    /**
     * Builds the share sentence for one item. Example: title "Song", artist "A", year "1999", no
     * album, uri "u" gives "Song (A, 1999) u", which is then formatted into the listening_to
     * string. An item with no title gives its uri alone, and a null item formats empty text into
     * the same string.
     */
    private String buildTrackText(final AudioItem item)
    {
        String trackText = "";
        if (item != null)
        {
            final String name = item.title;
            if (name != null && name.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                trackText = name;

                // The bracket is added only when at least one of artist, album and year is
                // non-empty; the present parts are joined with commas in the fixed order artist,
                // album, year.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackText += " (";
                    if (hasArtist)
                    {
                        trackText += artist;
                        if (hasAlbum)
                            trackText += ", " + album;

                        if (hasYear)
                            trackText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackText += album;
                        if (hasYear)
                            trackText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackText += year;
                    }

                    trackText += ")";
                }

                // With a title present, the uri is appended after a space; the else branch below
                // uses the uri alone when there is no title.
                if (item.hasUri())
                {
                    if (trackText.length() > 0)
                        trackText += " ";

                    trackText += item.uri;
                }
            }
            else
            {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                    trackText = item.uri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    private static String getEventName()
    {
        // Lower-cases the fixed word and appends the suffix; the result depends on no state.
        return "Radio".toLowerCase() + "_event";
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio246076_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
        // On return from the write-settings screen, granted access resumes the stored request
        // through requestRingtonePermission, which may still ask for storage access; refused
        // access drops the request. super still runs for every request code.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionCode);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Transport controls. Play hands this list to the service and sends its play action with the
	 * current index; pause and stop send the bare actions. Prev and next drive the service only
	 * when it holds this list; otherwise they move the list's own index and redraw the rows
	 * without playing anything.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null)
			return;

        final int id = view.getId();
		if (id == R.id.play)
		{
            if ( audioService != null )
            {
                // The list is handed over before the intent is sent, so the track index in the
                // intent refers to this list; the intent targets audioService.getClass(), the
                // class of the bound instance.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final String action = audioService.getPlayAction();
                final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                // Without a playlist the index falls back to 0.
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
		}
		else if (id == R.id.pause)
        {
            if ( audioService != null )
            {
                final String action = audioService.getPauseAction();
                final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if ( audioService != null )
            {
                final String action = audioService.getStopAction();
                final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
		{
			// isCurrentPlaylistPlaying is true only when audioService is non-null, so the
			// dereference below is guarded.
			if (isCurrentPlaylistPlaying())
			{
                final String action = audioService.getPreviousAction();
                final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
			}
			else if ( playlist != null )
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if ( adapter != null )
		        	adapter.notifyDataSetChanged();
			}
			else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
        else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
                final String action = audioService.getNextAction();
                final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
			}
			else if ( playlist != null )
            {
                // MANUAL tells the list the move was user-driven; the adapter refresh then redraws
                // the highlighted row.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
			else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
        else if (id == R.id.indicator_shuffle)
        {
            // The current mode comes from getPlaylistMode, where a saved preference outranks the
            // list's own field; any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            final Playlist.ShuffleMode order = getPlaylistMode();
            if (order == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
        else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist it counts as
			// OFF, so the first tap selects ONE_TRACK.
			final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position)
	{
        // Each menu item's id carries the row position and its group id carries the action, which
        // is how onContextItemSelected decodes them. Invalid positions get no menu items at all.
        if ( playlist != null && playlist.isValidIndex(position))
        {
	        final AudioItem item = playlist.getItem(position);
	        if ( item != null )
	        {
	        	menu.setHeaderTitle(item.title);
	        	// Group 6 is track info; it is offered only when the row has an item.
	        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        }
	        else
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        // Ringtone needs telephony, but hasTelephony also answers true when no
	        // TelephonyManager is returned.
	        if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // Cache entries appear only for downloadable items and only once the cache service is
            // bound: a cached file offers removal (19), a queued or downloading one offers cancel
            // (13), and anything else offers download-and-play (11) and add to cache (12).
            if (item != null && item.isDownloadable() && audioCacheService != null)
            {
                final CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                if (audioCacheService.hasCachedFile(item.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
	public boolean onContextItemSelected(final MenuItem item)
	{
    	// The position travels in the item id, set by onCreateContextMenu; -1 cannot be a row, so
    	// such items go to the base class.
    	final int position = item.getItemId();
    	if ( position == -1 )
    		return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
        case 1:                                                     // Ringtone context menu item
        {
            // Ringtone, notification and alarm share one path: with write-settings access they go
            // straight to the storage permission step, and without it they ask for write-settings
            // first and resume from onActivityResult.
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    requestRingtonePermission(1, position);
                else
                    showWriteSettingsRequest(1, position);
            }
            break;
        }
        case 2:                      // Notification sound context menu item
        {
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    requestRingtonePermission(2, position);
                else
                    showWriteSettingsRequest(2, position);
            }
            break;
        }
        case 3:                                                    // Alarm sound context menu item
        {
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    requestRingtonePermission(3, position);
                else
                    showWriteSettingsRequest(3, position);
            }
            break;
        }
        case 4:                                                     // Share context menu item
        {
            if (shareAllowed)
            {
                // The intent stays null on any failure, so startActivity runs only after text was
                // built; the length check falls back to text naming the app.
                Intent shareIntent = null;
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String audioText = buildTrackText(audioItem);
                        if (audioText.length() == 0)
                            audioText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        }
        case 6:                                                            // Track info menu item
        {
            // The item is stored before showDialog(3), because onPrepareDialog for that id reads
            // pendingTrackItem to pick and start the fetch task.
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        }
        case 12:                                                      // Download context menu item
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(position);
                // Live streams are never cached. Without a bound cache service, a DOWNLOAD intent
                // starts it with AUTOPLAY false; with one bound, the uri is queued directly.
                if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                {
                    if ( audioCacheService == null )
                    {
                        final Intent serviceIntent =
                            new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra" + ".FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra" + ".AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                    else
                        audioCacheService.enqueueDownload(audioItem.uri);
                }
            }
            break;
        }
        case 13:                                             // Cancel download context menu item
        {
            // Cancelling needs the bound cache service; with none bound this choice does nothing.
            if (playlist != null && audioCacheService != null)
            {
                final AudioItem audioItem = playlist.getItem(position);
                if ( audioItem != null )
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
        }
        case 11:                                     // Download and play context menu item
        {
            // Download-and-play: builds a PendingIntent that plays this position through
            // AudioService, carrying the list id, the manager's action prefix, the title and a
            // second PendingIntent that reloads the saved playlist file, then hands it to the
            // cache service with autoplay on.
            if ( playlist != null )
            {
                final AudioItem audioItem = playlist.getItem(position);
                if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Drawn before the load intent draws its own code with a second call to
                    // RequestCodes.next().
                    final int requestCode = RequestCodes.next();
                    final Playlist playlist = this.playlist;
                    final String title = audioItem.title;

                    final Intent startIntent =
                        new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
                    startIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
                    startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    if (playlist != null)
                        startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);
                    startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246076_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        startIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                    final Intent loadIntent = Radio246076_PlaylistManager.createLoadIntent(this, "Radio246076" + "_playlist" + ".json");
                    startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // With flags 0, getService returns an existing PendingIntent when one with an
                    // equal intent and the same request code already exists. Intent equality
                    // ignores extras, so that token would keep its old extras. A request code from
                    // RequestCodes.next() keeps this token apart from earlier ones, as long as the
                    // codes differ.
                    final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                    // A null token means no play action can be attached, so nothing is downloaded
                    // and the user sees an error instead.
                    if (autoplayIntent != null)
                    {
                        if ( audioCacheService == null )
                        {
                            final Intent serviceIntent =
                                new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra" + ".FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra" + ".AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra" + ".AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        else
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
        case 14:                                                       // Play context menu items
        // Both groups play the row exactly as a tap on it does.
        case 15:
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case 16:                                                        // Pause context menu item
        {
            // Pause and stop act only when the service holds this list and the row is playable;
            // the intent carries no index, so they pause or stop whatever track the service is on.
            if ( audioService != null && playlist != null &&
            	playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final String action = audioService.getPauseAction();
                final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        }
        case 17:                                                           // Stop context menu item
        {
            if ( audioService != null && playlist != null &&
            	playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final String action = audioService.getStopAction();
                final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        }
        case 18:                              // Reset progress to beginning context menu item
        {
            // Reset progress: when the service holds this list and the row is playable, the player
            // is reset and the stored progress zeroed; otherwise only the cache's stored progress
            // is zeroed. Rows are redrawn only if something changed, so with no cache service and
            // another list in the service nothing happens.
            if ( audioService != null && playlist != null )
            {
                boolean changed = false;
                if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayer();
                    if ( audioCacheService != null )
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                else if ( audioCacheService != null )
                {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    changed = true;
                }

                if ( changed )
                {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        case 19:                             // Remove download context menu item
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(position);
                if ( audioItem != null )
                {
                    // Same pattern as adding: an unbound cache service is started with a DELETE
                    // intent, a bound one removes the file directly.
                    if ( audioCacheService == null )
                    {
                        final Intent serviceIntent =
                            new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra" + ".FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                    else
                        audioCacheService.removeCachedFile(audioItem.uri);
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }

        // Every recognised group reports the event as consumed, even when its guards let nothing
        // happen.
        return true;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The order matters: the controls stub is inflated before the buttons are looked up, and
		// the saved state is read before the playlist load is decided, because a showing or
		// pending track-info dialog forces a fresh load.
		super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio246076_activity_title);

		final int controlsStubId = R.id.music_controls;
        final ViewStub controlsStub = (ViewStub) findViewById(controlsStubId);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root without an id of its own, so the controls are found
            // by their own ids.
            controlsStub.setInflatedId(View.NO_ID);
            final View playerControls = controlsStub.inflate();
            if (playerControls == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Unlike the buttons above, these four lookups have no null check, so the inflated layout
        // must provide prev, next, indicator_shuffle and indicator_repeat.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
            findViewById(id).setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the view itself, so it can skip a
        // full layout pass when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( appIconId == -1 )
            appIconId = AppInfo.getAppId(this);

        // True when the track-info dialog was showing or a fetch was pending at save time; either
        // one forces a zero max age on the playlist load below.
        boolean gettingTrackInfo = false;
        if ( savedInstanceState != null )
        {
            // These keys are the ones onSaveInstanceState writes; renaming one side breaks the
            // restore.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null )
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connection can supply one.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startIntent = getIntent();
        boolean fromNotification = false;
        if ( startIntent != null )
        {
            // The launch intent's track index is honoured only on a fresh launch, so a rotation
            // does not replay it.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives autoPlayPending true with autoPlayTrack
        // -1, so the first moment both list and service exist, track 0 plays if the service is
        // stopped. A restore or a launch from the notification never autoplays.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading: an expandable list is requested from it and
        // returns through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, while a fixed list
        // is built right here. When a load is already under way, only the flags are restored and
        // the spinner shown if it is expanding.
        if ( !Radio246076_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246076_track_types, R.array.Radio246076_track_files);
            if ( playlistExpandable )
            {
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; a saved list older than that is not used,
                // and a zero age always forces a reload.
                long maxAgeMillis = 24 * 60 * 60 * 1000;  // Default TTL is 24 hours
                if ( showingTrackInfo || gettingTrackInfo )  // Always load the playlist in this case
                    maxAgeMillis = 0;

                final Intent loadIntent =
                        new Intent("com.mivorio.dev516441.app867202.Radio246076" + ".PlaylistManager.action.LOAD", null, this, Radio246076_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.FILENAME", "Radio246076" + "_playlist" + ".json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246076/radio_playlist_27";
                // withResources returns the expander to continue with, so its result replaces the
                // local.
                expander = expander.withResources(this, R.array.Radio246076_track_files,
                    R.array.Radio246076_track_titles, R.array.Radio246076_track_descriptions,
                    R.array.Radio246076_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the list id; expandPlaylist uses the same id for the list it
                // builds.
                expander.id = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }
        else
        {
            // Recomputed only on a fresh launch; a restored instance keeps the values read from
            // the saved state above.
            if ( savedInstanceState == null )
                needRefresh = playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246076_track_types, R.array.Radio246076_track_files);
            if ( Radio246076_PlaylistManager.isExpanding(this) )
                startRefreshAnimation();
        }

		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to resolve the colour from the toolbar theme attribute.
        applyThemeColors(-1);
	}

    private int displayRotation = -1;

    /**
     * The cache sync run started when the cache service connects; onStop cancels it.
     */
    private CacheSyncTask trackInfoTask;
    private PendingTaskHolder cacheRequest;
    /**
     * Set in cacheConnection.onServiceConnected; null before that, which the menu, cache handlers
     * and sync task all test.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set true as soon as bindService is called in onStart, before any connection arrives, so
     * onStop unbinds even if the service never connected.
     */
    private boolean cacheBound;

    /**
     * Read by CacheSyncTask.onPostExecute to redraw the rows after a sync.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Volatile because it may be read off the UI thread; hasNewMetadata compares a stream uri
     * against it, and this class only restores it from and saves it to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Registered in onStart for the ringtone service's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the manager's results: PLAYLIST_LOADED adopts the saved list, syncs it into the
     * service, rebuilds the adapter and saves it; PLAYLIST_NOT_LOADED starts an expansion from
     * resources; PLAYLIST_EXPANDED adopts the expanded list and stops the spinner; ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the field is replaced, so it compares the service's list with
                // the old activity list; it stays true when the service has no list or holds that
                // same list.
                boolean syncPlaylistsRequired = true;
                if ( audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    syncPlaylistsRequired = false;  // Don't sync playlists if the service isn't using the list anyway

                // Repeat is forced OFF and shuffle reapplied from getPlaylistMode on every load,
                // so the modes stored in the file are not kept.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistOrder = getPlaylistMode();

                final Playlist playlist = Radio246076_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio246076.this.playlist = playlist;
                    Radio246076.this.playlist.repeatMode = repeatMode;
                    Radio246076.this.playlist.shuffleMode = playlistOrder;

                    syncServicePlaylist(Radio246076.this.playlist);

                    setupAdapter();
                    // The list is saved straight back with its reset modes, under the same JSON
                    // file name.
                    savePlaylist();

                    if (syncPlaylistsRequired)
                    {
                        audioService.setPlaylist(Radio246076.this.playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    // Like the service connection path, restarts the blinking clock when the
                    // service is paused on this list.
                    if ( audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if ( blinkTask != null ) blinkTask.start();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so it is rebuilt from the resource arrays; expandPlaylist
                // starts the spinner and a PLAYLIST_EXPANDED broadcast follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean syncPlaylistsRequired = true;
                if ( audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) )
                    syncPlaylistsRequired = false;  // Don't sync playlists if the service isn't using the list anyway

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistOrder = getPlaylistMode();

                final Playlist playlist = Radio246076_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio246076.this.playlist = playlist;
                    Radio246076.this.playlist.repeatMode = repeatMode;
                    Radio246076.this.playlist.shuffleMode = playlistOrder;

                    syncServicePlaylist(Radio246076.this.playlist);

                    setupAdapter();

                    if (syncPlaylistsRequired)
                    {
                        audioService.setPlaylist(Radio246076.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager has no current playlist to offer.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches here. The STATUS extra must name a PlaylistStatus
                // constant, since valueOf throws IllegalArgumentException on any other string.
                final String playlistStatus = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if ( playlistStatus != null )
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this list, so another list's playback
     * never moves these controls. STATE_CHANGED updates buttons, blink and seek bar and redraws
     * rows, POSITION_CHANGED moves the bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ( !isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown name, so the service must send its STATE
                // extra as a PlaybackState name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                // Preparing shows the pause button (this list is current here), stops any blink,
                // makes the time visible and resets bar and clock to 0:00.
                case Preparing:
                {
                    if ( audioService != null )
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if ( blinkTask != null && timeCurrentView != null )
                    {
                        blinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if ( seekBar != null )
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                }
                case Playing:
                {
                    refreshPlaybackState();
                    updatePlayPauseButtons(true);
                    if ( blinkTask != null && timeCurrentView != null )
                    {
                        blinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Paused shows the play button and starts the blink that stops on Preparing,
                // Playing and Stopped.
                case Paused:
                {
                    updatePlayPauseButtons(false);
                    if ( blinkTask != null ) blinkTask.start();
                    break;
                }
                case Stopped:
                {
                    // The bar is looked up again when missing, because onStop nulls it.
                    if ( seekBar == null )
                    	seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if ( seekBar != null )
                    	seekBar.setProgress(0);
                    setTimeText("0:00");
                	updatePlayPauseButtons(false);
                    if ( blinkTask != null && timeCurrentView != null )
                    {
                        blinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // Stopped blanks the title unless it already reads no_track; for example
                    // "Listening to X" becomes "", while the no-track text stays.
                    if ( statusText != null && 
                    	!statusText.equals(getString(R.string.no_track)))
                    	setTrackTitle("");
                    break;
                }
                default:
                    break;
                }

                // Rows are redrawn after every state change so each shows the new player state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action))
            {
            	if ( seekBar == null )
            		seekBar = (SeekBar)findViewById(R.id.seekbar);
            	if ( seekBar != null )
            	{
                	// SEEK_POSITION falls back to 0 when absent, and the same value drives both
                	// the bar and the time text.
                	final int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(position);
                	setTimeText(TimeFormatter.format(position));
            	}
            	else
            	{
                	final int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                	setTimeText(TimeFormatter.format(position));
            	}
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
            	// Missing or empty text shows no_track; with the service stopped, any other text
            	// is replaced by an empty title unless the title already reads no_track.
            	if ( nowPlayingText == null || nowPlayingText.length() == 0 )
            		nowPlayingText = getString(R.string.no_track);
                else if ( audioService != null && 
                	audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
                {
                    if ( statusText != null && 
                    	!statusText.equals(getString(R.string.no_track)))
                    	nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches here; TRACK_CHANGED is in the filter but takes no action. A
                // null message leaves the title unchanged.
                final String message = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if ( message != null )
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void expandPlaylist()
    {
        // Seeds the manager with a list carrying the same folder, id and modes but built without
        // the resource arrays, then asks it to expand from the four arrays and save to the JSON
        // file; the result comes back as PLAYLIST_EXPANDED.
        final Intent loadIntent =
            new Intent("com.mivorio.dev516441.app867202.Radio246076" + ".PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio246076_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246076/radio_playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio246076_PlaylistManager.setCurrentPlaylist(expander.build());


        loadIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.FILES_RES_ID", R.array.Radio246076_track_files);
        loadIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246076_track_titles);
        loadIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246076_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246076_track_types);
        loadIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.FILENAME", "Radio246076" + "_playlist" + ".json");
        loadIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        startRefreshAnimation();
    }

    private boolean hasNewMetadata(final String url)
    {
        // True for any non-null uri other than lastBadHtml. onPrepareDialog uses it to choose
        // between fetching stream info and showing empty info; a null uri therefore shows empty
        // info.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(final String path)
    {
        // Maps a cache file name through getCachedPath and checks the disk; false when the cache
        // service is unbound or the name is null or empty.
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if ( audioService != null && newPlaylist != null )
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepare();
                // Compares the service's list with the activity's current field, not with
                // newPlaylist. If they are equal, only the player state is copied. If not, and the
                // service list is not the same list as newPlaylist, the method returns without
                // handing anything over, so the service keeps its own list.
                if ( !servicePlaylist.isEqualTo(playlist) )
                {
                    if ( !servicePlaylist.isSameAs(newPlaylist) )
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item being
                    // played. Otherwise newPlaylist is searched by item and then by uri; for
                    // example a current item found at 6 sets index 6, and when nothing matches,
                    // index -1 leaves newPlaylist's index unchanged.
                    if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 )
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if ( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex(index);
                }
                // The state is copied whenever the service had a list, so the rows can show play
                // or pause correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setupAdapter()
    {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the saved
        // scroll row and consumes autoplay: an explicit track beats track 0, and either plays only
        // when the service is stopped, or paused on another list.
        if ( recyclerView == null )
            return;
        if ( recyclerView.getAdapter() == null )
        {
            final PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio246076);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();
        // When the list or the service is still missing, both flags are left as they are, so
        // onServiceConnected can act on them later.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no explicit track and nothing pending, the method returns before clearing
                // autoPlayPending, which is already false.
                if ( !autoPlayPending )
                    return;
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * -1 means no explicit track; autoPlayPending is a one-shot request for track 0. Whichever of
     * setupAdapter and onServiceConnected first sees both list and service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    private SharedPreferences getPrefs()
    {
    	// Holds the shuffle and repeat choices in a named file, apart from getPreferences(0),
    	// which holds the scroll row and player state.
    	return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of precedence: saved preference, then the list's field, then the service, then
        // SEQUENTIAL. For example, no saved mode, no playlist and a shuffling service give
        // SHUFFLE. A saved name that is no longer a constant makes valueOf throw.
        Playlist.ShuffleMode retval = null;
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if ( savedMode != null )
            retval = Playlist.ShuffleMode.valueOf(savedMode);
        if ( retval == null )
        {
            if ( playlist != null )
                retval = playlist.shuffleMode;
            else if ( audioService != null )
                retval = audioService.getShuffleMode();
            else
                retval = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retval;
    }

    private void setShuffleMode(final Playlist.ShuffleMode order, final String msg)
    {
        // Applied to both the activity list and the service list, which may be the same object,
        // then stored with commit, which writes synchronously. Menu callers pass a null message to
        // skip the toast.
        if ( playlist != null )
            playlist.shuffleMode = order;
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if ( p != null )
            p.shuffleMode = order;

        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ( msg != null && msg.length() > 0 )
            showToast(msg);
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg)
    {
    	// The service is changed through setRepeatMode rather than a field. REPEAT_MODE is
    	// written, but getPlaylistMode reads only PLAYLIST_MODE, and the list builders here set
    	// repeat to OFF.
    	if ( audioService != null )
    		audioService.setRepeatMode(mode);
    	if ( playlist != null )
    		playlist.repeatMode = mode;
    		
    	final SharedPreferences prefs = getPrefs();
    	if ( prefs != null )
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		if ( editor != null )
    		{
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    		
		if ( msg != null && msg.length() > 0 )
			showToast(msg);
    }

    private void showToast(final String msg)
    {
		if ( msg != null && msg.length() > 0 )
		{
	        // The toast is made once with empty text and afterwards only retargeted with setText,
	        // so rapid taps replace the visible message.
	        if ( toast == null )
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if ( toast != null )
	        {
	        	toast.setText(msg);
	        	toast.show();
	        }
		}
    }

    private void restoreScrollPosition()
    {
        final SharedPreferences prefs = getPreferences(0);
        if ( prefs != null )
        {
            // A missing key scrolls to row 0, the top.
            final int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; -1, for example when no row fits entirely on
            // screen, is saved as 0. Called from onPause and before a refresh so setupAdapter can
            // scroll back.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The player state name and current index go into the same file; nothing
                        // in this class reads them back.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( position < 0 )
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean isCurrentPlaylistPlaying()
    {
    	// True whenever the connected service holds the same list, whether it is playing, paused
    	// or stopped.
    	return audioService != null && 
    		playlist != null && 
    		playlist.isSameAs(audioService.getPlaylist());
    }

    private void applyThemeColors(final int themeColor)
    {
    	int themeId;
    	// -1 resolves the colour from the toolbar_theme attribute, leaving the old value when the
    	// attribute is absent; any other value is used as given.
    	if ( themeColor == -1 )
    	{
	    	themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    		if ( themeId != 0 )
	    		toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
    	}
    	else
    	{
    		toolbarThemeColor = themeColor;
    	}
    		
    	toolbarAccentColor = toolbarThemeColor;
    	themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if ( themeId != 0 )
    		toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), toolbarThemeColor);

    	final ImageView playView = (ImageView)findViewById(R.id.play);
		if ( playView != null )
    		playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    	final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if ( pauseView != null )
    		pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    	final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    	if ( trackTitleView != null )
    		trackTitleView.setTextColor(toolbarThemeColor);
    	final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
    	if ( timeCurrentView != null )
    		timeCurrentView.setTextColor(toolbarThemeColor);
    	final ImageView stopView = (ImageView)findViewById(R.id.stop);
    	if ( stopView != null )
    		stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // The request codes are the menu groups; group 3, alarm, maps to ringtone type 4, matching
        // getRingtoneTypeName. The pending request is cleared after any code, granted or not.
        switch (requestCode)
        {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneFromItem(pendingPermissionCode, 1);
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneFromItem(pendingPermissionCode, 2);
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneFromItem(pendingPermissionCode, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    private String getRingtoneTypeName(final int ringtoneType)
    {
        // The values 1, 2 and 4 match RingtoneManager's ringtone, notification and alarm types;
        // any other value throws.
        switch (ringtoneType)
        {
            case 1: return getString(R.string.ringtone);

            case 2: return getString(R.string.notification_sound);

            case 4: return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private boolean canWriteSettings()
    {
        // Before Android M the permission is granted at install, so this is true; from M on
        // Settings.System.canWrite decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showWriteSettingsRequest(final int ringtoneType, final int position)
    {
        // Stored before the dialog opens, because onActivityResult reads them after the settings
        // screen returns. OK opens the system page for this package; any other button, and a
        // cancel, clear the request.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    private void setRingtoneFromItem(final int position, final int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and telephony for ringtones only. Passing all of them starts SetRingtoneService with the
        // item, the list's folder and the ringtone type.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void requestRingtonePermission(final int requestCode, final int position)
    {
        // Stored first, because the permission callback and the rationale dialog read them later.
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises explaining the request, a confirm dialog precedes the system
            // request; otherwise the system request is made straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    final String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // Uses the stored field as the request code; it equals the
                                    // parameter unless another request replaced it while the
                                    // dialog was open.
                                    ActivityCompat.requestPermissions(Radio246076.this, permissions, pendingPermissionRequest);
                                    break;
                                }

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
            }
            else
            {
                final String permissions[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else
        {
            // With storage access already granted the ringtone is set at once; group 3 again maps
            // to type 4.
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromItem(pendingPermissionCode, 1);
                    break;

                case 2:
                    setRingtoneFromItem(pendingPermissionCode, 2);
                    break;

                case 3:
                    setRingtoneFromItem(pendingPermissionCode, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    private void setTrackTitle(final String s)
    {
    	// statusText is stored even when no title view exists yet, so the saved instance state
    	// still keeps the text.
    	statusText = s;
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(s);
    }

    private void setTimeText(final String text)
    {
    	if (timeCurrentView == null)
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	if (timeCurrentView != null)
    		timeCurrentView.setText(text);
    }

    private void playTrack(final int position)
    {
        // The index is set on the list first; the item to check comes from the adapter, so a row
        // position beyond the adapter's list yields no item and nothing plays.
        if ( playlist != null )
            playlist.setCurrentIndex(position);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if ( audioItem != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final String action = audioService.getPlayAction();
            final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
            startService(serviceIntent);

        	// Nulled so that refreshPlaybackState takes the title from the service.
        	trackTitleView = null;

            // Not yet bound: binds with the same play intent and BIND_AUTO_CREATE, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackState();
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
    	// Pause is shown only while playing this very list; for example, the service playing
    	// another list still shows the play button.
    	final boolean thisList = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (thisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (thisList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showConfirmDialog(final String text,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by which.
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Whether the list comes from the playlist manager and can be refreshed; saved in the instance
     * state, and it decides whether onStop saves the list.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected void onToolbarSwatchReady(final int color, final int themeColor)
    {
        // -1 leaves the controls' background as it is; the theme colours are reapplied either way.
        if ( color != -1 )
        {
            toolbarColor = color;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(themeColor);
    }

    /**
     * Contents and state of the track-info dialog; onSaveInstanceState stores them, so the dialog
     * can reopen with the same text after a restart.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    TrackInfoTask currentTask;

    int trackInfoScrollY;
    AudioItem pendingTrackItem;
    private View trackInfoView;

    @SuppressWarnings("WeakerAccess")
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Managed dialogs: 2 shows track info, 3 is the progress dialog for fetching it.
        switch (dialogId)
        {
        case 2:                              // Track info dialog
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).
                create();
        }

        case 3:                             // Getting track info progress dialog
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the fetch also removes the dialog, so the next showDialog(3)
                    // builds it anew and onPrepareDialog starts a fresh task.
                    if ( currentTask != null )
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        }
        return super.onCreateDialog(dialogId);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Dialog 2 fills five sections, showing or hiding each heading, rule and text together
        // depending on whether the value is empty. Dialog 3 starts the fetch: stream info for a
        // live stream, asset info for a bundled file, or HTTP info for anything else.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2)                              // Track info dialog
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( titleView != null )
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null )
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

            }
        }
        else if (dialogId == 3)                 // Getting track info progress dialog
        {
            final AudioItem audioItem = pendingTrackItem;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    // A stream uri equal to lastBadHtml skips the network fetch and shows the
                    // dialog with empty stream info.
                    if ( hasNewMetadata(audioItem.uri) )
                    {
                        pendingTrackItem = audioItem;
                        final StreamInfoTask task =
                            new StreamInfoTask(new TrackDownloadCallback(this, audioItem));
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else
                        loadTrackInfo(audioItem, ShoutcastInfo.empty());
                }
                else
                {
                    pendingTrackItem = audioItem;

                    final TrackInfoTask.Callback callback = new TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try
                        {
                            String assetUri = audioItem.uri;
                            // Example: folder "Radio246076/radio_playlist_27" and uri "a.mp3" open
                            // "Radio246076/radio_playlist_27/a.mp3". Without a playlist the same
                            // folder is used.
                            final String audioFolder = playlist != null ? playlist.folder : "Radio246076/radio_playlist_27";
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetUri = audioFolder + "/" + assetUri;

                            final AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe)
                        {
                            // A missing asset clears the task and item, then posts
                            // ShowTrackInfoRunnable, which takes over the dialog from here.
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            Handler handler = this.handler;
                            if ( handler != null )
                                handler.post(new ShowTrackInfoRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        final HttpInfoTask task = new HttpInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // No pending item, for example after a cancel, so the error runnable is posted
                // instead.
                Handler handler = this.handler;
                if ( handler != null )
                {
                    handler.post(new Radio246076_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    void loadTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        // Clears the task and the pending item straight away, then does the UI work in a posted
        // runnable: removes progress dialog 3, fills the fields and shows dialog 2.
        currentTask = null;
        pendingTrackItem = null;
        Handler handler = this.handler;
        if ( handler != null )
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference. Example: item "Station" with
                    // song "Tune" gives the title "Station", two line breaks and "Tune", followed
                    // by status, listener counts and bitrate lines.
                    if ( result != null && result != ShoutcastInfo.empty() )
                    {
                        final String newLine = System.getProperty("line.separator");
                        final String trackTitle = result.getSongTitle();

                        if ( trackTitle.length() > 0 )
                            trackInfoTitle = item.title + newLine + newLine + trackTitle;
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast =
                            getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Shown: the share action is pinned to the toolbar with its icon; hidden: it is removed
        // from the menu.
        if ( shareMenuShown )
        {
        	final MenuItem item = menu.findItem(R.id.share);
	        if (item != null)
			{
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if ( item != null )
				{
	    	    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		item.setIcon(R.drawable.ic_share_black_24dp);
	        	}
			}
        }
        else
        	menu.removeItem(R.id.share);

        // The refresh item is kept only for refreshable lists; a spinner requested before the menu
        // existed is started now.
        if ( needRefresh )
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if ( startProgressWhenReady )
        		startRefreshAnimation();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.stop:
            // Sends the stop action whether or not the service holds this list.
            if ( audioService != null )
            {
                final String action = audioService.getStopAction();
                final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
        case R.id.share:
            String trackText = "";
            // With a track in the service, the text comes from the service's now-playing text and
            // current uri, whatever list it holds; otherwise it comes from this list's current
            // item, and if still empty it names the app.
            if ( audioService != null && audioService.hasTrack() )
            {
                final String name = audioService.getNowPlayingText();

                if ( name != null && name.length() > 0 &&
                    !name.equals(getString(R.string.no_track)) )
                {
                    trackText = getString(R.string.listening_to, name);
                }

                final AudioItem item2 = audioService.getCurrentItem();
                if ( item2 != null && item2.hasUri() )
                {
                    if ( trackText.length() > 0 )
                        trackText += " ";

                    trackText += item2.uri;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 )
            {
                trackText = buildTrackText(playlist.getCurrentItem());
            }

            if ( trackText.length() == 0 )
                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            // The shuffle items leave handled false, so the base class also receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // This always shows the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll row is saved first so setupAdapter can restore it once the expanded list
            // arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Loads this activity's cache file into the service, then starts CacheSyncTask to
            // reconcile the cache states with the files on disk and with the player.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246076" + "_cache" + ".dat");
            trackInfoTask = new CacheSyncTask();
            trackInfoTask.activity = Radio246076.this;
            trackInfoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Disconnect clears the bound flag; onStart can bind again after onStop.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private void savePlaylist()
    {
        final Intent saveIntent =
            new Intent("com.mivorio.dev516441.app867202" + ".Radio246076" + ".PlaylistManager.action.SAVE", null, this, Radio246076_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.FILENAME", "Radio246076" + "_playlist" + ".json");
        // The manager saves its current-playlist slot, so the slot must be set before the SAVE
        // intent goes out.
        Radio246076_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startRefreshAnimation()
    {
    	// If the menu does not exist yet, startProgressWhenReady records the request;
    	// onCreateOptionsMenu picks it up, and it is also kept in the instance state.
    	final MenuItem item = refreshMenuItem;
    	if ( item != null )
    	{
    		MenuItemCompat.expandActionView(item);
    		startProgressWhenReady = false;
    	}
    	else
    		startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
    	final MenuItem item = refreshMenuItem;
    	if ( item != null )
			MenuItemCompat.collapseActionView(item);
    	startProgressWhenReady = false;
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    private void refreshPlaybackState()
    {
        // Does nothing unless the service holds this list.
        if ( audioService == null || !isCurrentPlaylistPlaying() )
            return;

        if ( audioService.hasTrack() )
        {
        	// The title is taken from the service only when trackTitleView is null, which
        	// playTrack and onStop arrange.
        	if ( trackTitleView == null )
        		setTrackTitle(audioService.getNowPlayingText());
	        final int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // While playing, the progress loop is started 1000 ms from now.
            if ( audioService.isPlaying() )
            {
                if ( timeCurrentView != null )
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Each run sets bar and time from the service position and reposts itself 1000 ms later while
     * the service plays, so the loop ends by itself on pause or stop; -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if ( seekBar == null )
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if ( seekBar != null )
                {
	                final int position = audioService.getPosition();
	                if (position != -1)
	                {
	                    seekBar.setProgress(position);
	                    setTimeText(TimeFormatter.format(position));
	                }
	                else
	                {
	                    seekBar.setProgress(position);
	                    setTimeText("0:00");
	                }
	
	                if ( audioService.isPlaying() )
	                    seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
	                final int position = audioService.getPosition();
	                if (position != -1)
	                    setTimeText(TimeFormatter.format(position));
	                else
	                    setTimeText("0:00");
	
	                if ( audioService.isPlaying() )
	                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a changed preference takes effect when the activity returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !serviceBindRequested )
        {
            // Binds with the START action and player type 3; the play path sends the service its
            // list later.
            serviceBindRequested = true;

            final String serviceAction = "com.mivorio.dev516441.app867202.audio.action.START";
            final Intent serviceIntent = new Intent(serviceAction, null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if ( !cacheBound )
        {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Local broadcasts only: the service's state, text, position, track and error actions.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date if the service is already connected and holds this list.
        refreshPlaybackState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the list unless the manager is already saving one.
        if ( playlistExpandable && !Radio246076_PlaylistManager.isSaving(this) )
            savePlaylist();

        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBindRequested)
        {
            // Unbinding also covers a bind that never connected, since serviceBindRequested alone
            // is enough.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if ( blinkTask != null ) blinkTask.stop();

        // Dropped so the next setTrackTitle and progress update look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending request to start it.
        stopRefreshAnimation();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll row so setupAdapter can restore it next time.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item, scroll offset and text fields are written under the keys that onCreate
        // reads. The scroll offset is captured only while the dialog is showing; otherwise the
        // last value is kept.
        if ( pendingTrackItem != null )
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads refresh on restart only for refreshable lists.
        if ( playlistExpandable )
            AdManager.refresh();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished track-info fetch so its callback does not act on a destroyed
        // activity.
        if ( currentTask != null )
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs off the UI thread, reading the activity's fields through activity, which must be set
     * before execute. For each item it reconciles cache flags with the files on disk; when the
     * service is connected it also records the current item's playing, streaming or paused state
     * and marks other playing items stopped. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio246076 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            boolean useCache, autoDownload;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                useCache = CachePreferences.isCacheEnabled();
                autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, samePlaylist is false, so every PLAYING
                    // or STREAMING item is marked STOPPED and no live state is recorded.
                    final AudioItem audioItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel in onStop ends it
                    // early.
                    for (int j = 0; j < numItems && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean sameTrack = item.matches(audioItem);
                            if (activity.audioCacheService.isItemReady(uri))
                            {
                                // Update cache state
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An available item whose file is gone, or any available item
                                // while caching is disabled, becomes unavailable; a DOWNLOADED
                                // item becomes available if its file exists, and otherwise falls
                                // back to NONE. For example, with caching off every DOWNLOADED
                                // item ends as NONE.
                                if (cacheItem.available)
                                {
                                    final boolean exists = useCache && activity.cachedFileExists(cacheItem.fileName);

                                    if (!exists)  // File has been removed so set its state appropriately
                                    {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean exists = useCache && activity.cachedFileExists(cacheItem.fileName);

                                    if ( exists )
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                final CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are queued again in the cache service.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() )
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!samePlaylist || !sameTrack)
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's live state is written even for items the cache
                            // does not report as ready.
                            if ( samePlaylist && sameTrack )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    activity.audioCacheService.setItemState(uri,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service connected, only the file reconciliation runs.
                    final int numItems = activity.playlist.size();
                    for (int j = 0; j < numItems && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isItemReady(uri))
                            {
                                // Update cache state
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available)
                                {
                                    final boolean exists = useCache && activity.cachedFileExists(cacheItem.fileName);

                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean exists = useCache && activity.cachedFileExists(cacheItem.fileName);

                                    if ( exists )
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean changed = (Boolean) result;
            // A cancelled run skips the redraw; otherwise rows are redrawn only when something
            // changed.
            if (isCancelled())
                return;

            if (changed && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
