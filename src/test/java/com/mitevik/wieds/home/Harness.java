/*
 * Runs a MockWebServer over HTTPS that the app reaches through Java's https proxy properties. It
 * answers CONNECT by switching to TLS and answers every later request from a path-keyed reply
 * table, or with 404. When the class loads, its certificate for the host of Constants.SERVER_ROOT
 * becomes the JVM's only trusted certificate. Static helpers build entity JSON and fill the app's
 * database, and waitUntil runs queued main-looper work while polling a condition.
 */
package com.mitevik.wieds.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mitevik.wieds.home.entity.ClientInfo;
import com.mitevik.wieds.home.entity.ResInfor;
import com.mitevik.wieds.home.entity.Task;
import com.mitevik.wieds.home.util.Constants;
import com.mitevik.wieds.home.util.DBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' content server, reached as the app's SERVER_ROOT through Java's proxy settings over TLS, and
 * waiting for the app's threads by idling the main looper.
 */
public class Harness {
	/**
	 * Uses the same date pattern as the app's entities, so JSON built here parses exactly as the
	 * app's own does.
	 */
	static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	final MockWebServer server = new MockWebServer();
	final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
	final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

	/** The stand-in's certificate for the SERVER_ROOT host, which the JVM's default trust store holds. */
	static final HeldCertificate CERTIFICATE = trusted(new HeldCertificate.Builder()
			.addSubjectAlternativeName(HttpUrl.get(Constants.SERVER_ROOT).host()).build());

	Harness() throws IOException {
		// The true flag tells the server to expect a proxy tunnel, so each connection starts with
		// a plain CONNECT before the TLS handshake.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), true);
		server.setDispatcher(new Dispatcher() {
			/** Each connection begins with the proxy's CONNECT, answered by turning to TLS. */
			@Override
			public MockResponse peek() {
				return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
			}

			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// CONNECT is answered but not recorded, so requests holds only the app's own
				// calls.
				if (request.getMethod().equals("CONNECT")) {
					return peek();
				}
				requests.add(request);
				// Matching ignores the method and the query string; only the encoded path counts.
				MockResponse reply = replies.get(path(request));
				return reply != null ? reply : new MockResponse().setResponseCode(404);
			}
		});
		server.start();
		// Done after start because the port is only known then; each new Harness points the proxy
		// at its own server.
		proxy(server.getPort());
	}

	/** The server goes away: nothing listens at the proxy port any more. */
	void down() throws IOException {
		server.shutdown();
	}

	static void proxy(int port) {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + port);
	}

	private static HeldCertificate trusted(HeldCertificate certificate) {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setCertificateEntry("server", certificate.certificate());
			File file = File.createTempFile("trusted", ".p12");
			try (OutputStream out = new FileOutputStream(file)) {
				store.store(out, "trusted".toCharArray());
			}
			// These properties are read when the default SSL context is first built, so this
			// static setup must run before any HTTPS call.
			System.setProperty("javax.net.ssl.trustStore", file.getPath());
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
			return certificate;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A later reply for the same path replaces the earlier one; returns this so that replies can
	 * be chained.
	 */
	Harness reply(String path, String body) {
		replies.put(path, new MockResponse().setBody(body));
		return this;
	}

	Harness reply(String path, byte[] body) {
		replies.put(path, new MockResponse().setBody(new Buffer().write(body)));
		return this;
	}

	/**
	 * Returns the earliest recorded request for the path, or null if none has arrived yet.
	 */
	RecordedRequest asked(String path) {
		for (RecordedRequest request : requests) {
			if (path(request).equals(path)) {
				return request;
			}
		}
		return null;
	}

	static String path(RecordedRequest request) {
		return request.getRequestUrl().encodedPath();
	}

	/**
	 * Idling the main looper runs the messages that app threads posted to handlers, and then the
	 * condition is checked. It polls every 20 ms and returns false after 10 seconds, so callers
	 * wrap it in assertTrue.
	 */
	static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static Class<?> started(Activity activity) {
		// peek leaves the intent queued, so repeated calls keep returning the same class; the
		// result is null when nothing was started or the intent has no component.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		return next == null || next.getComponent() == null ? null
				: classOf(next.getComponent().getClassName());
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static DBManager db() {
		return new DBManager(RuntimeEnvironment.getApplication());
	}

	static <T> T json(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	static Task task(int resId, String resType, int order, int needDownload, int fileCount) {
		// Gson reads this lenient JSON with unquoted names and single quotes. resType goes in
		// unquoted, so it must be a bare word. task(5, "video", 2, 1, 3) gives serverId 5, resId
		// 5, order 2 and desc 内容5.
		return json("{serverId:" + resId + ",order:" + order + ",resType:" + resType + ",needDownload:" + needDownload
				+ ",resId:" + resId + ",desc:'内容" + resId + "',execTime:1,updateTime:'2026-12-01 08:00:00',fileCount:"
				+ fileCount + "}", Task.class);
	}

	static String resInfor(int resId, String resType, String fileName, String updateTime) {
		// zipFileName replaces everything from the first dot with .zip: clip.mp4 gives clip.zip,
		// a.b.mp4 gives a.zip, and a name without a dot stays unchanged.
		return "{resId:" + resId + ",resType:" + resType + ",fileName:'" + fileName + "',updateTime:'" + updateTime
				+ "',fileCount:1,zipFileName:'" + fileName.replaceFirst("\\..*", ".zip") + "'}";
	}

	/** Stores a task with its resource information, as a synchronisation leaves them. */
	static void storeTask(Task task, String fileName) {
		db().addTasks(Collections.singletonList(task));
		db().saveResInfor(json(resInfor(task.getResId(), task.getResType(), fileName, "2026-12-01 08:00:00"), ResInfor.class));
	}

	/** Stores a registered device and returns it as the server's JSON. */
	static String storeDevice() {
		ClientInfo info = json("{orgId:1,orgName:'机构',orgUUID:'a1b2c3d4',deviceId:7,deviceCode:'D0007',"
				+ "deviceUUID:'0123456789abcdef0123456789abcdef',lineName:'一号线',desc:''}", ClientInfo.class);
		// These UUIDs are the ones LauncherTest expects in request bodies and in
		// StartActivity.deviceUUID.
		db().saveClientInfo(info);
		return GSON.toJson(info);
	}
}
