/*
 * Robolectric tests run StartActivity's synchronisation against Harness's mock web server. They
 * check which requests it makes, what ends up in the database and under external files, and which
 * warning or next screen follows. Replies are registered per path with reply, and requests are
 * read back with asked or the requests list. A fresh Harness is created before each test with
 * getclientinfo answered, and its server is shut down after. Storage permission is granted per
 * start, and the push tests broadcast messages to the app.
 */
package com.mitevik.wieds.home;

import static com.mitevik.wieds.home.Harness.db;
import static com.mitevik.wieds.home.Harness.resInfor;
import static com.mitevik.wieds.home.Harness.task;
import static com.mitevik.wieds.home.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.mitevik.wieds.home.entity.Task;
import com.mitevik.wieds.home.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5, 10, 11 and 12: synchronisation on the start screen, push and the error log. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Mock server and recorded requests, used by every helper; a new one per test.
	 */
	private Harness net;
	private File files;

	@Before
	public void setUp() throws Exception {
		net = new Harness();
		// The same device record is saved locally and served as the getclientinfo reply.
		net.reply("/client/getclientinfo", Harness.storeDevice());
		files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	@After
	public void tearDown() throws Exception {
		// Shutting down keeps one test's server from outliving it.
		net.server.shutdown();
	}

	/**
	 * Without the grant, the test has to drive the permission result by hand.
	 */
	private static StartActivity start(boolean storageAllowed) {
		if (storageAllowed) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/**
	 * Polls until the message matches the given text exactly.
	 */
	private static boolean shows(StartActivity a, String text) throws Exception {
		TextView msg = a.findViewById(R.id.msg);
		return waitUntil(() -> msg.getText().toString().equals(text));
	}

	/** TasksActivity opens after a synchronisation with no warning. */
	private static boolean synced(StartActivity a) throws Exception {
		// An offline start also opens TasksActivity but shows a warning, so the empty message is
		// what tells a full synchronisation apart.
		return waitUntil(() -> Harness.started(a) == TasksActivity.class)
				&& ((TextView) a.findViewById(R.id.msg)).getText().length() == 0;
	}

	private void serveTasks(Task... tasks) {
		// With no arguments the reply is an empty JSON array.
		net.reply("/client/gettasks", Harness.GSON.toJson(Arrays.asList(tasks)));
	}

	/**
	 * Writes "old" so a test can tell whether sync replaced the file, deleted it or left it alone.
	 */
	private File stored(String path) throws Exception {
		File file = new File(files, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "old".getBytes());
		return file;
	}

	@Test
	public void synchronisesVideoAndPdfThenPlaysOrPlaysLocalDataOffline() throws Exception {
		serveTasks(task(1, "VIDEO", 1, 1, 1), task(2, "PDF", 2, 1, 2));
		// Two HTML pages zipped together are served as the PDF resource, which sync is expected to
		// unpack into pdf/doc.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String page : new String[] { "0.html", "1.html" }) {
				out.putNextEntry(new ZipEntry(page));
				out.write(("<p>" + page + "</p>").getBytes());
			}
		}
		net.reply("/client/getresinfo/1/VIDEO", resInfor(1, "VIDEO", "a.mp4", "2026-12-01 08:00:00"))
				.reply("/client/getresinfo/2/PDF", resInfor(2, "PDF", "doc.pdf", "2026-12-01 08:00:00"))
				.reply("/client/getres/1/VIDEO", "video bytes").reply("/client/getres/2/PDF", zip.toByteArray());
		StartActivity a = start(true);
		// The device UUID line is filled in from the served client info.
		assertEquals(a.getString(R.string.dev_uuid, "0123456789abcdef0123456789abcdef"),
				((TextView) a.findViewById(R.id.uuid)).getText().toString());
		assertTrue(synced(a));
		assertEquals(2, db().getTasks().size());
		assertEquals("video bytes", new String(Files.readAllBytes(new File(files, "video/a.mp4").toPath())));
		assertEquals("<p>1.html</p>", new String(Files.readAllBytes(new File(files, "pdf/doc/1.html").toPath())));
		// The trailing space before the HTTP version means ouuid must be the last query parameter.
		assertTrue(net.asked("/client/getres/2/PDF").getRequestLine().contains("?ouuid=a1b2c3d4 "));
		// The task list is requested with a form body carrying the device UUID.
		assertEquals("duuid=0123456789abcdef0123456789abcdef", net.asked("/client/gettasks").getBody().readUtf8());

		// With the server down, the second start falls back to local data: warning_message_01,
		// TasksActivity, and both tasks kept.
		net.down();
		StartActivity offline = start(true);
		assertTrue(shows(offline, offline.getString(R.string.warning_message_01)));
		assertEquals(TasksActivity.class, Harness.started(offline));
		assertEquals(2, db().getTasks().size());
	}

	@Test
	public void resourceOfAnotherTypeIsPassedOverAndTheNextDownloaded() throws Exception {
		// The Excel resource is not downloaded, yet the video after it still is.
		serveTasks(task(5, "EXCEL", 1, 1, 1), task(1, "VIDEO", 2, 1, 1));
		net.reply("/client/getresinfo/5/EXCEL", resInfor(5, "EXCEL", "sheet.xlsx", "2026-12-01 08:00:00"))
				.reply("/client/getresinfo/1/VIDEO", resInfor(1, "VIDEO", "a.mp4", "2026-12-01 08:00:00"))
				.reply("/client/getres/1/VIDEO", "video bytes");
		assertTrue(synced(start(true)));
		assertTrue(new File(files, "video/a.mp4").exists());
		// The info of the passed-over resource is stored anyway.
		assertNotNull(db().getResInfor(5, "EXCEL"));
	}

	@Test
	public void mergeKeepsListedTasksAndDeletesTheOthersWithTheirFiles() throws Exception {
		// Local tasks 10 and 3 against a server list of 9 and 10.
		Harness.storeTask(task(10, "VIDEO", 1, 1, 1), "ten.mp4");
		Harness.storeTask(task(3, "PDF", 2, 1, 2), "doc.pdf");
		File ten = stored("video/ten.mp4");
		File page = stored("pdf/doc/0.html");
		serveTasks(task(9, "VIDEO", 1, 1, 1), task(10, "VIDEO", 2, 1, 1));
		net.reply("/client/getresinfo/9/VIDEO", resInfor(9, "VIDEO", "nine.mp4", "2026-12-01 08:00:00"))
				.reply("/client/getresinfo/10/VIDEO", resInfor(10, "VIDEO", "ten.mp4", "2026-12-01 08:00:00"))
				.reply("/client/getres/9/VIDEO", "nine");
		StartActivity a = start(true);
		assertTrue(synced(a));
		assertTrue(ten.exists());
		// Task 10 is kept with its existing file and is not fetched again.
		assertNull(net.asked("/client/getres/10/VIDEO"));
		assertTrue(new File(files, "video/nine.mp4").exists());
		// Dropping task 3 removes its whole page directory and its resource info.
		assertFalse(page.getParentFile().exists());
		assertNull(db().getResInfor(3, "PDF"));
		assertEquals(2, db().getTasks().size());
	}

	@Test
	public void newerResourceIsDownloadedAgainOnlyWhenItsTaskAsks() throws Exception {
		// Both tasks have older local files and newer server info; they differ only in the fourth
		// task argument, and only task 1 is expected to download again.
		Harness.storeTask(task(1, "VIDEO", 1, 1, 1), "one.mp4");
		Harness.storeTask(task(2, "VIDEO", 2, 0, 1), "two.mp4");
		stored("video/one.mp4");
		File two = stored("video/two.mp4");
		serveTasks(task(1, "VIDEO", 1, 1, 1), task(2, "VIDEO", 2, 0, 1));
		net.reply("/client/getresinfo/1/VIDEO", resInfor(1, "VIDEO", "one.mp4", "2026-12-02 08:00:00"))
				.reply("/client/getresinfo/2/VIDEO", resInfor(2, "VIDEO", "two.mp4", "2026-12-02 08:00:00"))
				.reply("/client/getres/1/VIDEO", "new one");
		StartActivity a = start(true);
		assertTrue(synced(a));
		assertEquals("new one", new String(Files.readAllBytes(new File(files, "video/one.mp4").toPath())));
		assertNull(net.asked("/client/getres/2/VIDEO"));
		assertEquals("old", new String(Files.readAllBytes(two.toPath())));
	}

	@Test
	public void synchronisationStopsWithTheWarningOfWhatIsMissing() throws Exception {
		// Starts without the grant, then reports a denial as the system would.
		StartActivity denied = start(false);
		denied.onRequestPermissionsResult(denied.MY_PERMISSIONS_REQUEST_CODE_WES,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(shows(denied, denied.getString(R.string.warning_message_09)));
		// A denied permission must stop sync before any request is sent.
		assertTrue(net.requests.isEmpty());

		serveTasks(task(1, "VIDEO", 1, 1, 1));
		// The resource is never served, so its download is attempted and fails with
		// warning_message_07.
		net.reply("/client/getresinfo/1/VIDEO", resInfor(1, "VIDEO", "a.mp4", "2026-12-01 08:00:00"));
		StartActivity a = start(true);
		assertTrue(shows(a, a.getString(R.string.warning_message_07)));
		assertNotNull(net.asked("/client/getres/1/VIDEO"));

		// An empty task list gives warning_message_05 and clears the stored tasks.
		serveTasks();
		a = start(true);
		assertTrue(shows(a, a.getString(R.string.warning_message_05)));
		assertTrue(db().getTasks().isEmpty());

		// An empty line name gives warning_message_03 but is still stored.
		net.reply("/client/getclientinfo", Harness.storeDevice().replace("一号线", ""));
		a = start(true);
		assertTrue(shows(a, a.getString(R.string.warning_message_03)));
		assertEquals("", db().getClientInfo().getLineName());

		// With no client info stored, the start shows warning_message_11.
		db().clearClientInfo();
		a = start(true);
		assertTrue(shows(a, a.getString(R.string.warning_message_11)));
	}

	@Test
	public void errorLogKeepsAFailedTaskListReply() throws Exception {
		// gettasks has no reply, so this start fails with warning_message_01 and writes the log
		// entry.
		StartActivity a = start(true);
		assertTrue(shows(a, a.getString(R.string.warning_message_01)));
		String log = new String(Files.readAllBytes(new File(files, Constants.CLIENT_LOG).toPath()));
		// matches() spans the whole file and .* stops at a newline, so the log must hold exactly
		// one timestamped line ending in a newline.
		assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d StartActivity::getData\\(\\) Exception003:.*\n"));
	}

	@Test
	public void pushRegistrationIdIsStoredAndSentAtOnceThenOnTheNextStart() throws Exception {
		// Set directly because start(false) runs no synchronisation, and the upload body expects
		// this UUID.
		StartActivity.deviceUUID = "0123456789abcdef0123456789abcdef";
		start(false);
		// JPushInterface.init broadcasts a new random registration ID, which must be stored and
		// then uploaded.
		assertTrue(waitUntil(() -> db().getJPushRegisterId() != null && net.asked("/client/uploadjprid") != null));
		String sent = "duuid=0123456789abcdef0123456789abcdef&jprid=" + db().getJPushRegisterId();
		assertEquals(sent, net.asked("/client/uploadjprid").getBody().readUtf8());
		// Clearing the requests lets the test check that the next start uploads again, with the
		// same ID stored at the first start.
		net.requests.clear();
		start(false);
		assertTrue(waitUntil(() -> net.asked("/client/uploadjprid") != null));
		assertEquals(sent, net.asked("/client/uploadjprid").getBody().readUtf8());
	}

	private static void push(String message) {
		// Addressed to the app's own package, with the message and a JSON extras string.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, "{\"k\":1}"));
	}

	@Test
	public void customPushMessageShowsOnTheOpenStartScreenOnly() throws Exception {
		ActivityController<StartActivity> closed = Robolectric.buildActivity(StartActivity.class).setup();
		push("hello");
		// The screen shows the message and extras, each on its own line.
		assertTrue(shows(closed.get(), "message : hello\nextras : {\"k\":1}\n"));
		closed.pause().stop().destroy();
		StartActivity open = start(false);
		push("later");
		assertTrue(shows(open, "message : later\nextras : {\"k\":1}\n"));
		// The destroyed screen must keep the first message, so only the open screen receives later
		// pushes.
		assertEquals("message : hello\nextras : {\"k\":1}\n", ((TextView) closed.get().findViewById(R.id.msg)).getText().toString());
	}
}
