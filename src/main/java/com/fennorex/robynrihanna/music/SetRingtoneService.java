/*
 * An IntentService that handles one request at a time on its worker thread: onHandleIntent reads
 * the item, audio folder and sound type, calls setSound, and turns the outcome into a single local
 * broadcast. setSound chooses the public folder from the type, names the file after the url's last
 * path segment, and copies the bytes from assets or over HTTP. addToMediaStore then registers the
 * copy, and the uri it returns becomes the default sound. Any IOException or RuntimeException on
 * the way, including a null source on the item, ends in the ERROR broadcast.
 */
package com.fennorex.robynrihanna.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset from the
 * playlist's audio folder, or a remote file) into the shared folder for that type, adds it to the
 * media store and sets it with RingtoneManager. Broadcasts RINGTONE_SET or ERROR, each with
 * RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.exampledev.robynrihanna.music.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// Without the extra the type is TYPE_RINGTONE, and the broadcast reports that same value.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// no data uri on the broadcast: filters with actions alone would not match it
		Intent result;
		try {
			setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
			result = new Intent(RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to set the sound", e);
			result = new Intent(ERROR);
		}
		// The type goes on both outcomes so a receiver knows which sound succeeded or failed.
		result.putExtra(RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setSound(AudioItem item, String audioFolder, int type) throws IOException {
		if (item == null || item.url == null || item.url.length() == 0 || item.source.isLive()) {
			throw new IOException("No track to copy");
		}
		// TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other value,
		// ringtone included, goes to Ringtones.
		File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		String name = Uri.parse(item.url).getLastPathSegment();
		// Characters other than letters, digits, underscore, dot, hyphen and space become
		// underscores; for example "Hit Song (live).mp3" becomes "Hit Song _live_.mp3". Copying a
		// track with the same name again overwrites the earlier file.
		name = name != null && name.length() > 0 ? name.replaceAll("[^\\w.\\- ]", "_") : "sound";
		File file = new File(dir, name);

		InputStream in;
		if (item.isAsset()) {
			// With folder "audio" and url "x.mp3" the asset path is "audio/x.mp3"; a null or empty
			// folder opens the url as given.
			String path = audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.url : item.url;
			in = getAssets().open(path);
		} else {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				// Only HTTP 200 is accepted, and the connection is closed before throwing.
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
			}
			in = connection.getInputStream();
		}
		// The input stream is closed here whichever branch opened it, even when the copy fails.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
	}

	// the media store's uri for the file, replacing an earlier entry; the file's own uri without a store
	private Uri addToMediaStore(File file, AudioItem item, int type) {
		// The guess comes from the file name's extension and is null for an unknown one, which
		// falls back to audio/mpeg.
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Only the flag for the chosen type is true, and the copy is never marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		try {
			// Removes an earlier row for the same path so the insert below does not add a
			// duplicate; a failed delete is ignored.
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() });
		} catch (RuntimeException e) {
			// nothing to replace
		}
		try {
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} catch (RuntimeException e) {
			Log.w(TAG, "No media store entry for " + file, e);
		}
		// Without a store entry the file's own uri is set as the default.
		return uri != null ? uri : Uri.fromFile(file);
	}
}
