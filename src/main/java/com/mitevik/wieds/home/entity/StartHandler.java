/*
 * Hands messages to StartActivity.process on the main looper, and drops them once the activity is
 * gone.
 */
package com.mitevik.wieds.home.entity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mitevik.wieds.home.StartActivity;

import java.lang.ref.WeakReference;

/**
 * 把消息交给StartActivity处理
 */
public class StartHandler extends Handler {
	private final WeakReference<StartActivity> activity;

	public StartHandler(StartActivity activity) {
		// The main looper is fixed here, so process runs on the UI thread whichever thread sends
		// the message.
		super(Looper.getMainLooper());
		this.activity = new WeakReference<StartActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		StartActivity a = activity.get();
		if (a != null) {
			a.process(msg);
		}
	}
}
