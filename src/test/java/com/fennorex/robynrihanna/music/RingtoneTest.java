/*
 * Exercises the context-menu path that makes a playlist track the ringtone, notification sound or
 * alarm. setUp first puts every precondition in a passing state: storage mounted, a GSM phone,
 * write-settings allowed, storage permission granted. Each test then breaks one of them or changes
 * a row. A refused request shows a toast, or nothing, never starts SetRingtoneService and leaves
 * the default unset. A successful one ends with a RINGTONE_SET broadcast and a default URI whose
 * file, in the matching public folder, holds the track's bytes. Remote rows are served by a local
 * HTTP server.
 */
package com.fennorex.robynrihanna.music;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: a row's context menu sets its track as ringtone (group 1), notification sound (2) or alarm (3). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The context-menu group ids that pick which sound a row is set as.
	 */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
	/**
	 * The body the local server returns for row 3, compared byte for byte with the copied file.
	 */
	private static final byte[] REMOTE = "remote tone bytes".getBytes();

	private final Host host = new Host();
	/**
	 * Broadcasts are kept in arrival order, and assertSet reads the last one.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private Audio618719 activity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		phoneType(TelephonyManager.PHONE_TYPE_GSM);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		activity = host.launch();
	}

	@After
	public void tearDown() {
		if (server != null) {
			// stop(0) shuts the server down at once, freeing its port.
			server.stop(0);
		}
		// Tests change the static playlist's items (url, source), so it is cleared to keep those
		// changes out of later tests.
		Audio618719_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void setsARingtoneFromAnAsset() throws Exception {
		select(RINGTONE, 0);
		assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset("tone_a.wav"));
	}

	@Test
	public void setsAnAlarmFromARemoteFile() throws Exception {
		serveRow3(200);
		select(ALARM, 3);
		assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, REMOTE);
	}

	@Test
	public void aFailedCopyBroadcastsErrorAndKeepsTheDefault() throws Exception {
		serveRow3(404);
		select(ALARM, 3);
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
		assertEquals(TYPE_ALARM, broadcasts.get(0).getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
		// A failed copy leaves the alarm's default URI unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsRefused() {
		// Row 0 is marked as a live stream in the shown playlist before it is selected.
		Audio618719_PlaylistManager.getCurrentPlaylist().itemAt(0).source = AudioItem.Source.LIVE_STREAM;
		select(NOTIFICATION, 0);
		assertRefused(TYPE_NOTIFICATION, activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)));
	}

	@Test
	public void withoutTelephonyOnlyTheRingtoneIsRefused() throws Exception {
		// Without telephony only the ringtone is refused; the notification sound on the same row
		// still gets set.
		phoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(RINGTONE, 0);
		assertRefused(TYPE_RINGTONE, activity.getString(R.string.unable_to_set_ringtone_on_wifi));
		select(NOTIFICATION, 0);
		assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset("tone_a.wav"));
	}

	@Test
	public void withoutExternalStorageTheToastSaysSo() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(ALARM, 0);
		assertRefused(TYPE_ALARM, activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
	}

	@Test
	public void withoutWriteSettingsOkOpensTheSettingsAndComingBackGrantedGoesOn() throws Exception {
		writeSettings(AppOpsManager.MODE_ERRORED);
		select(ALARM, 2);
		// OK on the explanation dialog leaves for the system write-settings screen for this
		// package.
		button(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.fennorex.robynrihanna.music"), settings.intent.getData());
		host.idle();
		// Nothing is broadcast while the user is away in settings.
		assertTrue(broadcasts.isEmpty());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Once the permission is allowed, the settings result resumes the pending request, so row
		// 2's tone_e asset is set.
		activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
		host.idle();
		assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("tone_e.wav"));
	}

	@Test
	public void withoutWriteSettingsCancelDropsTheRequest() {
		writeSettings(AppOpsManager.MODE_ERRORED);
		select(NOTIFICATION, 0);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// After Cancel the request is gone, so even a result that arrives with write-settings now
		// allowed sets nothing.
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		host.idle();
		assertRefused(TYPE_NOTIFICATION, null);
	}

	@Test
	public void withoutStoragePermissionItIsRequestedAndGrantedGoesOn() throws Exception {
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(RINGTONE, 1);
		// The storage permission request uses the group id as its request code, so the result can
		// resume the right action.
		assertGrantedGoesOn(RINGTONE);
		assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset("tone_c.wav"));
	}

	@Test
	public void whenDueTheRationaleComesBeforeTheRequest() throws Exception {
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		select(ALARM, 0);
		// When a rationale is due, a dialog comes first and no permission has been requested yet.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		button(AlertDialog.BUTTON_POSITIVE);
		assertGrantedGoesOn(ALARM);
		assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("tone_a.wav"));
	}

	private void select(int group, int row) {
		// The item's id carries the row index and its group the action, matching what
		// onContextItemSelected reads.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.idle();
	}

	private void button(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		host.idle();
	}

	private void assertGrantedGoesOn(int group) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		assertEquals(group, request.requestCode);
		assertTrue(broadcasts.isEmpty());
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		host.idle();
	}

	private void assertSet(int type, String folder, byte[] bytes) throws Exception {
		// The last broadcast is checked, since an earlier refusal may precede it.
		Intent set = broadcasts.get(broadcasts.size() - 1);
		assertEquals(SetRingtoneService.RINGTONE_SET, set.getAction());
		assertEquals(type, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		File file = new File(uri.getPath());
		// The copied file must sit directly in the public folder for that sound type.
		assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
	}

	// toast null: none expected
	private void assertRefused(int type, String toast) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// A refusal must broadcast nothing and never create SetRingtoneService.
		assertTrue(broadcasts.isEmpty());
		assertFalse(host.services.containsKey(SetRingtoneService.class));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
	}

	private byte[] asset(String name) throws Exception {
		// Asset tracks live under "audio/" in the app's assets.
		try (InputStream in = host.app.getAssets().open("audio/" + name)) {
			return in.readAllBytes();
		}
	}

	private void serveRow3(int status) throws Exception {
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends headers with no body, so a non-200 status reaches the client
			// without content.
			exchange.sendResponseHeaders(status, status == 200 ? REMOTE.length : -1);
			exchange.getResponseBody().write(status == 200 ? REMOTE : new byte[0]);
			exchange.close();
		});
		server.start();
		// Row 3's URL is pointed at the local server so the copy downloads REMOTE.
		Audio618719_PlaylistManager.getCurrentPlaylist().itemAt(3).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote_tone.mp3";
	}

	private void phoneType(int type) {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
	}

	private void writeSettings(int mode) {
		// Sets the write-settings app op for this app's uid, which decides whether the settings
		// dialog appears.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}
}
