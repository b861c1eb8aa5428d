/*
 * Runs each request on the IntentService worker thread. It copies a track from the app's assets or
 * over HTTP into a new public audio file, registers that file in MediaStore with the flag for its
 * sound type, and makes it the system default for that type. One local broadcast answers each
 * request and carries the type.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Adds a track to the media store in the shared ringtone, notification or alarm folder and makes it
 * the default sound of its type; answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev516441.app867202.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_URI = PREFIX + "URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent answer;
		try {
			// Every type other than alarm or notification, even one outside the three, uses the
			// ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The file name is what follows the last slash: "tracks/one.ogg" gives "one.ogg", and
			// a uri with no slash is used whole.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For the three known types exactly one flag is true; for any other value none is.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// From Q on, the row is inserted first, because its uri is where the bytes are
				// written.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					copy(item, folder, out);
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(item, folder, out);
				}
				// Before Q, the row is inserted only after the file is written and closed, with
				// DATA naming that file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			answer = new Intent(PREFIX + "RINGTONE_SET").putExtra(EXTRA_URI, String.valueOf(uri));
		} catch (IOException | RuntimeException e) {
			// Any I/O or runtime failure ends as an ERROR answer; a null message becomes the text
			// "null".
			answer = new Intent(PREFIX + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
		}
		// Both answers carry the default category, which a receiver's filter must list to get
		// them.
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_RINGTONE_TYPE, type));
	}

	/**
	 * An asset track from the app's folder, any other from its server.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		HttpURLConnection connection = null;
		InputStream in;
		// A null or empty folder means the uri is itself the asset path.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else {
			// Any other track is fetched from its uri, asking for audio.
			connection = DownloadUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
			in = connection.getInputStream();
		}
		// Only the input is closed here; the caller owns the output and closes it.
		try (InputStream source = in) {
			byte[] buffer = new byte[8192];
			for (int n; (n = source.read(buffer)) != -1; ) out.write(buffer, 0, n);
		} finally {
			// The connection is released even when the copy throws.
			if (connection != null) connection.disconnect();
		}
	}
}
