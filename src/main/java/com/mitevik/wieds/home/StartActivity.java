/*
 * Runs the startup screen of the app: it loads the stored client record, starts or resumes JPush,
 * asks for storage permission and then, on a worker thread, syncs with the server before opening
 * TasksActivity. getData fetches the remote client record and task list, merges the tasks into the
 * local database and queues each resource whose local copy is missing or outdated in
 * refreshResList. refreshRes then takes one queued resource at a time, and the success callbacks
 * of downVideoFile and downPDFFile call it again, so the downloads run one after another. Outcomes
 * travel as numeric codes sent through StartHandler, and process maps each code to a change of
 * dialogs, labels or screen.
 */
package com.mitevik.wieds.home;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.mitevik.wieds.home.entity.ClientInfo;
import com.mitevik.wieds.home.entity.ResInfor;
import com.mitevik.wieds.home.entity.StartHandler;
import com.mitevik.wieds.home.entity.SysInfor;
import com.mitevik.wieds.home.entity.Task;
import com.mitevik.wieds.home.jpush.ExampleUtil;
import com.mitevik.wieds.home.jpush.LocalBroadcastManager;
import com.mitevik.wieds.home.util.Constants;
import com.mitevik.wieds.home.util.DBManager;
import com.mitevik.wieds.home.util.DownloadUtil;
import com.mitevik.wieds.home.util.FileZip;
import com.mitevik.wieds.home.util.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StartActivity extends Activity {
    private TextView mMsg;
    /**
     * Static so other classes can read it; sendJPRIDToServer sends this value together with the
     * JPush registration id.
     */
    public static String deviceUUID;
    /**
     * Local client record from DBManager; getData copies remote values into this same object, so
     * the labels set later by process show the refreshed device code and line name.
     */
    private ClientInfo clientInfo;
    private TextView myUUID;
    private TextView deviceCode;
    private TextView displayArea;
    private StartHandler handler;
    private DBManager mgr;

    private String jpushRID;
    private MessageReceiver mMessageReceiver;
    /* 自定义JPush 消息标题 */
    public static final String KEY_TITLE = "title";
    /* 自定义JPush 消息内容 */
    public static final String KEY_MESSAGE = "message";
    /* 自定义JPush 消息附加字段 */
    public static final String KEY_EXTRAS = "extras";

    private ProgressDialog pdPrepare;
    private ProgressDialog pdDownload;

    /**
     * Created as a field initializer, so it receives the activity before onCreate runs.
     */
    LoggerManager logger = new LoggerManager(this);

    /**
     * Request code that onRequestPermissionsResult compares against to find the storage-permission
     * answer.
     */
    public int MY_PERMISSIONS_REQUEST_CODE_WES = 1;


    //记录下载文件的进度
    private int progressStatus=0;

    public static final String MESSAGE_RECEIVED_ACTION = "com.mitevik.wieds.home.MESSAGE_RECEIVED_ACTION";
    public static final String JPRID_RECEIVED_ACTION = "com.mitevik.wieds.home.JPUSHRID_RECEIVED_ACTION";

    /**
     * Queue of resources still to download; getData appends to it and refreshRes takes and removes
     * the head entry.
     */
    List<ResInfor> refreshResList;

    public StartActivity(){
        refreshResList = new ArrayList<ResInfor>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // The receiver stays registered until onDestroy unregisters it.
        registerMessageReceiver();  // used for receive msg
        initView();
        initData();
    }

    private void initView(){
        mMsg = findViewById(R.id.msg);
        myUUID = findViewById(R.id.uuid);
        deviceCode = findViewById(R.id.device_code);
        displayArea = findViewById(R.id.display_area);

        // The spinner is shown at once and stays up until process hides it for an outcome code.
        pdPrepare = new ProgressDialog(this);
        pdPrepare.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdPrepare.setTitle(getString(R.string.preparing));
        pdPrepare.show();

        // Configured further and shown only when process handles code 13 at the start of each
        // download.
        pdDownload = new ProgressDialog(this);
        pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdDownload.setTitle(getString(R.string.preparing_file_init));

    }
    private void initData(){

        // Created only when null, so a second call to initData reuses the same handler and
        // database manager.
        if (handler == null) {
            handler = new StartHandler(this);
        }
        if (mgr == null) {
            mgr = new DBManager(this);
        }

        // jpush
        jpushRID = mgr.getJPushRegisterId();
        if (jpushRID == null || jpushRID.trim().length() == 0) {
            initJPush();
        } else {
            JPushInterface.resumePush(getApplicationContext());
            sendJPRIDToServer();
        }

        clientInfo = mgr.getClientInfo();
        // Without both UUIDs the sync cannot run; code 12 shows a warning and clears the stored
        // client record.
        if (clientInfo == null || clientInfo.getOrgUUID() == null || clientInfo.getDeviceUUID() == null) {
            handler.sendEmptyMessage(12);
            return;
        }

        myUUID.setText(getString(R.string.dev_uuid, clientInfo.getDeviceUUID()));
        if (clientInfo.getDeviceCode() != null) {
            deviceCode.setText(getString(R.string.dev_code, clientInfo.getDeviceCode()));
        }
        if (clientInfo.getLineName() != null) {
            displayArea.setText(getString(R.string.dis_area, clientInfo.getLineName()));
        }

        // getData runs only once storage access is granted, either straight away here or later
        // from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_CODE_WES);
        }
        else {
            // Network and file work stays off the main thread; all UI changes go back through the
            // handler.
            new Thread() {   // 通过线程获取数据，以便下载大文件。
                @Override
                public void run() {
                    getData();
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing the dialogs here keeps them from outliving the activity window.
        if (pdPrepare != null) {
            pdPrepare.dismiss();
        }
        if (pdDownload != null) {
            pdDownload.dismiss();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CODE_WES) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and leads to code 10.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                new Thread() {   // 通过线程获取数据，以便下载大文件。
                    @Override
                    public void run() {
                        getData();
                    }
                }.start();
            }
            else {
                handler.sendEmptyMessage(10);
            }
        }
    }

    /**
     * Syncs with the server and ends by sending one code: 2 on any fetch failure, 4 when no line
     * name is set, 6 when there are no tasks, 1 when nothing needs downloading, or otherwise it
     * starts refreshRes; code 5 may also be sent along the way when the client record changed.
     */
    private void getData() {
        ClientInfo remoteClientInfo = null;

        try {
            remoteClientInfo = ClientInfo.getFromService(Constants.CLIENT_INFO_URL, clientInfo.getDeviceUUID());
        } catch (IOException e) {
            handler.sendEmptyMessage(2);
            return;
        }

        // A missing reply or one without a device UUID is treated the same as a connection
        // failure.
        if(remoteClientInfo == null || remoteClientInfo.getDeviceUUID() == null) {
            handler.sendEmptyMessage(2);
            return;
        }

        // The changed record is saved and code 5 refreshes the labels, but the sync continues.
        if (remoteClientInfo != null && !remoteClientInfo.isSame(clientInfo)){
            clientInfo.copyValue(remoteClientInfo);

            mgr.updateClientInfo(clientInfo);
            handler.sendEmptyMessage(5);
        }

        if (clientInfo.getLineName() == null || "".equals(clientInfo.getLineName())){
            handler.sendEmptyMessage(4);
            return;
        }

        // task list
        List<Task> oldTaskList = mgr.getTasks();
        List<Task> delTaskList = new ArrayList<Task>();
        List<Task> addTaskList = new ArrayList<Task>();
        List<Task> newTaskList = new ArrayList<Task>();

        try {
            newTaskList = Task.getTaskListFrom(Constants.GET_TASKS_URL, clientInfo.getDeviceUUID());
            // A non-empty server list is diffed against the stored one so only changed rows are
            // written to the database.
            if (newTaskList.size() > 0) {
                // With no stored tasks every server task is new.
                if (oldTaskList.size() < 1) {
                    addTaskList.addAll(newTaskList);
                }
                else { // len(newTaskList) > 0 && len(oldTaskList) > 0  判断newTaskList增加／修改, oldTaskList修改／删除
                    // Orders tasks by resource type, then by resource id; this pair is the key the
                    // merge below matches on.
                    Comparator<Task> taskComparator = new Comparator<Task>() {
                        @Override
                        public int compare(Task o1, Task o2) {
                            int rTypeCompareResult = o1.getResType().compareTo(o2.getResType());
                            if (rTypeCompareResult == 0)
                                return o1.getResId() - o2.getResId();
                            else
                                return rTypeCompareResult;
                        }
                    };
                    // Both lists must be sorted by the same comparator so the merge below can walk
                    // them together in a single forward pass.
                    Collections.sort(newTaskList, taskComparator);
                    Collections.sort(oldTaskList, taskComparator);
                    int oldIndex = 0;
                    boolean isFound;
                    // Example with old (PDF,1),(PDF,3),(VIDEO,2) and new
                    // (PDF,1),(PDF,2),(VIDEO,2): (PDF,1) matches; (PDF,2) sorts before (PDF,3) and
                    // is added; (VIDEO,2) sorts after (PDF,3), which is deleted, then matches
                    // (VIDEO,2).
                    for (int newIndex = 0; newIndex < newTaskList.size(); newIndex ++) {
                        isFound = false;
                        while (oldIndex < oldTaskList.size()) {
                            // compared in the order the lists were sorted in
                            int keyCompare = taskComparator.compare(newTaskList.get(newIndex), oldTaskList.get(oldIndex));

                            // The new key is past this old entry, so the old task is gone from the
                            // server list and is queued for deletion.
                            if (keyCompare > 0) {
                                delTaskList.add(oldTaskList.get(oldIndex));
                                oldIndex ++;
                            }
                            else if (keyCompare == 0) {
                                // Same key on both sides: the task is kept as is and the old
                                // cursor moves on.
                                oldIndex ++;
                                isFound = true;
                                break;
                            }
                            else {
                                // The new key sorts before the current old entry, so the task is
                                // new; the old cursor stays put for the next new task.
                                addTaskList.add(newTaskList.get(newIndex));
                                isFound = true;
                                break;
                            }
                        }
                        // Reached when the old list ran out before this task found a match.
                        if (!isFound) {
                            addTaskList.add(newTaskList.get(newIndex));
                        }
                    }
                    // Old tasks sorted after the last new task have no counterpart and are
                    // deleted.
                    if (oldIndex < oldTaskList.size()) {
                        for (; oldIndex < oldTaskList.size(); oldIndex ++ ) {
                            delTaskList.add(oldTaskList.get(oldIndex));
                        }
                    }
                }

                if (delTaskList.size() > 0){
                    mgr.delTasks(delTaskList);
                    // delete relative resource file
                    for (Task task : delTaskList) {
                        // delResource reads the stored resource record to find the files, so it
                        // runs before that record is removed.
                        delResource(task.getResId(), task.getResType());
                    }
                }

                if (addTaskList.size() > 0){
                    mgr.addTasks(addTaskList);
                }

                oldTaskList.clear();
                // From here on oldTaskList holds the full server list, including unchanged tasks,
                // and the resource loop below walks it.
                oldTaskList.addAll(newTaskList);   // new task list
            }
            else if (newTaskList.size() == 0) {
                oldTaskList.clear();
                // The empty list then triggers code 6 below.
                mgr.clearTasks();  // new task empty，删除所有任务
            }

        }
        catch (Exception e){
            logger.log("StartActivity::getData() Exception003:" + e.getMessage());
            handler.sendEmptyMessage(2);
            return;
        }

        // Reached with an empty list when the server returned no tasks.
        if (oldTaskList.size() < 1){
            handler.sendEmptyMessage(6);
            return;
        }

        // resource information list
        for (Task task : oldTaskList) {
            ResInfor remoteResInfor = null;
            String resURL = Constants.GET_RESOURCE_INFO_URL + "/" + task.getResId() + "/" + task.getResType();

            try {
                remoteResInfor = ResInfor.getFromService(resURL);
            }
            catch (Exception e){
                logger.log("StartActivity::getData() Exception004:" + e.getMessage());
                handler.sendEmptyMessage(2);
                return;
            }

            ResInfor localResInfor = mgr.getResInfor(task.getResId(), task.getResType());
            if(remoteResInfor != null){
                if (localResInfor != null) {
                    // Resources of a type live in a folder named after it in lower case, for
                    // example files/video.
                    String dirPath = this.getExternalFilesDir(null).getAbsolutePath() +
                            File.separator + localResInfor.getResType().toLowerCase();

                    // A video is queued when its file is missing, or when the server copy is newer
                    // and the task has needDownload set to 1.
                    if (localResInfor.getResType().toUpperCase().equals("VIDEO")) {
                        String fileName = localResInfor.getFileName();
                        File file = new File(dirPath, fileName);
                        if (!file.exists() || (remoteResInfor.getUpdateTime().getTime() > localResInfor.getUpdateTime().getTime() && task.getNeedDownload() == 1)) {
                            refreshResList.add(remoteResInfor);
                        }
                    }
                    else if (remoteResInfor.getResType().toUpperCase().equals("PDF")){
                        // A PDF resource counts as present when its unzipped folder exists; for
                        // zip name lesson.zip that folder is pdf/lesson.
                        String pdfDir = remoteResInfor.getZipFileName();
                        pdfDir = dirPath + File.separator + pdfDir.substring(0, pdfDir.lastIndexOf("."));
                        File pdfDirFile = new File(pdfDir);
                        if(!pdfDirFile.exists() || (remoteResInfor.getUpdateTime().getTime() > localResInfor.getUpdateTime().getTime() && task.getNeedDownload() == 1)){
                            refreshResList.add(remoteResInfor);
                        }
                    }

                }
                else {
                    // No local record means the resource has never been downloaded, so it is
                    // always queued.
                    refreshResList.add(remoteResInfor);
                }

            }
        }  // end for


        try { Thread.sleep(1000); } catch (InterruptedException e) {}
        if (refreshResList != null && refreshResList.size() > 0){
            // Starts the download chain; code 1 is then sent by refreshRes once the queue is
            // empty.
            refreshRes();
        }
        else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Handles the head of the queue: it starts a video or PDF download, replaces the stored record
     * and removes the head. For video and PDF, the success callback calls this method again; any
     * other type moves on at once by recursion. The chain ends with code 1 when the queue is
     * empty, or stops on code 8 when a download fails.
     */
    public void refreshRes(){
        if (refreshResList == null || refreshResList.size() < 1) {
            handler.sendEmptyMessage(1);
            return;
        }

        ResInfor remoteRes = refreshResList.get(0);
        boolean downloading = true;
        // Type matching ignores case because both sides are upper-cased.
        if (remoteRes.getResType().toUpperCase().equals("VIDEO")) {
            downVideoFile(remoteRes);
        }
        else if (remoteRes.getResType().toUpperCase().equals("PDF")) {
            downPDFFile(remoteRes);
        }
        else {
            downloading = false;  // 没有下载回调，直接处理下一个
        }

        // 先删除数据库中ID-类型相等的资源，然后插入本次资源，这样就保证了id-类型的唯一性
        mgr.delResInfor(remoteRes.getResId(), remoteRes.getResType());  // 先删除
        // The record is saved as soon as the download starts, not when it completes.
        mgr.saveResInfor(remoteRes);

        // Removing the head lets the next call, whether from a callback or from the recursion
        // below, see the next resource.
        refreshResList.remove(0);
        if (!downloading)
            refreshRes();
    }

    /**
     * Looks up the stored record to find file names; the switch matches the type argument exactly
     * ("VIDEO" or "PDF"), while paths use the record's type in lower case. Each file or folder is
     * removed only if it resolves inside its type folder. The record is deleted whenever it
     * exists, even for other types.
     */
    public void delResource(int id, String type) {
        ResInfor resInfor = mgr.getResInfor(id, type);
        if (resInfor != null) {
            File typeDir = new File(this.getExternalFilesDir(null).getAbsolutePath() +
                    File.separator + resInfor.getResType().toLowerCase());
            switch (type) {
                case "VIDEO":
                    File fileVideo = new File(this.getExternalFilesDir(null).getAbsolutePath() +
                            File.separator + resInfor.getResType().toLowerCase() + File.separator + resInfor.getFileName());
                    if (isInDir(typeDir, fileVideo) && fileVideo.exists() && fileVideo.isFile())
                        fileVideo.delete();

                    break;
                case "PDF":
                    File filePDFZip = new File(this.getExternalFilesDir(null).getAbsolutePath() +
                            File.separator + resInfor.getResType().toLowerCase() + File.separator + resInfor.getZipFileName());
                    if (isInDir(typeDir, filePDFZip) && filePDFZip.exists() && filePDFZip.isFile())
                        filePDFZip.delete();

                    // The unzipped folder name is the record's file name without its extension.
                    String pdfDir = this.getExternalFilesDir(null).getAbsolutePath() + File.separator +
                            resInfor.getResType().toLowerCase() + File.separator +
                            resInfor.getFileName().substring(0, resInfor.getFileName().lastIndexOf("."));
                    File pdfDirFile = new File(pdfDir);
                    if (isInDir(typeDir, pdfDirFile) && pdfDirFile.exists() && pdfDirFile.isDirectory())
                        FileZip.deleteDirectory(pdfDirFile);

                    break;
            }

            mgr.delResInfor(id, type);

        }
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test; the trailing separator keeps
     * a sibling such as video2 from matching video. Example: dir /a/video and file
     * /a/video/../pdf/x become /a/pdf/x, which fails. An I/O error, or the folder itself, gives
     * false.
     */
    private static boolean isInDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /// jpush
    private void sendJPRIDToServer() {
        // send jpush register id to server
        new Thread() {
            @Override
            public void run() {
                try {
                    SysInfor.registerJP(deviceUUID, jpushRID);
                }
                catch (IOException e) {

                }
            }
        }.start();
    }

    /// downfile

    private void downVideoFile(ResInfor resInfor){

        // Code 13 opens the progress dialog with the file name before any file work.
        Message msg = handler.obtainMessage();
        msg.what = 13;
        msg.obj = resInfor.getFileName();
        handler.sendMessage(msg);

        String dirPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator + resInfor.getResType().toLowerCase();
        String fileName = resInfor.getFileName();
        File file = new File(dirPath, fileName);
        // A file name that resolves outside the type folder aborts with code 8, and the download
        // chain stops.
        if (!isInDir(new File(dirPath), file)) {
            handler.sendEmptyMessage(8);
            return;
        }
        // Any old copy is removed first so the download writes a fresh file.
        if(file.exists() && file.isFile())
            file.delete();
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        // Download address is GET_RESOURCE_URL/resId/TYPE, for example .../12/VIDEO.
        String sURL = Constants.GET_RESOURCE_URL + "/" + resInfor.getResId() + "/" + resInfor.getResType().toUpperCase();

        // The organisation UUID is passed along with the request; the success callback continues
        // the chain through refreshRes.
        DownloadUtil.get().download(sURL, clientInfo.getOrgUUID(), dirPath, fileName, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                // 下载完成进行相关逻辑操作
                String chmodCommand = "chmod 777 " + file.getAbsolutePath();
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(chmodCommand);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                refreshRes();
            }

            @Override
            public void onDownloading(int progress) {
                progressStatus = progress;
                // Code 15 updates the dialog from progressStatus.
                handler.sendEmptyMessage(15);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                //下载异常进行相关提示操作
                handler.sendEmptyMessage(8);
            }
        });
    }

    /**
     * Prepares an empty unzip folder inside the pdf folder, named after the file name without its
     * extension; if it cannot be created, code 11 stops the chain. The zip is downloaded into the
     * pdf folder and unzipped on success before refreshRes moves on.
     */
    private void downPDFFile(ResInfor resInfor){
        Message msg = handler.obtainMessage();
        msg.what = 13;
        msg.obj = resInfor.getFileName();
        handler.sendMessage(msg);

        String dirPath = this.getExternalFilesDir(null).getAbsolutePath() + File.separator +
                resInfor.getResType().toLowerCase() + File.separator +
                resInfor.getFileName().substring(0, resInfor.getFileName().lastIndexOf("."));
        File dirFile = new File(dirPath);
        if (!isInDir(new File(this.getExternalFilesDir(null).getAbsolutePath() +
                File.separator + resInfor.getResType().toLowerCase()), dirFile)) {
            handler.sendEmptyMessage(8);
            return;
        }
        if (dirFile.exists() && dirFile.isDirectory()){
            FileZip.deleteDirectory(dirFile); // empty dir
        }
        else {
            if (!dirFile.mkdirs()){
                // dir create failed
                handler.sendEmptyMessage(11);
                return;
            }
        }

        final String localDirPath = this.getExternalFilesDir(null).getAbsolutePath() +
                File.separator + resInfor.getResType().toLowerCase();
        String zipFileName = resInfor.getZipFileName();
        // The zip itself sits directly in the type folder and must resolve inside it.
        File file = new File(localDirPath, zipFileName);
        if (!isInDir(new File(localDirPath), file)) {
            handler.sendEmptyMessage(8);
            return;
        }
        if (file.exists()) {
            file.delete();
        }

        // Same address pattern as videos: GET_RESOURCE_URL/resId/PDF.
        String remoteURL = Constants.GET_RESOURCE_URL + "/" + resInfor.getResId() + "/" + resInfor.getResType().toUpperCase();

        DownloadUtil.get().download(remoteURL, clientInfo.getOrgUUID(), localDirPath, zipFileName, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                String chmodCommand = "chmod 777 " + file.getAbsolutePath();
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(chmodCommand);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The target is the zip's path without its extension, so pdf/lesson.zip unzips
                // into pdf/lesson.
                FileZip.unZip(file, file.getPath().substring(0, file.getPath().lastIndexOf(".")));

                refreshRes();
            }

            @Override
            public void onDownloading(int progress) {
                progressStatus = progress;
                handler.sendEmptyMessage(15);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                //下载异常进行相关提示操作
                handler.sendEmptyMessage(8);
            }
        });
    }

    /**
     * Touches views and dialogs, so it must run on the main thread. Codes 1 and 2 both open
     * TasksActivity; with code 2 a warning is shown and the screen works from the data already
     * stored.
     */
    public void process(Message msg){
        switch (msg.what) {
            case 1:  // 启动成功, 数据读取成功
                if (pdPrepare.isShowing())
                    pdPrepare.dismiss();
                if (pdDownload.isShowing())
                    pdDownload.dismiss();
                if (clientInfo.getDeviceCode() != null) {
                    deviceCode.setText(getString(R.string.dev_code, clientInfo.getDeviceCode()));
                }
                if (clientInfo.getLineName() != null) {
                    displayArea.setText(getString(R.string.dis_area, clientInfo.getLineName()));
                }

                Intent intent1 = new Intent(this, TasksActivity.class);
                startActivity(intent1);
                break;
            case 2:   // 连接服务器异常，数据已读到内存中
                // hide keeps the dialog object for later reuse; onDestroy dismisses it.
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_01);
                if (clientInfo.getDeviceCode() != null) {
                    deviceCode.setText(getString(R.string.dev_code, clientInfo.getDeviceCode()));
                }
                if (clientInfo.getLineName() != null) {
                    displayArea.setText(getString(R.string.dis_area, clientInfo.getLineName()));
                }

                Intent intent2 = new Intent(this, TasksActivity.class);
                startActivity(intent2);
                break;
            case 3:
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_02);
                break;

            case 4:  //客户端运行状态没有教室名
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_03);
                break;

            case 5:
                if (clientInfo.getDeviceCode() != null) {
                    deviceCode.setText(getString(R.string.dev_code, clientInfo.getDeviceCode()));
                }
                if (clientInfo.getLineName() != null) {
                    displayArea.setText(getString(R.string.dis_area, clientInfo.getLineName()));
                }
                break;
            case 6:
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_05);
                break;

            case 7:

                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_06);
                break;
            case 8:
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_07);
                break;
            case 9:
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_08);
                break;
            case 10:
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_09);
                break;
            case 11:
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_10);
                break;
            case 12:
                pdPrepare.hide();
                mMsg.setText(R.string.warning_message_11);
                // Clearing the record means the next start ends here again until a complete record
                // is stored.
                mgr.clearClientInfo();
                break;
            case 13:
                pdPrepare.hide();
                // msg.obj carries the file name set by downVideoFile or downPDFFile.
                pdDownload.setMessage(getString(R.string.preparing_file, msg.obj.toString()));
                pdDownload.setMax(100);
                pdDownload.setProgress(0);
                pdDownload.setCancelable(false);
                pdDownload.setIndeterminate(false);
                pdDownload.show();
                break;
            case 15:
                // Progress is applied only while the download dialog is visible.
                if (pdDownload.isShowing()){
                    pdDownload.setProgress(progressStatus);
                }
                break;
        }
    }

    //for jpush
    /**
     * 初始化 JPush。
     */
    private void initJPush(){
        JPushInterface.init(getApplicationContext());
    }

    //for JPUsh
    public void registerMessageReceiver() {
        // Uses the LocalBroadcastManager from this app's jpush package; the same instance
        // unregisters it in onDestroy.
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        filter.addAction(JPRID_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Shows custom push messages in the message label and forwards newly received registration ids
     * to the server; any exception in handling is swallowed.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String message = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append("message : " + message + "\n");
                    // Extras are appended only when ExampleUtil reports them as non-empty.
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append("extras : " + extras + "\n");
                    }
                    setCustomMsg(showMsg.toString());
                }
                else if (JPRID_RECEIVED_ACTION.equals(intent.getAction())) {
                    // The new id replaces the field used by sendJPRIDToServer before it is sent.
                    jpushRID = intent.getStringExtra(KEY_MESSAGE);
                    sendJPRIDToServer();
                }
            } catch (Exception e) {}
        }
    }

    private void setCustomMsg(String msg) {
        // Guards against a call before initView has set the label.
        if (null != mMsg) {
            mMsg.setText(msg);
            mMsg.setVisibility(View.VISIBLE);
        }
    }

}
