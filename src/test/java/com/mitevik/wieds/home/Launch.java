/*
 * Plays the whole app against an external Python server script. It starts the script on a free
 * port with the sample data and a PEM of Harness's certificate, points the https proxy at that
 * port, and launches the launcher activity. Until -Dseconds pass, it idles the main looper,
 * follows each started activity, grants requested permissions, fills empty dialog inputs with
 * -Dorg and prints the screen whenever it changes.
 */
package com.mitevik.wieds.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the stand-in server on the sample data and the app from its launcher activity,
 * typing -Dorg into the initialisation dialog and allowing storage, for -Dseconds seconds, and
 * prints what each screen shows. mvn test -Dtest=Launch -Dorg=a1b2c3d4 -Dseconds=40
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		int port;
		// Binding port 0 and then closing the socket picks a port that is free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File pem = File.createTempFile("server", ".pem");
		// Writes the certificate and then the private key. Using Harness.CERTIFICATE also runs
		// Harness's static setup, which installs the matching trust store.
		Files.write(pem.toPath(), (Harness.CERTIFICATE.certificatePem() + Harness.CERTIFICATE.privateKeyPkcs8Pem()).getBytes());
		Process server = new ProcessBuilder("python3", "stubs/server/wieds_server.py", "stubs/server/data", "" + port,
				pem.getPath()).inheritIO().start();
		Harness.proxy(port);
		// There is no readiness check: this one second is the server's time to start listening.
		Thread.sleep(1000);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The component is resolved from the package's MAIN/LAUNCHER entry, so the manifest
		// decides which activity starts.
		launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0).getComponentInfo().getComponentName());
		ActivityController<? extends Activity> controller = start(null, launcher);
		String shown = "";
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 40);
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Activity activity = controller.get();
				// getNextStartedActivity consumes the intent, so each started activity is followed
				// once; continue skips printing the screen being left.
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					controller = start(controller, next);
					continue;
				}
				String permission = shadowOf(activity).getLastRequestedPermission() == null ? null
						: shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
				// Only the first permission of the last request is handled, and its result is
				// delivered by hand. The granted check stops the same result from being delivered
				// again on every pass.
				if (permission != null && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
					activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
							new String[] { permission }, new int[] { PackageManager.PERMISSION_GRANTED });
				}
				StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName() + ":");
				describe(activity.getWindow().getDecorView(), screen);
				// The set drops repeated dialog entries while keeping their order.
				for (Dialog dialog : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
					if (dialog.isShowing()) {
						screen.append("\n  dialog: ").append(shadowOf(dialog).getTitle());
						describe(dialog.getWindow().getDecorView(), screen);
						EditText input = find(dialog.getWindow().getDecorView());
						// Only an empty input is filled, so each dialog is answered once rather
						// than on every pass.
						if (input != null && input.getText().length() == 0) {
							input.setText(System.getProperty("org", "a1b2c3d4"));
							((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						}
					}
				}
				// The screen is printed only when it changes, so the 100 ms loop doesn't repeat
				// identical screens.
				if (!screen.toString().equals(shown)) {
					System.out.println(shown = screen.toString());
				}
				Thread.sleep(100);
			}
		} finally {
			// The Python server is killed even when the loop throws.
			server.destroy();
		}
	}

	private static ActivityController<? extends Activity> start(ActivityController<? extends Activity> previous,
			Intent intent) throws Exception {
		if (previous != null) {
			// The old activity is paused and stopped but not destroyed.
			previous.pause().stop();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume and makes the activity visible; the intent's extras
		// are passed to the new activity.
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void describe(View view, StringBuilder out) {
		// Hidden views are skipped together with their whole subtrees.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditText and Button are TextViews too, so their text shows here; an empty TextView
		// prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		} else if (view instanceof VideoView) {
			out.append("\n  video: ").append(shadowOf((VideoView) view).getVideoPath());
		} else if (view instanceof WebView) {
			out.append("\n  page: ").append(shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static EditText find(View view) {
		// Searches depth-first and returns the first EditText found.
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
