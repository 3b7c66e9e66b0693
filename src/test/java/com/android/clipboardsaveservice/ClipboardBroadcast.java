/*
 * Drives the app's broadcast receiver and services under Robolectric, with no device. send
 * registers the clipboardEx service, delivers an explicit broadcast built from key/value extras,
 * idles the main looper and then runs every service start that got queued. start reads the action
 * and path extras from system properties and prints the services run, the latest toast, the
 * clipboard text and the broadcasts sent. ClipboardJobsTest reuses send and clipboard.
 */
package com.android.clipboardsaveservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.sec.clipboard.ClipboardExManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, with Robolectric as the host:
 * mvn -q test -Dtest=ClipboardBroadcast -Daction=... [-DcopyPath=...] [-DpastePath=...] [-DdeletePath=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardBroadcast {

	/** Sends the broadcast to the manifest's receiver, then runs each service it starts; returns their classes. */
	public static List<Class<?>> send(String action, String... extrasAndValues) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Code that asks the application for the "clipboardEx" service receives this instance.
		shadowOf(application).setSystemService("clipboardEx", new ClipboardExManager());
		// Setting the class name makes the intent explicit, so only ClipboardAppReceiver gets it.
		Intent broadcast = new Intent(action).setClassName(application, ClipboardAppReceiver.class.getName());
		// Arguments alternate name, value; ("copyPath", "/x/a.png") becomes extra
		// copyPath=/x/a.png, and an odd count throws an index exception.
		for (int i = 0; i < extrasAndValues.length; i += 2) {
			broadcast.putExtra(extrasAndValues[i], extrasAndValues[i + 1]);
		}
		application.sendBroadcast(broadcast);
		// Idling runs the queued onReceive, so any services it starts are recorded before the loop
		// below reads them.
		shadowOf(Looper.getMainLooper()).idle();

		List<Class<?>> started = new ArrayList<>();
		Intent intent;
		// Each call takes the next queued start intent, and null ends the loop.
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
			Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
			// create and startCommand run onCreate and onStartCommand right here, with flags 0 and
			// start id 1.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
			started.add(service);
		}
		return started;
	}

	/** The text of the clip on Android's clipboard, or null. */
	static CharSequence clipboard() {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the first item of the primary clip is read.
		return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null;
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		List<String> extras = new ArrayList<>();
		// Only properties given with -D are forwarded as extras.
		for (String name : new String[] {"copyPath", "pastePath", "deletePath"}) {
			if (System.getProperty(name) != null) {
				extras.add(name);
				extras.add(System.getProperty(name));
			}
		}
		Application application = RuntimeEnvironment.getApplication();
		System.out.println("services run: " + send(System.getProperty("action"), extras.toArray(new String[0])));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("clipboard: " + clipboard());
		List<Intent> sent = shadowOf(application).getBroadcastIntents();
		// Index 0 is the broadcast send itself made, so only broadcasts from the app are printed.
		for (Intent intent : sent.subList(1, sent.size())) {
			System.out.println("broadcast sent: " + intent.getAction() + " " + intent.getData());
		}
	}
}
