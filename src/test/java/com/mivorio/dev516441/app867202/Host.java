/*
 * Builds the two long-lived services once and wires their binders to the bind intents, so the
 * app's activities and run's dispatch reach the same instances throughout a test. run drains the
 * shadow application's started-service queue. It idles the main looper after each intent, because
 * handling one can post broadcasts and start more services. play and runUntil interleave run with
 * simulated or real time.
 */
package com.mivorio.dev516441.app867202;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app under Robolectric: runs the services the app starts and binds
 * (one AudioService and one AudioCacheService, IntentServices each on its intent), and gives the
 * MediaPlayer shadow the media info of every source.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;

	Host() throws Exception {
		Stations.reset();
		// Every source reports a length of 3000 ms and takes 100 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// A bindService with this intent gets the existing service's binder, so the app talks to
		// the same instance the test inspects.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AudioService.ACTION_START, null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/**
	 * Runs what was started until nothing more is, letting the main looper run in between.
	 */
	@SuppressWarnings("unchecked")
	void run() throws Exception {
		// Idling first lets posted work start services before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (service == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				// Any other class is an IntentService built fresh for this one intent and run
				// synchronously.
				Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Lets time pass on the main looper, as playback does.
	 */
	void play(long millis) throws Exception {
		run();
		// run goes before, so everything started takes part in the elapsed time, and after, for
		// what playback started meanwhile.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		run();
	}

	/**
	 * Runs the app while other threads work, until done or ten seconds pass.
	 */
	void runUntil(BooleanSupplier done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		// On timeout it returns quietly, and the caller's checks then fail.
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			run();
		}
	}

	/**
	 * Opens a station as the start does, and runs it until its list is there.
	 */
	<T extends Activity> T open(Class<T> station) throws Exception {
		// setup takes the activity through creation and resume, and run then handles the services
		// it started.
		ActivityController<T> controller = Robolectric.buildActivity(station).setup();
		run();
		return controller.get();
	}
}
