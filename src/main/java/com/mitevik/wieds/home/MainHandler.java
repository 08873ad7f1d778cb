/*
 * Delivers each message on the main looper to MainActivity.process; because the activity is held
 * weakly, messages that arrive after it has been collected are dropped.
 */
package com.mitevik.wieds.home;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 把消息交给MainActivity处理
 */
public class MainHandler extends Handler {
	private final WeakReference<MainActivity> activity;

	public MainHandler(MainActivity activity) {
		super(Looper.getMainLooper());
		this.activity = new WeakReference<MainActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		MainActivity a = activity.get();
		if (a != null) {
			a.process(msg);
		}
	}
}
