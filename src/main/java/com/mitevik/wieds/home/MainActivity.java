/*
 * Startup screen that registers the device with a server, checks for an app update and then opens
 * StartActivity. onCreate loads the saved ClientInfo and calls startProcess, which checks status
 * on a worker thread. Network work stays on background threads, which post numeric codes to
 * handler; process(Message) switches on those codes to change the UI and start the next step. The
 * normal order is status check (12), version fetch (13), version check, then either an APK
 * download (6, 7, 8, 9) or a 3-second timer that ends in code 0. State shared across threads lives
 * in the clientInfo, versionServer and progressStatus fields.
 */
package com.mitevik.wieds.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mitevik.wieds.home.entity.ClientInfo;
import com.mitevik.wieds.home.entity.Version;
import com.mitevik.wieds.home.util.Constants;
import com.mitevik.wieds.home.util.DBManager;
import com.mitevik.wieds.home.util.DownloadUtil;
import com.mitevik.wieds.home.util.HttpUtil;
import com.mitevik.wieds.home.util.OKHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {
	/**
	 * Replaced in onCreate by the stored record and in initSystem by the server's reply;
	 * checkStatus treats null or missing UUIDs as "not initialised".
	 */
	private ClientInfo clientInfo = new ClientInfo();
	private DBManager mgr;
	private MainHandler handler;
	private TextView info, errorMsg;
	private ImageView startImg;
	/**
	 * pdPrepare is the spinner for startup steps; pdDownload is the horizontal bar shown only
	 * while an APK downloads.
	 */
	private ProgressDialog pdDownload, pdPrepare;
	private AlertDialog initAlD;
	private String orgUUID = "";
	private Timer timer;
	/**
	 * Written by the download progress callback and read on the UI thread when code 7 arrives, so
	 * the value crosses threads through this field.
	 */
	private int progressStatus = 0;
	private Version versionServer;
	private static int REQUEST_CODE_APP_INSTALL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initView();
		handler = new MainHandler(this);
		mgr = new DBManager(this);
		clientInfo = mgr.getClientInfo();

		startProcess();
	}

	/**
	 * Shows the startup spinner at once, and creates the download dialog hidden until code 6
	 * configures and shows it.
	 */
	private void initView() {
		info = findViewById(R.id.info);
		errorMsg = findViewById(R.id.errorMsg);
		startImg = findViewById(R.id.start);
		startImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops a pending launch countdown before the status check runs again, so a retry
				// cannot race the earlier timer.
				cancelTimer();
				startProcess();
			}
		});
		startImg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					startImg.setImageDrawable(getResources().getDrawable(R.drawable.start1));
				} else {
					startImg.setImageDrawable(getResources().getDrawable(R.drawable.start));
				}
			}
		});
		pdPrepare = new ProgressDialog(this);
		pdPrepare.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdPrepare.setMessage(getString(R.string.starting_system));
		pdPrepare.show();
		pdDownload = new ProgressDialog(this);
		pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdDownload.setTitle(getString(R.string.preparing));
		pdDownload.hide();
	}

	/**
	 * Dialogs are dismissed rather than hidden so their windows are released together with the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTimer();
		if (initAlD != null) {
			initAlD.dismiss();
		}
		if (pdPrepare != null) {
			pdPrepare.dismiss();
		}
		if (pdDownload != null) {
			pdDownload.dismiss();
		}
	}

	/**
	 * Asks the user for the organisation UUID; Ok with empty text and Cancel both close the dialog
	 * with no further step, leaving the start image as the way to retry.
	 */
	private void startInitSystem() {
		final EditText inputUUID = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.initialize_system).setIcon(android.R.drawable.ic_dialog_info).setView(inputUUID)
				.setMessage(R.string.input_message_01).setNegativeButton("Cancel", null);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				orgUUID = inputUUID.getText().toString();
				if (!orgUUID.isEmpty()) {
					info.setText(getString(R.string.org_uuid, orgUUID));
					initSystem();
				}
			}
		});
		initAlD = builder.show();
		if (pdPrepare.isShowing()) {
			pdPrepare.hide();
		}
	}

	/**
	 * Replies are mapped as follows: "fail" or an IOException gives 3, "over_limit" gives 4, a
	 * null or empty body gives 5, and any other body is parsed as ClientInfo JSON, saved and
	 * answered with 1.
	 */
	private void initSystem() {
		pdPrepare.setMessage(getString(R.string.initializing_system));
		pdPrepare.show();

		new Thread() {
			public void run() {
				// The local database is initialised before the UUID check, so it runs even when
				// the request is skipped.
				mgr.initDB();
				if (orgUUID.isEmpty())
					return;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("ouuid", orgUUID));
				String str = "";
				try {
					str = HttpUtil.post(Constants.CLIENT_INIT_URL, params);
					Gson gson = new GsonBuilder().create();
					if (str != null && !str.isEmpty()) {
						if (str.equals("fail")) {
							handler.sendEmptyMessage(3);
							return;
						} else if (str.equals("over_limit")) {
							handler.sendEmptyMessage(4);
							return;
						}
						clientInfo = gson.fromJson(str, ClientInfo.class);
						mgr.saveClientInfo(clientInfo);
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(5);
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * Runs checkStatus off the UI thread because it makes a network call. A negative state sends
	 * 15, 0 sends 10 (initialisation dialog) and 1 sends 12 (version check); any other value posts
	 * nothing.
	 */
	private void startProcess() {
		new Thread() {
			public void run() {
				int state = checkStatus();
				if (state < 0) {
					handler.sendEmptyMessage(15);
					return;
				}
				if (state == 0) {
					handler.sendEmptyMessage(10);
				} else if (state == 1) {
					handler.sendEmptyMessage(12);
				}
			}
		}.start();
	}

	private void startShowTimer() {
		pdPrepare.setMessage(getString(R.string.starting_system));
		pdPrepare.show();
		final TimerTask task = new TimerTask() {
			public void run() {
				startShow();
			}
		};
		// A new daemon Timer is created on every call, because a Timer that cancelTimer has
		// cancelled cannot schedule again; after 3000 ms the task posts code 0.
		timer = new Timer(true);
		timer.schedule(task, 3000);
	}

	private void startShow() {
		handler.sendEmptyMessage(0);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	private void startApp(String packageName, String className, String paraExtra) {
		ComponentName comp = new ComponentName(packageName, className);
		Intent intent = new Intent();
		intent.setComponent(comp);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (paraExtra != null) {
			intent.putExtra("paraExtra", paraExtra);
		}
		startActivity(intent);
	}

	/**
	 * Linear scan of the installed packages for an exact package-name match; an empty or null list
	 * gives false.
	 */
	private boolean isAppInstalled(String appName) {
		boolean result = false;

		PackageManager pm = getPackageManager();
		List<PackageInfo> packList = pm.getInstalledPackages(0);
		if (packList != null && packList.size() > 0) {
			Iterator<PackageInfo> it = packList.iterator();
			PackageInfo item;
			while (it.hasNext()) {
				item = it.next();
				if (item.packageName.equals(appName)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns 0 when no client record exists and -1 when the request returns null; otherwise it
	 * parses the body. For example "1" gives 1, while "abc" keeps the default 0, so an unreadable
	 * reply is treated like an uninitialised device.
	 */
	private int checkStatus() {
		int state = 0;
		if (clientInfo == null || clientInfo.getOrgUUID() == null || clientInfo.getDeviceUUID() == null) {
			return state;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ouuid", clientInfo.getOrgUUID()));
		params.add(new BasicNameValuePair("duuid", clientInfo.getDeviceUUID()));
		String str = OKHttpUtil.postRequest(Constants.CHECK_STATUS_URL, params);
		if (str == null) {
			return -1;
		}
		try {
			state = Integer.parseInt(str);
		} catch (NumberFormatException e) {
		}
		return state;
	}

	/**
	 * A failed or blank fetch leaves versionServer as it was (null on first run), and code 13 is
	 * still sent so checkVersion always runs.
	 */
	private void getVersion() {
		new Thread() {
			public void run() {
				String content = null;
				try {
					content = HttpUtil.get(Constants.VERSION_DOWNLOAD_URL);
				} catch (Exception e) {
				}

				if (content != null && !"".equals(content.trim())) {
					Gson gson = new GsonBuilder().create();
					versionServer = gson.fromJson(content, Version.class);
				}
				handler.sendEmptyMessage(13);
			}
		}.start();
	}

	/**
	 * With no newer version, or when the user declines, control goes to the launch timer.
	 * Accepting on API 26+ without install permission sends code 11 instead of downloading.
	 */
	private void checkVersion() {
		if (hasNewVersion()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("App有新的版本，是否升级？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (Build.VERSION.SDK_INT >= 26) {
						if (!isHasInstallPermissionWithO(MainActivity.this)) {
							handler.sendEmptyMessage(11);
						} else {
							downloadAndInstallAPK();
						}
					} else {
						downloadAndInstallAPK();
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startShowTimer();
				}
			});

			builder.show();
		} else {
			startShowTimer();
		}
	}

	/**
	 * Compares the server versionCode with the installed package named by WIEDS_PKG_NAME. For
	 * example server 12 against installed 11 gives true; a missing package or missing server data
	 * gives false.
	 */
	private boolean hasNewVersion() {
		if (versionServer == null) {
			return false;
		}

		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(Constants.WIEDS_PKG_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (pi != null) {
			if (versionServer.getVersionCode() > pi.versionCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs a non-empty org UUID; otherwise the thread ends without showing any dialog.
	 */
	private void downloadAndInstallAPK() {
		new Thread() {
			public void run() {
				if (clientInfo.getOrgUUID() == null || "".equals(clientInfo.getOrgUUID()))
					return;

				// 下载apk文件
				Message msg = handler.obtainMessage();
				msg.what = 6;
				msg.obj = "Wieds APK 文件";
				handler.sendMessage(msg);
				String savePath = getExternalFilesDir(null).getAbsolutePath();
				File apkFile = new File(savePath, Constants.WIEDS_APK_NAME);
				// An old APK is removed first so the download writes a new file under the app's
				// external files directory.
				if (apkFile.exists() && apkFile.isFile()) {
					apkFile.delete();
				}
				if (!apkFile.getParentFile().exists()) {
					apkFile.getParentFile().mkdirs();
				}
				DownloadUtil.get().download(Constants.APK_DOWNLOAD_URL, null, savePath, Constants.WIEDS_APK_NAME,
						new DownloadUtil.OnDownloadListener() {
							@Override
							public void onDownloadSuccess(File file) {
								// An APK whose signatures do not match is deleted and reported as
								// a failure (code 8) before any install is attempted.
								if (!hasSameSignature(file)) {
									file.delete();
									handler.sendEmptyMessage(8);
									return;
								}
								String command = "chmod 777 " + file.getAbsolutePath();
								Runtime runtime = Runtime.getRuntime();
								try {
									runtime.exec(command);
								} catch (IOException e) {
									e.printStackTrace();
								}
								handler.sendEmptyMessage(9);

								// 安装apk文件
								if (Build.VERSION.SDK_INT >= 24) {// 判读版本是否在7.0以上
									// If permission to install unknown apps is missing on API 26+,
									// the settings screen opens and the install is not retried
									// here.
									if (Build.VERSION.SDK_INT >= 26) {
										if (!isHasInstallPermissionWithO(MainActivity.this)) {
											startInstallPermissionSettingActivity(MainActivity.this);
											return;
										}
									}
									Uri uri = FileProvider.getUriForFile(MainActivity.this,
											"com.mitevik.wieds.home.fileprovider", file);
									Intent install = new Intent(Intent.ACTION_VIEW);
									install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									install.setDataAndType(uri, "application/vnd.android.package-archive");
									MainActivity.this.startActivity(install);
								} else {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// 给这个Intent设置一个Uri表单数据, 该数据类型为MIME类型的数据
									intent.setDataAndType(Uri.fromFile(file),
											"application/vnd.android.package-archive");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									MainActivity.this.startActivity(intent);
								}
							}

							@Override
							public void onDownloading(int progress) {
								progressStatus = progress;
								handler.sendEmptyMessage(7);
							}

							@Override
							public void onDownloadFailed(Exception e) {
								handler.sendEmptyMessage(8);
							}

						});
			}
		}.start();
	}

	/**
	 * Accepts the APK only if it declares this app's own package name and its set of signatures
	 * equals the installed one. For example installed {A} with archive {A} passes, while archive
	 * {A, B} fails; an unreadable archive or empty signature arrays also give false.
	 */
	private boolean hasSameSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * canRequestPackageInstalls exists only from API 26, so callers check SDK_INT before calling
	 * this.
	 */
	public static boolean isHasInstallPermissionWithO(Context context) {
		if (context == null) {
			return false;
		}
		return context.getPackageManager().canRequestPackageInstalls();

	}

	/**
	 * The context must be an Activity, because it is cast in order to call startActivityForResult.
	 */
	public static void startInstallPermissionSettingActivity(Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
		((Activity) context).startActivityForResult(intent, REQUEST_CODE_APP_INSTALL);
	}

	/**
	 * Back is consumed, so this screen cannot be left with the back key. Any D-pad key stops the
	 * launch countdown and makes the start image focusable for a manual retry.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
			startImg.setFocusable(true);
			cancelTimer();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void process(Message msg) {
		switch (msg.what) {
		case 0:
			pdPrepare.hide();
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, StartActivity.class);
			// The device UUID is passed through a static field on StartActivity rather than as an
			// Intent extra.
			StartActivity.deviceUUID = clientInfo.getDeviceUUID();
			startActivity(intent);
			break;
		case 1:
			info.setText(R.string.init_finished_starting_system);
			errorMsg.setText("");
			pdPrepare.hide();
			startShowTimer();
			break;
		case 2:
			errorMsg.setText(R.string.es_not_installed);
			if (pdPrepare.isShowing()) {
				pdPrepare.hide();
			}
			break;
		// After a connection failure the error is shown and code 0 is posted, so StartActivity
		// still opens.
		case 15:
			errorMsg.setText(R.string.connect_server_failed);
			if (pdPrepare.isShowing()) {
				pdPrepare.hide();
			}
			handler.sendEmptyMessage(0);
			break;
		case 3:
			errorMsg.setText(R.string.initialize_system_failed);
			if (pdPrepare.isShowing()) {
				pdPrepare.hide();
			}
			break;
		case 4:
			errorMsg.setText(R.string.initialize_system_over_limit);
			if (pdPrepare.isShowing()) {
				pdPrepare.hide();
			}
			break;
		case 5:
			errorMsg.setText(R.string.initialize_system_connect_server_failed);
			if (pdPrepare.isShowing()) {
				pdPrepare.hide();
			}
			break;
		case 10:
			startInitSystem();
			break;
		case 12:
			pdPrepare.setMessage(getString(R.string.checking_current_version));
			if (!pdPrepare.isShowing()) {
				pdPrepare.show();
			}
			getVersion();
			break;
		case 13:
			checkVersion();
			break;
		case 8:
			if (pdDownload.isShowing()) {
				pdDownload.hide();
			}
			errorMsg.setText(R.string.download_apk_failed);
			break;
		case 9:
			errorMsg.setText(R.string.download_apk_succ);
			if (pdDownload.isShowing()) {
				pdDownload.hide();
			}
			break;
		case 6:
			pdPrepare.hide();
			// The bar runs from 0 to 100 and cannot be cancelled, so onDownloading is expected to
			// report percentages.
			pdDownload.setMessage(getString(R.string.preparing_file, msg.obj.toString()));
			pdDownload.setMax(100);
			pdDownload.setProgress(0);
			pdDownload.setCancelable(false);
			pdDownload.setIndeterminate(false);
			pdDownload.show();
			break;
		case 7:
			// Progress that arrives after the dialog has been hidden is ignored.
			if (pdDownload.isShowing()) {
				pdDownload.setProgress(progressStatus);
			}
			break;
		case 11:
			info.setText(R.string.setup_install_permission);
			if (pdPrepare.isShowing()) {
				pdPrepare.hide();
			}
			if (pdDownload.isShowing()) {
				pdDownload.hide();
			}
			if (Build.VERSION.SDK_INT >= 26) {
				startInstallPermissionSettingActivity(this);
			}
			break;
		default:
			break;
		}
	}

}
