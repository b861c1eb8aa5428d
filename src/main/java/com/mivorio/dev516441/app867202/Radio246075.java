/*
 * Runs a playlist screen that lists tracks in a RecyclerView, controls playback through a bound
 * AudioService, and manages downloads through a bound AudioCacheService. onCreate gets the
 * playlist in one of two ways: it asks the Radio246075_PlaylistManager service to load the saved
 * JSON file, or it builds the playlist straight from resource arrays. The manager answers with
 * local broadcasts, and PlaylistManagerReceiver then adopts the list, hands it to the audio
 * service and refreshes the adapter. onStart binds both services and registers the receivers, and
 * onStop reverses every one of those steps. State broadcasts from the audio service drive the
 * play/pause buttons, the seek bar, the time text and the title. Context-menu groups route each
 * chosen row to ringtone setup (behind write-settings and storage permission prompts), sharing,
 * track-info dialogs or cache actions.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter's
 * row-click and context-menu listener. Row positions from the adapter therefore arrive in
 * onItemClick and onCreateContextMenu as playlist indexes.
 */
public class Radio246075 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * One static checker is shared by every instance of this activity. isParentReachable passes it
     * this activity and the fixed key "material".
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Lower-cases the literal "Radio" and appends a suffix, so the result is always "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share or now-playing sentence for one item. The title comes first; any non-empty
     * album, artist and year follow in parentheses, separated by commas; the URI comes last when
     * the item has one. For example, title "Song", album "A", empty artist and year "1999" give
     * "Song (A, 1999)", plus " " and the URI if present. With no title, only the URI is used. With
     * a null item the text is empty. In every case the text is passed through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String now = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                // Tracks whether a field has already been written, so a comma goes only between
                // fields and never before the first one.
                boolean first = false;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is written only if at least one of album, artist or year
                // is non-empty. A bare title never gets empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    now = title + " (";
                    if (hasAlbum) {
                        now += album;
                        first = true;
                    }
                    if (hasArtist) {
                        if (first) {
                            now += ", ";
                        }
                        first = true;
                        now += artist;
                    }
                    if (hasYear) {
                        if (first) {
                            now += ", ";
                        }
                        now += year;
                    }
                    now += ")";
                } else {
                    now = title;
                }
                // The URI follows the title part after a single space. The length check keeps the
                // text from starting with a space.
                if (currentItem.hasUri()) {
                    if (now.length() > 0) {
                        now += " ";
                    }
                    now += currentItem.uri;
                }
            } else {
                // Without a title, the item's URI becomes the whole text. If the URI is empty too,
                // the text stays "".
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    now = currentItem.uri;
                }
            }
        }
        // getString is called even when the text is "", so callers always receive the formatted
        // resource. They cannot test for an empty item by checking for an empty string unless the
        // resource itself is just the placeholder.
        return getString(R.string.listening_to, now);
    }
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId. The sharing code passes this
     * value to AppInfo.getAppName.
     */
    private int themeColor = -1;
    /**
     * Primary text colour for the control bar. It starts at a fixed default, and applyToolbarColor
     * replaces it with either a theme colour or the swatch colour.
     */
    private int textColor = -536870913;
    /**
     * Secondary text colour from the toolbar theme, computed from textColor. It keeps the same
     * starting value until applyToolbarColor runs.
     */
    private int resolvedTextColor = -536870913;
    /**
     * Holds the pending ringtone request code (1 ringtone, 2 notification, 3 alarm) while a
     * permission prompt is open. -1 means nothing is pending. The dialog listeners and
     * onActivityResult read it back.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite the name, this holds the playlist index chosen in the context menu. setRingtone
     * later receives it as itemIndex. -1 means no pending request, and every outcome path resets
     * it together with permissionRequestCode.
     */
    private int pendingRingtoneType = -1;
    /**
     * The second half of the ringtone flow, after write-settings has been checked. If storage
     * permission is missing, the request is parked in the two fields and the system prompt opens,
     * either directly or after a rationale dialog. Its answer reaches onRequestPermissionsResult
     * under the same code 1, 2 or 3. If permission is already held, the code is mapped to a
     * RingtoneManager type and setRingtone runs at once.
     */
    private void startRingtoneSetup(int requestCode, int ringtoneType) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is stored before any prompt opens, because the rationale dialog's
            // listeners and the permission callback have only these fields to work from.
            permissionRequestCode = requestCode;
            pendingRingtoneType = ringtoneType;
            // When the system says a rationale is due, the prompt is requested only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reuses the stored code, so the result comes back as case 1, 2 or
                                // 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio246075.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // showConfirmDialog wires this same listener to both buttons. Anything
                            // other than the positive button therefore drops the pending request.
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap drops the pending request as
                // well. Otherwise a later onActivityResult could resume a request the user
                // abandoned.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Maps the request code to the ringtone type. A code outside 1 to 3 sets nothing but
            // still clears the pending fields below.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    /**
     * Called when a track-info lookup finishes. The task and pending item are cleared at once, so
     * a later onSaveInstanceState does not save a finished lookup for re-running. The dialog work
     * is posted to the handler built with the activity, so it runs on that thread's looper
     * whichever thread the listener was called on.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog completely rather than hiding it. The next
                    // showDialog then re-creates it, and onPrepareDialog starts a fresh lookup.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    // Resets the scroll so a new info dialog opens at the top. Only a restored
                    // dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Fills the dialog fields from the item and its stream metadata. The comparison with
     * ShoutcastInfo.empty() is by reference, so only that exact instance (or null) counts as
     * having no metadata. Artist, album and year are always set to "", so onPrepareDialog hides
     * those three sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        if (result != null && result != ShoutcastInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // With a song title, the dialog title becomes the item title, a blank line, then
                // the song. For example "Station", line separator twice, "Artist - Song".
                trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status chosen by online != 0, current and
            // unique listeners, peak listeners, maximum listeners, and bitrate. Each uses its own
            // format resource.
            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Applies the shuffle mode to the displayed playlist and to the service's playlist, which may
     * be a different object. It then persists the enum name under PLAYLIST_MODE, which
     * getPlaylistMode reads back with valueOf. The menu items pass null and get no toast; the
     * shuffle button passes a message and gets one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String eventMessage) {
        if (playlist != null)
            playlist.shuffleMode = order;
        Playlist current = null;
        if (audioService != null)
            current = audioService.getPlaylist();
        if (current != null)
            current.shuffleMode = order;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (eventMessage != null && eventMessage.length() > 0)
            showToast(eventMessage);
    }
    /**
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode and the name
     * is stored under REPEAT_MODE. The load and expand paths in this class set the playlist's
     * repeat mode to OFF themselves.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String eventMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (eventMessage != null && eventMessage.length() > 0)
            showToast(eventMessage);
    }
    /**
     * Set by playerConnection when the service binds, and cleared only in onDestroy. Every use
     * checks for null, because clicks and broadcasts can come before the binding completes.
     */
    private AudioService audioService = null;
    /**
     * True only after onServiceConnected runs. serviceStarted becomes true as soon as bindService
     * is called. onStop unbinds when either flag is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Non-null only while registered, between onStart and onStop. The null checks in onStart keep
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * These flags gate both which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist this screen shows. It is replaced when the manager loads or expands a list, and
     * when the bound service already holds the same playlist, in which case both refer to one
     * object.
     */
    private Playlist playlist = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * True while the track-info dialog is open. It is saved and restored, so onPrepareDialog knows
     * whether to refill the view. The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The visibility the blinker applies on its next tick. It flips each tick, so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Managed-dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    private PendingTaskHolder pendingTask = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance = false;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh create. -1
     * means none. It is reset to -1 after its first use, in refreshPlaylistAdapter or in
     * playerConnection.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistAdapter or playerConnection gets the playlist and the service together first
     * plays track 0, then clears it.
     */
    private boolean autoPlayOnStart = false;
    /**
     * True when the resource arrays hold tracks that the playlist manager must expand. It decides
     * whether the list is loaded through the manager, saved in onStop, and whether ads refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept. onCreateOptionsMenu removes it when this is false.
     */
    private boolean needRefresh;
    
    private int toolbarColor;
    
    private Toast toast = null;

    /**
     * Scroll offset of the description in the track-info dialog. onSaveInstanceState captures it
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY = 0;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup. The progress dialog's cancel handler and onDestroy use it to cancel the
     * lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until the
     * result or a failure arrives. It is saved as GettingTrackInfo, so a re-created activity
     * restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * URL that isNewHtml compares against. It is volatile, so a write from any thread is visible
     * to the main-thread check.
     */
    volatile String lastBadHtml;
    /**
     * The options-menu item whose action view shows refresh progress. It is null before the menu
     * exists, and also when needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed. onCreateOptionsMenu replays it
     * through showRefreshAction.
     */
    private boolean progressWhenReady = false;
    /**
     * View inflated for the track-info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text given to setTitleText. It is saved across re-creation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Reuses one Toast, so quick repeated toggles replace the text on screen instead of stacking
     * several toasts. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast== null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Called with colours picked for the toolbar. -1 for the bar colour leaves the control strip's
     * background unchanged. The text colour always goes through applyToolbarColor, which treats -1
     * as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
    
    /**
     * With -1, the text colour comes from the primary colour of the toolbar_theme attribute; if
     * that attribute is not set, the previous textColor stays. Any other value is used as given.
     * The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
     * recoloured. onCreate calls this with -1 before any swatch arrives.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarStyle));
            }
        } else {
            this.textColor = textColor;
        }
        resolvedTextColor = this.textColor;

        // resolvedTextColor is derived from the final textColor, so it must be computed after the
        // branch above.
        int toolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            resolvedTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarStyle), this.textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The item is checked in this order: external storage mounted, playlist present, valid index
     * and item found, not a live stream, and for TYPE_RINGTONE only, a device with a phone radio.
     * The first failure shows a long toast and stops. On success SetRingtoneService is started
     * with the item, the playlist folder and the type. Its broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        boolean canSet = true;
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            canSet = false;
        } else if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            canSet = false;
        }
        AudioItem item = null;
        if (canSet) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item == null) {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                canSet = false;
            } else if (item.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                canSet = false;
            } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                canSet = false;
            }
        }
        if (canSet) {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
        }
    }

    /**
     * Creates a playlist shell with folder, source, the saved shuffle mode, repeat OFF and this
     * class's name as id. The shell is handed over through the manager's static current playlist.
     * The EXPAND intent then carries the resource-array ids and asks the manager to save
     * afterwards. Its answer is PLAYLIST_EXPANDED or an ERROR broadcast, and both end the progress
     * started here by showRefreshAction.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio246075_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246075/radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio246075_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246075_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246075_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246075_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246075_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246075_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Creates the adapter on the first call and only swaps the playlist after that, so the layout
     * manager's scroll state is kept. It then restores the saved row, and may start auto-play once
     * the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246075);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack from the launch intent wins over autoPlayOnStart. It plays
            // only while the service is stopped, or paused on a different playlist, so it
            // won't interrupt this list if it is already playing.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    // Without an explicit track or a pending start request, this call has nothing
                    // left to do.
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            // Cleared after the first attempt, whether or not playback started. Later refreshes,
            // such as after an expansion, then never restart playback.
            autoPlayOnStart = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlaylistMode
     * and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The saved preference wins. Without one, the order falls back to the displayed playlist, then
     * the service's mode, and finally SEQUENTIAL. valueOf throws on a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode order = null;
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }
    
    /**
     * Reads the activity's own preferences (getPreferences), separate from getAudioPreferences.
     * Position 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), along with the playlist's player state and current index. It runs from onPause and
     * before a manual refresh, so the list returns to the same place.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int current = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (current == RecyclerView.NO_POSITION) {
                current = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", current);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service's playlist is the same list as the displayed one. Broadcast
     * handling and the pause-button state depend on this check, so updates for another activity's
     * playlist are ignored here.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Before Android M this is always true. From M on it needs the user to have allowed modifying
     * system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * A device without a TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Localised name for one of the three RingtoneManager types, used in error toasts. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only or missing external store blocks setting a ringtone.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * If the menu already exists, the refresh item's action view is expanded to show progress.
     * Otherwise the request is remembered until onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    
    /**
     * Also clears any remembered request, so a menu created later will not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. The title is rewritten
     * only when no title view is cached, which happens after playTrack or onStop clear it. A
     * position of -1 shows "0:00". While playing, progressRunnable is scheduled one second out to
     * keep the time updating.
     */
    private void syncPlayerState() {
        if (audioService == null) {
            return;
        }
        if (isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlsVisibility(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when the service is playing and it is
     * this playlist, so another screen's playback leaves play visible here.
     */
    private void updateControlsVisibility(boolean playing) {
        boolean pause_ui = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause_ui) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause_ui) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist, which must be set
     * before the SAVE intent starts. The manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.action.SAVE", null, this, Radio246075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246075_playlist.json");
        Radio246075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Adopts the loaded playlist, keeping the service's current track selected when it plays the same list.
    private void setPlaylistFromManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's list equals the one being replaced, its index is kept and only
                // the playback state is copied. If it differs, the new list must be the same
                // playlist as the service's, otherwise nothing is handed over at all.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list by identity, then by
                    // URI. An index that is still -1 or out of range leaves the new list's index
                    // unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so row indicators match what is actually
                // playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // When the service had no playlist, the load is handed over directly. playerType is
            // set to the same value that every other hand-over in this class uses.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION during a layout change, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String eventTitle = getActivityTitleForAnalytics();
    }

    /**
     * View references are looked up lazily on first use. onStop clears seekBar and trackTitleView
     * so they are looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick applies blinkVisible, then flips it, so the time text blinks while paused. Every
     * stop site sets the text back to VISIBLE, because the last tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives SetRingtoneService's result actions. It is registered with LocalBroadcastManager in
     * onStart and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Drops every broadcast unless the service is playing this screen's playlist. It translates
     * state, position, now-playing text and error broadcasts into control visibility, seek-bar
     * progress, time text and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button at once and resets progress to 0:00 before
                    // the real position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlsVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlsVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title on stop unless it already shows the no_track text, so
                        // that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Paused:
                        updateControlsVisibility(false);
                        if (blinker != null) {
                            // While paused the time text blinks. The other states stop the blinker
                            // and make the text visible again.
                            blinker.start();
                        }
                        break;
                    case Playing:
                        syncPlayerState();
                        updateControlsVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the playing indicator moves with the
                // service. recyclerView must already exist, which onCreate ensures.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The same SEEK_POSITION (default 0) feeds both the seek bar and the formatted
                    // time. Only the time text is updated when no seek bar is in the layout.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While stopped, a real title is replaced
                // by "" unless no_track is already showing.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                // Shows the service's error text in the title line. A missing message leaves the
                // title unchanged.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests from the playlist manager. A
     * loaded or expanded list replaces the displayed one, takes the saved shuffle mode and repeat
     * OFF, and may become the service's list. PLAYLIST_NOT_LOADED starts an expansion from
     * resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the displayed playlist is replaced. It is true when the bound
                // service has no playlist, or is using the list about to be replaced, and false
                // when no service is bound. Only then is the new list handed to the service below,
                // so audioService is non-null whenever wasSame is true.
                boolean wasSame = false;
                if (audioService != null) {
                    Playlist currentlyPlaying = audioService.getPlaylist();
                    if (currentlyPlaying != null) {
                        wasSame = currentlyPlaying.isSameAs(playlist);
                    } else {
                        wasSame = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist current = Radio246075_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    // The steps run in order: adopt, merge with the service's index and state,
                    // redraw, then save. savePlaylist re-sends this same object through the
                    // manager's static slot.
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the service has the new list, the controls are synced and the blinker
                    // restarts if playback is paused on this list.
                    syncPlayerState();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays. That answer comes back as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasSame = false;
                if (audioService != null) {
                    Playlist currentlyPlaying = audioService.getPlaylist();
                    if (currentlyPlaying != null) {
                        wasSame = currentlyPlaying.isSameAs(playlist);
                    } else {
                        wasSame = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist current = Radio246075_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistAdapter();
                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no playlist, so the refresh
                // spinner never stays on.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown STATUS name. Only ERROR_EXPANDING has a visible
                    // effect, which is ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Polls the service once a second and reschedules itself only while it reports playing, so a
     * pause or stop ends the loop. A position of -1 goes to the seek bar unchanged and shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int sec = audioService.getPosition();
                    if (sec != -1) {
                        seekBar.setProgress(sec);
                        setTimeText(TimeFormatter.format(sec));
                    } else {
                        seekBar.setProgress(sec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int sec = audioService.getPosition();
                    if (sec != -1) {
                        setTimeText(TimeFormatter.format(sec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily, and does nothing if the layout has no time_current view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and compared
     * against no_track.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml. For a live stream, false skips the network
     * lookup and the dialog shows empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Sets the playlist cursor first, then takes the item from the adapter at the same index.
     * Nothing is played unless both that item and the service exist. The service gets this
     * playlist with auto-play off, and a play intent carries TRACK_INDEX. Clearing trackTitleView
     * makes the next syncPlayerState rewrite the title. If the service is not yet bound, it is
     * bound now and syncing waits for the connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = null;
        if (adapter != null) {
            current = (AudioItem) adapter.getItem(index);
        }
        if (current != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is pending, startRingtoneSetup resumes it, and it
     * may still ask for storage permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    startRingtoneSetup(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send service intents. Prev and next go to the service only when it
     * plays this list; otherwise they move the local cursor and redraw. Shuffle switches between
     * two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, so it takes over
                // playback from another list. Without a playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventName = getAnalyticsEventName();
                String eventTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode order = getPlaylistMode();
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first press asks for ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    
    /**
     * onCreateContextMenu stores the playlist index as the item id and the action as the group id,
     * and the same group numbers are handled here. Ringtone groups 1 to 3 first check
     * write-settings permission. Group 6 starts the track-info lookup. Groups 11 to 13 and 19 are
     * cache actions. Groups 14 to 18 control playback. Unknown groups and an id of -1 go to super;
     * every other case reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1:
                AudioItem current;
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // With the permission already granted, startRingtoneSetup runs now.
                        // Otherwise requestWriteSettings parks the same code and index and resumes
                        // through onActivityResult.
                        startRingtoneSetup(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetup(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetup(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            // Uses the chosen row rather than the playing track. The app name is
                            // used only when the formatted text is empty.
                            String message = buildNowPlayingText(shareItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            String nosel = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, nosel, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String noplist = getString(R.string.error_no_playlist);
                        Toast.makeText(this, noplist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    current = playlist.getItem(index);
                    if (current != null) {
                        // Only records the item and shows the progress dialog. onPrepareDialog for
                        // that dialog picks and starts the actual lookup.
                        pendingTrackItem = current;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    current = playlist.getItem(index);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // Two separate RequestCodes.next() values keep the play and load
                        // PendingIntents distinct. PendingIntents that match on component and
                        // action but share a request code would resolve to one shared intent.
                        int intentId = RequestCodes.next();
                        Playlist ownerPlaylist = playlist;
                        String title = current.title;
                        // When the download finishes, the cache service fires this intent to play
                        // the track. It carries the index, the player type, the playlist id and
                        // the manager's action prefix, plus a PendingIntent that loads the saved
                        // playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        if (ownerPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", ownerPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246075_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio246075_PlaylistManager.createLoadIntent(this, "Radio246075_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY set, and the play intent
                            // goes along with it.
                            if (audioCacheService != null) {
                                audioCacheService.download(current.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", current.uri);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            String eventName = getAnalyticsEventName();
                            String eventTitle = getActivityTitleForAnalytics();
                        } else {
                            String nointent = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, nointent, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    current = playlist.getItem(index);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queues the download without auto-play, either through the bound
                            // service or as a DOWNLOAD intent with AUTOPLAY false.
                            audioCacheService.enqueueDownload(current.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", current.uri);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. With none bound the choice has no
                // effect.
                if (playlist != null && audioCacheService != null) {
                    current = playlist.getItem(index);
                    if (current != null) {
                        audioCacheService.cancelDownload(current.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                String eventName = getAnalyticsEventName();
                String eventTitle = getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean current1 = false;
                    // Pause, stop and reset act only when the chosen row is the service's current
                    // track in this same playlist. Otherwise pause and stop are ignored.
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        current1 = playlist.isCurrentIndex(index);
                    }
                    if (current1) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean current1 = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        current1 = playlist.isCurrentIndex(index);
                    }
                    if (current1) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean requiresUpdate;
                    boolean current1 = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        current1 = playlist.isCurrentIndex(index);
                    }
                    requiresUpdate = false;
                    if (current1) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // For the current track the player is also reset. For any other row, only
                        // the stored progress is set to 0 when a cache service is bound. The rows
                        // redraw only when something changed.
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        requiresUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        requiresUpdate = true;
                    }
                    if (requiresUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    current = playlist.getItem(index);
                    if (current != null) {
                        if (audioCacheService != null) {
                            // Removes the cached file through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            audioCacheService.removeCachedFile(current.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", current.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, and reads the
     * auto-play intent extras. It then gets the playlist: it waits on a load already running in
     * the manager, sends a LOAD request, or builds the list directly from resources. Services and
     * receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246075_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID), the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(-1);
            View mainView = stub.inflate();
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton!= null) {
            stopButton.setOnClickListener(this);
        }
        // These four ids must exist in the inflated controls layout. findViewById is not
        // null-checked here, so a missing one throws.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }
        boolean itemTest = false;
        // Restores the fields that onSaveInstanceState wrote, under the same keys. A restored
        // pending item means an info lookup was interrupted, and it also forces a fresh load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            Parcelable p = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = (AudioItem) p;
            if (pendingTrackItem != null) {
                itemTest = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        boolean notificationLaunch = false;
        if (launchIntent != null) {
            // AutoPlayTrack is read only on a fresh create. A re-created activity gets -1, so
            // rotating the device does not restart playback.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            notificationLaunch = launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = !(savedInstanceState != null || notificationLaunch);
        // If the manager is already loading, as after a rotation, no second request is sent; its
        // broadcast will arrive. The expandable flags are computed only on a fresh create, since a
        // restored bundle already holds them.
        if (Radio246075_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246075_track_types, R.array.Radio246075_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio246075_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246075_track_types, R.array.Radio246075_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                if (!showingTrackInfo && !itemTest) {
                    // 1000*60*60*24 = 86,400,000 ms, one day, which fits in an int before widening
                    // to long. The age is 0 when a track-info dialog is showing or a lookup was
                    // pending.
                    maxAge = 1000*60*60*24;
                }
                Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.action.LOAD", null, this, Radio246075_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246075_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // With no tracks to expand, the playlist is built from the resource arrays
                // straight away, with the same folder and id that startPlaylistExpand uses. The
                // adapter is filled without any service round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246075/radio_playlist_26";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio246075_track_files, R.array.Radio246075_track_titles, R.array.Radio246075_track_descriptions, R.array.Radio246075_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display is read through WindowManager, and only its rotation is kept.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs. The info dialog clears showingTrackInfo on OK or cancel. The progress
     * dialog's cancel stops a running lookup and removes itself, so the next request builds a new
     * dialog and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Acts only while a lookup is running. Once showTrackInfo has cleared
                        // trackInfoTask, cancelling does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when a re-created activity shows it
     * again. For the info dialog it fills the title and each section, hiding the heading, divider
     * and text of any empty one. For the progress dialog it chooses and starts the lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Scrolling before the
                            // text is measured would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use the stream-metadata lookup. If the URL equals lastBadHtml, the
                // lookup is skipped and the dialog opens with the empty metadata instance.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask metadataTask = new StreamInfoTask(new Radio246075$15(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                Radio246075$16 listener = new Radio246075$16(this, item);
                // Asset items are read from the APK. The path is the playlist folder, a slash and
                // the item URI, or the URI alone when the folder is empty. For example
                // "Radio246075/radio_playlist_26" and "a.mp3" give
                // "Radio246075/radio_playlist_26/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio246075/radio_playlist_26";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If openFd fails, the pending state is cleared before anything is posted,
                        // so saving state now does not restart the failed lookup.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio246075$17(this, item));
                        }
                        return;
                    }
                }
                // Any other item goes through the HTTP lookup. Every listener passed to the tasks
                // is built with the same item.
                HttpInfoTask urlTask = new HttpInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, and the work is handed to the
            // handler.
            if (handler != null) {
                handler.post(new Radio246075$18(this));
            }
        }
    }
    
    /**
     * Keeps share as an always-visible action with its icon when sharing is enabled, and removes
     * it otherwise. The refresh item is kept only when needRefresh is set, and a progress request
     * made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to MivorioActivity's three-argument variant.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its listener does not post to a destroyed activity, then drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Prefers the service's now-playing text unless it is the no_track text, followed by
            // the current item's URI. Without a service track, the playlist's current item is
            // used. If both are empty, the app name goes into listening_to.
            case R.id.share:
                handled = true;
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before expanding, so refreshPlaylistAdapter scrolls
                // back to the same row once the new list arrives.
                savePlaylistState();
                startPlaylistExpand();
                String eventName = getAnalyticsEventName();
                String eventTitle = getActivityTitleForAnalytics();
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them after the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row, player state and index every time the screen leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read live from its
     * view, and only while the dialog is showing. Otherwise the last value stays in memory and is
     * not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read each time, so a preference change takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds the audio service with the START action and this class's player type.
        // serviceStarted blocks a second bind before the connection callback arrives.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Binds the cache service once. The connection callback then loads the cache file and
        // starts CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering. Every onStart/onStop pair therefore registers and unregisters exactly
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter audioIF = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            audioIF.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIF.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            audioIF.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            audioIF.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            audioIF.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIF);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIF = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            setRingtoneIF.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            setRingtoneIF.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIF);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIF = new IntentFilter("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIF.addAction("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIF.addAction("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIF.addAction("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIF.addAction("com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.broadcast.ERROR");
            playlistManagerIF.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIF);
            }
        }
        // If the service stayed bound, this brings the controls up to date at once; otherwise the
        // connection callback syncs later.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Saves an expandable playlist unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Radio246075_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling the cache task stops its loop early, because the loop checks isCancelled
        // between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds when a bind was requested, even if the connection never arrived, then resets
        // both flags, so onStart binds fresh next time.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        // Cached views are dropped. The next syncPlayerState then rewrites the title, and the seek
        // bar is looked up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    /**
     * The same click listener handles OK and Cancel and tells them apart by the button id.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        dialog.create().show();
    }
    
    /**
     * Parks the ringtone request, then explains why the settings permission is needed. OK opens
     * the system write-settings screen for this package with request code 50, so the answer
     * returns to onActivityResult. Cancel or dismissal drops the parked request.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Codes 1 to 3 come from startRingtoneSetup. The request goes ahead only when the first result
     * is a grant, so an empty result array from an interrupted prompt counts as a denial. The
     * pending fields are cleared after every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }
              
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246075_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Does nothing for a missing playlist or an invalid index. Every entry stores the row index as
     * its item id, and the group numbers match onContextItemSelected. The ringtone entry also
     * needs a phone radio. Cache entries depend on the item's state: a cached file offers removal,
     * a queued or downloading item offers cancel, and anything else offers download and
     * add-to-cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem current = playlist.getItem(index);
        if (current != null) {
            menu.setHeaderTitle(current.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        if (current != null && current.isDownloadable() && audioCacheService != null) {
            // The cache record's state is read before hasCachedFile is checked. A cached file
            // therefore offers removal whatever state the record holds.
            CacheItem.CacheState state = audioCacheService.getCacheItem(current.uri).state;
            if (audioCacheService.hasCachedFile(current.uri)) {
                menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download);
                menu.add(12, index, 0, R.string.audio_context_menu_add_to_cache);
            }
        }
    }

    /**
     * Runs in the background and reads the activity's fields directly. It reconciles the cache
     * records for every playlist item with the files on disk and with what the service is playing.
     * It returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio246075 activity;

        @Override
        protected final Object doInBackground(Object[] p1) {
            boolean playlistChanged = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return playlistChanged;
            }
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean matchesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, the empty item is used as the comparison
                // target instead of the service's item.
                AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                int i = 0;
                while (true) {
                    // Cancellation is checked before each item, so onStop's cancel(true) ends the
                    // loop between items.
                    if (i >= count || isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean matchesAudioService = item.matches(currentItem);
                        if (activity.audioCacheService.isItemReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // An item marked available loses that mark when caching is off, when
                            // it has no file name, or when its file no longer exists at the
                            // service's cached path.
                            if (cacheItem.available) {
                                boolean fileOk = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                            fileOk = true;
                                        }
                                    }
                                }
                                if (!fileOk) {
                                    activity.audioCacheService.setItemAvailable(url, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileOk = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                            fileOk = true;
                                        }
                                    }
                                }
                                if (fileOk) {
                                    activity.audioCacheService.setItemAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable items that are not live
                            // streams are re-queued. An item left PLAYING or STREAMING that is not
                            // the service's current item in this list is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!matchesPlaylist || !matchesAudioService) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                        // The service's current item in this list gets STREAMING or PLAYING
                        // according to the service, or PAUSED when paused. Each of these counts as
                        // a change.
                        if (matchesPlaylist && matchesAudioService) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // Without a bound audio service, only the file checks run. No playback states are
                // touched.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.isItemReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.available) {
                                boolean fileOk = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                            fileOk = true;
                                        }
                                    }
                                }
                                if (!fileOk) {
                                    activity.audioCacheService.setItemAvailable(url, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileOk = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                            fileOk = true;
                                        }
                                    }
                                }
                                if (fileOk) {
                                    activity.audioCacheService.setItemAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the cast to Boolean holds. Rows
            // are redrawn only for a change that was not cancelled and while the list view exists.
            boolean playlistChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A new task is created each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheService audioCacheService;

    private boolean cacheBound = false;

    /**
     * Takes the service from the binder and syncs the controls. It then reconciles playlists: an
     * empty service gets this screen's list, and when both hold the same playlist this screen
     * adopts the service's object, so both share one index and state. A different list playing in
     * the service is left alone. Pending auto-play requests are handled last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            if (audioService != null) {
                // While paused, the time text blinks. The other states stop the blinker from the
                // broadcast receiver.
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this playlist with
                    // auto-play off.
                    if (current == null || current.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(current)) {
                        // The adapter switches to the service's instance, so row indicators follow
                        // the playback cursor.
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                    // Like refreshPlaylistAdapter, this path plays only while the service is
                    // stopped, or paused on a different playlist. It covers launches where the
                    // playlist was ready before the service bound.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The file switch must happen before the per-screen load request, and the sync task starts
     * only after both, once the cache service reference is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246075_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio246075.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache service unbound, so the next onStart binds it again, and clears
            // pendingTask.
            cacheBound = false;
            pendingTask = null;
        }
    };

}
