/*
 * A thin wrapper with the same simple name as the androidx class, forwarding registration,
 * unregistration and sending to it.
 */
package com.mitevik.wieds.home.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 应用内广播，交给androidx的LocalBroadcastManager
 */
public class LocalBroadcastManager {
	/**
	 * Written fully qualified because this class's own name would otherwise shadow the androidx
	 * one.
	 */
	private final androidx.localbroadcastmanager.content.LocalBroadcastManager manager;

	private LocalBroadcastManager(Context context) {
		manager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Each call makes a new wrapper, but androidx getInstance returns one shared manager per
	 * process, so receivers and senders using different wrappers still reach each other.
	 */
	public static LocalBroadcastManager getInstance(Context context) {
		return new LocalBroadcastManager(context);
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	public boolean sendBroadcast(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
