/*
 * Drives MainActivity under Robolectric against a fresh Harness server for each test. The tests
 * cover the status check, system initialisation, the APK update and key handling. Each one sets
 * replies by path, launches the activity, and waits through Harness.waitUntil on dialogs, text,
 * recorded requests or started activities.
 */
package com.mitevik.wieds.home;

import static com.mitevik.wieds.home.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 4: the launcher's status check, initialisation, update and keys. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private Harness net;

	@Before
	public void setUp() throws Exception {
		net = new Harness();
	}

	@After
	public void tearDown() throws Exception {
		// Stops the server; the proxy properties keep pointing at its port until the next Harness
		// resets them.
		net.server.shutdown();
	}

	private static MainActivity launch() {
		// setup runs create, start and resume; later network results arrive through the main
		// looper that waitUntil idles.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static AlertDialog dialogTitled(MainActivity a, int title) throws Exception {
		String text = a.getString(title);
		// Waits up to 10 seconds for the newest alert dialog to be showing with the title from the
		// string resource.
		assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean shows(TextView view, int text) throws Exception {
		// Compares the full text with the resolved string resource, polling through waitUntil.
		return waitUntil(() -> view.getText().toString().equals(view.getContext().getString(text)));
	}

	@Test
	public void statusCheckGoesOnOrInitialisesOrStartsOffline() throws Exception {
		// A stored device plus a checkstatus reply of 1 lets the launcher go on to request
		// version.json.
		Harness.storeDevice();
		net.reply("/client/checkstatus", "1");
		launch();
		assertTrue(waitUntil(() -> net.asked("/clientapk/version.json") != null));
		// The form body lists ouuid before duuid, both taken from storeDevice.
		assertEquals("ouuid=a1b2c3d4&duuid=0123456789abcdef0123456789abcdef",
				net.asked("/client/checkstatus").getBody().readUtf8());

		// With the same stored device answered 0, the initialisation dialog must appear.
		net.reply("/client/checkstatus", "0");
		dialogTitled(launch(), R.string.initialize_system);

		// With nothing listening at the proxy port the check fails, yet StartActivity still starts
		// with the stored device UUID.
		net.down();
		MainActivity offline = launch();
		assertTrue(shows(offline.findViewById(R.id.errorMsg), R.string.connect_server_failed));
		assertEquals(StartActivity.class, Harness.started(offline));
		assertEquals("0123456789abcdef0123456789abcdef", StartActivity.deviceUUID);
	}

	@Test
	public void initialisationSavesTheDeviceOrShowsWhyNot() throws Exception {
		// No device is stored, so the initialisation dialog appears on launch.
		MainActivity a = launch();
		TextView errorMsg = a.findViewById(R.id.errorMsg);
		AlertDialog dialog = dialogTitled(a, R.string.initialize_system);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty organisation code sends nothing; the pause gives any request time to arrive.
		Thread.sleep(300);
		assertTrue(net.requests.isEmpty());

		// Each reply maps to the error text at the same index; an empty body maps to the
		// connect-failed text.
		String[] replies = { "fail", "over_limit", "" };
		int[] texts = { R.string.initialize_system_failed, R.string.initialize_system_over_limit,
				R.string.initialize_system_connect_server_failed };
		for (int i = 0; i < replies.length; i++) {
			net.reply("/client/sysinit", replies[i]);
			a.findViewById(R.id.start).performClick();
			dialog = dialogTitled(a, R.string.initialize_system);
			((EditText) shadowOf(dialog).getView()).setText("a1b2c3d4");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(shows(errorMsg, texts[i]));
		}

		net.reply("/client/sysinit", "{\"orgId\":1,\"orgUUID\":\"a1b2c3d4\",\"deviceId\":3,\"deviceCode\":\"D0003\","
				+ "\"deviceUUID\":\"fedcba9876543210fedcba9876543210\",\"lineName\":\"一号线\"}");
		a.findViewById(R.id.start).performClick();
		dialog = dialogTitled(a, R.string.initialize_system);
		((EditText) shadowOf(dialog).getView()).setText("a1b2c3d4");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(shows(a.findViewById(R.id.info), R.string.init_finished_starting_system));
		assertEquals("ouuid=a1b2c3d4", net.asked("/client/sysinit").getBody().readUtf8());
		assertEquals("D0003", Harness.db().getClientInfo().getDeviceCode());
		// StartActivity starts only after a delay, so it is absent at first and appears while
		// waiting.
		assertNull(Harness.started(a));
		assertTrue(waitUntil(() -> Harness.started(a) == StartActivity.class));
		assertEquals("fedcba9876543210fedcba9876543210", StartActivity.deviceUUID);
	}

	@Test
	public void updateAsksForInstallPermissionThenRejectsAForeignApk() throws Exception {
		Harness.storeDevice();
		// The update dialog appears for versionCode 99; the APK reply is plain text.
		net.reply("/client/checkstatus", "1").reply("/clientapk/version.json", "{\"versionCode\":99}")
				.reply("/client/getapk", "not an APK");
		MainActivity a = launch();
		assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "App有新的版本，是否升级？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without install permission, the positive button opens the unknown-sources settings
		// screen and nothing is downloaded.
		assertTrue(waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		assertNull(net.asked("/client/getapk"));

		// Once installs are allowed, the same button downloads the file, rejects it and leaves no
		// wieds.apk behind.
		shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(shows(a.findViewById(R.id.errorMsg), R.string.download_apk_failed));
		assertNotNull(net.asked("/client/getapk"));
		assertFalse(new File(a.getExternalFilesDir(null), "wieds.apk").exists());
		assertNull(Harness.started(a));
	}

	@Test
	public void dpadKeyKeepsTheLauncherAndStartImageChecksAgain() throws Exception {
		Harness.storeDevice();
		net.reply("/client/checkstatus", "1").reply("/clientapk/version.json", "{\"versionCode\":1}");
		MainActivity a = launch();
		assertTrue(waitUntil(() -> net.asked("/clientapk/version.json") != null));
		// Gives the status check time to finish before the key arrives.
		Thread.sleep(500);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		// After 3.5 seconds and an idled main looper, the key has left the launcher without
		// starting another activity.
		assertNull(Harness.started(a));

		ImageView start = a.findViewById(R.id.start);
		start.requestFocus();
		// Focus switches the start image to drawable start1.
		assertEquals(R.drawable.start1, shadowOf(start.getDrawable()).getCreatedFromResId());
		start.performClick();
		// A click repeats the status check, so two checkstatus requests are recorded.
		assertTrue(waitUntil(() -> net.requests.stream().filter(r -> Harness.path(r).equals("/client/checkstatus")).count() == 2));
	}
}
