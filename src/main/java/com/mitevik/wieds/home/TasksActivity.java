/*
 * Plays a repeating, full-screen schedule of tasks read from DBManager, switching between a
 * VideoView and a WebView. A TaskLoop background thread walks the task list, builds a local file
 * path for each task's resource, and posts it wrapped in a TaskMsg through the TasksHandler;
 * process() then shows that video or page. onResume starts the loop, and onPause interrupts it,
 * empties its list and posts a clean message that hides both views. Pressing left or right on the
 * D-pad opens ManualTaskActivity.
 */
package com.mitevik.wieds.home;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.VideoView;

import com.mitevik.wieds.home.entity.ResInfor;
import com.mitevik.wieds.home.entity.Task;
import com.mitevik.wieds.home.entity.TasksHandler;
import com.mitevik.wieds.home.util.DBManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TasksActivity extends Activity {

	private WebView mWebView;
	private VideoView mVideoView;
	/**
	 * Path of the video most recently shown by process(); the completion listener restarts
	 * playback from it.
	 */
	private String filePath = "";
	private TasksHandler handler;
	private DBManager mgr;

	/**
	 * Replaced with a fresh thread once it has terminated, because a Thread can be started only
	 * once.
	 */
	private TaskLoop taskLoop = new TaskLoop();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_tasks);

		// Both views start hidden; process() makes one of them visible for each message.
		mWebView = findViewById(R.id.webView);
		mWebView.setVisibility(View.GONE);
		WebSettings webSettings = mWebView.getSettings();
		// 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		mWebView.setFocusable(true);
		// Keeps every link navigation inside this WebView instead of handing it to another app.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mWebView.loadUrl(url);
				return true;
			}
		});

		mVideoView = findViewById(R.id.videoView);
		mVideoView.setVisibility(View.GONE);
		// A prepared video starts at once and loops, so a video task keeps playing until process()
		// replaces or stops it.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				mp.setLooping(true);
			}
		});
		// Restarts the same file if playback completes.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mVideoView.setVideoPath(filePath);
				mVideoView.start();
			}
		});
		Toast.makeText(this, "自动模式", Toast.LENGTH_SHORT).show();

		handler = new TasksHandler(this);
		mgr = new DBManager(this);
		startTasksLoop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTasksLoop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTasksLoop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
		if (isDown) {
			return keyDown(keyCode);
		} else {
			return true;
		}
	}

	/**
	 * Reads the task list fresh each time and starts a loop only when none is alive. A NEW thread
	 * is started, a TERMINATED one is replaced, and a running one is left alone, so the calls from
	 * both onCreate and onResume do not start two loops.
	 */
	private void startTasksLoop() {
		List<Task> tasks = mgr.getTasks();
		if (taskLoop != null) {
			if (taskLoop.getState() == Thread.State.NEW) {
				taskLoop.setTasks(tasks);
				taskLoop.start();
			} else if (taskLoop.getState() == Thread.State.TERMINATED) {
				taskLoop = new TaskLoop();
				taskLoop.setTasks(tasks);
				taskLoop.start();
			}
		} else {
			taskLoop = new TaskLoop();
			taskLoop.setTasks(tasks);
			taskLoop.start();
		}
	}

	/**
	 * The interrupt ends a sleep or the next while check, and clearing the list also makes the
	 * loop break at its next size check. The CLEAN_KEY message then tells process() to hide both
	 * views.
	 */
	private void stopTasksLoop() {
		if (taskLoop != null) {
			taskLoop.interrupt();
			taskLoop.clearTasks();
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putSerializable("taskmsg", new TaskMsg(TaskMsg.CLEAN_KEY, null));
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Thread that cycles through the tasks until stopped. Each step posts one TaskMsg, sleeps for
	 * execTime seconds, then advances. fileIndex counts the pages shown for the current task, and
	 * the loop moves to the next task once it reaches fileCount.
	 */
	public class TaskLoop extends Thread {
		int taskIndex;
		int fileIndex;
		int fileCount;
		List<Task> tasks = new ArrayList<>();

		private TaskLoop() {
		}

		@Override
		public void run() {
			super.run();
			taskIndex = 0;
			fileIndex = 0;
			fileCount = 0;
			// interrupted() reads and clears the flag; the catch below sets it again so that this
			// check still sees it.
			while (!interrupted()) {
				// An empty list, including one cleared by stopTasksLoop, ends the thread.
				if (taskIndex >= tasks.size()) {
					break;
				}
				Task task = tasks.get(taskIndex);
				fileCount = task.getFileCount();
				String resType = task.getResType().toUpperCase();
				long execTime = task.getExecTime();
				int resId = task.getResId();

				Message msg = new Message();
				Bundle b = new Bundle();
				if ("VIDEO".equals(resType)) {
					/*
					VIDEO 视频播放任务：handler传递数据用TaskMsg封装格式{id}:{path}
					    id：TaskMsg.VIDEO_KEY
					    path：视频在手机上存储的路径
					 */
					ResInfor info = mgr.getResInfor(resId, resType);
					// For example, a VIDEO resource with file name clip.mp4 resolves to <external
					// files dir>/video/clip.mp4.
					String savedPath = getExternalFilesDir(null).getAbsolutePath() + File.separator + info.getResType().toLowerCase() + File.separator + info.getFileName();
					b.putSerializable("taskmsg", new TaskMsg(TaskMsg.VIDEO_KEY, savedPath));
					msg.setData(b);
					handler.sendMessage(msg);
				} else if ("EXCEL".equals(resType)) {
					/*
					EXCEL 页面播放任务：handler传递数据用TaskMsg封装格式{id}:{path}
					    id：TaskMsg.EXCEL_KEY
					    path：页面在手机上存储的路径
					 */
					ResInfor info = mgr.getResInfor(resId, resType);
					// Strips the extension to get the folder the pages were stored in: report.xlsx
					// gives report, and the page shown is .../excel/report/1.html.
					String folderName = info.getFileName().substring(0, info.getFileName().lastIndexOf("."));
					String savedPath = "file:///" + getExternalFilesDir(null).getAbsolutePath() + File.separator + info.getResType().toLowerCase() + File.separator +
							folderName + File.separator + "1.html";
					b.putSerializable("taskmsg", new TaskMsg(TaskMsg.EXCEL_KEY, savedPath));
					msg.setData(b);
					handler.sendMessage(msg);
				} else if ("PDF".equals(resType)) {
					/*
					PDF 页面播放任务：handler传递数据用TaskMsg封装格式{id}:{path}
					    id：TaskMsg.PDF_KEY
					    path：页面在手机上存储的路径
					 */
					ResInfor info = mgr.getResInfor(resId, resType);
					String folderName = info.getFileName().substring(0, info.getFileName().lastIndexOf("."));
					// The page is chosen by fileIndex, so a PDF task with fileCount 3 shows
					// 0.html, 1.html and 2.html in turn, each for execTime seconds.
					String savedPath = "file:///" + getExternalFilesDir(null).getAbsolutePath() + File.separator + info.getResType().toLowerCase() + File.separator +
							folderName + File.separator + fileIndex + ".html";
					b.putSerializable("taskmsg", new TaskMsg(TaskMsg.PDF_KEY, savedPath));
					msg.setData(b);
					handler.sendMessage(msg);
				} else if ("WI".equals(resType)) {
					/*
					WI 页面播放任务：handler传递数据用TaskMsg封装格式{id}:{path}
					    id：TaskMsg.WI_KEY
					    path：页面在手机上存储的路径
					 */
					ResInfor resInfo = mgr.getResInfor(resId, resType);
					// The path is nested under the resource's file number and the file name
					// without its extension: file number 7 with guide.htm gives
					// wi/7/guide/guide.htm.
					String middlePath = resInfo.getFileNo() + File.separator + resInfo.getFileName().substring(0, resInfo.getFileName().lastIndexOf("."));
					String savedPath = "file:///" + getExternalFilesDir(null).getAbsolutePath() + File.separator + resInfo.getResType().toLowerCase() + File.separator +
							middlePath + File.separator + resInfo.getFileName();
					b.putSerializable("taskmsg", new TaskMsg(TaskMsg.WI_KEY, savedPath));
					msg.setData(b);
					handler.sendMessage(msg);
				}
				try {
					// execTime is in seconds.
					Thread.sleep(execTime * 1000);
				} catch (InterruptedException e) {
					// Restores the interrupt status that sleep cleared, so the while check stops
					// the loop.
					this.interrupt();
				}
				// With fileCount 1 each task is shown once. When taskIndex reaches the list size
				// it wraps to 0 and the schedule repeats.
				fileIndex++;
				if (fileIndex >= fileCount) {
					taskIndex++;
					if (taskIndex == tasks.size()) {
						taskIndex = 0;
					}
					fileIndex = 0;
				}
			}
		}

		private void setTasks(List<Task> tasks) {
			this.tasks = tasks;
		}

		private void clearTasks() {
			this.tasks.clear();
		}
	}

	/**
	 * Serializable so it can travel in the message Bundle under "taskmsg". id selects the action
	 * in process(), and path is the file or URL, which is null for CLEAN_KEY.
	 */
	public class TaskMsg implements Serializable {

		private static final long serialVersionUID = -926108010130785043L;

		private static final int VIDEO_KEY = 1;
		private static final int EXCEL_KEY = 2;
		private static final int WI_KEY = 3;
		private static final int CLEAN_KEY = 4;
		private static final int PDF_KEY = 5;

		private int id;
		private String path;

		public TaskMsg(int id, String path) {
			this.id = id;
			this.path = path;
		}

		private int getId() {
			return id;
		}

		private String getPath() {
			return path;
		}
	}

	/**
	 * Applies one TaskMsg posted through the handler, switching which view is visible; a message
	 * without a "taskmsg" entry is ignored.
	 */
	public void process(Message msg) {
		Bundle b = msg.getData();
		TaskMsg taskMsg = (TaskMsg) b.getSerializable("taskmsg");
		if (taskMsg == null) {
			return;
		}
		switch (taskMsg.getId()) {
		case TaskMsg.VIDEO_KEY:
			mVideoView.setVideoPath(taskMsg.getPath());
			mVideoView.requestFocus();
			mVideoView.start();
			mVideoView.setVisibility(View.VISIBLE);
			// Loads a blank page into the WebView before hiding it, so the previous page is not
			// left behind.
			mWebView.clearCache(true);
			mWebView.loadData("<html><head><title>lead soft</title></head><body><center>&nbsp;</center></body></html>", "text/html", "UTF-8");
			mWebView.setVisibility(View.GONE);
			mWebView.clearFocus();
			// Saved for the completion listener.
			filePath = taskMsg.getPath();
			break;
		case TaskMsg.EXCEL_KEY:
		case TaskMsg.WI_KEY:
		case TaskMsg.PDF_KEY:
			mWebView.loadUrl(taskMsg.getPath());
			mWebView.setVisibility(View.VISIBLE);
			mWebView.requestFocus();
			// Stops playback only while a video is showing, so consecutive page tasks leave the
			// hidden VideoView untouched.
			if (mVideoView.getVisibility() == View.VISIBLE) {
				mVideoView.stopPlayback();
				mVideoView.setVisibility(View.GONE);
				mVideoView.clearFocus();
			}
			break;
		// Sent by stopTasksLoop when the activity pauses.
		case TaskMsg.CLEAN_KEY:
			mVideoView.setVisibility(View.GONE);
			mVideoView.setBackgroundResource(0);
			mWebView.setVisibility(View.GONE);
			mWebView.clearView();
			break;
		}
	}

	/**
	 * Always returns true, so every key-down is consumed; only the left and right D-pad keys do
	 * anything.
	 */
	private boolean keyDown(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			Intent intent = new Intent(TasksActivity.this, ManualTaskActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}
}
