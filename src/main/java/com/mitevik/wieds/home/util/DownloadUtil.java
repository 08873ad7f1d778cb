/*
 * Downloads a URL to a file asynchronously through one shared OkHttp client, streaming the body in
 * 8 KB chunks and reporting progress, success or failure to a listener. Every listener call runs
 * on OkHttp's worker thread, so UI work must be posted to the main thread.
 */
package com.mitevik.wieds.home.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载工具，在OkHttp的线程中下载
 */
public class DownloadUtil {
	private static DownloadUtil downloadUtil;
	private final OkHttpClient okHttpClient = new OkHttpClient();

	/**
	 * Creates the single instance lazily; synchronized so that two threads can't create two
	 * clients.
	 */
	public static synchronized DownloadUtil get() {
		if (downloadUtil == null) {
			downloadUtil = new DownloadUtil();
		}
		return downloadUtil;
	}

	/**
	 * 下载文件到saveDir/fileName，立即返回
	 * 
	 * @param url      下载地址
	 * @param orgUUID  不为null时作为参数ouuid
	 * @param saveDir  保存目录
	 * @param fileName 文件名
	 * @param listener 下载监听
	 */
	public void download(String url, String orgUUID, String saveDir, final String fileName,
			final OnDownloadListener listener) {
		// HttpUrl.get throws IllegalArgumentException on a malformed URL, before anything is
		// queued.
		HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
		if (orgUUID != null) {
			httpUrl.addQueryParameter("ouuid", orgUUID);
		}
		final File file = new File(saveDir, fileName);
		Request request = new Request.Builder().url(httpUrl.build()).build();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				listener.onDownloadFailed(e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try (ResponseBody body = response.body()) {
					// A non-2xx status is thrown into the catch below, so it reaches
					// onDownloadFailed just like a network error.
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					long total = body.contentLength();
					long sum = 0;
					byte[] buf = new byte[8192];
					int len;
					try (InputStream is = body.byteStream(); OutputStream fos = new FileOutputStream(file)) {
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
							sum += len;
							if (total > 0) {
								// Reports the percent of bytes so far: 8192 of 20000 gives 819200
								// / 20000 = 40. With an unknown length (contentLength -1) no
								// progress is reported.
								listener.onDownloading((int) (sum * 100 / total));
							}
						}
					}
				} catch (Exception e) {
					listener.onDownloadFailed(e);
					return;
				}
				// Reached only after both streams have closed, so the file is complete when the
				// listener sees it.
				listener.onDownloadSuccess(file);
			}
		});
	}

	public interface OnDownloadListener {
		/**
		 * 下载成功
		 */
		void onDownloadSuccess(File file);

		/**
		 * @param progress 下载进度（百分比）
		 */
		void onDownloading(int progress);

		/**
		 * 下载失败
		 */
		void onDownloadFailed(Exception e);
	}
}
