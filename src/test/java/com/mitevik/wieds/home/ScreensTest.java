/*
 * Robolectric tests drive the automatic and manual playback screens, the device information screen
 * and the waiting screen. Each test seeds tasks or client info through Harness, builds an
 * activity, sends D-pad keys and reads back VideoView, WebView and TextView state through shadows.
 * Automatic playback advances on its own over time, so its checks poll with waitUntil, while
 * manual playback is checked directly after each key. Expected file paths are built from the app's
 * external files directory.
 */
package com.mitevik.wieds.home;

import static com.mitevik.wieds.home.Harness.task;
import static com.mitevik.wieds.home.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitevik.wieds.home.entity.ClientInfo;
import com.mitevik.wieds.home.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 6 to 9: automatic and manual playback, the device information and waiting screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();

	/**
	 * Only ACTION_DOWN is sent, with no ACTION_UP, so the screens must act on key down for these
	 * tests to pass.
	 */
	private static void key(Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the screen as another program on the box does: by an explicit intent, which needs it exported. */
	private static <T extends Activity> T openFromOutside(Class<T> screen) throws Exception {
		// The component is built from the application and the class, as an outside caller would
		// address it.
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), screen);
		// Fails the test before launching if the manifest does not export the screen.
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).exported);
		return Robolectric.buildActivity(screen, new Intent().setComponent(component)).setup().get();
	}

	@Test
	public void automaticPlaybackLoopsVideoAndPagesUntilLeft() throws Exception {
		// The three tasks are video, PDF and Excel in that order; the player is expected to run
		// through all of them.
		Harness.storeTask(task(1, "VIDEO", 1, 1, 1), "a.mp4");
		Harness.storeTask(task(2, "PDF", 2, 1, 2), "doc.pdf");
		Harness.storeTask(task(3, "EXCEL", 3, 1, 1), "sheet.xlsx");
		ActivityController<TasksActivity> controller = Robolectric.buildActivity(TasksActivity.class).setup();
		TasksActivity a = controller.get();
		VideoView video = a.findViewById(R.id.videoView);
		WebView web = a.findViewById(R.id.webView);
		// The first task plays in the VideoView, which must also be visible.
		assertTrue(waitUntil(() -> (files + "/video/a.mp4").equals(shadowOf(video).getVideoPath())
				&& video.getVisibility() == View.VISIBLE));
		// Waiting for page 1 means the player has already paged past page 0; the video must be
		// hidden once the WebView shows.
		assertTrue(waitUntil(() -> ("file:///" + files + "/pdf/doc/1.html").equals(shadowOf(web).getLastLoadedUrl())
				&& web.getVisibility() == View.VISIBLE && video.getVisibility() == View.GONE));
		// The Excel file is expected as converted HTML under excel/sheet.
		assertTrue(waitUntil(() -> ("file:///" + files + "/excel/sheet/1.html").equals(shadowOf(web).getLastLoadedUrl())));
		// DPAD_RIGHT leaves automatic playback for the manual screen.
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(ManualTaskActivity.class, Harness.started(a));
		// Pausing must hide both views.
		controller.pause();
		assertTrue(waitUntil(() -> web.getVisibility() == View.GONE && video.getVisibility() == View.GONE));
	}

	@Test
	public void manualPlaybackPagesDownAndLeavesAtTheEdge() {
		// With no stored tasks, DOWN must load nothing and leave the last URL null.
		ManualTaskActivity none = Robolectric.buildActivity(ManualTaskActivity.class).setup().get();
		key(none, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(null, shadowOf((WebView) none.findViewById(R.id.webView)).getLastLoadedUrl());
		// The PDF has the larger id but is expected first, so order follows the third task
		// argument, not the id.
		Harness.storeTask(task(2, "PDF", 1, 1, 2), "doc.pdf");
		Harness.storeTask(task(1, "VIDEO", 2, 1, 1), "a.mp4");
		ManualTaskActivity a = Robolectric.buildActivity(ManualTaskActivity.class).setup().get();
		WebView web = a.findViewById(R.id.webView);
		// The manual screen opens on page 0 of the first task.
		assertEquals("file:///" + files + "/pdf/doc/0.html", shadowOf(web).getLastLoadedUrl());
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("file:///" + files + "/pdf/doc/1.html", shadowOf(web).getLastLoadedUrl());
		// DOWN past the last page moves to the next task, the video.
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(files + "/video/a.mp4", shadowOf((VideoView) a.findViewById(R.id.videoView)).getVideoPath());
		// LEFT returns to the automatic playback screen.
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(TasksActivity.class, Harness.started(a));
	}

	@Test
	public void deviceInformationShowsNotSetForWhatIsMissing() throws Exception {
		// The stored info carries no device code, so that field must show not_set.
		ClientInfo info = Harness.json("{orgUUID:'a1b2c3d4',deviceUUID:'0123456789abcdef0123456789abcdef',lineName:'一号线'}",
				ClientInfo.class);
		Harness.db().saveClientInfo(info);
		SysinforActivity a = openFromOutside(SysinforActivity.class);
		assertEquals("0123456789abcdef0123456789abcdef", text(a, R.id.myuuid));
		assertEquals(a.getString(R.string.not_set), text(a, R.id.device_code));
		assertEquals("一号线", text(a, R.id.display_area));
		// The server URL comes from the constant, not from the stored info.
		assertEquals(Constants.SERVER_ROOT, text(a, R.id.server_url));
	}

	@Test
	public void waitingScreenListsTheNumberedTasks() throws Exception {
		// The stored device record is expected to carry the device code D0007.
		Harness.storeDevice();
		Harness.storeTask(task(1, "VIDEO", 1, 1, 1), "a.mp4");
		WaitActivity a = openFromOutside(WaitActivity.class);
		assertEquals(a.getString(R.string.dev_code, "D0007"), text(a, R.id.device_code));
		GridView grid = a.findViewById(R.id.tasks);
		// A row begins with its 1-based number, then the content name, the duration in seconds and
		// the type label.
		assertEquals("1. 内容：内容1   时长：1 秒   视频",
				((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.app_title)).getText().toString());
	}
}
