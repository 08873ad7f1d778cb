/*
 * Full-screen viewer that steps through the tasks stored in DBManager. A PDF task is shown in the
 * WebView as pre-rendered pages named <page>.html, and a VIDEO task plays on a loop in the
 * VideoView. dispatchKeyEvent sends each key-down to keyDown, which scrolls the page by 10 px,
 * moves to another page or task at the scroll edges, or opens TasksActivity. display() reads
 * taskIndex, fileIndex and fileCount to decide what to render, so these fields must stay in step.
 */
package com.mitevik.wieds.home;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.VideoView;

import com.mitevik.wieds.home.entity.ResInfor;
import com.mitevik.wieds.home.entity.Task;
import com.mitevik.wieds.home.util.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManualTaskActivity extends Activity {

    private DBManager mgr;
    private WebView mWebView;
    private VideoView mVideoView;

    /**
     * Path of the current video; the completion listener reloads it to restart playback.
     */
    private String filePath = "";
    private int taskIndex = 0;
    private List<Task> taskList = new ArrayList<Task>();
    private int fileIndex = 0;
    /**
     * Number of pages in the current task, copied from the task in display() and used by keyDown
     * to detect the last page.
     */
    private int fileCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_manual_task);
        Toast.makeText(this, "手动模式", Toast.LENGTH_SHORT).show();

        mgr = new DBManager(this);

        mWebView = findViewById(R.id.webView);
        mWebView.setVisibility(View.GONE);
        //支持Js
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setInitialScale(100);
        // Links open inside the same WebView rather than being passed to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mWebView.loadUrl(url);
                return true;
            }
        });

        mVideoView = findViewById(R.id.videoView);
        mVideoView.setVisibility(View.GONE);
        mVideoView.setFocusable(true);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.setVideoPath(filePath);
                mVideoView.start();
            }
        });

        // With no tasks, display() shows nothing.
        taskList = mgr.getTasks();
        display();
    }

    /**
     * Every key event is consumed, including key-up events and Back, so only keyDown decides what
     * a key does.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean isKeyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (isKeyDown) {
            return keyDown(keyCode);
        }
        return true;
    }

    private boolean keyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!mWebView.canScrollVertically(1)) {
                // Passing the last page moves to page 0 of the next task and wraps to the first
                // task. For example, with 3 tasks, the last page of task 2 leads to task 0, page
                // 0.
                fileIndex++;
                if (fileIndex >= fileCount) {
                    taskIndex++;
                    if (taskIndex >= taskList.size()) {
                        taskIndex = 0;
                    }
                    if(taskIndex < 0){
                        taskIndex = taskList.size() - 1;
                    }
                    fileIndex = 0;
                }
                display();
            }else{
                mWebView.scrollTo(mWebView.getScrollX(), mWebView.getScrollY() + 10);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (mWebView.getScrollY() == 0) {
                // Going before page 0 moves to the previous task, wrapping from task 0 to the last
                // one, and opens that task at page 0, not at its last page.
                fileIndex--;
                if (fileIndex < 0) {
                    taskIndex--;
                    if (taskIndex >= taskList.size()) {
                        taskIndex = 0;
                    }
                    if(taskIndex < 0){
                        taskIndex = taskList.size() - 1;
                    }
                    fileIndex = 0;
                }
                display();
            }else{
                mWebView.scrollTo(mWebView.getScrollX(), mWebView.getScrollY() - 10);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (mWebView.getScrollX() == 0) {
                Intent intent = new Intent(this, TasksActivity.class);
                startActivity(intent);
            }else{
                mWebView.scrollTo(mWebView.getScrollX() - 10, mWebView.getScrollY());
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!mWebView.canScrollHorizontally(1)) {
                Intent intent = new Intent(this, TasksActivity.class);
                startActivity(intent);
            }else{
                mWebView.scrollTo(mWebView.getScrollX() + 10, mWebView.getScrollY());
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (mVideoView.hasFocus()) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }

            }
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            if (mWebView.hasFocus()) {
                mWebView.zoomIn();
            }
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (mWebView.hasFocus()) {
                mWebView.zoomOut();
            }
        }
        return true;
    }

    private void display() {
        if (taskList.isEmpty()) {
            return;
        }
        // taskIndex must be within taskList; keyDown keeps it there by wrapping.
        Task t = taskList.get(taskIndex);
        String resType = t.getResType();
        fileCount = t.getFileCount();
        switch (resType) {
            case "PDF":
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.GONE);
                mVideoView.clearFocus();

                ResInfor resInfor = mgr.getResInfor(t.getResId(), t.getResType());
                final String resURL = "file:///"
                        + this.getExternalFilesDir(null).getAbsolutePath()
                        + File.separator + resInfor.getResType().toLowerCase()
                        + File.separator + resInfor.getFileName().substring(0,resInfor.getFileName().lastIndexOf("."))
                        + File.separator + fileIndex + ".html";
                mWebView.loadUrl(resURL);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.requestFocus();

                break;
            case "VIDEO":
                ResInfor ri = mgr.getResInfor(t.getResId(), t.getResType());

                final String videoPath = this.getExternalFilesDir(null).getAbsolutePath()
                        + File.separator + ri.getResType().toLowerCase() + File.separator + ri.getFileName();
                mVideoView.setVideoPath(videoPath);
                mVideoView.start();
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.requestFocus();

                // A blank page replaces the previous PDF page in the WebView before the view is
                // hidden.
                mWebView.clearCache(true);
                mWebView.loadData("<html>" + "<head><title>Acme Media</title></head>" + "<body><center>&nbsp;</center></body></html>",
                        "text/html", "UTF-8");
                mWebView.setVisibility(View.GONE);
                mWebView.clearFocus();

                filePath = videoPath;
                break;
        }
    }
}
