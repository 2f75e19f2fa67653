package com.fennorex.robynrihanna.music;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays for the app under Robolectric, shared by the start and the
 * tests: it creates the app's services, hands them the intents they are started with and
 * bindService their binders, gives the player's MediaPlayer media info, and runs the main looper,
 * the services' worker threads and the AsyncTasks until all is at rest.
 */
class Host {
	/** Every track is taken to be this long, as MediaPlayer would report it. */
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	final Map<Class<?>, Service> services = new LinkedHashMap<>();
	/**
	 * Increases over all deliveries, like Android's start ids.
	 */
	private int startId;

	Host() {
		// Statics outlive a Robolectric test; a new application gets a new broadcast manager.
		try {
			// The field name must match the support library's LocalBroadcastManager.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Every data source gets TRACK_MILLIS unless mediaInfo is overridden.
		ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
		// The intents the screen binds with: the player's START and PLAY, and the cache's.
		bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
		bind(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
		bind(new Intent(app, AudioCacheService.class));
	}

	private void bind(Intent intent) {
		Service service = service(intent);
		// Registers the service's own binder for the intent, so the screen's bindService connects
		// to the same instance.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/**
	 * Robolectric lists bindService's intents with the started ones; Android hands a bound
	 * service no start command. The screen binds with START and with the cache's plain intent.
	 */
	private boolean bindOnly(Intent intent) {
		// && binds tighter than ||: START, or an intent with no action naming the cache service.
		// PLAY is bound but still gets its start command.
		return AudioService.ACTION_START.equals(intent.getAction())
				|| intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
	}

	/** The media info a data source plays with; a test may override it for one source. */
	ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		// 3000 ms long with no preparation delay, so prepare finishes at once.
		return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type, Intent intent) {
		// One instance per class, created with the first intent it is asked for and reused after
		// that.
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type, intent).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** The service an intent names, created on first use as Android would. */
	Service service(Intent intent) {
		try {
			return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	Audio618719 launch() {
		Audio618719 activity = Robolectric.buildActivity(Audio618719.class).setup().get();
		idle();
		return activity;
	}

	/** Runs everything that is due until nothing moves for a few rounds. */
	void idle() {
		// Returns only after 4 rounds in a row with nothing to do, about 80 ms of quiet. Any busy
		// round sets the count back to 0.
		for (int quiet = 0; quiet < 4; ) {
			boolean busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				if (!bindOnly(intent)) {
					service(intent).onStartCommand(intent, 0, ++startId);
				}
				busy = true;
			}
			for (Service service : services.values()) {
				Looper looper = workerLooper(service);
				if (looper != null) {
					// Runs the intents queued on each IntentService's worker looper.
					shadowOf(looper).idle();
				}
			}
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// AsyncTasks run on real pool threads, so active or queued tasks count as busy.
			busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			// Catches work posted to the main looper while the rest of this round ran.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			if (busy) {
				quiet = 0;
			} else {
				quiet++;
				try {
					// Gives pool threads and the local server time to move before the next check.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// Keeps the interrupt for the caller and stops waiting.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/** An IntentService's worker looper, or null for other services. */
	private static Looper workerLooper(Service service) {
		if (!(service instanceof android.app.IntentService)) {
			return null;
		}
		try {
			// The field name must match the platform's IntentService.
			Field field = android.app.IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
