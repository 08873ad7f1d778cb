/*
 * Hands messages to TasksActivity.process on the main thread, and does nothing once the weakly
 * held activity has been collected.
 */
package com.mitevik.wieds.home.entity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mitevik.wieds.home.TasksActivity;

import java.lang.ref.WeakReference;

/**
 * 把消息交给TasksActivity处理
 */
public class TasksHandler extends Handler {
	/**
	 * Held weakly so that messages still queued don't keep a finished activity in memory.
	 */
	private final WeakReference<TasksActivity> activity;

	public TasksHandler(TasksActivity activity) {
		super(Looper.getMainLooper());
		this.activity = new WeakReference<TasksActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		TasksActivity a = activity.get();
		if (a != null) {
			a.process(msg);
		}
	}
}
